package com.brivetor.tvlatinauk.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.brivetor.tvlatinauk.model.StreamItem;

import java.util.ArrayList;

/**
 * Reads the app's database for the screens.
 */
public class ArchiveDataLoader extends ArchiveDatabase {
    public ArchiveDataLoader(Context context) {
        super(context);
    }

    /** The streams of a type ("live" or "movie") in a category, "0" meaning all, by number. */
    public ArrayList<StreamItem> getChannelsByCategory(String categoryId, String type) {
        return categoryId.equals("0") ? streams("type = ?", type) : streams("type = ? AND category_id = ?", type, categoryId);
    }

    public int getCategoryFlagCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "category_flags");
    }

    private ArrayList<StreamItem> streams(String where, String... args) {
        ArrayList<StreamItem> streams = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("streams", null, where, args, null, null, "CAST(num AS INTEGER)")) {
            while (cursor.moveToNext()) {
                streams.add(new StreamItem(cursor));
            }
        }
        return streams;
    }
}
