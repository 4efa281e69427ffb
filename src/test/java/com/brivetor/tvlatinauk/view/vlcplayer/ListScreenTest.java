/*
 * Adds the list behaviour shared by the movies, series and recordings screens to the
 * seekable-screen tests. Next and previous wrap, only a pick left alone for 1500 ms is played, and
 * an empty list shows no channel found. Subclasses give the list size and the intent for an empty
 * list. media(i) is null for items that are local files, so the server.requests checks are skipped
 * for those and the player state is checked instead.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import static com.brivetor.tvlatinauk.Host.idleFor;
import static com.brivetor.tvlatinauk.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.usastreamstvv.streams.R;

import org.junit.Test;

/**
 * The jobs of the screens that play one item of a list: movies, series and recordings.
 */
public abstract class ListScreenTest extends SeekableScreenTest {
    protected abstract int count();

    /** The intent that opens the screen on an empty list. */
    protected abstract Intent emptyIntent() throws Exception;

    @Test
    public void nextAndPreviousWrapAndPlayAfterTheLastPress() throws Exception {
        // Next moves the title at once. Item 1 is not asked for after 1000 ms, but plays by 1500
        // ms.
        openPlaying();
        click(R.id.exo_next);
        assertEquals(title(1), text(R.id.app_video_title));
        idleFor(1000);
        assertFalse(media(1) != null && server.requests.contains(media(1)));
        idleFor(500);
        waitFor(() -> mediaPlayer().isPlaying());
        assertTrue(media(1) == null || server.requests.contains(media(1)));
        // After five seconds of app clock, the seek bar's maximum is item 1's length and its
        // progress about 5, each within 1.
        idleFor(5000);
        SeekBar seekBar = activity.findViewById(R.id.vlcSeekbar);
        assertEquals(length(1), seekBar.getMax(), 1);
        assertEquals(5, seekBar.getProgress(), 1);

        // Two presses back from item 1 wrap past item 0 to the last item. Only the last pick may
        // load, so item 0 must not be asked for again after item 1 was.
        click(R.id.exo_prev);
        click(R.id.exo_prev);
        assertEquals(title(count() - 1), text(R.id.app_video_title));
        idleFor(1500);
        waitFor(() -> media(count() - 1) == null ? mediaPlayer().isPlaying() : server.requests.contains(media(count() - 1)));
        assertFalse(media(0) != null && server.requests.lastIndexOf(media(0)) > server.requests.indexOf(media(1)));

        // A next press followed by leaving before its delay ends must leave the player stopped.
        click(R.id.exo_next);
        controller.pause().stop(); // leaving before the pick plays starts nothing behind the screen
        idleFor(2000);
        Thread.sleep(300);
        idleFor(0);
        assertFalse(mediaPlayer().isPlaying());
    }

    @Test
    public void anEmptyListShowsNoChannelFoundAndNothingCrashes() throws Exception {
        open(emptyIntent());
        assertTrue(visible(R.id.app_video_status));
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_video_status_text));
        keyUp(KeyEvent.KEYCODE_ENTER);
        keyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        click(R.id.exo_next);
        click(R.id.exo_prev);
        click(R.id.exo_prev);
        idleFor(2000);
        controller.pause().stop().destroy();
    }
}
