package com.brivetor.tvlatinauk.model.database;

import android.content.Context;

/**
 * Reads the app's database for the screens.
 */
public class ArchiveDataLoader extends ArchiveDatabase {
    public ArchiveDataLoader(Context context) {
        super(context);
    }
}
