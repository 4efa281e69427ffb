/*
 * Holds one epg row that ArchiveDataLoader.getEpg reads. start and stop stay as XMLTV text, which
 * UrlUtils.parseEpgTime turns into epoch milliseconds, or 0 when it cannot read them. title is
 * null when the programme had no title element.
 */
package com.brivetor.tvlatinauk.model.pojo;

import android.database.Cursor;

/**
 * One programme of the guide, with its XMLTV start and stop times.
 */
public class EpgEntry {
    private final String start;
    private final String stop;
    private final String title;

    public EpgEntry(Cursor cursor) {
        start = cursor.getString(cursor.getColumnIndexOrThrow("start"));
        stop = cursor.getString(cursor.getColumnIndexOrThrow("stop"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }

    public String getStart() {
        return start;
    }

    public String getStop() {
        return stop;
    }

    public String getTitle() {
        return title;
    }
}
