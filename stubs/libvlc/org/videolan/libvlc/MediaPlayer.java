/*
 * Stand-in for LibVLC (stubs/, see README): a player that decodes and renders nothing. play()
 * opens the media off the main thread, then delivers Buffering and Playing (or EncounteredError)
 * on the main looper; while playing, the time follows SystemClock and TimeChanged and
 * PositionChanged are delivered, and EndReached once a known length is reached. The rest of the
 * player's settings are kept as state.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int TimeChanged = 6;
        public static final int PositionChanged = 7;
        public static final int SeekableChanged = 8;
        public static final int Vout = 9;
        public static final int ESDeleted = 10;
        public static final int ESSelected = 11;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final long TICK_MS = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout();
    private EventListener listener;
    private Media media;
    /** Counts opens and stops, so that the result of an open that was stopped meanwhile is dropped. */
    private int openCount;
    private boolean opened;
    private boolean playing;
    private long length;
    private long timeAtStart;
    private long clockAtStart;
    private long audioDelay;
    private long spuDelay;
    private String aspectRatio;
    private float scale;
    private int audioTrack = -1;
    private int spuTrack = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (length > 0 && getTime() >= length) {
                timeAtStart = length;
                playing = false;
                opened = false;
                deliver(Event.EndReached);
                return;
            }
            deliver(Event.TimeChanged);
            deliver(Event.PositionChanged);
            mainHandler.postDelayed(this, TICK_MS);
        }
    };

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public void play() {
        if (playing || media == null) {
            return;
        }
        if (opened) {
            start();
            return;
        }
        final int open = ++openCount;
        final Media toOpen = media;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long mediaLength = toOpen.open();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (open != openCount) {
                            return;
                        }
                        if (mediaLength < 0) {
                            deliver(Event.EncounteredError);
                            return;
                        }
                        opened = true;
                        length = mediaLength;
                        timeAtStart = 0;
                        deliver(Event.Buffering);
                        start();
                    }
                });
            }
        }).start();
    }

    private void start() {
        playing = true;
        clockAtStart = SystemClock.uptimeMillis();
        deliver(Event.Playing);
        mainHandler.postDelayed(tick, TICK_MS);
    }

    private void deliver(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    public void pause() {
        if (playing) {
            timeAtStart = getTime();
            playing = false;
            mainHandler.removeCallbacks(tick);
        }
    }

    public void stop() {
        openCount++;
        pause();
        opened = false;
        timeAtStart = 0;
    }

    /** Stops the player for good: no more events reach its listener. */
    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        long time = playing ? timeAtStart + SystemClock.uptimeMillis() - clockAtStart : timeAtStart;
        return length > 0 ? Math.min(time, length) : time;
    }

    public void setTime(long time) {
        if (opened) {
            timeAtStart = Math.max(0, time);
            clockAtStart = SystemClock.uptimeMillis();
        }
    }

    public float getPosition() {
        return length > 0 ? (float) getTime() / length : 0f;
    }

    public void setPosition(float position) {
        setTime((long) (position * length));
    }

    public TrackDescription[] getAudioTracks() {
        // This stub always lists the same two audio tracks, Disable and "Track 1", whatever the
        // media holds; LibVLC lists the tracks the opened media actually has.
        return opened ? new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")} : null;
    }

    public TrackDescription[] getSpuTracks() {
        return opened ? new TrackDescription[]{new TrackDescription(-1, "Disable")} : null;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(int index) {
        // The index is only stored here and nothing heard changes, whereas LibVLC switches the
        // audio track being played.
        audioTrack = index;
    }

    public void setSpuTrack(int index) {
        // Only stored here; LibVLC switches the subtitle track shown.
        spuTrack = index;
    }

    public long getAudioDelay() {
        return audioDelay;
    }

    public void setAudioDelay(long delay) {
        audioDelay = delay;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    public void setSpuDelay(long delay) {
        spuDelay = delay;
    }

    public void setAspectRatio(String aspectRatio) {
        // Stored only and never applied here, while LibVLC applies the aspect ratio to the video
        // output.
        this.aspectRatio = aspectRatio;
    }

    public void setScale(float scale) {
        // Stored only and never applied here, while LibVLC scales the video output.
        this.scale = scale;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void setVideoTrackEnabled(boolean enabled) {
    }

    public void setVideoTitleDisplay(int position, int timeout) {
    }
}
