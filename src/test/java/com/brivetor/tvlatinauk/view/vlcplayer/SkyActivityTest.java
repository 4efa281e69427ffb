/*
 * Tests the live TV screen, which shows a channel list with categories and a guide footer next to
 * a player that can go fullscreen. The fixtures give six channels numbered 1 to 6: News holds 1
 * and 2, Sports 3 and 4, Kids 5, and Uncategorised 6. Most tests open the list with openList and
 * read it back as a string of channel numbers with listed(). Tests then act through clicks, keys,
 * the long-press popup and the toolbar menu, and check the views, the served requests, toasts,
 * preferences and database rows. The filter runs on its own thread, so list checks go through
 * waitFor with filtered().
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import static com.brivetor.tvlatinauk.Host.idleFor;
import static com.brivetor.tvlatinauk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivetor.tvlatinauk.Host;
import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.brivetor.tvlatinauk.view.activity.NewDashboardActivity;
import com.brivetor.tvlatinauk.view.activity.SettingsActivity;
import com.usastreamstvv.streams.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public class SkyActivityTest extends LiveScreenTest {
    /**
     * Category 0 opens every channel. The tests also use -1 for favourites, -2 for Uncategorised,
     * and positive ids for a single category.
     */
    private Intent intent(int categoryId, int streamId) {
        return new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerSkyActivity.class)
                .putExtra("OPENED_CAT_ID", categoryId).putExtra("OPENED_STREAM_ID", streamId);
    }

    /** All channels, or the favourites holding only channel 4, which the server cannot serve. */
    @Override
    protected Intent intent(boolean playable) {
        if (!playable) {
            // This adds a favourite through Host so that the unplayable case opens the favourites
            // category instead of an empty one.
            Host.addFavourite(104, "2");
        }
        return intent(playable ? 0 : -1, 0);
    }

    /** Plays the first channel and goes fullscreen, where the player's controls are. */
    @Override
    protected void openPlaying() throws Exception {
        open(intent(true));
        // The idle second lets the list load before waiting for playback, and the click on the
        // video box switches to fullscreen.
        idleFor(1000);
        waitFor(() -> mediaPlayer().isPlaying());
        click(R.id.app_video_box);
    }

    @Override
    protected MediaPlayer mediaPlayer() {
        return ((NSTVLCPlayerSkyActivity) activity).vlcPlayer.mediaPlayer;
    }

    private ListView list() {
        return activity.findViewById(R.id.lv_ch);
    }

    /** The channel numbers the list shows. */
    private String listed() {
        // For example, Sports yields "34" because its two channels are numbered 3 and 4.
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            numbers.append(((StreamItem) list().getAdapter().getItem(i)).getNum());
        }
        return numbers.toString();
    }

    /** Whether the list shows these channel numbers once the filter, on its own thread, is done. */
    private boolean filtered(String numbers) {
        // A short idle lets the filter's posted result reach the list. waitFor then retries the
        // comparison until it matches.
        idleFor(10);
        return listed().equals(numbers);
    }

    private void openList(Intent intent) throws Exception {
        open(intent);
        // One idle second lets the list load and the first channel start before any test checks
        // it.
        idleFor(1000);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
    }

    @Test
    public void theCategoryIsListedAndItsFirstChannelPlaysWithTheFooter() throws Exception {
        openList(intent(2, 103));
        // Category 2 is Sports. Stream 103 is channel 3, which is index 2 for media() and title().
        assertEquals("34", listed());
        assertEquals("Sports", text(R.id.tv_categories_view));
        waitFor(() -> mediaPlayer().isPlaying());
        assertTrue(server.requests.contains(media(2)));
        assertEquals(title(2), text(R.id.app_video_title));
        assertEquals("Now: Tennis Highlights", text(R.id.tv_current_program));
        assertEquals("Next: Rugby Review", text(R.id.tv_next_program));
        int progress = ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress();
        assertTrue(String.valueOf(progress), progress >= 24 && progress <= 76);

        // Reopening with all channels must also fetch the first channel's logo, 101.png, from the
        // server.
        openList(intent(0, 0));
        waitFor(() -> server.requests.contains("/logos/101.png"));
    }

    @Test
    public void movingThroughTheListShowsTheSelectedChannelsGuide() throws Exception {
        openList(intent(0, 0));
        // Each step sends a down press and then its release, so two steps move the selection from
        // 0 to 2.
        for (int i = 0; i < 2; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        idleFor(1000);
        int selected = list().getSelectedItemPosition();
        assertEquals(2, selected);
        assertEquals("Tennis Highlights", text(R.id.tv_epg1_program));
        assertEquals("Rugby Review", text(R.id.tv_epg2_program));
        assertEquals("Sports Desk", text(R.id.tv_epg3_program));
        // The selected channel has three guide entries, so the third box shows and the fourth
        // stays hidden.
        assertTrue(visible(R.id.ll_epg3_box));
        assertFalse(visible(R.id.ll_epg4_box));
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        // The first entry runs from Host.guideStart to one hour later, formatted as "HH:mm -
        // HH:mm".
        long halfHour = Host.guideStart;
        assertEquals(format.format(halfHour) + " - " + format.format(halfHour + 3600000L), text(R.id.tv_epg1_date));
    }

    @Test
    public void clickingAChannelPlaysItAndClickingThePlayingOneGoesFullscreen() throws Exception {
        openList(intent(0, 0));
        shadowOf(list()).performItemClick(2);
        assertEquals(title(2), text(R.id.app_video_title));
        waitFor(() -> server.requests.contains(media(2)));
        assertTrue(visible(R.id.ll_layout_to_hide_1));
        // Clicking the channel that is already playing hides the list layout and shows the
        // fullscreen controls, where a first click only plays.
        shadowOf(list()).performItemClick(2);
        assertFalse(visible(R.id.ll_layout_to_hide_1));
        assertTrue(visible(R.id.controls));
    }

    @Test
    public void comingBackAfterAPickPlaysThePickedChannelAgain() throws Exception {
        openList(intent(0, 0));
        shadowOf(list()).performItemClick(5);
        waitFor(() -> server.requests.contains(media(5)));
        // The requests are counted before the lifecycle round trip, so the later wait proves a
        // fresh request rather than the first one.
        int asked = Collections.frequency(server.requests, media(5));
        controller.pause().stop().restart().start().resume();
        assertEquals(title(5), text(R.id.app_video_title));
        waitFor(() -> Collections.frequency(server.requests, media(5)) > asked);
    }

    @Override
    @Test
    public void backHidesTheControlsThenCloses() throws Exception {
        openPlaying();
        // Back is pressed three times: the first hides the controls, the second leaves fullscreen,
        // and the third finishes.
        activity.onBackPressed();
        assertFalse(visible(R.id.controls));
        assertFalse(visible(R.id.ll_layout_to_hide_1));
        activity.onBackPressed();
        assertTrue(visible(R.id.ll_layout_to_hide_1));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void categoryArrowsAndKeysStepThroughTheCategoriesWrapping() throws Exception {
        openList(intent(0, 0));
        String[] labels = {"Favourites", "News", "Sports", "Kids", "Uncategorised", "All"};
        String[] lists = {"", "12", "34", "5", "6", "123456"};
        // Starting from All, six forward clicks visit each category and wrap back to All. The
        // empty favourites list shows as "".
        for (int i = 0; i < labels.length; i++) {
            click(R.id.btn_category_fwd);
            assertEquals(labels[i], text(R.id.tv_categories_view));
            assertEquals(lists[i], listed());
        }
        // The left and right D-pad keys step through the categories the same way as the arrow
        // buttons.
        keyUp(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Uncategorised", text(R.id.tv_categories_view));
        keyUp(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("All", text(R.id.tv_categories_view));

        // Opening with -2 starts in Uncategorised. Back from there goes to Kids, and two forward
        // clicks pass Uncategorised to reach All.
        openList(intent(-2, 0));
        assertEquals("Uncategorised", text(R.id.tv_categories_view));
        assertEquals("6", listed());
        click(R.id.btn_category_back);
        assertEquals("Kids", text(R.id.tv_categories_view));
        click(R.id.btn_category_fwd);
        click(R.id.btn_category_fwd);
        assertEquals("All", text(R.id.tv_categories_view));
    }

    @Test
    public void searchFiltersByNameAndNextGoesToTheNeighbourInTheFullList() throws Exception {
        openList(intent(0, 0));
        ((EditText) activity.findViewById(R.id.et_search)).setText("sports");
        waitFor(() -> filtered("34"));
        shadowOf(list()).performItemClick(0);
        assertEquals(title(2), text(R.id.app_video_title));
        // The second click on the playing channel goes fullscreen, where the next and previous
        // buttons step from channel 3 to 4 and back.
        shadowOf(list()).performItemClick(0);
        click(R.id.exo_next);
        assertEquals(title(3), text(R.id.app_video_title));
        click(R.id.exo_prev);
        assertEquals(title(2), text(R.id.app_video_title));

        ((EditText) activity.findViewById(R.id.et_search)).setText("none");
        waitFor(() -> filtered(""));
        assertTrue(visible(R.id.tv_no_record_found));

        activity.onOptionsItemSelected(menuItem(R.id.action_search));
        SearchView search = (SearchView) menuItem(R.id.action_search).getActionView();
        // The toolbar search view filters too, and the later query "kids" replaces "k", leaving
        // only channel 5.
        search.setQuery("k", false);
        search.setQuery("kids", false);
        waitFor(() -> filtered("5"));
    }

    private void longPress(int position, int item) {
        // The long-click listener is called directly with the position as the id. Then item number
        // item of the latest popup is checked for visibility and clicked.
        list().getOnItemLongClickListener().onItemLongClick(list(), list(), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem menuItem = popup.getMenu().getItem(item);
        assertTrue(menuItem.isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
    }

    @Test
    public void longPressAddsAndRemovesFavouritesAndRecords() throws Exception {
        openList(intent(0, 0));
        // Popup item 2 adds channel 1 to the favourites, so stepping forward from All to
        // Favourites then lists only "1".
        longPress(0, 2);
        assertEquals("News 24 added to favourites", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_category_fwd);
        assertEquals("1", listed());
        // Item 3 removes the favourite, and the database then has no live favourites left.
        longPress(0, 3);
        assertEquals("News 24 removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(new ArchiveDatabase(activity).getFavourites("live").isEmpty());

        // The read permission is granted before item 4 is pressed, which the recording path needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        longPress(0, 4);
        longPress(0, 4);
        // After item 4 is pressed twice, the latest toast is the recording-in-progress string.
        assertEquals(activity.getString(R.string.recording_in_progress), ShadowToast.getTextOfLatestToast());
        File recording = new File(Environment.getExternalStorageDirectory(), "Recordings/news24.ts");
        // The recording is expected as Recordings/news24.ts on external storage, and the wait
        // lasts until it has data.
        waitFor(() -> recording.length() > 0);
    }

    @Test
    public void longPressPlaysWithAnExternalPlayer() throws Exception {
        openList(intent(0, 0));
        // Item 0 starts an ACTION_VIEW intent for the MX package, whose data is the local server's
        // address plus channel 2's media path. Item 1 targets the VLC package.
        longPress(1, 0);
        Intent mx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mx.getAction());
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        assertEquals("http://127.0.0.1:" + server.port() + media(1), mx.getDataString());
        longPress(1, 1);
        assertEquals("org.videolan.vlc", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
    }

    @Test
    public void channelKeysAndNumberKeysZapInFullscreen() throws Exception {
        openPlaying();
        // Channel up moves from channel 1 to 2. Two channel-down presses then go 2 → 1 → 6,
        // wrapping to title(5).
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(title(1), text(R.id.app_video_title));
        idleFor(1500);
        waitFor(() -> server.requests.contains(media(1)));
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals(title(5), text(R.id.app_video_title));

        // The typed digit shows at once, and after three idle seconds the screen jumps to channel
        // 5, which is index 4.
        keyUp(KeyEvent.KEYCODE_5);
        assertEquals("5", text(R.id.app_channel_jumping_text));
        idleFor(3000);
        assertEquals(title(4), text(R.id.app_video_title));
        waitFor(() -> server.requests.contains(media(4)));
        // No channel has number 9, so the no-channel text shows, and one second later the jump box
        // hides.
        keyUp(KeyEvent.KEYCODE_9);
        idleFor(3000);
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_channel_jumping_text));
        idleFor(1000);
        assertFalse(visible(R.id.ll_channel_jumping));
    }

    @Test
    public void theClockAndDateShowAndTick() throws Exception {
        openList(intent(0, 0));
        TextView time = activity.findViewById(R.id.time);
        waitFor(() -> time.getText().length() > 0);
        long now = System.currentTimeMillis();
        String shown = time.getText().toString();
        // The previous second's minute is also accepted, in case a minute boundary passes between
        // the tick and this check.
        assertTrue(shown, shown.equals(new SimpleDateFormat("HH:mm").format(now))
                || shown.equals(new SimpleDateFormat("HH:mm").format(now - 1000)));
        assertEquals(new SimpleDateFormat("EEE, d MMM yyyy").format(new Date()), text(R.id.date));
        // The text is cleared so that the wait shows the clock fills it again on its next tick.
        time.setText("");
        waitFor(() -> time.getText().length() > 0);

        controller.pause().stop().destroy(); // the clock stops with the screen
        // Real sleeps come before each idle, so a tick driven by real time would have had the
        // chance to run. The text staying empty shows the clock stopped with the screen.
        Thread.sleep(100);
        idleFor(0);
        time.setText("");
        Thread.sleep(1000);
        idleFor(0);
        assertEquals("", time.getText().toString());
    }

    @Test
    public void theMenuOpensHomeAndSettingsWhoseChangeTheNextPlaybackUses() throws Exception {
        openList(intent(0, 0));
        activity.onOptionsItemSelected(menuItem(R.id.nav_settings));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is built from the intent that the menu started. The subtitle
        // checkbox is toggled and saved, and saving finishes that screen.
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        settingsScreen.get().findViewById(R.id.cb_subtitle_active).performClick();
        settingsScreen.get().findViewById(R.id.btn_save).performClick();
        assertTrue(settingsScreen.get().isFinishing());

        shadowOf(list()).performItemClick(1);
        waitFor(() -> mediaPlayer().isPlaying());
        // The next playback after saving, started by the click, leaves "-1" stored as
        // currentSubtitleTrack.
        assertEquals("-1", activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE)
                .getString("currentSubtitleTrack", ""));

        // Home starts NewDashboardActivity and finishes this screen.
        activity.onOptionsItemSelected(menuItem(R.id.nav_home));
        assertEquals(NewDashboardActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutAsksThenForgetsTheLogin() throws Exception {
        openList(intent(0, 0));
        activity.onOptionsItemSelected(menuItem(R.id.action_logout1));
        // Logout only asks at first, and confirming clears the stored username and finishes the
        // screen.
        assertFalse(activity.isFinishing());
        confirm();
        assertEquals("", activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshingAsksThenReloadsTheDatabaseFromTheServer() throws Exception {
        openList(intent(0, 0));
        ArchiveDatabase database = new ArchiveDatabase(activity);
        // Both tables are emptied first, so the row counts of 10 streams and 20 guide entries can
        // only come from the two confirmed reloads.
        database.getWritableDatabase().delete("streams", null, null);
        database.getWritableDatabase().delete("epg", null, null);
        activity.onOptionsItemSelected(menuItem(R.id.menu_load_channels_vod1));
        confirm();
        activity.onOptionsItemSelected(menuItem(R.id.menu_load_tv_guide1));
        confirm();
        waitFor(() -> DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "streams") == 10
                && DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "epg") == 20);
    }

    @Test
    public void anEmptyCategoryShowsNoChannelFoundAndNothingCrashes() throws Exception {
        // Category -1 with no favourites added opens an empty list, so the player shows the
        // no-channel status.
        openList(intent(-1, 0));
        assertTrue(visible(R.id.app_video_status));
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_video_status_text));
        // These inputs would all act on a current channel, and the test passes as long as none of
        // them throws through destroy.
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        click(R.id.app_video_box);
        click(R.id.exo_prev);
        click(R.id.exo_prev);
        keyUp(KeyEvent.KEYCODE_5);
        idleFor(3000);
        controller.pause().stop().destroy();
    }
}
