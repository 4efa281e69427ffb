/*
 * Gives the shared list-screen tests their fixtures for the recording player. Each intent first
 * adds two recordings through Host. It then points VIDEO_PATH at the first recording's file or,
 * for the unplayable case, at a missing.wav beside it that this code never creates. Titles are the
 * recording names, lengths are fixed at 120 and 90 seconds, and media(index) gives null for every
 * index.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.content.Intent;

import com.brivetor.tvlatinauk.Host;

import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;

public class RecordingActivityTest extends ListScreenTest {
    private static final String[] RECORDINGS = {"news_24.wav", "sports_one.wav"};

    @Override
    protected Intent intent(boolean playable) throws Exception {
        // The returned file is kept so that its path and its parent folder can build both the
        // playable and the unplayable path.
        File first = Host.addRecording(RECORDINGS[0], "202.wav");
        Host.addRecording(RECORDINGS[1], "203.wav");
        return new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerRecordingActivity.class).putExtra("VIDEO_NUM", 0)
                .putExtra("VIDEO_PATH", playable ? first.getAbsolutePath() : new File(first.getParent(), "missing.wav").getAbsolutePath());
    }

    @Override
    protected Intent emptyIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerRecordingActivity.class);
    }

    @Override
    protected MediaPlayer mediaPlayer() {
        return ((NSTVLCPlayerRecordingActivity) activity).player.mediaPlayer;
    }

    @Override
    protected String media(int index) {
        return null;
    }

    @Override
    protected String title(int index) {
        return RECORDINGS[index];
    }

    @Override
    protected int length(int index) {
        // There are lengths only for indexes 0 and 1, one for each name in RECORDINGS.
        return new int[]{120, 90}[index];
    }

    @Override
    protected int count() {
        return RECORDINGS.length;
    }
}
