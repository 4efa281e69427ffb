/*
 * Checks how the channel and guide refreshes fill the app's database from the stub server, by
 * reading the tables back with raw SQL. Host.start has already run one refresh of both before each
 * test. The counts asserted here are therefore those after a second refresh, and a refused login
 * must leave the first refresh's rows where they were.
 */
package com.brivetor.tvlatinauk.miscelleneious.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivetor.tvlatinauk.Host;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import iptv.IptvServer;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {
    private IptvServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Flattens a query's result to text: columns joined by '|', each row ended by ';', so no rows
     * gives "". A NULL column would append "null", so the expected "|1|;" and ";" below mean empty
     * strings, not NULLs.
     */
    private String rows(String sql) {
        StringBuilder rows = new StringBuilder();
        SQLiteDatabase db = new ArchiveDatabase(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.append(';');
            }
        }
        // Closed after the try block has already closed the cursor. Each call opens its own
        // handle.
        db.close();
        return rows.toString();
    }

    @Test
    public void refreshingChannelsReplacesTheStreamsAndCategoriesOfBothTypes() throws Exception {
        UrlUtils.refreshChannels(context).join();
        // Six live and four movie streams, ten in all. That total is the same one the
        // refused-login test expects to survive.
        assertEquals("live|6;movie|4;", rows("SELECT type, COUNT(*) FROM streams GROUP BY type ORDER BY type"));
        assertEquals("live|3;movie|2;", rows("SELECT type, COUNT(*) FROM categories GROUP BY type ORDER BY type"));
        assertEquals("1|News 24|101|news24.uk|1|;", rows("SELECT num, name, stream_id, epg_channel_id, category_id,"
                + " container_extension FROM streams WHERE stream_id = '101'"));
        // Stream 106 has an empty category id, which is why a single ";" is expected.
        assertEquals(";", rows("SELECT category_id FROM streams WHERE stream_id = '106'"));
        assertEquals("mp4;", rows("SELECT container_extension FROM streams WHERE stream_id = '202'"));
    }

    @Test
    public void refreshingTheGuideReplacesItsProgrammes() throws Exception {
        UrlUtils.refreshEpg(context).join();
        // The pattern wants exactly four news24.uk rows. The first is Early Headlines, with
        // 14-digit start and stop times at +0000, and the second is News Hour.
        assertEquals("20;", rows("SELECT COUNT(*) FROM epg"));
        String news = rows("SELECT title, start, stop FROM epg WHERE channel_id = 'news24.uk'");
        assertTrue(news, news.matches("Early Headlines\\|\\d{14} \\+0000\\|\\d{14} \\+0000;News Hour\\|.*;.*;.*;"));
    }

    @Test
    public void aRefusedLoginLeavesTheDatabaseAsItWas() throws Exception {
        // Only the stored password changes. join still waits for both refreshes, so the counts are
        // read after they have finished.
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        UrlUtils.refreshChannels(context).join();
        UrlUtils.refreshEpg(context).join();
        // The same ten streams and twenty programmes that Host.start's refresh left.
        assertEquals("10;", rows("SELECT COUNT(*) FROM streams"));
        assertEquals("20;", rows("SELECT COUNT(*) FROM epg"));
    }
}
