/*
 * Adds tests for screens with a known media length to the player-screen tests. The tests cover the
 * ten-second skip buttons and keys with their overlay, stopping at the end instead of replaying,
 * and the seek bar and time text tracking playback. They also check that the position saved on
 * stop is where playback resumes. Each test starts with openPlaying() and moves simulated time
 * with idleFor. Subclasses supply length(index) in seconds, and the tests compare it against the
 * player time in milliseconds.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import static com.brivetor.tvlatinauk.Host.idleFor;
import static com.brivetor.tvlatinauk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.usastreamstvv.streams.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the screens that play media of a known length: catch-up, movies, series, recordings.
 */
public abstract class SeekableScreenTest extends PlayerScreenTest {
    /** The length of item index in seconds, as the seek bar shows it. */
    protected abstract int length(int index);

    @Test
    public void skipsTenSecondsWithTheOverlay() throws Exception {
        openPlaying();
        // Twenty idle seconds let the controls hide on their own, so the next click is needed to
        // show them again.
        idleFor(20000);
        click(R.id.exo_play); // the controls are hidden by now: this shows them
        long before = mediaPlayer().getTime();
        click(R.id.exo_ffwd);
        assertEquals("+10s", text(R.id.tv_seek_overlay));
        assertTrue(visible(R.id.ll_seek_overlay));
        idleFor(1000);
        // One second of playback is added to the skip, so the lower bound of before + 9000 leaves
        // about 2 seconds of slack.
        assertTrue(mediaPlayer().getTime() >= before + 9000);
        before = mediaPlayer().getTime();
        click(R.id.exo_ffwd); // again while the overlay of the last skip shows
        assertEquals("+10s", text(R.id.tv_seek_overlay));
        idleFor(1000);
        // The expected 11000 is the second 10-second skip plus one idle second of playback, with
        // 1500 ms allowed either way.
        assertEquals(before + 11000, mediaPlayer().getTime(), 1500);
        // About four seconds after the last skip, the overlay must have hidden itself.
        idleFor(3000);
        assertFalse(visible(R.id.ll_seek_overlay));

        before = mediaPlayer().getTime();
        keyUp(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("-10s", text(R.id.tv_seek_overlay));
        idleFor(1000);
        // Rewinding 10 seconds and then playing 1 second gives about before - 9000, and the check
        // allows one more second.
        assertTrue(mediaPlayer().getTime() <= before - 8000);
    }

    @Test
    public void theEndIsNotReplayed() throws Exception {
        openPlaying();
        // This seeks to one second before the end, for example 119000 ms for a 120-second item.
        mediaPlayer().setTime(length(0) * 1000L - 1000);
        idleFor(10000);
        assertFalse(mediaPlayer().isPlaying());
        // String.valueOf turns a missing toast's null into "null", so the check works even when no
        // toast was shown.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("/5)"));
    }

    @Test
    public void seekBarAndTimeFollowPlaybackAndLeavingResumesThere() throws Exception {
        openPlaying();
        idleFor(5000);
        SeekBar seekBar = activity.findViewById(R.id.vlcSeekbar);
        // The seek bar counts in seconds, so its maximum is the item length, give or take one.
        assertEquals(length(0), seekBar.getMax(), 1);
        assertEquals(5, seekBar.getProgress(), 1);
        // Only 00:04 or 00:05 is accepted, to absorb rounding of the five idle seconds. The text
        // after the slash only has to be two-digit minutes and seconds.
        assertTrue(text(R.id.txtDisplay), text(R.id.txtDisplay).matches("00:0[45] / \\d\\d:\\d\\d"));

        // Stopping stores the position as a string of milliseconds in the currentSeekTime
        // preferences, which should be about 5000.
        controller.pause().stop();
        assertEquals(5000, Long.parseLong(RuntimeEnvironment.getApplication()
                .getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE).getString("currentSeekTime", "")), 1000);
        controller.restart().start().resume();
        waitFor(() -> mediaPlayer().isPlaying());
        // A one-element array lets the anonymous watcher increment a counter that the test reads
        // afterwards.
        int[] timeShown = {0};
        ((TextView) activity.findViewById(R.id.txtDisplay)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                timeShown[0]++;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        idleFor(3000);
        // Three idle seconds should change the text about three times. Many more changes would
        // mean more than one update loop is running.
        assertEquals("once a second, by the one progress loop of the play", 3, timeShown[0], 1);
        assertEquals(length(0), seekBar.getMax(), 1);
        // The expected 8 is the 5 seconds resumed from the saved position plus the 3 seconds just
        // idled.
        assertEquals(8, seekBar.getProgress(), 2);

        seekBar.setProgress(seekBar.getMax() / 2);
        // SeekBar.setProgress reports fromUser as false, so the listener is called by hand with
        // true to act like a user drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, seekBar.getMax() / 2, true);
        // Half the bar in seconds becomes length × 500 ms, for example 90000 ms for a 180-second
        // item.
        assertEquals(length(0) * 500, mediaPlayer().getTime(), 1000);
    }
}
