package com.brivetor.tvlatinauk.model;

import com.brivetor.tvlatinauk.model.pojo.Episode;

import java.util.ArrayList;
import java.util.List;

/**
 * The episodes of the series being watched, in playing order. The screen that opens the player
 * fills the list.
 */
public class EpisodeRepository {
    private static final EpisodeRepository INSTANCE = new EpisodeRepository();
    private final List<Episode> episodes = new ArrayList<>();

    public static EpisodeRepository getInstance() {
        return INSTANCE;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }
}
