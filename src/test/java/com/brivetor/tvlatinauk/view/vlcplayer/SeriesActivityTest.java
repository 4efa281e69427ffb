/*
 * Gives the shared list-screen tests their fixtures for the series player. The intent resets the
 * episode repository singleton to three fixed episodes and opens stream 301 when playable or 399
 * when not. The media path is built from the id and container extension, for example
 * /series/user/pass/301.mkv, and the title from the id and title, for example "301 - Pilot".
 * Lengths are given for the first two episodes.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.content.Intent;

import com.brivetor.tvlatinauk.model.EpisodeRepository;
import com.brivetor.tvlatinauk.model.pojo.Episode;

import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

import java.util.Arrays;

public class SeriesActivityTest extends ListScreenTest {
    private static final Episode[] EPISODES = {new Episode("301", "Pilot", "mkv"),
            new Episode("302", "The Return", "mp4"), new Episode("399", "Lost Episode", "mkv")};

    @Override
    protected Intent intent(boolean playable) {
        // The repository is a shared singleton, so it is cleared before the episodes are added,
        // keeping one copy of each across tests.
        EpisodeRepository.getInstance().getEpisodes().clear();
        EpisodeRepository.getInstance().getEpisodes().addAll(Arrays.asList(EPISODES));
        return new Intent(RuntimeEnvironment.getApplication(), NSTVLCPlayerSeriesActivity.class)
                .putExtra("OPENED_STREAM_ID", playable ? 301 : 399);
    }

    @Override
    protected Intent emptyIntent() {
        // The intent is built first and the repository is emptied afterwards, so the screen gets a
        // stream id but finds no episodes.
        Intent intent = intent(true);
        EpisodeRepository.getInstance().getEpisodes().clear();
        return intent;
    }

    @Override
    protected MediaPlayer mediaPlayer() {
        return ((NSTVLCPlayerSeriesActivity) activity).player.mediaPlayer;
    }

    @Override
    protected String media(int index) {
        return "/series/user/pass/" + EPISODES[index].getId() + "." + EPISODES[index].getContainerExtension();
    }

    @Override
    protected String title(int index) {
        return EPISODES[index].getId() + " - " + EPISODES[index].getTitle();
    }

    @Override
    protected int length(int index) {
        // There are lengths only for indexes 0 and 1, while count() reports three episodes.
        return new int[]{180, 120}[index];
    }

    @Override
    protected int count() {
        return EPISODES.length;
    }
}
