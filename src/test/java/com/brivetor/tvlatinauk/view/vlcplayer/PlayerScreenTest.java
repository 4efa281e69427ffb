/*
 * Base of the player screen tests. Subclasses supply the intent, the player, and the expected
 * media path and title for each item, and every test here runs against each subclass. Each test
 * starts the stub server through Host.start and stops it afterwards. open builds the activity from
 * the intent's component, and openPlaying also waits until the player reports playing. Timing is
 * driven by idleFor on the looper clock, with waitFor and short real sleeps for work on other
 * threads. server.requests shows what was loaded and how often.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import static com.brivetor.tvlatinauk.Host.idleFor;
import static com.brivetor.tvlatinauk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivetor.tvlatinauk.Host;
import com.usastreamstvv.streams.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import iptv.IptvServer;

/**
 * The jobs that every player screen has, run through each screen's activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTest {
    protected IptvServer server;
    /**
     * Kept so tests can pause, stop, restart or destroy the activity after open.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;

    /** The intent that opens the screen on its first item, or on an item that cannot be played. */
    protected abstract Intent intent(boolean playable) throws Exception;

    /**
     * The screen's libvlc player, read from the activity after open.
     */
    protected abstract MediaPlayer mediaPlayer();

    /** The path the server is asked for item index, or null when the item is a file. */
    protected abstract String media(int index);

    protected abstract String title(int index);

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The class is taken from the intent's component, so subclasses only build intents. setup()
     * takes the activity through create, start and resume.
     */
    protected void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
    }

    protected void openPlaying() throws Exception {
        open(intent(true));
        waitFor(() -> mediaPlayer().isPlaying());
    }

    protected boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls onKeyUp directly with an up event, so only the activity's own key handling runs.
     */
    protected void keyUp(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void playsTheItemWithItsTitle() throws Exception {
        openPlaying();
        // File items have no server path, so for those only the title and button states are
        // checked.
        assertTrue(media(0) == null || server.requests.contains(media(0)));
        assertEquals(title(0), text(R.id.app_video_title));
        assertTrue(visible(R.id.exo_pause));
        assertFalse(visible(R.id.app_video_loading));
    }

    @Test
    public void playPauseButtonsAndMediaKeys() throws Exception {
        openPlaying();
        // The pause and play buttons swap visibility with the player state. The media keys below
        // do the same, and play-pause toggles it each time.
        click(R.id.exo_pause);
        assertFalse(mediaPlayer().isPlaying());
        assertTrue(visible(R.id.exo_play));
        click(R.id.exo_play);
        assertTrue(mediaPlayer().isPlaying());
        assertTrue(visible(R.id.exo_pause));

        keyUp(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(mediaPlayer().isPlaying());
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(mediaPlayer().isPlaying());
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(mediaPlayer().isPlaying());
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void controlsShowOnEnterOrTapAndHideByThemselves() throws Exception {
        openPlaying();
        assertTrue(visible(R.id.controls));
        // Controls hide within 7000 ms of app clock. Enter shows the top box again, with the same
        // timeout.
        idleFor(7000);
        assertFalse(visible(R.id.controls));
        keyUp(KeyEvent.KEYCODE_ENTER);
        assertTrue(visible(R.id.app_video_top_box));
        idleFor(7000);
        assertFalse(visible(R.id.app_video_top_box));

        View box = activity.findViewById(R.id.app_video_box);
        // A 50 ms press at 10,10 with no movement counts as a tap, not a drag.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(visible(R.id.controls));
        idleFor(7000);
        assertFalse(visible(R.id.controls));
    }

    @Test
    public void aspectRatioCyclesShowsItsNameAndIsSaved() throws Exception {
        openPlaying();
        // Two clicks step through 4:3 to Centre, and the value saved for Centre is 5. The name box
        // hides within 3000 ms.
        click(R.id.btn_aspect_ratio);
        assertEquals("4:3", text(R.id.app_aspect_ratio_text));
        assertTrue(visible(R.id.ll_aspect_ratio));
        click(R.id.btn_aspect_ratio);
        assertEquals("Centre", text(R.id.app_aspect_ratio_text));
        assertEquals(5, activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getInt("aspect_ratio", 0));
        idleFor(3000);
        assertFalse(visible(R.id.ll_aspect_ratio));
    }

    @Test
    public void trackPopupListsAppliesAndSavesTracksAndDelays() throws Exception {
        openPlaying();
        click(R.id.exo_subtitle);
        // The track popup is the latest PopupWindow the application's shadow saw.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        RadioGroup audio = content.findViewById(R.id.audio_radio_group);
        // There are two audio rows: the second reads Track 1 and is checked. Checking the first
        // sets the player's audio track to -1 and saves "-1".
        assertEquals(2, audio.getChildCount());
        assertEquals("Track 1", ((RadioButton) audio.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) audio.getChildAt(1)).isChecked());
        assertEquals(1, ((RadioGroup) content.findViewById(R.id.subtitle_radio_group)).getChildCount());

        ((RadioButton) audio.getChildAt(0)).setChecked(true);
        assertEquals(-1, mediaPlayer().getAudioTrack());
        assertEquals("-1", activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE).getString("currentAudioTrack", ""));

        // Each press moves a delay by 50 ms. libvlc's SPU delay is in microseconds, so -50 ms
        // reads as -50000, and the audio delay is saved as 50000 in the same unit.
        content.findViewById(R.id.audio_delay_plus).performClick();
        assertEquals("50 ms", ((TextView) content.findViewById(R.id.audio_delay_ms)).getText().toString());
        content.findViewById(R.id.subtitle_delay_minus).performClick();
        assertEquals("-50 ms", ((TextView) content.findViewById(R.id.subtitle_delay_ms)).getText().toString());
        assertEquals(-50000, mediaPlayer().getSpuDelay());
        assertEquals("50000", activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE)
                .getString("currentAudioTrackDelay", ""));

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // Without the storage permission, browsing adds no fragment. Once it is granted, the
        // picker is added under the tag optional-identifier after 100 ms of looper time.
        content.findViewById(R.id.bt_browse_subtitle).performClick();
        assertNull(fragmentActivity.getSupportFragmentManager().findFragmentByTag("optional-identifier"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        content.findViewById(R.id.bt_browse_subtitle).performClick();
        idleFor(100);
        assertNotNull(fragmentActivity.getSupportFragmentManager().findFragmentByTag("optional-identifier"));

        // The popup closes by itself within another 500 ms.
        idleFor(500);
        assertFalse(popup.isShowing());
    }

    /** A vertical drag from x, 150 pixels up. */
    protected static void drag(View box, float x) {
        // Down at y 300, two moves up to 150, then up at 150, 50 ms apart each.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 300, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, 250, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, 150, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, x, 150, 0));
    }

    /** Volume drags, which hide the controls, go on while the retries wait. */
    @Test
    public void anItemThatCannotBePlayedIsRetriedFiveTimes() throws Exception {
        // Each retry's toast ends with its count out of five, such as "(2/5)".
        open(intent(false));
        click(R.id.app_video_box); // the live TV guide's fullscreen, where its player takes touches
        View box = activity.findViewById(R.id.app_video_box);
        float right = activity.getResources().getDisplayMetrics().widthPixels * 0.75f;
        // Each waitFor round runs 50 ms of looper time and drags once more, so the retry delays
        // pass while the volume gesture is in use. All five toasts must appear in order before the
        // status shows the small problem text.
        for (int retry = 1; retry <= 5; retry++) {
            String expected = "(" + retry + "/5)";
            waitFor(() -> {
                idleFor(50);
                drag(box, right);
                return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(expected);
            });
        }
        waitFor(() -> visible(R.id.app_video_status));
        assertEquals(activity.getString(R.string.small_problem), text(R.id.app_video_status_text));
    }

    /**
     * Opens the item that cannot be played, picks another before the first retry and lets ten
     * seconds pass: the picked item still plays and the failing one is not asked for again.
     */
    protected void assertAPickEndsTheRetries(BooleanSupplier retrying, Runnable pick, int picked, int failing) throws Exception {
        open(intent(false));
        // retrying must become true, meaning a retry is scheduled, before the pick runs. waitFor
        // fails the test if it never does.
        waitFor(retrying);
        pick.run();
        assertEquals(title(picked), text(R.id.app_video_title));
        idleFor(1500);
        waitFor(() -> mediaPlayer().isPlaying());
        // Counted once the picked item plays. Ten seconds of app clock and 300 ms of real time
        // must then add no request for the failing item, while the picked one keeps playing.
        int asked = Collections.frequency(server.requests, media(failing));
        idleFor(10000);
        assertTrue(mediaPlayer().isPlaying());
        Thread.sleep(300);
        assertEquals(asked, Collections.frequency(server.requests, media(failing)));
    }

    @Test
    public void backHidesTheControlsThenCloses() throws Exception {
        openPlaying();
        // The controls are shown since open, so the first back only hides them. The second back
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(visible(R.id.controls));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
