/*
 * Wraps a LibVLC media player around an activity's video and subtitle surfaces and the on-screen
 * controls drawn over them. initPlayer releases any earlier instance, builds a new LibVLC and
 * MediaPlayer, attaches both surfaces, wires touch gestures and then starts the stream built from
 * base URL, id and suffix. Player events flow through PlayerEventListener into onStateChanged,
 * which toggles the loading, play and pause views and, on error, re-runs initPlayer after a delay
 * up to maxRetries times. Vertical drags change volume or window brightness, taps show or hide the
 * controls, and every view change goes through the ViewHelper select-then-act cursor. The aspect
 * mode, chosen tracks and last seek time are kept in SharedPreferences files keyed by name.
 */
package com.brivetor.tvlatinauk.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.usastreamstvv.streams.R;

/**
 * Registers itself as the IVLCVout callback in initPlayer and removes itself in releasePlayer; its
 * two surface callbacks do nothing.
 */
public class VideoPlayer implements IVLCVout.Callback {
    /**
     * Static, so the lists captured on a first-time Playing event are shared by every instance and
     * outlive releasePlayer; null until that event happens.
     */
    public static MediaPlayer.TrackDescription[] audioTracks = null;
    public static MediaPlayer.TrackDescription[] subtitleTracks = null;
    public MediaPlayer mediaPlayer = null;
    /**
     * Built once with the instance and handed to each new MediaPlayer that initPlayer creates, so
     * all players report to this same listener.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    public boolean released;
    /**
     * Set true by a PositionChanged event and not cleared anywhere in this class.
     */
    public boolean positionUpdated;
    public LibVLC libVlc;
    public IVLCVout vlcVout;
    /**
     * Set when an error schedules a retry and cleared only when retries run out; while it is true,
     * the Playing handler restores stored delays instead of picking tracks again.
     */
    public boolean retryScheduled;
    /**
     * Counts consecutive failures: incremented inside each delayed retry, reset to 0 by the
     * playing and ended branches of onStateChanged.
     */
    public int retryCount = 0;
    public boolean enabled = true;
    SharedPreferences loginPrefs;
    private SharedPreferences autoStartPrefs, subtitlePrefs, audioTrackPrefs;
    SharedPreferences.Editor loginEditor;
    private SharedPreferences.Editor audioEditor, subtitleEditor;
    private GestureDetector gestureDetector;
    private String mediaSuffix;
    private String streamUrl;
    private int streamId;
    private Activity activity;
    private AudioManager audioManager;
    private SurfaceHolder surfaceHolder;
    private SurfaceHolder subtitleHolder;
    private boolean startPaused;
    /**
     * Display width in pixels, read in initPlayer; onScroll splits the screen at half of it, so on
     * a 1080-wide screen a drag starting at x=600 adjusts volume and one at x=300 brightness.
     */
    private int screenWidth;
    private int maxRetries = 5;
    private int selectedTrack = 0;
    /**
     * -1 means no drag in progress: adjustBrightness captures the window value on the first step
     * and scheduleOverlayHide resets it on finger lift, so each drag is measured from its own
     * starting brightness.
     */
    private float screenBrightness = -1f;
    /**
     * Same -1 sentinel scheme as screenBrightness, but for the music stream volume index.
     */
    private int startVolume = -1;
    /**
     * Highest music stream index, read in initPlayer; adjustVolume scales drags by it and divides
     * by it for the percentage.
     */
    private int maxVolume;
    private long seekOffset = -1L;
    private View videoBoxView;
    private SurfaceView videoView;
    private SurfaceView subtitleView;
    private TextView infoView;
    private SeekBar playerSeekBar;
    private boolean controlsShown = false;
    private boolean fullscreenLocked = false;
    private boolean keepControlsVisible = false;
    private Handler controlsHandler;
    /**
     * Passed to showControls on pause and on tap.
     */
    private int controlsDelay = 7000;
    /**
     * Token of the auto-hide runnables on controlsHandler, so hideOverlay removes them and leaves
     * a pending error retry in place.
     */
    private final Object autoHideToken = new Object();
    private Handler aspectHandler;
    /**
     * Index into the six cases of setAspectRatio, 0 to 5; the start value 3 is 16:9, the same
     * default read from loginPrefs.
     */
    private int aspectMode = 3;
    /**
     * Bound to the main looper so its messages can touch views; what 2 hides the controls, what 4
     * hides the volume, brightness and fast-forward boxes and is posted by scheduleOverlayHide.
     */
    private final Handler overlayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewHelper.select(R.id.app_video_volume_box).hide();
                    viewHelper.select(R.id.app_video_brightness_box).hide();
                    viewHelper.select(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };
    private Handler delayHandler;
    private Runnable delayRunnable;
    private SharedPreferences seekPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor seekEditor;
    private ViewHelper viewHelper;
    /**
     * State codes are plain ints that onStateChanged compares by equality; PlayerEventListener
     * chooses which one each VLC event maps to.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    /**
     * Field initializers run in textual order, so stateIdle is already 0 when this line runs.
     */
    private int state = stateIdle;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateStopped = 4;
    private int stateEnded = 5;
    /**
     * Added to the subtitle surface holder in initPlayer; only surfaceChanged acts, telling the
     * VLC output the new window size once a player exists.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Size changes can arrive before initPlayer has created a player and vlcVout, so they
            // are skipped until then.
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    /**
     * Only stores views and creates handlers; no LibVLC objects exist until initPlayer, so the
     * methods that use mediaPlayer must not run before it. new Handler() binds to the calling
     * thread's looper, so construction has to happen on a thread that has one, such as the main
     * thread.
     */
    public VideoPlayer(Activity activity, SurfaceView videoView, SurfaceHolder holder, TextView infoView, SeekBar seekBar, SurfaceView subtitleView) {

        this.videoView = videoView;
        surfaceHolder = holder;
        this.infoView = infoView;
        this.playerSeekBar = seekBar;
        this.activity = activity;
        this.subtitleView = subtitleView;

        controlsHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(activity);


    }

