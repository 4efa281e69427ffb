/*
 * Turns queries on the tables ArchiveDatabase creates into model lists for the screens. Every
 * stream lookup goes through the private streams helper, which adds each row's category name and
 * sorts by number. The category, flag and guide readers each run one query and build one object
 * per row. Each cursor is opened with try-with-resources, so it is closed even when building an
 * object throws.
 */
package com.brivetor.tvlatinauk.model.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;

import java.util.ArrayList;

/**
 * Reads the app's database for the screens.
 */
public class ArchiveDataLoader extends ArchiveDatabase {
    public ArchiveDataLoader(Context context) {
        super(context);
    }

    /**
     * The streams of a type ("live" or "movie") in a category, by number: "0" means all, "-2" the
     * streams without a category.
     */
    public ArrayList<StreamItem> getChannelsByCategory(String categoryId, String type) {
        // Example: ("0", "live") selects every live stream. ("-2", "movie") selects the movies
        // whose category_id is the empty string, which insertRows writes for a null category_id.
        // ("5", "live") selects the live streams of category 5.
        return categoryId.equals("0") ? streams("type = ?", type)
                : streams("type = ? AND category_id = ?", type, categoryId.equals("-2") ? "" : categoryId);
    }

    public int getStreamCount(String categoryId, String type) {
        // Counts by loading the full list, so the count matches getChannelsByCategory for the same
        // arguments, the "0" and "-2" cases included.
        return getChannelsByCategory(categoryId, type).size();
    }

    public ArrayList<StreamItem> getStreamsById(int streamId) {
        // Searches live streams only. stream_id is stored as text, so the id is compared as its
        // decimal string.
        return streams("type = ? AND stream_id = ?", "live", String.valueOf(streamId));
    }

    public ArrayList<StreamItem> getChannelsByNumber(String number, String type) {
        // number is compared as text against num, so "05" does not match "5".
        return streams("type = ? AND num = ?", type, number);
    }

    /** A live channel by its stream id, or null; the stream id alone names a live channel. */
    public StreamItem getChannel(String categoryId, String streamId) {
        // Integer.parseInt throws NumberFormatException for a stream id that is not an integer.
        ArrayList<StreamItem> channels = getStreamsById(Integer.parseInt(streamId));
        // When several live rows share the id, the first in number order is returned.
        return channels.isEmpty() ? null : channels.get(0);
    }

    /** The live categories, in the server's order. */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        // Reads only rows of type "live", so the movie categories that refreshChannels stores are
        // left out.
        try (Cursor cursor = getReadableDatabase().query("categories", null, "type = ?", new String[]{"live"}, null, null, null)) {
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setCategoryId(cursor.getString(cursor.getColumnIndexOrThrow("category_id")));
                category.setCategoryName(cursor.getString(cursor.getColumnIndexOrThrow("category_name")));
                categories.add(category);
            }
        }
        return categories;
    }

    public int getCategoryFlagCount() {
        // queryNumEntries counts the rows without reading them.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "category_flags");
    }

    public ArrayList<CategoryFlag> getCategoryFlags() {
        ArrayList<CategoryFlag> flags = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("category_flags", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                flags.add(new CategoryFlag(cursor));
            }
        }
        return flags;
    }

    /** The programmes of a channel of the guide, in time order. */
    public ArrayList<EpgEntry> getEpg(String epgChannelId) {
        ArrayList<EpgEntry> programmes = new ArrayList<>();
        // Rows are ordered by the start text. The leading yyyyMMddHHmmss digits of an XMLTV stamp
        // put times with the same offset in time order.
        try (Cursor cursor = getReadableDatabase().query("epg", null, "channel_id = ?", new String[]{epgChannelId}, null, null, "start")) {
            while (cursor.moveToNext()) {
                programmes.add(new EpgEntry(cursor));
            }
        }
        return programmes;
    }

    private ArrayList<StreamItem> streams(String where, String... args) {
        ArrayList<StreamItem> streams = new ArrayList<>();
        // The second column is a correlated subquery that takes the name of the category with the
        // same id and the same type. A live category and a movie category sharing an id are
        // therefore kept apart. With no match it yields NULL.
        String[] columns = {"*", "(SELECT category_name FROM categories c WHERE c.category_id = streams.category_id"
                + " AND c.type = streams.type) AS category_name"};
        // CAST sorts numerically, so "10" comes after "9", where text order would put it first. A
        // num that is empty or not a number casts to 0 and sorts first.
        try (Cursor cursor = getReadableDatabase().query("streams", columns, where, args, null, null, "CAST(num AS INTEGER)")) {
            while (cursor.moveToNext()) {
                streams.add(new StreamItem(cursor));
            }
        }
        return streams;
    }
}
