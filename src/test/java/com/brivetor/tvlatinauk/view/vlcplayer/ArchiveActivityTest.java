/*
 * Runs the shared seekable-screen tests on the catch-up player. The slot is ten minutes on channel
 * 1, from the fixed start in the intent, and stream 104 is the item that cannot be played.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

public class ArchiveActivityTest extends SeekableScreenTest {
    @Override
    protected Intent intent(boolean playable) {
        return new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerArchiveActivity.class)
                .putExtra("OPENED_STREAM_ID", playable ? 101 : 104).putExtra("VIDEO_NUM", 1)
                .putExtra("VIDEO_TITLE", "Morning Briefing").putExtra("STREAM_START_TIME", "2026-12-18:11-00")
                .putExtra("STREAM_STOP_TIME", "10");
    }

    @Override
    protected MediaPlayer mediaPlayer() {
        return ((NSTVLCPlayerArchiveActivity) activity).vlcPlayer.mediaPlayer;
    }

    @Override
    protected String media(int index) {
        // Every index gives the same timeshift path. It is built from the user, the password, the
        // 10-minute duration, the start as passed and stream 101 with the ts format that
        // Host.start stores.
        return "/timeshift/user/pass/10/2026-12-18:11-00/101.ts";
    }

    @Override
    protected String title(int index) {
        return "1 - Morning Briefing";
    }

    @Override
    protected int length(int index) {
        // The ten minutes of STREAM_STOP_TIME, in seconds.
        return 600;
    }
}
