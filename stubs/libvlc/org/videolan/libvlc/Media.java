/*
 * Stand-in for LibVLC (stubs/, see README): a media location. Opening it checks that it can be
 * read (an http GET that answers 2xx, or a readable file) and takes its length from the data
 * where the JDK can read it (a WAV header); anything else, such as a live stream, has no known
 * length. The sample media hold sound only, so there is never a video track.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class Media {
    public static class VideoTrack {
        public static class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int orientation;
        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
    }

    private final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    /** Drops the caller's hold on the media; a player it was set on keeps it. Nothing native to free here. */
    public void release() {
    }

    /** Returns the length in ms, 0 when it is unknown, or -1 when the media cannot be opened. */
    long open() {
        Log.i("VLC", "opening " + uri);
        try {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    if (connection.getResponseCode() / 100 != 2) {
                        return -1;
                    }
                    return length(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }
            File file = new File(uri.getPath());
            return file.isFile() && file.canRead() ? length(new FileInputStream(file)) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static long length(InputStream data) throws IOException {
        try (InputStream in = new BufferedInputStream(data)) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
            if (format.getFrameLength() == AudioSystem.NOT_SPECIFIED) {
                return 0;
            }
            return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException e) {
            return 0;
        }
    }
}
