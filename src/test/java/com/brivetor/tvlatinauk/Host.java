package com.brivetor.tvlatinauk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.model.FavouriteEntry;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import iptv.IptvServer;

/**
 * The host's part, for the tests and the start: the stub server on a free loopback port, the
 * login and the settings stored as the app reads them, and the database filled from the server.
 */
public class Host {
    public static final String USERNAME = "user";
    public static final String PASSWORD = "pass";
    /** Where the stub guide's times start from: the half hour that began 15 to 45 minutes before the start. */
    public static long guideStart;

    public static IptvServer start() throws Exception {
        IptvServer server = new IptvServer(new File("stubs/data"), 0, USERNAME, PASSWORD);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", "127.0.0.1").putString("serverPort", String.valueOf(server.port()))
                .putString("username", USERNAME).putString("password", PASSWORD).commit();
        context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).edit().putString("allowedFormat", "ts").commit();
        context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE).edit().putString("timeFormat", "HH:mm").commit();
        UrlUtils.refreshChannels(context).join();
        UrlUtils.refreshEpg(context).join();
        guideStart = (System.currentTimeMillis() - 900000L) / 1800000L * 1800000L;
        return server;
    }

    /** Puts a copy of a sample media file in the recordings folder, as a recording. */
    public static File addRecording(String name, String sample) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        folder.mkdirs();
        return Files.copy(new File("stubs/data/media/" + sample).toPath(), new File(folder, name).toPath()).toFile();
    }

    /** Stores a live channel among the favourites, as the live TV guide's long press does. */
    public static void addFavourite(int streamId, String categoryId) {
        FavouriteEntry favourite = new FavouriteEntry();
        favourite.setStreamId(streamId);
        favourite.setCategoryId(categoryId);
        new ArchiveDatabase(RuntimeEnvironment.getApplication()).addToFavourite(favourite, "live");
    }

    /** Runs the main looper, with the real time the stand-ins' threads need, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Moves the app's clock on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
