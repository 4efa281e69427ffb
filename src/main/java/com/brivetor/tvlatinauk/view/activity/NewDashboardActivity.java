/*
 * Shows the dashboard layout and sends each of its four buttons to its screen through one click
 * listener shared by all of them. The recordings button first looks up the recorded files, so the
 * recordings player opens on the first one.
 */
package com.brivetor.tvlatinauk.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerRecordingActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerVODActivity;
import com.usastreamstvv.streams.R;

import java.io.File;

/**
 * The home screen: live TV (all channels), movies, recordings and settings.
 */
public class NewDashboardActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        // The activity itself is the listener, and onClick tells the buttons apart by view id.
        findViewById(R.id.btn_live_tv).setOnClickListener(this);
        findViewById(R.id.btn_movies).setOnClickListener(this);
        findViewById(R.id.btn_recordings).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_live_tv:
                startActivity(new Intent(this, NSTVLCPlayerSkyActivity.class));
                break;
            case R.id.btn_movies:
                startActivity(new Intent(this, NSTVLCPlayerVODActivity.class));
                break;
            case R.id.btn_recordings:
                Intent recordings = new Intent(this, NSTVLCPlayerRecordingActivity.class);
                // getRecordingFiles sorts the files by path, so files[0] is the first by name. A
                // missing folder (null) and an empty folder both leave VIDEO_PATH unset, and the
                // recordings screen then opens without a path.
                File[] files = UrlUtils.getRecordingFiles();
                if (files != null && files.length > 0) {
                    recordings.putExtra("VIDEO_PATH", files[0].getAbsolutePath());
                }
                startActivity(recordings);
                break;
            case R.id.btn_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
    }
}
