/*
 * Runs the live-screen tests on the live TV guide player and adds its own: moving within a
 * category, all channels or the favourites; number-key jumps; the now/next strip; drags; and the
 * empty list. Index i in title and media is channel i + 1. Hidden categories and favourites are
 * written to the database before open, because the screen reads its list when it starts. Channel
 * changes are seen through server.requests, the paths asked of the stub server. Timing rests on
 * idleFor moving the looper clock.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import static com.brivetor.tvlatinauk.Host.idleFor;
import static com.brivetor.tvlatinauk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brivetor.tvlatinauk.Host;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.usastreamstvv.streams.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Collections;

public class EPGActivityTest extends LiveScreenTest {
    /**
     * categoryId 0 is all channels, -1 the favourites and anything else a category. number is the
     * channel number as shown, not a list index.
     */
    private Intent intent(int categoryId, int number) {
        return new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerEPGActivity.class)
                .putExtra("OPENED_CAT_ID", categoryId).putExtra("VIDEO_NUM", number);
    }

    @Override
    protected Intent intent(boolean playable) {
        // Channel 1 plays. Channel 4, stream 104, is the one that fails.
        return intent(0, playable ? 1 : 4);
    }

    @Override
    protected MediaPlayer mediaPlayer() {
        return ((NSTVLCPlayerEPGActivity) activity).vlcPlayer.mediaPlayer;
    }

    /** The resource the logo's picture came from; -1 when Picasso brought it from the server. */
    private int logo() {
        BitmapDrawable logo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_channel_logo)).getDrawable();
        // Robolectric's bitmap shadow gives the drawable resource the bitmap was decoded from, and
        // -1 when it was not made from a resource.
        return shadowOf(logo.getBitmap()).getCreatedFromResId();
    }

    /**
     * A category_flags row with flag "1" hides the category. It must exist before open for the
     * list to leave the category out.
     */
    private void hideCategory(String categoryId) {
        ContentValues flag = new ContentValues();
        flag.put("category_id", categoryId);
        flag.put("flag", "1");
        new ArchiveDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("category_flags", null, flag);
    }

    @Test
    public void theCategoryListPlaysTheNumberedChannelAndNextAndPreviousWrap() throws Exception {
        // Category 2 opened at number 4 holds channels 3 and 4. Up moves to the next channel and
        // wraps from 4 to 3; down goes back and wraps the same way.
        open(intent(2, 4));
        assertEquals(title(3), text(R.id.app_video_title));
        waitFor(() -> server.requests.contains(media(3)));
        // The title changes at once, but the stream is asked for only once the pick settles: not
        // after 1000 ms, yet playing after 1500 ms.
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(title(2), text(R.id.app_video_title));
        idleFor(1000);
        assertFalse(server.requests.contains(media(2)));
        idleFor(500);
        waitFor(() -> mediaPlayer().isPlaying());
        assertTrue(server.requests.contains(media(2)));
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(title(3), text(R.id.app_video_title));
        keyUp(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(title(2), text(R.id.app_video_title));

        // Requests for channel 3 so far. After the activity is destroyed, two seconds of app clock
        // and 300 ms of real time must add none.
        int asked = Collections.frequency(server.requests, media(2));
        controller.pause().stop().destroy(); // leaving before the change plays starts nothing more
        idleFor(2000);
        // The real sleep gives any thread started by a late post time to reach the server before
        // the count.
        Thread.sleep(300);
        assertEquals(asked, Collections.frequency(server.requests, media(2)));
    }

    @Test
    public void aChannelKeyEndsTheFailingChannelsRetries() throws Exception {
        // Indexes 4 and 3 are channels 5 and 4: up from the failing channel 4 moves on to channel
        // 5. The retry flag is read straight from the activity's player.
        assertAPickEndsTheRetries(() -> ((NSTVLCPlayerEPGActivity) activity).vlcPlayer.retryScheduled,
                () -> keyUp(KeyEvent.KEYCODE_DPAD_UP), 4, 3);
    }

    @Test
    public void allChannelsLeaveOutHiddenCategories() throws Exception {
        // With category 2 hidden, channels 3 and 4 drop out, so up from channel 1 runs through 2,
        // 5 and 6.
        hideCategory("2");
        open(intent(0, 1));
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(title(1), text(R.id.app_video_title));
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(title(4), text(R.id.app_video_title));
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(title(5), text(R.id.app_video_title));

        // Coming back plays the channel picked last, in a list that holds each channel once.
        controller.pause().stop().restart().start().resume();
        assertEquals(title(5), text(R.id.app_video_title));
        // Up from channel 6, the last, wraps to channel 1. The stored playing position then reads
        // "0", its place in the list.
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(title(0), text(R.id.app_video_title));
        assertEquals("0", activity.getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE)
                .getString("currentlyPlayingVideoPosition", ""));
    }

    @Test
    public void favouritesListTheFavouriteChannels() throws Exception {
        // With only 105 and 102 stored, opening at number 2 plays channel 2, and up alternates
        // with channel 5, so the list holds just these two.
        Host.addFavourite(105, "3");
        Host.addFavourite(102, "1");
        open(intent(-1, 2));
        waitFor(() -> mediaPlayer().isPlaying());
        assertEquals(title(1), text(R.id.app_video_title));
        assertTrue(server.requests.contains(media(1)));
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(title(4), text(R.id.app_video_title));
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(title(1), text(R.id.app_video_title));
    }

    @Test
    public void numberKeysJumpToAChannelThreeSecondsAfterTheLast() throws Exception {
        // Category 3, which holds channel 5, is hidden, so the lone 5 typed later finds nothing.
        hideCategory("3");
        openPlaying();
        // Typing 2 shows the digits and waits. Nothing is asked at 2900 ms; at 3000 ms the box
        // hides and channel 2 takes over.
        keyUp(KeyEvent.KEYCODE_2);
        assertEquals("2", text(R.id.app_channel_jumping_text));
        idleFor(2900);
        assertFalse(server.requests.contains(media(1)));
        idleFor(100);
        assertFalse(visible(R.id.ll_channel_jumping));
        assertEquals(title(1), text(R.id.app_video_title));
        waitFor(() -> server.requests.contains(media(1)));

        // The 2000 ms gap between 9 and 5 is under three seconds, so the keys form 95. With no
        // channel 95, the box shows no channel found and is hidden one second later.
        keyUp(KeyEvent.KEYCODE_9);
        idleFor(2000);
        keyUp(KeyEvent.KEYCODE_5);
        assertEquals("95", text(R.id.app_channel_jumping_text));
        idleFor(3000);
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_channel_jumping_text));
        idleFor(1000);
        assertFalse(visible(R.id.ll_channel_jumping));

        // Channel 5 is in the hidden category, so it counts as missing and channel 2 keeps
        // playing.
        keyUp(KeyEvent.KEYCODE_5);
        idleFor(3000);
        assertTrue(visible(R.id.ll_channel_jumping));
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_channel_jumping_text));
        assertEquals(title(1), text(R.id.app_video_title));
    }

    @Test
    public void theNowNextStripShowsTheGuide() throws Exception {
        openPlaying();
        // The strip starts as Loading and fills from the guide within 300 ms of looper time.
        assertEquals("Now: Loading...", text(R.id.tv_current_program));
        idleFor(300);
        assertEquals("Now: News Hour", text(R.id.tv_current_program));
        assertEquals("Next: World Report", text(R.id.tv_next_program));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // Host.guideStart is where the stub guide's times begin. News Hour runs the hour from it,
        // and the next programme the hour after.
        long halfHour = Host.guideStart;
        assertEquals(format.format(halfHour) + " - " + format.format(halfHour + 3600000L), text(R.id.tv_current_time));
        assertEquals(format.format(halfHour + 3600000L) + " - " + format.format(halfHour + 7200000L),
                text(R.id.tv_next_program_time));
        int progress = ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
        // guideStart is 15 to 45 minutes before now, so the hour-long programme is 25 to 75
        // percent done. The bounds allow one point either side.
        assertTrue(String.valueOf(progress), progress >= 24 && progress <= 76);
        // The logo arrives off the main thread, so each round also runs 10 ms of looper time,
        // until the bitmap no longer comes from a resource.
        waitFor(() -> {
            idleFor(10);
            return logo() == -1;
        });

        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        idleFor(300);
        assertEquals("Now: Europe Today", text(R.id.tv_current_program));
        assertEquals(R.drawable.logo_placeholder_white, logo());

        // Once the jump to channel 6 fires after three seconds, both lines say No Program Found,
        // because the guide has nothing for that channel.
        keyUp(KeyEvent.KEYCODE_6);
        idleFor(3300);
        assertEquals("Now: No Program Found", text(R.id.tv_current_program));
        assertEquals("Next: No Program Found", text(R.id.tv_next_program));
    }

    @Test
    public void aVerticalDragChangesVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        openPlaying();
        View box = activity.findViewById(R.id.app_video_box);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Three quarters across, the drag changes the volume, and its box hides 500 ms later. A
        // quarter across, it raises the window brightness above half.
        drag(box, width * 0.75f);
        assertTrue(visible(R.id.app_video_volume_box));
        assertTrue(text(R.id.app_video_volume), text(R.id.app_video_volume).matches("\\d+%"));
        idleFor(500);
        assertFalse(visible(R.id.app_video_volume_box));

        drag(box, width * 0.25f);
        assertTrue(visible(R.id.app_video_brightness_box));
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.5f);
        assertTrue(text(R.id.app_video_brightness), text(R.id.app_video_brightness).matches("\\d+%"));
    }

    @Test
    public void anEmptyListShowsNoChannelFoundAndNothingCrashes() throws Exception {
        // Category 99 lists no channels, so the status shows no channel found. The keys and clicks
        // that follow must run on the empty list without throwing, and destroy runs the teardown
        // path on it too.
        open(intent(99, 1));
        assertTrue(visible(R.id.app_video_status));
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_video_status_text));
        keyUp(KeyEvent.KEYCODE_ENTER);
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        keyUp(KeyEvent.KEYCODE_DPAD_UP);
        click(R.id.exo_prev);
        click(R.id.exo_prev);
        idleFor(2000);
        controller.pause().stop().destroy();
    }
}
