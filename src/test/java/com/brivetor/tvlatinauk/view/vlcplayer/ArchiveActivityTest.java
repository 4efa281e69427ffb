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
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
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

import iptv.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {
    private IptvServer server;
    private ActivityController<NSTVLCPlayerArchiveActivity> controller;
    private NSTVLCPlayerArchiveActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(int streamId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerArchiveActivity.class)
                .putExtra("OPENED_STREAM_ID", streamId).putExtra("VIDEO_NUM", 1)
                .putExtra("VIDEO_TITLE", "Morning Briefing").putExtra("STREAM_START_TIME", "2026-12-18:11-00")
                .putExtra("STREAM_STOP_TIME", "10");
        controller = Robolectric.buildActivity(NSTVLCPlayerArchiveActivity.class, intent).setup();
        activity = controller.get();
    }

    private void openPlaying() throws InterruptedException {
        open(101);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void keyUp(int keyCode) {
        activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void playsTheTimeshiftStreamWithItsTitle() throws Exception {
        openPlaying();
        assertTrue(server.requests.contains("/timeshift/user/pass/10/2026-12-18:11-00/101.ts"));
        assertEquals("1 - Morning Briefing", text(R.id.app_video_title));
        assertTrue(visible(R.id.exo_pause));
        assertFalse(visible(R.id.app_video_loading));
    }

    @Test
    public void playPauseButtonsAndMediaKeys() throws Exception {
        openPlaying();
        activity.findViewById(R.id.exo_pause).performClick();
        assertFalse(activity.vlcPlayer.mediaPlayer.isPlaying());
        assertTrue(visible(R.id.exo_play));
        activity.findViewById(R.id.exo_play).performClick();
        assertTrue(activity.vlcPlayer.mediaPlayer.isPlaying());
        assertTrue(visible(R.id.exo_pause));

        keyUp(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(activity.vlcPlayer.mediaPlayer.isPlaying());
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(activity.vlcPlayer.mediaPlayer.isPlaying());
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(activity.vlcPlayer.mediaPlayer.isPlaying());
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(activity.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void skipsTenSecondsWithTheOverlay() throws Exception {
        openPlaying();
        idleFor(20000);
        activity.findViewById(R.id.exo_play).performClick(); // the controls are hidden by now: this shows them
        long before = activity.vlcPlayer.mediaPlayer.getTime();
        activity.findViewById(R.id.exo_ffwd).performClick();
        assertEquals("+10s", text(R.id.tv_seek_overlay));
        assertTrue(visible(R.id.ll_seek_overlay));
        idleFor(1000);
        assertTrue(activity.vlcPlayer.mediaPlayer.getTime() >= before + 9000);
        idleFor(3000);
        assertFalse(visible(R.id.ll_seek_overlay));

        before = activity.vlcPlayer.mediaPlayer.getTime();
        keyUp(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("-10s", text(R.id.tv_seek_overlay));
        idleFor(1000);
        assertTrue(activity.vlcPlayer.mediaPlayer.getTime() <= before - 8000);
    }

    @Test
    public void seekBarAndTimeFollowPlaybackAfterResuming() throws Exception {
        openPlaying();
        idleFor(5000);
        SeekBar seekBar = activity.findViewById(R.id.vlcSeekbar);
        assertEquals(600, seekBar.getMax());
        assertEquals(5, seekBar.getProgress(), 1);
        assertTrue(text(R.id.txtDisplay).matches("00:0[45] / 10:00"));

        controller.pause().stop();
        assertEquals(5000, Long.parseLong(RuntimeEnvironment.getApplication()
                .getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE).getString("currentSeekTime", "")), 1000);
        controller.restart().start().resume();
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        idleFor(3000);
        assertEquals(600, seekBar.getMax());
        assertEquals(8, seekBar.getProgress(), 2);

        seekBar.setProgress(300);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        assertEquals(300000, activity.vlcPlayer.mediaPlayer.getTime(), 1000);
    }

    @Test
    public void controlsShowOnEnterOrTapAndHideByThemselves() throws Exception {
        openPlaying();
        assertTrue(visible(R.id.controls));
        idleFor(7000);
        assertFalse(visible(R.id.controls));
        keyUp(KeyEvent.KEYCODE_ENTER);
        assertTrue(visible(R.id.app_video_top_box));
        idleFor(7000);
        assertFalse(visible(R.id.app_video_top_box));

        View box = activity.findViewById(R.id.app_video_box);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(visible(R.id.controls));
        idleFor(7000);
        assertFalse(visible(R.id.controls));
    }

    @Test
    public void aspectRatioCyclesShowsItsNameAndIsSaved() throws Exception {
        openPlaying();
        activity.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("4:3", text(R.id.app_aspect_ratio_text));
        assertTrue(visible(R.id.ll_aspect_ratio));
        activity.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Centre", text(R.id.app_aspect_ratio_text));
        assertEquals(5, activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getInt("aspect_ratio", 0));
        idleFor(3000);
        assertFalse(visible(R.id.ll_aspect_ratio));
    }

    @Test
    public void trackPopupListsAppliesAndSavesTracksAndDelays() throws Exception {
        openPlaying();
        activity.findViewById(R.id.exo_subtitle).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        RadioGroup audio = content.findViewById(R.id.audio_radio_group);
        assertEquals(2, audio.getChildCount());
        assertEquals("Track 1", ((RadioButton) audio.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) audio.getChildAt(1)).isChecked());
        assertEquals(1, ((RadioGroup) content.findViewById(R.id.subtitle_radio_group)).getChildCount());

        ((RadioButton) audio.getChildAt(0)).setChecked(true);
        assertEquals(-1, activity.vlcPlayer.mediaPlayer.getAudioTrack());
        assertEquals("-1", activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE).getString("currentAudioTrack", ""));

        content.findViewById(R.id.audio_delay_plus).performClick();
        assertEquals("50 ms", ((TextView) content.findViewById(R.id.audio_delay_ms)).getText().toString());
        content.findViewById(R.id.subtitle_delay_minus).performClick();
        assertEquals("-50 ms", ((TextView) content.findViewById(R.id.subtitle_delay_ms)).getText().toString());
        assertEquals(-50000, activity.vlcPlayer.mediaPlayer.getSpuDelay());
        assertEquals("50000", activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE)
                .getString("currentAudioTrackDelay", ""));

        content.findViewById(R.id.bt_browse_subtitle).performClick();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("optional-identifier"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        content.findViewById(R.id.bt_browse_subtitle).performClick();
        idleFor(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("optional-identifier"));

        idleFor(500);
        assertFalse(popup.isShowing());
    }

    @Test
    public void aStreamTheServerCannotServeIsRetriedFiveTimes() throws Exception {
        open(104);
        waitFor(() -> server.requests.contains("/timeshift/user/pass/10/2026-12-18:11-00/104.ts"));
        for (int retry = 1; retry <= 5; retry++) {
            String expected = "(" + retry + "/5)";
            waitFor(() -> {
                idleFor(50);
                return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(expected);
            });
        }
        waitFor(() -> visible(R.id.app_video_status));
        assertEquals(activity.getString(R.string.small_problem), text(R.id.app_video_status_text));
    }

    @Test
    public void backHidesTheControlsThenCloses() throws Exception {
        openPlaying();
        activity.onBackPressed();
        assertFalse(visible(R.id.controls));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
