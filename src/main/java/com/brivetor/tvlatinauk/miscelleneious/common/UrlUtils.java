package com.brivetor.tvlatinauk.miscelleneious.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;
import android.widget.Toast;

import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.usastreamstvv.streams.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class UrlUtils {

    /**
     * Gives the stream URL prefix a trailing slash, so that id + "." + extension can be appended.
     */
    public static String formatUrl(String url) {
        String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed : trimmed + "/";
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** An XMLTV time such as "20261218120000 +0000" in epoch milliseconds, or 0 when it cannot be read. */
    public static Long parseEpgTime(String time) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    public static boolean isCurrentProgram(Long start, Long stop, Context context) {
        long now = System.currentTimeMillis();
        return start <= now && now < stop;
    }

    /** The part of a programme still to come, in percent. */
    public static int getRemainingPercent(Long start, Long stop, Context context) {
        return (int) ((stop - System.currentTimeMillis()) * 100 / (stop - start));
    }

    /** The clock text, in the stored "timeFormat" pattern. */
    public static String getCurrentTime(Context context) {
        String pattern = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).getString("timeFormat", "");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** The date text of a date written as Date.toString() writes it. */
    public static String formatDate(String date) throws ParseException {
        return new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
                .format(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date));
    }

    /** Forgets the stored login and closes the screen. */
    public static void logoutUser(Context context) {
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .remove("username").remove("password").remove("serverUrl").remove("serverPort").apply();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /** A screen that comes back after the login was forgotten closes, as it has nothing to play. */
    public static void handleResume(Context context) {
        if (context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "").isEmpty()
                && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Opens a stream of the stored server in an external player, named by its package, with an
     * ACTION_VIEW intent. The further details are not needed for a live channel.
     */
    public static void openInExternalPlayer(Context context, String playerPackage, int streamId, String type, String... details) {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String url = serverUrl(context) + "/" + type + "/" + loginPrefs.getString("username", "") + "/"
                + loginPrefs.getString("password", "") + "/" + streamId + "."
                + context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "");
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(playerPackage));
    }

    /**
     * Copies a channel's stream into the recordings folder as fileName.extension, off the main
     * thread; "downloadStatus" is "processing" while it runs.
     */
    public void startRecording(Context context, final String fileName, final String extension, final String baseUrl, final int streamId) {
        final SharedPreferences downloadStatus = context.getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
        downloadStatus.edit().putString("downloadStatus", "processing").apply();
        inBackground(new Download() {
            @Override
            public void run() throws Exception {
                recordingsFolder().mkdirs();
                try (InputStream in = new URL(baseUrl + streamId + "." + extension).openStream();
                     OutputStream out = new FileOutputStream(new File(recordingsFolder(), fileName + "." + extension))) {
                    byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    downloadStatus.edit().remove("downloadStatus").apply();
                }
            }
        });
    }

    public void onRecordingInProgress(Context context, String fileName, String extension, String baseUrl, int streamId) {
        showToast(context, context.getString(R.string.recording_in_progress));
    }

    /** The recorded files, by name, or null when there is no recordings folder. */
    public static File[] getRecordingFiles() {
        File[] files = recordingsFolder().listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }

    /** The one folder the live screen records into and the recordings screen lists. */
    private static File recordingsFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Recordings");
    }

    /**
     * Downloads the live and movie categories and streams from the server stored in "loginPrefs"
     * and puts them in place of the ones in the database. It runs off the main thread; the thread
     * is returned for a caller that waits for it.
     */
    public static Thread refreshChannels(final Context context) {
        return inBackground(new Download() {
            @Override
            public void run() throws Exception {
                JSONArray liveCategories = new JSONArray(download(context, "/player_api.php", "&action=get_live_categories"));
                JSONArray liveStreams = new JSONArray(download(context, "/player_api.php", "&action=get_live_streams"));
                JSONArray vodCategories = new JSONArray(download(context, "/player_api.php", "&action=get_vod_categories"));
                JSONArray vodStreams = new JSONArray(download(context, "/player_api.php", "&action=get_vod_streams"));
                SQLiteDatabase db = new ArchiveDatabase(context).getWritableDatabase();
                db.beginTransaction();
                try {
                    db.delete("categories", null, null);
                    db.delete("streams", null, null);
                    insertRows(db, "categories", ArchiveDatabase.CATEGORY_COLUMNS, liveCategories, "live");
                    insertRows(db, "categories", ArchiveDatabase.CATEGORY_COLUMNS, vodCategories, "movie");
                    insertRows(db, "streams", ArchiveDatabase.STREAM_COLUMNS, liveStreams, "live");
                    insertRows(db, "streams", ArchiveDatabase.STREAM_COLUMNS, vodStreams, "movie");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        });
    }

    /**
     * Downloads the XMLTV guide from the stored server and puts its programmes in place of the
     * ones in the database, off the main thread like refreshChannels.
     */
    public static Thread refreshEpg(final Context context) {
        return inBackground(new Download() {
            @Override
            public void run() throws Exception {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(download(context, "/xmltv.php", "")));
                SQLiteDatabase db = new ArchiveDatabase(context).getWritableDatabase();
                db.beginTransaction();
                try {
                    db.delete("epg", null, null);
                    ContentValues programme = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG && parser.getName().equals("programme")) {
                            programme = new ContentValues();
                            programme.put("channel_id", parser.getAttributeValue(null, "channel"));
                            programme.put("start", parser.getAttributeValue(null, "start"));
                            programme.put("stop", parser.getAttributeValue(null, "stop"));
                        } else if (event == XmlPullParser.START_TAG && parser.getName().equals("title") && programme != null) {
                            programme.put("title", parser.nextText());
                        } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                            db.insert("epg", null, programme);
                            programme = null;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    db.close();
                }
            }
        });
    }

    private interface Download {
        void run() throws Exception;
    }

    private static Thread inBackground(final Download download) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        return thread;
    }

    private static String download(Context context, String path, String action) throws Exception {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        URL url = new URL(serverUrl(context) + path
                + "?username=" + URLEncoder.encode(loginPrefs.getString("username", ""), "UTF-8")
                + "&password=" + URLEncoder.encode(loginPrefs.getString("password", ""), "UTF-8") + action);
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                body.append(line).append('\n');
            }
        }
        return body.toString();
    }

    /** The stored server as "http://HOST:PORT". */
    private static String serverUrl(Context context) {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        return "http://" + loginPrefs.getString("serverUrl", "") + ":" + loginPrefs.getString("serverPort", "");
    }

    private static void insertRows(SQLiteDatabase db, String table, String[] columns, JSONArray rows, String type) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            ContentValues values = new ContentValues();
            for (String column : columns) {
                values.put(column, row.isNull(column) ? "" : row.optString(column));
            }
            values.put("type", type);
            db.insert(table, null, values);
        }
    }
}
