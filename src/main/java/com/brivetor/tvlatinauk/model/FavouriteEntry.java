/*
 * Carries one favourites row's stream id and category id between ArchiveDatabase and the screens.
 * addToFavourite reads it to insert a row, and the favourites query fills it.
 */
package com.brivetor.tvlatinauk.model;

/**
 * A channel the user keeps among the favourites.
 */
public class FavouriteEntry {
    private String categoryId;
    private int streamId;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }
}
