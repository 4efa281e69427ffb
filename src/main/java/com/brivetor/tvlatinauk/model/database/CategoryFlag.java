package com.brivetor.tvlatinauk.model.database;

import android.database.Cursor;

/**
 * A flag set on a category; "1" hides the category's channels from the list of all channels.
 */
public class CategoryFlag {
    private final String categoryId;
    private final String flag;

    CategoryFlag(Cursor cursor) {
        categoryId = cursor.getString(cursor.getColumnIndexOrThrow("category_id"));
        flag = cursor.getString(cursor.getColumnIndexOrThrow("flag"));
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getFlag() {
        return flag;
    }
}