    /**
     * deltaY is the fraction of the video height dragged upward since the drag began, added
     * directly to the starting value: from 0.50, dragging up 30% of the height gives 0.80 and
     * shows "80%".
     */
    private void adjustBrightness(float deltaY) {
        WindowManager.LayoutParams lp;
        // A window that follows the system setting reports a negative brightness, so anything at
        // or below zero makes the drag start from 0.50.
        if (screenBrightness < 0) {
            screenBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (screenBrightness <= 0.00f) {
                screenBrightness = 0.50f;
            } else if (screenBrightness < 0.01f) {
                screenBrightness = 0.01f;
            }
        }
        Log.d(getClass().getSimpleName(), "brightness:" + screenBrightness + ",percent:" + deltaY);
        viewHelper.select(R.id.app_video_volume_box).hide();
        viewHelper.select(R.id.app_video_brightness_box).show();
        lp = activity.getWindow().getAttributes();
        lp.screenBrightness = screenBrightness + deltaY;
        // Clamped to 0.01..1.0: from 0.50, a downward drag of 0.80 gives -0.30, which is raised to
        // 0.01 and shown as "1%".
        if (lp.screenBrightness > 1.0f) {
            lp.screenBrightness = 1.0f;
        } else if (lp.screenBrightness < 0.01f) {
            lp.screenBrightness = 0.01f;
        }
        ViewHelper brightness = viewHelper.select(R.id.app_video_brightness);
        int percent = (int) (lp.screenBrightness * 100);
        brightness.setText(percent + "%");
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Hides the video surface so the status text takes its place; used when retries are exhausted.
     */
    private void showStatus(String text) {
        viewHelper.select(R.id.sfView).hide();
        viewHelper.select(R.id.app_video_status).show();
        viewHelper.select(R.id.app_video_status_text).setText(text);
    }

    /**
     * The URI is streamUrl + id + "." + suffix with no separator added, so base "B/" with id 42
     * and suffix "ts" gives "B/42.ts"; any slash has to be part of streamUrl. Does nothing once
     * releasePlayer has cleared libVlc.
     */
    private void playStream(String streamUrl, int streamId, String suffix) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(streamUrl + streamId + "." + suffix));
            mediaPlayer.setMedia(media);
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The stored mode is applied before play; modes 1 and 2 need a current video track and
            // return early if none exists yet, so the Vout event applies it again.
            aspectMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * Adds deltaY times maxVolume to the starting index: with maxVolume 15 and start 6, deltaY 0.4
     * gives 6+6=12 (80%), while deltaY -0.5 gives (int)-7.5 = -7, so -1, clamped to 0 and shown as
     * "off".
     */
    private void adjustVolume(float deltaY) {
        int volumePercent, index;
        String percentText;
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
        }
        // Forced hide, so the controls disappear even when controlsShown is false.
        hideControls(true);
        index = (int) (deltaY * maxVolume) + startVolume;
        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // Flags 0 applies the index without the system volume panel, leaving the in-app box as the
        // only feedback.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // Index 12 of 15 gives (12/15)*100 = 80; the cast truncates, so 1 of 15 shows 6%, not 7%.
        volumePercent = (int) ((1.0 * index / maxVolume) * 100);
        percentText = volumePercent + "%";
        if (volumePercent == 0) {
            percentText = "off";
        }
        viewHelper.select(R.id.app_video_volume_icon).setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp :
                R.drawable.ic_volume_up_white_36dp);
        viewHelper.select(R.id.app_video_brightness_box).hide();
        viewHelper.select(R.id.app_video_volume_box).show();
        viewHelper.select(R.id.app_video_volume).setText(percentText).show();
    }

    /**
     * Stores the new state and updates the views; the error branch either gives up or schedules a
     * full re-init through initPlayer.
     */
    private void onStateChanged(int state) {
        this.state = state;

        if (state == this.stateError) {
            // Captured as final locals so the delayed runnable can pass the failing stream's
            // parameters to initPlayer, and only while it is still the player's stream.
            final String streamUrl = this.streamUrl;
            final int streamId = this.streamId;
            final String suffix = this.mediaSuffix;
            final boolean startPaused = this.startPaused;


            // With maxRetries 5, errors arriving at retryCount 0 through 4 each schedule a retry
            // (toasts read 1/5 to 5/5); an error arriving with retryCount at 5 shows the status
            // text and releases the player.
            if (retryCount >= maxRetries) {
                resetOverlays();
                showStatus(activity.getResources().getString(R.string.small_problem));

                releasePlayer();
                retryScheduled = false;

            } else {
                retryScheduled = true;
                // Posted on controlsHandler without the auto-hide token, so hideOverlay leaves
                // it pending through its 3000 ms wait.
                controlsHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (streamId != VideoPlayer.this.streamId || !streamUrl.equals(VideoPlayer.this.streamUrl)) return;
                        retryCount++;
                        resetOverlays();
                        // Read from the old player before initPlayer replaces it; getTime is in
                        // milliseconds and is stored as a string under "currentSeekTime".
                        long currentTime = mediaPlayer.getTime();
                        //save seek time
                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekEditor = seekPrefs.edit();
                        seekEditor.putString("currentSeekTime", String.valueOf(currentTime));
                        seekEditor.apply();

                        UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");
                        initPlayer(streamUrl, streamId, suffix, startPaused);
                    }
                }, 3000);
            }

        } else if (state == this.stateLoading) {
            viewHelper.select(R.id.app_video_loading).show(); //display the loading Widget


        } else if (state == this.statePlaying) {
            // Reaching playback ends the failure streak, so the next error starts counting from 1
            // again.
            retryCount = 0;
            viewHelper.select(R.id.exo_play).hide();
            viewHelper.select(R.id.exo_pause).show();
            // Moves focus onto the visible button so a remote or D-pad user lands on it when
            // playback began paused.
            if (startPaused) {
                viewHelper.select(R.id.exo_pause).focus();
            }
            viewHelper.select(R.id.app_video_loading).hide();//hide the loading Widget

        } else if (state == this.stateEnded) {
            retryCount = 0;
            viewHelper.select(R.id.exo_play).hide();
            viewHelper.select(R.id.exo_pause).show();
            viewHelper.select(R.id.app_video_loading).hide();//hide the loading Widget

        } else if (state == this.statePaused) {
            viewHelper.select(R.id.exo_play).show();
            viewHelper.select(R.id.exo_pause).hide();
            if (startPaused) {
                viewHelper.select(R.id.exo_play).focus();
            }
            // Pausing brings the controls back up.
            showControls(controlsDelay);
        }
    }


    /**
     * Must run after gestureDetector is assigned, because the listener hands every touch to it;
     * initPlayer keeps that order.
     */
    private void setupTouchListener() {
        videoBoxView = activity.findViewById(R.id.app_video_box);
        videoBoxView.setClickable(true);
        videoBoxView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event == null) {
                    return false;
                }
                // Gestures the detector consumes stop here, so their ACTION_UP does not reach the
                // switch below.
                if (gestureDetector.onTouchEvent(event)) {

                    return true;
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_UP:
                        // Finger lift ends a drag: resets the drag baselines and schedules hiding
                        // the volume and brightness boxes.
                        scheduleOverlayHide();
                        break;
                }
                // Returning false leaves the event to the view's own handling.
                return false;
            }
        });
    }

    /**
     * Clearing both sentinels makes the next drag re-read the current volume and brightness;
     * removing a pending message 4 first means repeated lifts hide the boxes 500 ms after the last
     * one, not the first.
     */
    private void scheduleOverlayHide() {
        startVolume = -1;
        screenBrightness = -1f;
        overlayHandler.removeMessages(4);
        overlayHandler.sendEmptyMessageDelayed(4, 500L);
    }

    /**
     * Returns the overlay to its plain state before a retry or the final status message.
     */
    private void resetOverlays() {
        viewHelper.select(R.id.app_video_loading).hide();
        viewHelper.select(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideOverlay();
    }

    /**
     * Uses mediaPlayer.isPlaying, so it needs a player created by initPlayer; focus follows the
     * visible button.
     */
    private void updatePlayPauseIcon() {
        if (mediaPlayer.isPlaying()) {
            viewHelper.select(R.id.exo_play).hide();
            viewHelper.select(R.id.exo_pause).show();

            viewHelper.select(R.id.exo_pause).focus();
        } else {
            viewHelper.select(R.id.exo_pause).hide();
            viewHelper.select(R.id.exo_play).show();
            viewHelper.select(R.id.exo_play).focus();
        }

    }

    /**
     * HIDE_NAVIGATION with FULLSCREEN hides both system bars and IMMERSIVE_STICKY lets a swipe
     * reveal them briefly; the LAYOUT flags lay content out as if the bars were absent, so it does
     * not shift when they come back.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        int surfaceFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        videoView.setSystemUiVisibility(surfaceFlags);
    }

    /**
     * Shows the top box, controls and seek row, then posts hideOverlay after durationMs on
     * controlsHandler; every call posts another runnable, and hideOverlay clears all pending ones
     * together.
     */
    public void showControls(int durationMs) {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");
        viewHelper.select(R.id.app_video_top_box).show();
        viewHelper.select(R.id.controls).show();
        viewHelper.select(R.id.ll_seekbar_time).show();
        if (!keepControlsVisible) {

            setTimeVisible(true);
        }
        if (!fullscreenLocked) {
            viewHelper.select(R.id.app_video_fullscreen).show();
        }

        controlsHandler.postAtTime(new Runnable() {

            @Override
            public void run() {

                hideOverlay();
            }
        }, autoHideToken, SystemClock.uptimeMillis() + durationMs);
        updatePlayPauseIcon();
    }

    /**
     * Applies one of six modes by setting VLC's scale and forced aspect ratio, using the decor
     * view size as the screen; modes 1 and 2 need a video track. showPopup shows the mode name for
     * 3000 ms.
     */
    public void setAspectRatio(int mode, boolean showPopup) {
        int sw = activity.getWindow().getDecorView().getWidth();
        int sh = activity.getWindow().getDecorView().getHeight();

        int vw;
        int vh;
        boolean isPortrait;

        final LinearLayout aspectRatioLayout = activity.findViewById(R.id.ll_aspect_ratio);
        final TextView aspectRatioTextView = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode) {
            case 0:
                aspectRatioTextView.setText("Best fit");
                // A null ratio with scale 0 lets VLC size the video to fit the window at its own
                // aspect.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack == null) {
                    return;
                }
                // A video rotated a quarter turn has width and height swapped for display.
                isPortrait = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (isPortrait) {
                    vw = videoTrack.height;
                    vh = videoTrack.width;

                } else {
                    vw = videoTrack.width;
                    vh = videoTrack.height;
                }

                // Non-square pixels widen the stored width: 720x576 with SAR 16:15 becomes
                // 720*16/15 = 768 wide.
                if (videoTrack.sarNum != videoTrack.sarDen) {
                    vw = vw * videoTrack.sarNum / videoTrack.sarDen;
                }

                float ar = (float) vw / (float) vh;
                float dar = (float) sw / (float) sh;

                float scale;
                // Scales by the side that makes the video cover the screen: 1280x720 on 2400x1080
                // gives dar 2.22 >= ar 1.78, so scale = 2400/1280 = 1.875 and the 1350-pixel
                // height overflows the screen; on 1920x1080 it is exactly 1.5.
                if (dar >= ar) {
                    scale = (float) sw / (float) vw;
                } else {
                    scale = (float) sh / (float) vh;
                }
                aspectRatioTextView.setText("Fill");
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
                break;
            case 2:
                videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack == null) {
                    return;
                }
                isPortrait = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                aspectRatioTextView.setText("Fit Screen");
                mediaPlayer.setScale(0);

                // Forces the screen's ratio, such as "1920:1080", so the picture is stretched to
                // fill; a rotated track gets the ratio with its sides swapped.
                mediaPlayer.setAspectRatio(!isPortrait ? "" + sw + ":" + sh : "" + sh + ":"
                        + sw);
                break;
            case 3:
                aspectRatioTextView.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                aspectRatioTextView.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                aspectRatioTextView.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at its native pixel size.
                mediaPlayer.setScale(1);
                break;
        }
        if (showPopup) {
            aspectRatioLayout.setVisibility(View.VISIBLE);
            // Cancelling first means repeated mode changes restart the 3000 ms timer rather than
            // hiding early.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }

    }

    public void setStartPaused(Boolean startPaused) {
        this.startPaused = startPaused;
    }

    public void setTitle(CharSequence title) {
        viewHelper.select(R.id.app_video_title).setText(title);
    }

    /**
     * Every call tears down the previous player and builds a fresh LibVLC, MediaPlayer and output,
     * which is also how the error retry restarts playback.
     */
    public void initPlayer(String streamUrl, int streamId, String suffix, boolean startPaused) {
        releasePlayer();
        viewHelper.select(R.id.sfView).show();

        try {
            this.streamId = streamId;
            mediaSuffix = suffix;
            this.streamUrl = streamUrl;
            this.startPaused = startPaused;

            ArrayList<String> options = new ArrayList<>();
            // "--rtsp-tcp" carries RTSP over TCP, "--http-reconnect" lets VLC reopen dropped HTTP
            // streams and "--network-caching=2000" buffers 2000 ms of network data.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");
            libVlc = new LibVLC(activity, options);
            surfaceHolder.setKeepScreenOn(true);
            // The player that releasePlayer stopped is released as it is replaced.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer(libVlc);
            // Attaching the listener before play means the first Buffering and Playing events
            // reach onStateChanged.
            mediaPlayer.setEventListener(eventListener);
            subtitleHolder = subtitleView.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleView.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSPARENT);
            subtitleHolder.addCallback(surfaceCallback);
            // Both surfaces and this callback must be registered on vlcVout before attachViews,
            // which binds them to the output.
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoView);


            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Uses the video view's current size; surfaceChanged sends the size again whenever the
            // subtitle surface changes.
            vlcVout.setWindowSize(videoView.getWidth(), videoView.getHeight());

            Log.d("NSTVlcPlayerVod", "sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + metrics.widthPixels + " swidthH: " + metrics.heightPixels);


            vlcVout.setSubtitlesView(subtitleView);
            vlcVout.addCallback(this);
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // The detector must exist before setupTouchListener, whose listener uses it on every
            // touch.
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            gestureDetector = new GestureDetector(activity, new VideoPlayer.GestureListener());
            setupTouchListener();
            // An empty URL builds the player and views but starts no stream.
            if (!streamUrl.equals("")) {
                playStream(streamUrl, streamId, suffix);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        delayHandler = new Handler();
        delayRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        delayHandler.postDelayed(delayRunnable, 3 * 1000);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * force hides even when controlsShown is false; the fullscreen button is made invisible rather
     * than gone, so it keeps its place in the layout.
     */
    public void hideControls(boolean force) {
        if (force || controlsShown) {
            setTimeVisible(false);
            viewHelper.select(R.id.app_video_top_box).hide();
            viewHelper.select(R.id.controls).hide();
            viewHelper.select(R.id.app_video_fullscreen).makeInvisible();
            viewHelper.select(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideOverlay();
        }

    }

    /**
     * Also clears the queued auto-hides on controlsHandler; a pending error retry stays.
     */
    public void hideOverlay() {
        viewHelper.select(R.id.app_video_top_box).hide();
        viewHelper.select(R.id.controls).hide();
        viewHelper.select(R.id.ll_seekbar_time).hide();
        controlsShown = false;

        controlsHandler.removeCallbacksAndMessages(autoHideToken);
    }

    public void setSelectedTrack(int value) {
        selectedTrack = value;
    }

    /**
     * Toggles the current time, end time and seek bar together.
     */
    public void setTimeVisible(boolean visible) {
        viewHelper.select(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.select(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.select(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

    /**
     * trackID is a VLC track id from getAudioTracks, not a list index; needs a player from
     * initPlayer.
     */
    public void setAudioTrack(int trackID) {

        mediaPlayer.setAudioTrack(trackID);
    }

    /**
     * Steps through the modes and wraps: 5 becomes 6, which is reset to 0 before saving, so the
     * next initPlayer starts with the chosen mode.
     */
    public void cycleAspectRatio() {
        aspectMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        if (aspectMode == 6) {
            aspectMode = 0;
        }
        loginEditor.putInt("aspect_ratio", aspectMode);
        loginEditor.apply();
        setAspectRatio(aspectMode, true);
    }

    /**
     * Id -1 turns subtitles off in VLC, as the Playing handler does, yet the subtitle view is
     * still made visible.
     */
    public void setSubtitleTrack(int spuTrack) {
        subtitleView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(spuTrack);


    }


    /**
     * Guarded on libVlc and clears it at the end, so repeated calls do nothing. Stops playback,
     * removes this callback and detaches the surfaces before releasing LibVLC; mediaPlayer keeps
     * its old reference, still usable by the screen, until initPlayer releases and replaces it.
     */
    public void releasePlayer() {
        if (libVlc != null) {
            mediaPlayer.stop();
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            this.libVlc.release();
            libVlc = null;

        }
    }


    /**
     * Cursor helper: select stores one view and every later call acts on it, so calls must be
     * chained from a fresh select. A missing id leaves view null and each action then does
     * nothing.
     */
    class ViewHelper {
        private final Activity activity;
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewHelper select(int res) {
            view = activity.findViewById(res);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            // Non-text views ignore the call, which lets chains pass through any selected view.
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHelper focus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public ViewHelper setImageResource(int resId) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this;
        }

        public ViewHelper hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        /**
         * INVISIBLE keeps the view's layout space, unlike hide, which uses GONE.
         */
        public ViewHelper makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Receives touches from the video box listener; vertical drags drive volume or brightness and
     * single taps toggle the controls.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean adjustingVolume;
        private boolean scrollHorizontal;
        private boolean pendingDown;

        /**
         * Same hiding steps as hideControls, apart from the direct controlsShown reset.
         */
        public void hideOverlayIfShown(boolean force) {
            if (force || controlsShown) {
                setTimeVisible(false);
                viewHelper.select(R.id.app_video_top_box).hide();
                viewHelper.select(R.id.controls).hide();
                viewHelper.select(R.id.app_video_fullscreen).makeInvisible();
                viewHelper.select(R.id.ll_seekbar_time).hide();
                hideOverlay();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture so the first scroll event fixes its direction and side.
            pendingDown = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean handled;

            // deltaY = startY - currentY, positive for an upward drag; dividing by the view height
            // makes a drag of half a 1000-pixel view yield 0.5.
            if (e1 != null && e2 != null) {
                float startX = e1.getX();
                float deltaY = e1.getY() - e2.getY();
                if (pendingDown) {

                    // Direction and side are fixed once per gesture from its first scroll step, so
                    // a drag that later bends sideways keeps its role.
                    scrollHorizontal = Math.abs(distanceX) >= Math.abs(distanceY);
                    // right half of the screen controls volume, left half brightness
                    adjustingVolume = startX > screenWidth * 0.50f;
                    pendingDown = false;
                }
                // Horizontal drags change nothing here.
                if (!scrollHorizontal) {
                    float value = deltaY / videoView.getHeight();
                    if (adjustingVolume) {
                        adjustVolume(value);
                    } else {
                        adjustBrightness(value);
                    }
                }
                handled = super.onScroll(e1, e2, distanceX, distanceY);
            } else {
                handled = false;
            }

            return handled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (controlsShown) {
                hideOverlayIfShown(false);
            } else {
                LinearLayout appVideoTopBox = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlsLayout = activity.findViewById(R.id.controls);
                LinearLayout ll_seek_time_bar = activity.findViewById(R.id.ll_seekbar_time);

                if (appVideoTopBox.getVisibility() == View.VISIBLE) {
                    appVideoTopBox.setVisibility(View.GONE);
                    controlsLayout.setVisibility(View.GONE);
                    ll_seek_time_bar.setVisibility(View.GONE);
                } else {
                    showControls(controlsDelay);
                }

            }

            return true;
        }

    }

    /**
     * Turns VLC events into state codes for onStateChanged and, on Playing, picks or restores
     * audio and subtitle settings.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {

        private WeakReference<VideoPlayer> playerRef;

        PlayerEventListener(VideoPlayer videoPlayer) {
            playerRef = new WeakReference<>(videoPlayer);
        }

        public void handleEvent(MediaPlayer.Event event) {
            switch (event.type) {

                case MediaPlayer.Event.Buffering:
                    // Buffering events keep showing the loading widget until a Playing or
                    // TimeChanged event hides it.
                    onStateChanged(stateLoading);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);

                    // Re-enables video and sets the title display to 1 with a 0 timeout each time
                    // playback starts.
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);

                    // Track choice happens only while no retry has been scheduled; after a retry
                    // the stored delays are restored instead.
                    if (!retryScheduled) {
                        MediaPlayer.TrackDescription[] audioTrackList = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTrackList = mediaPlayer.getSpuTracks();
                        if (audioTrackList != null) {
                            for (MediaPlayer.TrackDescription track : audioTrackList) {
                                int trackId = track.id;
                                // Id -1 is VLC's "disabled" entry, so the first real audio track
                                // is chosen and its id saved under "currentAudioTrack".
                                if (trackId != -1) {
                                    mediaPlayer.setAudioTrack(trackId);
                                    //save selected audio track
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioTrackPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(trackId));
                                    audioEditor.apply();
                                    break;
                                }
                            }
                        }

                        if (spuTrackList != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            // Defaults to true, so without a stored choice the first real subtitle
                            // track is enabled and saved; false disables subtitles and saves -1.
                            boolean showSubtitles = autoStartPrefs.getBoolean("subtitle_active", true);
                            if (showSubtitles) {
                                for (MediaPlayer.TrackDescription track : spuTrackList) {
                                    int trackId = track.id;
                                    if (trackId != -1) {
                                        mediaPlayer.setSpuTrack(trackId);
                                        //save selected subtitle track
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(trackId));
                                        subtitleEditor.apply();
                                        break;
                                    }
                                }
                            } else {
                                mediaPlayer.setSpuTrack(-1);
                                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleEditor = subtitlePrefs.edit();
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleEditor.apply();
                            }
                        }

                        // Snapshots the track lists into the static fields.
                        audioTracks = mediaPlayer.getAudioTracks();
                        subtitleTracks = mediaPlayer.getSpuTracks();
                    } else {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        // Stored values are decimal strings with a default of "0"; a non-numeric
                        // value makes Long.parseLong throw a NumberFormatException from this event
                        // handler.
                        String previousAudioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(previousAudioDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String previousSubtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(previousSubtitleDelay));
                    }

                    break;
                // End of stream is routed to the error branch, so a finished stream is reopened
                // through the retry path and counted as a failure.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;
                // Each TimeChanged event runs the ended branch, which resets retryCount and hides
                // the loading widget while playback continues.
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(stateEnded);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    positionUpdated = true;
                    break;
                // The video track is known once the output starts, so a stored Fill or Fit Screen
                // mode can take effect.
                case MediaPlayer.Event.Vout:
                    setAspectRatio(aspectMode, false);
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent event) {

            handleEvent((MediaPlayer.Event) event);

        }
    }

}
