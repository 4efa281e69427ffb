/*
 * Starts one player or menu screen under Robolectric against the stub IPTV server so it can be
 * looked at; nothing is asserted. The "screen" system property chooses the case that builds the
 * intent and its extras. Host.start must run first, because it stores the login and settings and
 * fills the database that the screens read. After setup, the loop lets the screen's threads and
 * the main looper run. Then the shown texts, the log lines tagged VLC and a PNG of the whole
 * window are written out, and the server is stopped last.
 */
package com.brivetor.tvlatinauk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivetor.tvlatinauk.model.EpisodeRepository;
import com.brivetor.tvlatinauk.model.pojo.Episode;
import com.brivetor.tvlatinauk.view.activity.NewDashboardActivity;
import com.brivetor.tvlatinauk.view.activity.SettingsActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerArchiveActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerEPGActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerRecordingActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerSeriesActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerSkyActivity;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerVODActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import iptv.IptvServer;

/**
 * The start of a screen (README): mvn -q test -Dtest=Launch -Dscreen=archive. It does the host's
 * part, starts the screen, lets it run, prints what it shows and the media it opened, and saves a
 * picture of it as target/screens/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class Launch {

    @Test
    public void start() throws Exception {
        // Defaults to the archive screen when -Dscreen is not given. Any name outside the switch's
        // cases ends in IllegalArgumentException before an activity is built.
        String screen = System.getProperty("screen", "archive");
        // Must come before any intent is built: the screens read the stored login, formats and the
        // refreshed channel and guide tables when they start.
        IptvServer server = Host.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent;
        switch (screen) {
            case "archive":
                // Catch-up of the programme that began an hour ago on channel 1, 60 minutes long.
                intent = new Intent(context, NSTVLCPlayerArchiveActivity.class)
                        .putExtra("OPENED_STREAM_ID", 101).putExtra("VIDEO_NUM", 1)
                        .putExtra("VIDEO_TITLE", "Morning Briefing").putExtra("STREAM_STOP_TIME", "60")
                        .putExtra("STREAM_START_TIME", new SimpleDateFormat("yyyy-MM-dd:HH-00")
                                .format(System.currentTimeMillis() - 3600000L));
                break;
            case "movies":
                intent = new Intent(context, NSTVLCPlayerVODActivity.class).putExtra("VIDEO_NUM", 1);
                break;
            case "series":
                // The screen that opens the player leaves the episodes of the series in the repository.
                EpisodeRepository.getInstance().getEpisodes().addAll(Arrays.asList(
                        new Episode("301", "Pilot", "mkv"), new Episode("302", "The Return", "mkv")));
                // 301 is the id of the first episode put in the repository above, Pilot.
                intent = new Intent(context, NSTVLCPlayerSeriesActivity.class).putExtra("OPENED_STREAM_ID", 301);
                break;
            case "recordings":
                // Only the first recording's path is passed. The second file is just copied into
                // the same folder, so the screen finds two recordings there.
                File recording = Host.addRecording("news_24.wav", "202.wav");
                Host.addRecording("sports_one.wav", "203.wav");
                intent = new Intent(context, NSTVLCPlayerRecordingActivity.class).putExtra("VIDEO_NUM", 0)
                        .putExtra("VIDEO_PATH", recording.getAbsolutePath());
                break;
            case "live":
                // -Dnumber is the channel number, 1 by default. A value that is not an integer
                // throws NumberFormatException here, before anything is opened.
                intent = new Intent(context, NSTVLCPlayerEPGActivity.class).putExtra("OPENED_CAT_ID", category())
                        .putExtra("VIDEO_NUM", Integer.parseInt(System.getProperty("number", "1")));
                break;
            case "tv":
                // -Dstream defaults to 0. It is parsed the same way as -Dnumber above.
                intent = new Intent(context, NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", category())
                        .putExtra("OPENED_STREAM_ID", Integer.parseInt(System.getProperty("stream", "0")));
                break;
            case "dashboard":
                intent = new Intent(context, NewDashboardActivity.class);
                break;
            case "settings":
                intent = new Intent(context, SettingsActivity.class);
                break;
            default:
                throw new IllegalArgumentException("no such screen: " + screen);
        }
        // The activity class is taken back from the intent's component, so each case only has to
        // build the intent. setup() takes the activity through create, start and resume before
        // get() returns it.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // 50 rounds of a 20 ms real sleep and 100 ms of looper time: about one second of wall time
        // for background threads to reach the server, and five seconds of app clock so that
        // delayed posts have fallen due before anything is read.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Host.idleFor(100);
        }

        View screenView = activity.getWindow().getDecorView();
        System.out.println("Screen " + screen + " shows:");
        printTexts(screenView);
        System.out.println("Media opened:");
        // ShadowLog keeps this run's log lines. Those with the VLC tag are printed as the media
        // the player opened.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VLC")) {
            System.out.println("  " + item.msg);
        }
        // The bitmap takes the decor view's laid-out size, set by the w640dp-h360dp landscape
        // qualifiers. NATIVE graphics mode makes draw() put real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
        screenView.draw(new Canvas(picture));
        File file = new File("target/screens/" + screen + ".png");
        // Creates target/screens on a first run. A picture already saved for the same screen is
        // overwritten by the new stream.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
        // Stopped last, so the stub server answers the screen for the whole run. An exception on
        // the way skips this call.
        server.stop();
    }

    /** -Dcategory: 0 all channels, -1 the favourites (two are stored first), else a category. */
    private static int category() {
        String category = System.getProperty("category", "0");
        // For the favourites, two channels are stored before the screen reads them: 101 in
        // category 1 and 103 in category 2. This gives -1 something to list.
        if (category.equals("-1")) {
            Host.addFavourite(101, "1");
            Host.addFavourite(103, "2");
        }
        // Any other value is passed on unchanged, whether or not a category with that id exists.
        return Integer.parseInt(category);
    }

    /**
     * Depth-first walk that prints, in child order, each TextView with text that is shown. Buttons
     * and edit fields count too, being TextViews. isShown also needs every ancestor visible, so
     * texts inside hidden containers are left out.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
