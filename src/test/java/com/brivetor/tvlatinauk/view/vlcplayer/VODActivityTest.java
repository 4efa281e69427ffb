/*
 * Fills in the hooks of ListScreenTest for the VOD player screen: how to open it, with or without
 * a playable movie or with an emptied list, which MediaPlayer to watch, and the path, title and
 * length expected for each of four sample movies. The index given to media, title and length picks
 * the matching entry of MOVIES, TITLES or the length table.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.content.Intent;

import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;

import com.usastreamstvv.streams.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

public class VODActivityTest extends ListScreenTest {
    private static final String[] MOVIES = {"201.mkv", "202.mp4", "203.mkv", "204.mkv"};
    private static final String[] TITLES = {"1 - The Long Road", "2 - Night Train", "3 - Laugh Out Loud", "4 - Lost Reel"};

    @Override
    protected Intent intent(boolean playable) {
        return new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerVODActivity.class)
                .putExtra("VIDEO_NUM", playable ? 1 : 4);
    }

    @Override
    protected Intent emptyIntent() {
        // Clears the streams table before building the playable intent, so the screen opens asking
        // for movie 1 with no list to find it in.
        new ArchiveDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("streams", null, null);
        return intent(true);
    }

    @Override
    protected MediaPlayer mediaPlayer() {
        return ((NSTVLCPlayerVODActivity) activity).player.mediaPlayer;
    }

    @Override
    protected String media(int index) {
        // For example, index 0 gives "/movie/user/pass/201.mkv".
        return "/movie/user/pass/" + MOVIES[index];
    }

    @Override
    protected String title(int index) {
        return TITLES[index];
    }

    @Override
    protected int length(int index) {
        // Only indexes 0 to 2 have a length; index 3 throws ArrayIndexOutOfBoundsException.
        return new int[]{300, 120, 90}[index];
    }

    @Override
    protected int count() {
        return MOVIES.length;
    }

    @Test
    public void nextEndsTheFailingMoviesRetries() throws Exception {
        assertAPickEndsTheRetries(() -> ((NSTVLCPlayerVODActivity) activity).player.retrying, () -> click(R.id.exo_next), 0, 3);
    }
}
