/*
 * Drives the dashboard and settings activities by clicks and reads the outcome back through
 * Robolectric: the intent each click started, and the shared preferences the settings wrote. The
 * dashboard test needs no stub server, because it only checks which activities are started and
 * with which extras. The settings test seeds the format preference itself before building the
 * screen.
 */
package com.brivetor.tvlatinauk.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brivetor.tvlatinauk.Host;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerRecordingActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerVODActivity;
import com.usastreamstvv.streams.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DashboardAndSettingsTest {

    /**
     * Clicks the button and takes the next started intent from the application's shadow.
     * getNextStartedActivity removes it from the queue, so each call sees its own click's intent.
     * A click that starts nothing gives null, and the caller's getComponent then throws.
     */
    private static Intent started(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theDashboardOpensEachScreen() throws Exception {
        // Put in place before the dashboard is built, because the recordings button passes the
        // path of this file as VIDEO_PATH.
        File recording = Host.addRecording("news_24.wav", "202.wav");
        Activity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        assertEquals(NSTVLCPlayerSkyActivity.class.getName(), started(dashboard, R.id.btn_live_tv).getComponent().getClassName());
        assertEquals(NSTVLCPlayerVODActivity.class.getName(), started(dashboard, R.id.btn_movies).getComponent().getClassName());
        Intent recordings = started(dashboard, R.id.btn_recordings);
        assertEquals(NSTVLCPlayerRecordingActivity.class.getName(), recordings.getComponent().getClassName());
        assertEquals(recording.getAbsolutePath(), recordings.getStringExtra("VIDEO_PATH"));
        assertEquals(SettingsActivity.class.getName(), started(dashboard, R.id.btn_settings).getComponent().getClassName());
    }

    @Test
    public void settingsShowAndSaveWhatTheScreensRead() {
        Context context = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the "ts" asserted below shows the screen
        // loading the stored value.
        context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().putString("allowedFormat", "ts").commit();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText format = settings.findViewById(R.id.et_allowed_format);
        assertEquals("ts", format.getText().toString());
        // Nothing is stored under auto_start in this test, so the box starts checked by default.
        // The click below unticks it.
        assertTrue(((CheckBox) settings.findViewById(R.id.cb_subtitle_active)).isChecked());
        format.setText("m3u8");
        ((EditText) settings.findViewById(R.id.et_time_format)).setText("hh:mm a");
        settings.findViewById(R.id.cb_subtitle_active).performClick();
        // Save writes each value to its own preference file and finishes the activity, which is
        // what the four assertions below read.
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("m3u8", context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", ""));
        assertEquals("hh:mm a", context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", ""));
        // The default given is true, so false can only come from the saved value.
        assertFalse(context.getSharedPreferences("auto_start", Context.MODE_PRIVATE).getBoolean("subtitle_active", true));
        assertTrue(settings.isFinishing());
    }
}
