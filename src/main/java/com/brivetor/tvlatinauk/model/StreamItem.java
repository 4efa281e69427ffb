/*
 * Holds one stream row as ArchiveDataLoader.streams reads it. Each field is a string copied once
 * when the object is built, the number and stream id included. category_name comes from that
 * query's subquery on the categories table, not from the streams table itself.
 */
package com.brivetor.tvlatinauk.model;

import android.database.Cursor;

/**
 * A live channel or a movie, as a row of the database's streams table.
 */
public class StreamItem {
    private final String num;
    private final String name;
    private final String streamId;
    private final String categoryId;
    private final String containerExtension;
    private final String epgChannelId;
    private final String streamIcon;
    private final String categoryName;

    /**
     * Reads the cursor's current row. getColumnIndexOrThrow throws IllegalArgumentException when a
     * column is absent, so the cursor must carry category_name as well as the streams columns; a
     * plain query of streams alone would fail here. With no category of the same id and type,
     * category_name is null.
     */
    public StreamItem(Cursor cursor) {
        num = cursor.getString(cursor.getColumnIndexOrThrow("num"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        streamId = cursor.getString(cursor.getColumnIndexOrThrow("stream_id"));
        categoryId = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
        containerExtension = cursor.getString(cursor.getColumnIndexOrThrow("container_extension"));
        epgChannelId = cursor.getString(cursor.getColumnIndexOrThrow("epg_channel_id"));
        streamIcon = cursor.getString(cursor.getColumnIndexOrThrow("stream_icon"));
        categoryName = cursor.getString(cursor.getColumnIndexOrThrow("category_name"));
    }

    public String getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getContainerExtension() {
        return containerExtension;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
