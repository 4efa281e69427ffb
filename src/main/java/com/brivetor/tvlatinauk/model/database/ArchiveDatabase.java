/*
 * Creates and opens archive.db at version 1, and reads and writes the favourites table.
 * ArchiveDataLoader reads the other tables and UrlUtils writes them. Every column except
 * favourites.stream_id is TEXT, so the server's ids and numbers are stored and compared as
 * strings. The favourite queries share one helper that maps rows to FavouriteEntry objects.
 * getWritableDatabase and getReadableDatabase open the file on first use and call onCreate when it
 * does not exist yet.
 */
package com.brivetor.tvlatinauk.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivetor.tvlatinauk.model.FavouriteEntry;

import java.util.ArrayList;

/**
 * The app's SQLite database: the server's categories and streams (type "live" or "movie"), the
 * flags set on categories, the favourites and the guide's programmes. UrlUtils.refreshChannels
 * and UrlUtils.refreshEpg fill it from the server.
 */
public class ArchiveDatabase extends SQLiteOpenHelper {
    /** The columns filled from the server's JSON fields of the same names. */
    public static final String[] CATEGORY_COLUMNS = {"category_id", "category_name"};
    /**
     * insertRows matches these by name. A column added here must also be added in onCreate, or the
     * insert of each row fails.
     */
    public static final String[] STREAM_COLUMNS = {"num", "name", "stream_id", "stream_icon", "epg_channel_id",
            "category_id", "container_extension"};

    public ArchiveDatabase(Context context) {
        // onUpgrade runs only when this version number is raised.
        super(context, "archive.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No table has a primary key or unique constraint, so the same row can be stored twice.
        // refreshChannels and refreshEpg clear their tables before filling them.
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT)");
        db.execSQL("CREATE TABLE streams (num TEXT, name TEXT, stream_id TEXT, stream_icon TEXT, epg_channel_id TEXT,"
                + " category_id TEXT, container_extension TEXT, type TEXT)");
        db.execSQL("CREATE TABLE category_flags (category_id TEXT, flag TEXT)");
        // stream_id is INTEGER here, unlike streams.stream_id. The string arguments of
        // checkFavourite and deleteFavourite are converted by the column's integer affinity when
        // compared.
        db.execSQL("CREATE TABLE favourites (stream_id INTEGER, category_id TEXT, type TEXT)");
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start TEXT, stop TEXT, title TEXT)");
    }

    public void addToFavourite(FavouriteEntry favourite, String type) {
        ContentValues values = new ContentValues();
        values.put("stream_id", favourite.getStreamId());
        values.put("category_id", favourite.getCategoryId());
        values.put("type", type);
        // Nothing blocks a duplicate: adding the same channel twice stores two rows.
        getWritableDatabase().insert("favourites", null, values);
    }

    public void deleteFavourite(int streamId, String categoryId, String type) {
        // Removes every row matching all three values, so a single call also clears duplicates.
        getWritableDatabase().delete("favourites", "stream_id = ? AND category_id = ? AND type = ?",
                new String[]{String.valueOf(streamId), categoryId, type});
    }

    /** The favourite entries of a channel: empty when it is not a favourite. */
    public ArrayList<FavouriteEntry> checkFavourite(int streamId, String categoryId, String type) {
        // All three values must match, so the same stream stored under another category or type is
        // not found.
        return favourites("stream_id = ? AND category_id = ? AND type = ?", String.valueOf(streamId), categoryId, type);
    }

    public ArrayList<FavouriteEntry> getFavourites(String type) {
        return favourites("type = ?", type);
    }

    private ArrayList<FavouriteEntry> favourites(String where, String... args) {
        ArrayList<FavouriteEntry> favourites = new ArrayList<>();
        // The type column is not copied into the entries; callers filter by it through the where
        // clause.
        try (Cursor cursor = getReadableDatabase().query("favourites", null, where, args, null, null, null)) {
            while (cursor.moveToNext()) {
                FavouriteEntry favourite = new FavouriteEntry();
                favourite.setCategoryId(cursor.getString(cursor.getColumnIndexOrThrow("category_id")));
                favourite.setStreamId(cursor.getInt(cursor.getColumnIndexOrThrow("stream_id")));
                favourites.add(favourite);
            }
        }
        return favourites;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
