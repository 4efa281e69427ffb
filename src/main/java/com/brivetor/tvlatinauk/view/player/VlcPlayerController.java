/*
 * Builds and drives a LibVLC video player for an activity: play() creates the engine, media player
 * and surfaces, then starts a one-second loop that updates the seek bar and time text. Playback
 * events from LibVLC go through PlayerEventListener into updateState, which switches the overlays
 * and, on errors, schedules delayed retries that rebuild the player through play(). Touch input
 * goes through GestureListener: vertical swipes change volume or brightness, and taps show or hide
 * the controls. Several SharedPreferences files carry state between retries and sessions: seek
 * position, chosen tracks, delays and aspect ratio. All view changes go through the shared
 * ViewHelper cursor.
 */
package com.brivetor.tvlatinauk.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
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
 * Also registers itself as the IVLCVout callback in play() and removes itself in release(), so
 * surface events only arrive while a player is attached.
 */
public class VlcPlayerController implements IVLCVout.Callback {

    /**
     * Static, so any other screen can read them; filled only on the first Playing event of a
     * non-retry start.
     */
    public static MediaPlayer.TrackDescription[] audioTracks = null;
    public static MediaPlayer.TrackDescription[] subtitleTracks = null;
    public MediaPlayer mediaPlayer = null;
    /**
     * Created once per controller and reused by every MediaPlayer that play() builds.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    public LibVLC libVlc;
    public IVLCVout vlcVout;
    public boolean seekEnabled = true;
    /**
     * Counts retries since the last Playing event; updateState compares it with maxRetries and
     * resets it on playing or stopped.
     */
    public int retryCount = 0;
    /**
     * True while a retry is pending or running; it tells the progress loop to restore the saved
     * seek time and tells the Playing handler to reapply the saved delays instead of picking
     * tracks again.
     */
    public boolean retrying = false;
    /**
     * Set from outside to ask the progress loop for a one-time jump to the stored
     * "currentSeekTime" once playback is running; the loop clears it.
     */
    public boolean seekOnStart = false;
    /**
     * Makes sure the retry seek restore in the progress loop runs once for each retry.
     */
    public boolean seekRestored = false;
    public boolean endOfMedia = false;
    /**
     * Set once the seek bar max has been taken from durationMinutes, so the parse is not repeated
     * every second; each play() clears it along with the max.
     */
    public boolean durationApplied = false;
    public SeekBar seekBar;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    private boolean controlsVisible;
    private boolean timeVisible = false;
    private boolean startPaused;
    private boolean fullscreenLocked;
    /**
     * Delay in milliseconds handed to showControls when paused or tapped.
     */
    private int controlsHideDelay = 7000;
    /**
     * Token of the auto-hide runnables on controlsHandler, so hideControlsImmediately removes them
     * and leaves a pending retry in place.
     */
    private final Object autoHideToken = new Object();
    private String urlPrefix;
    private int episodeIndex;
    private String fileExtension;
    private String durationMinutes;
    /**
     * Player states stored in playerState; the values run from -1 (error) to 5 (stopped), and
     * updateState branches on them.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateEnded = 4;
    private int stateStopped = 5;
    private int playerState = stateIdle;
    /**
     * A failing stream gets 5 retries, each 3 seconds apart, before the error text is shown and
     * the player is released.
     */
    private int maxRetries = 5;
    private SurfaceHolder videoHolder;
    private SurfaceHolder subtitleHolder;
    private SurfaceView videoSurface;
    private SurfaceView subtitleSurface;
    private View videoBox;
    private TextView timeText;
    private Activity activity;
    private ViewHelper viewHelper;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;
    private Runnable hideRunnable;
    private Handler controlsHandler;
    private Handler aspectHandler;
    private Handler hideHandler;
    private Handler progressHandler;
    private Runnable progressRunnable;
    private int screenWidth;
    /**
     * -1 means no swipe is in progress; adjustBrightness reads the window value on the first move,
     * and resetGestureState sets -1 again on finger up.
     */
    private float startBrightness = -1;
    private int maxVolume;
    /**
     * Same sentinel rule as startBrightness: the stream volume is captured at the start of a swipe
     * and reset to -1 on ACTION_UP.
     */
    private int startVolume = -1;
    private long pendingSeek = -1;
    private int pendingSeekTime = 0;

    private int aspectRatioMode = 3; // Default to 16:9


    /**
     * Total length in seconds, taken from durationMinutes; it is both the seek bar max and the
     * right-hand time in the label.
     */
    private int durationSeconds = 0;

    /**
     * The seek, track and delay preferences each live in their own file, named after the key they
     * hold, and values are stored as strings.
     */
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;

    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;

    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;

    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;

    private SharedPreferences autoStartPrefs;


    /**
     * Runs on the main looper so delayed UI work can be posted from anywhere: message 2 hides the
     * controls, and message 4 hides the volume, brightness and fast-forward boxes after a gesture
     * ends.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewHelper.findView(R.id.app_video_volume_box).hide();
                    viewHelper.findView(R.id.app_video_brightness_box).hide();
                    viewHelper.findView(R.id.app_video_fastForward_box).hide();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only stores the views and makes handlers bound to the calling thread's looper; no player
     * exists until play() is called.
     */
    public VlcPlayerController(Activity activity, SurfaceView videoSurface, SurfaceHolder videoHolder,
            TextView timeText, SeekBar seekBar, SurfaceView subtitleSurface) {
        this.videoSurface = videoSurface;
        this.videoHolder = videoHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;
        controlsHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(activity);
    }

    /**
     * Applies a swipe fraction on top of the brightness saved at swipe start, so the change is
     * absolute for the whole swipe and does not add up on each move. Example: start 0.4 and delta
     * 0.3 give 0.7, shown as "70%"; the result is held between 0.01 and 1.0.
     */
    private void adjustBrightness(float delta) {
        if (this.startBrightness < 0.0F) {
            this.startBrightness = this.activity.getWindow().getAttributes().screenBrightness;
            // A window value of 0 or below (the system default is negative) gives no usable start
            // point, so the swipe starts from the middle, 0.5.
            if (this.startBrightness <= 0.0F) {
                this.startBrightness = 0.5F;
            } else if (this.startBrightness < 0.01F) {
                this.startBrightness = 0.01F;
            }
        }

        Log.d(this.getClass().getSimpleName(), "brightness:" + this.startBrightness + ",percent:" + delta);
        this.viewHelper.findView(R.id.app_video_volume_box).hide();
        this.viewHelper.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams layoutParams = this.activity.getWindow().getAttributes();
        // Starts from the value captured at swipe start, not from the current window value, so
        // repeated onScroll calls do not add up.
        layoutParams.screenBrightness = this.startBrightness + delta;
        if (layoutParams.screenBrightness > 1.0F) {
            layoutParams.screenBrightness = 1.0F;
        } else if (layoutParams.screenBrightness < 0.01F) {
            layoutParams.screenBrightness = 0.01F;
        }

        this.viewHelper.findView(R.id.app_video_brightness).setText((int) (layoutParams.screenBrightness * 100.0F) + "%");
        this.activity.getWindow().setAttributes(layoutParams);
    }


    /**
     * Hides the video surface container so the status text is not drawn over a frozen frame.
     */
    private void showStatusText(String text) {
        viewHelper.findView(R.id.sfView).hide();
        viewHelper.findView(R.id.app_video_status).show();
        viewHelper.findView(R.id.app_video_status_text).setText(text);
    }

    /**
     * Builds the stream URL as prefix + index + "." + extension, so a prefix ending in a slash
     * with index 12 and extension "mkv" gives prefix + "12.mkv". It does nothing once release()
     * has cleared libVlc.
     */
    private void playEpisode(String urlPrefix, int episodeNum, String extension) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(urlPrefix + episodeNum + "." + extension));
            mediaPlayer.setMedia(media);
            media.release();
            // The saved mode is read again on every start, so a choice made with toggleAspectRatio
            // outlives retries and new episodes; 3 (16:9) is used when nothing is stored.
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();

        }
    }

    /**
     * Sets the music stream volume from the level at swipe start plus delta times the maximum,
     * held between 0 and maxVolume. Example: maxVolume 15, start 5, delta 0.2 give 3 + 5 = 8, then
     * 8 / 15 * 100 is shown as "53%"; level 0 shows "off" with the muted icon.
     */
    private void adjustVolume(float delta) {
        if (this.startVolume == -1) {
            this.startVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (this.startVolume < 0) {
                this.startVolume = 0;
            }
        }

        // Passing true hides the controls whether or not they are flagged visible, so the volume
        // box is not covered.
        this.hideControls(true);
        int level = (int) (this.maxVolume * delta) + this.startVolume;
        if (level > this.maxVolume) {
            level = this.maxVolume;
        } else if (level < 0) {
            level = 0;
        }

        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        level = (int) ((double) level / this.maxVolume * 100.0D);
        String volumeStr = level + "%";
        if (level == 0) {
            volumeStr = "off";
        }

        this.viewHelper.findView(R.id.app_video_volume_icon).setIconResource(level == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        this.viewHelper.findView(R.id.app_video_brightness_box).hide();
        this.viewHelper.findView(R.id.app_video_volume_box).show();
        this.viewHelper.findView(R.id.app_video_volume).setText(volumeStr).show();

    }

    /**
     * Stores the new state and updates the overlays for it. The error state is where retries are
     * decided: below maxRetries a retry is posted after 3 seconds, otherwise the error text is
     * shown and the engine released.
     */
    private void updateState(int newState) {
        playerState = newState;

        if (newState == stateError) {
            // Copies the current stream settings into finals so the delayed retry replays the same
            // item even if the fields change during the 3-second wait.
            final String prefix = urlPrefix;
            final int index = episodeIndex;
            final String ext = fileExtension;
            final boolean paused = startPaused;

            if (retryCount >= maxRetries) {
                resetOverlays();
                showStatusText(activity.getResources().getString(R.string.small_problem));
                release();
                retrying = false;
            } else {
                retrying = true;
                // The progress loop restores the saved position once for this retry.
                seekRestored = false;
                // Posted on controlsHandler without the auto-hide token, so hiding the controls
                // during the wait leaves this retry pending.
                controlsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        resetOverlays();
                        // Saves the position before play() releases the engine; the progress loop
                        // reads it back once the new player reports time 0 while retrying.
                        long position = mediaPlayer.getTime();
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", String.valueOf(position)); // Store as String
                        seekTimeEditor.apply();
                        UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");
                        play(prefix, index, ext, paused, durationMinutes);
                    }
                }, 3000);
            }
        } else if (newState == stateLoading) {
            viewHelper.findView(R.id.app_video_loading).show();
        } else if (newState == statePlaying) {
            // A stream that reaches playing gets its full retry budget again.
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            if (startPaused) viewHelper.findView(R.id.exo_pause).requestFocus();

            viewHelper.findView(R.id.app_video_loading).hide();

        } else if (newState == stateStopped) {
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.app_video_loading).hide();
        } else if (newState == statePaused) {
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_pause).hide();
            // With startPaused, focus goes to the play button so a remote or d-pad can resume at
            // once.
            if (startPaused) viewHelper.findView(R.id.exo_play).requestFocus();
            showControls(controlsHideDelay);
        }
    }

    /**
     * Sends touches on the video box to the gesture detector first; only events it does not
     * consume are checked for ACTION_UP, which ends the swipe state.
     */
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event != null) {
                    if (gestureDetector.onTouchEvent(event)) return true;

                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            resetGestureState();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clears the swipe start values so the next swipe reads fresh volume and brightness, and,
     * after 500 ms, hides the gesture boxes through message 4. Earlier 4 messages are removed
     * first so fast swipes reset the timer.
     */
    private void resetGestureState() {
        startVolume = -1;
        startBrightness = -1f;
        messageHandler.removeMessages(4);
        messageHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Used before a retry and on final failure to clear loading, status and control views; it also
     * cancels the pending auto-hides on controlsHandler.
     */
    private void resetOverlays() {
        viewHelper.findView(R.id.app_video_loading).hide();
        viewHelper.findView(R.id.app_video_status).hide();
        setTimeBarVisible(false);
        hideControlsImmediately();
    }

    /**
     * Shows whichever button matches the real player state and gives it focus; mediaPlayer must
     * exist before this is called.
     */
    private void updatePlayPauseButtons() {
        if (mediaPlayer.isPlaying()) {
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.exo_pause).requestFocus();
        } else {
            viewHelper.findView(R.id.exo_pause).hide();
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_play).requestFocus();
        }
    }

    /**
     * Immersive sticky mode keeps the navigation and status bars hidden; a swipe from the edge
     * shows them only for a moment.
     */
    @SuppressLint("InlinedApi")
    public void refreshView() {
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the top bar, control bar and seek row, plus the fullscreen button unless
     * fullscreenLocked is set. It posts an auto-hide on controlsHandler duration ms later, then
     * syncs the play/pause buttons.
     */
    public void showControls(int duration) {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");
        viewHelper.findView(R.id.app_video_top_box).show();
        viewHelper.findView(R.id.controls).show();
        viewHelper.findView(R.id.ll_seekbar_time).show();
        if (!timeVisible) setTimeBarVisible(true);
        if (!fullscreenLocked)
            viewHelper.findView(R.id.app_video_fullscreen).show();

        controlsHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                hideControlsImmediately();
            }
        }, autoHideToken, SystemClock.uptimeMillis() + duration);

        updatePlayPauseButtons();
    }

    /**
     * Applies one of six display modes to the player: 0 best fit, 1 fill, 2 fit screen, 3 16:9, 4
     * 4:3, 5 centre. With showToast the mode label is shown for 3 seconds. Modes 1 and 2 return
     * early, label included, when no video track is known yet.
     */
    public void setAspectRatio(int modeIndex, boolean showToast) {
        // Uses the decor view size, so the result matches the whole window, not only the video
        // surface.
        int decorWidth = activity.getWindow().getDecorView().getWidth();
        int decorHeight = activity.getWindow().getDecorView().getHeight();

        LinearLayout aspectLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);

        switch (modeIndex) {
            case 0:
                aspectText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0f);
                break;

            // Zooms until the video covers the screen, so parts of it may be cut off.
            case 1: { // Fill
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack == null) return;
                // The LeftBottom and RightTop orientations are treated as rotated by 90 degrees, so
                // width and height swap before the ratio is worked out.
                boolean swapped = (videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop);
                int videoWidth = videoTrack.width;
                int videoHeight = videoTrack.height;

                int displayWidth = swapped ? videoHeight : videoWidth;
                int displayHeight = swapped ? videoWidth : videoHeight;

                // Applies the sample aspect ratio to the width. Example: 720 wide with sar 16/15
                // becomes 768.
                if (videoTrack.sarNum != videoTrack.sarDen) displayWidth = displayWidth * videoTrack.sarNum / videoTrack.sarDen;

                float scale;
                float videoAR = displayWidth / (float) displayHeight;
                float screenAR = decorWidth / (float) decorHeight;

                // If the screen is wider than the video, width sets the scale, otherwise height
                // does. Example: screen 1920x1080 (1.78) and video 768x576 (1.33) give scale 1920
                // / 768 = 2.5.
                if (screenAR >= videoAR) {
                    scale = decorWidth / (float) displayWidth;
                } else {
                    scale = decorHeight / (float) displayHeight;
                }
                aspectText.setText("Fill");
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
                break;
            }

            case 2: { // Fit Screen
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack == null) return;
                boolean swapped = (videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop);

                aspectText.setText("Fit Screen");
                mediaPlayer.setScale(0f);
                // Forces the video to the screen's own ratio by stretching; the ratio is written
                // height:width for rotated tracks so the result fits after rotation.
                mediaPlayer.setAspectRatio(
                        swapped ? decorHeight + ":" + decorWidth : decorWidth + ":" + decorHeight);
                break;
            }

            case 3:
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0f);
                break;

            case 4:
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0f);
                break;

            case 5:
                aspectText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1f); // 1 = true size, centered
                break;

            default:
                break;
        }


        // Earlier hide callbacks are removed so quick toggles keep the label up for a full 3
        // seconds after the last change.
        if (showToast) {

            aspectLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectLayout.setVisibility(View.GONE);
                }
            }, 3000); // 3 seconds
        }
    }

    public void setStartPaused(Boolean startPaused) {
        this.startPaused = startPaused;
    }

    public void setTitle(CharSequence title) {
        viewHelper.findView(R.id.app_video_title).setText(title);
    }


    /**
     * Starts playback from scratch: releases any old engine, saves the arguments for retries,
     * builds LibVLC and a MediaPlayer, attaches the video and subtitle surfaces, and plays. It
     * then starts the progress loop, the seek listener and a delayed task. An empty urlPrefix
     * builds the player without playing anything.
     */
    public void play(String urlPrefix, int episodeIndex, String fileExtension, boolean startPaused, String durationMinutes) {
        // Must run first: a retry calls play() again, and the old LibVLC has to be stopped and
        // detached before new views are attached.
        release();
        viewHelper.findView(R.id.sfView).show();

        try {
            this.episodeIndex = episodeIndex;
            this.fileExtension = fileExtension;
            this.urlPrefix = urlPrefix;
            this.startPaused = startPaused;
            this.durationMinutes = durationMinutes;

            // RTSP over TCP, automatic HTTP reconnect, and a 2000 ms network buffer.
            ArrayList<String> options = new ArrayList<>();
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");

            libVlc = new LibVLC(activity, options);
            videoHolder.setKeepScreenOn(true);
            // The player that release() stopped is released as it is replaced.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            // The subtitle surface is kept transparent and placed as a media overlay so it draws
            // above the video surface and not under it.
            subtitleHolder = subtitleSurface.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            subtitleSurface.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSPARENT);
            subtitleHolder.addCallback(surfaceCallback);

            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + displayMetrics.widthPixels + " swidthH: " + displayMetrics.heightPixels);

            vlcVout.setSubtitlesView(subtitleSurface);
            vlcVout.addCallback(this);
            // Views and the callback are set before attachViews so the vout knows both surfaces
            // and its window size when it attaches.
            vlcVout.attachViews();


            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new GestureListener());
            setupTouchListener();

            // The seek bar max stays 0 until the progress loop reads durationMinutes.
            if (!urlPrefix.equals("")) {
                playEpisode(urlPrefix, episodeIndex, fileExtension);
                seekBar.setMax(0);
                durationApplied = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(),
                    "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        // Runs now and then every 1000 ms; it does work only while the player is playing and
        // always reschedules itself.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // After a retry the new stream starts at 0, so the position saved by
                    // updateState is applied once; "0" means nothing was saved.
                    if (!seekRestored && mediaPlayer.getTime() == 0 && retrying) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String seekStr = seekTimePrefs.getString("currentSeekTime", "0");
                        if (!seekStr.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(seekStr));
                        }
                        seekRestored = true;
                    }

                    if (!durationApplied) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            seekBar.setMin(0);
                        }
                        // Expects durationMinutes as a whole number of minutes: "45" gives 2700
                        // seconds as the seek bar max. Empty or "0" leaves the max unchanged and
                        // lets the check run again next tick.
                        if (!(VlcPlayerController.this.durationMinutes.equals("") || VlcPlayerController.this.durationMinutes.equals("0"))) {
                            durationSeconds = Integer.parseInt(VlcPlayerController.this.durationMinutes) * 60;
                            if (durationSeconds != 0) {
                                seekBar.setMax(durationSeconds);
                            }
                            durationApplied = true;
                        }
                    }

                    if (seekOnStart) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String seekStr = seekTimePrefs.getString("currentSeekTime", "0");
                        if (!seekStr.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(seekStr));
                        }
                        seekOnStart = false;
                    }

                    // Example: 125500 ms played and a 2700 s duration give "02:05 / 45:00", with
                    // progress 125.
                    long currentMs = mediaPlayer.getTime();
                    long durationMs = durationSeconds * 1000;

                    int min = (int) (currentMs / 60000);
                    int sec = (int) ((currentMs / 1000) % 60);

                    int durMin = (int) (durationMs / 60000);
                    int durSec = (int) ((durationMs / 1000) % 60);

                    String timeStr = String.format("%02d:%02d / %02d:%02d", min, sec, durMin, durSec);

                    // Progress is counted in whole seconds so it uses the same units as the max
                    // set from durationSeconds.
                    int progressInSeconds = (min * 60) + sec;
                    seekBar.setProgress(progressInSeconds); // progress = video timeline
                    timeText.setText(timeStr);
                }
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        progressRunnable.run();

        // Moves playback to progress / max as a fraction of the stream, e.g. 900 of 2700 gives
        // position 0.333. Updates made by the progress loop are ignored because fromUser is false
        // for them.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress != 0 && fromUser) {
                    mediaPlayer.setPosition((float) progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        hideHandler.postDelayed(hideRunnable, 3000);
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
    }

    /**
     * Hides the controls only when forced or when they are flagged visible; the
     * fullscreen button becomes invisible, keeping its space, and is not removed.
     */
    public void hideControls(boolean force) {
        if (force || controlsVisible) {
            setTimeBarVisible(false);
            viewHelper.findView(R.id.app_video_top_box).hide();
            viewHelper.findView(R.id.controls).hide();

            viewHelper.findView(R.id.app_video_fullscreen).makeInvisible();

            viewHelper.findView(R.id.ll_seekbar_time).hide();

            controlsVisible = false;

            hideControlsImmediately();
        }
    }

    /**
     * Hides the bars and clears the pending auto-hides from showControls; a retry posted by
     * updateState stays.
     */
    public void hideControlsImmediately() {
        viewHelper.findView(R.id.app_video_top_box).hide();
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        controlsHandler.removeCallbacksAndMessages(autoHideToken);
    }

    /**
     * Uses GONE for all three views, so the layout closes up the space they took.
     */
    public void setTimeBarVisible(boolean visible) {
        viewHelper.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves to the next mode, going from 5 back to 0, saves it under "aspect_ratio" for
     * playEpisode, then applies it and shows the label.
     */
    public void toggleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectRatioMode, true);

    }

    /**
     * The subtitle surface is made visible first, so a chosen track shows even if the surface was
     * hidden.
     */
    public void setSubtitleTrack(int index) {
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(index);
    }

    public void setAudioTrack(int index) {
        mediaPlayer.setAudioTrack(index);
    }

    /**
     * A null libVlc marks a released controller, so a second call does nothing and playEpisode
     * skips playing.
     */
    public void release() {
        // The progress loop of this play stops; the next play() starts its own.
        if (progressHandler != null) progressHandler.removeCallbacks(progressRunnable);
        if (libVlc != null) {
            mediaPlayer.stop();
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            libVlc.release();
            libVlc = null;
        }
    }

    /**
     * Works as a single cursor: findView stores the view, and the next chained calls act on it.
     * Each chain must start with findView, and every call checks for null, so a missing id is
     * ignored quietly.
     */
    class ViewHelper {
        private final Activity activity;
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null) view.setVisibility(View.VISIBLE);
            return this;
        }

        public ViewHelper hide() {
            if (view != null) view.setVisibility(View.GONE);
            return this;
        }

        public ViewHelper setIconResource(int resId) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }
            return this; // return this for chaining
        }

        public ViewHelper setVisibility(int visibility) {
            if (view != null) view.setVisibility(visibility);
            return this;
        }

        public ViewHelper makeInvisible() {
            if (view != null) view.setVisibility(View.INVISIBLE);
            return this;
        }

        /**
         * Replaces the current view; the result of the previous findView is no longer reachable
         * after this.
         */
        public ViewHelper findView(int resId) {
            this.view = activity.findViewById(resId);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHelper requestFocus() {
            if (view != null) view.requestFocus();
            return this;
        }
    }

    /**
     * Turns LibVLC events into calls to updateState and sets up tracks when playing starts.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {

        private WeakReference<VlcPlayerController> playerRef;

        PlayerEventListener(VlcPlayerController player) {
            this.playerRef = new WeakReference<>(player);
        }

        @Override
        public void onEvent(VLCEvent vlcEvent) {
            handleEvent((MediaPlayer.Event) vlcEvent);
        }

        /**
         * Buffering shows loading, and Playing sets up tracks and delays. An error goes to the error
         * state and its retry rules; the end goes to the ended state and is not replayed.
         */
        public void handleEvent(MediaPlayer.Event event) {

            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    updateState(stateLoading);
                    break;
                case MediaPlayer.Event.Playing:
                    updateState(statePlaying);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);


                    // On a retry the saved audio and subtitle delays are applied again; the track
                    // choice is left as LibVLC picks it by default.
                    if (retrying) {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String savedAudioValue = audioDelayPrefs.getString("currentAudioTrackDelay", "0"); // default is 0
                        long savedAudioDelay = Long.parseLong(savedAudioValue);
                        mediaPlayer.setAudioDelay(savedAudioDelay);


                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String savedSubtitleValue = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0"); // default is 0
                        long savedSubtitleDelay = Long.parseLong(savedSubtitleValue);
                        mediaPlayer.setSpuDelay(savedSubtitleDelay);
                    } else {
                        // On a fresh start the first real audio track is chosen and saved, and the
                        // first subtitle track is chosen only when "subtitle_active" in
                        // "auto_start" is true (true when unset).
                        MediaPlayer.TrackDescription[] audioTrackList = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTrackList = mediaPlayer.getSpuTracks();

                        if (audioTrackList != null) {
                            for (MediaPlayer.TrackDescription track : audioTrackList) {
                                // Entries with id -1 are skipped; -1 is the id the else branch
                                // below uses to switch subtitles off.
                                if (track.id != -1) {
                                    mediaPlayer.setAudioTrack(track.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(track.id)); // Convert to String
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }

                        if (spuTrackList != null) {

                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            boolean subtitle_active = autoStartPrefs.getBoolean("subtitle_active", true);
                            if (subtitle_active) {

                                for (MediaPlayer.TrackDescription spuTrack : spuTrackList) {
                                    if (spuTrack.id != -1) {
                                        mediaPlayer.setSpuTrack(spuTrack.id);
                                        subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(spuTrack.id)); // Convert to String
                                        subtitleTrackEditor.apply();
                                        break;
                                    }
                                }
                            } else {
                                // Subtitles off: track -1 is set and saved as "-1" so later
                                // screens read the same choice.
                                mediaPlayer.setSpuTrack(-1);
                                subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleTrackEditor = subtitleTrackPrefs.edit();
                                subtitleTrackEditor.putString("currentSubtitleTrack", "-1"); // Convert to String
                                subtitleTrackEditor.apply();
                            }

                        }

                        // Published after the choice so other screens can list the tracks for the
                        // user.
                        VlcPlayerController.audioTracks = mediaPlayer.getAudioTracks();
                        VlcPlayerController.subtitleTracks = mediaPlayer.getSpuTracks();

                    }

                    break;
                case MediaPlayer.Event.EndReached:
                    updateState(stateEnded);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    endOfMedia = true;
                    break;
                case MediaPlayer.Event.EncounteredError:
                    updateState(stateError);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    updateState(stateStopped);
                    break;
                // The video track is known once the output starts, so a saved Fill or Fit Screen
                // mode can take effect.
                case MediaPlayer.Event.Vout:
                    setAspectRatio(aspectRatioMode, false);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Turns touches on the video box into actions: a single tap shows or hides the controls, a
     * double tap is consumed and does nothing, and a vertical swipe changes volume or brightness.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Fixed by the first scroll of each touch and kept until the next onDown, so a swipe
         * cannot switch between volume and brightness halfway.
         */
        private boolean rightSideScroll;
        private boolean horizontalScroll;
        private boolean downPending;

        public void hideControlsIfVisible(boolean force) {
            if (force || controlsVisible) {
                setTimeBarVisible(false);
                viewHelper.findView(R.id.app_video_top_box).hide();
                viewHelper.findView(R.id.controls).hide();

                viewHelper.findView(R.id.app_video_fullscreen).makeInvisible();
                viewHelper.findView(R.id.ll_seekbar_time).hide();

                hideControlsImmediately();
            }
        }

        /**
         * Marks a new touch so the first onScroll decides the swipe direction and side again.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            downPending = true;
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        /**
         * Hides the controls when they are flagged visible; otherwise it looks at the real top bar
         * view, hiding the bars if they are shown and calling showControls if not.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (controlsVisible) {
                hideControlsIfVisible(false);
            } else {
                LinearLayout controlsTop = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controlsBottom = activity.findViewById(R.id.controls);
                LinearLayout seekTimeLayout = activity.findViewById(R.id.ll_seekbar_time);

                if (controlsTop.getVisibility() == View.VISIBLE) {
                    controlsTop.setVisibility(View.GONE);
                    controlsBottom.setVisibility(View.GONE);
                    seekTimeLayout.setVisibility(View.GONE);
                } else {
                    showControls(controlsHideDelay);
                }
            }
            return true;
        }

        /**
         * deltaY is measured from the touch-down point, so it grows as the finger moves up.
         * Example: 270 px up on a 1080 px tall surface gives 0.25 more volume or brightness.
         */
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            if (event1 != null && event2 != null) {
                float e1x = event1.getX();
                float e1y = event1.getY();
                float e2y = event2.getY();
                float deltaY = e1y - e2y;

                if (downPending) {
                    // Decides the direction from the first move only; horizontal swipes pass
                    // through with no effect here.
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    // The right half of the screen, by screen width, controls volume; the left
                    // half controls brightness.
                    rightSideScroll = e1x > screenWidth * 0.5f;
                    downPending = false;
                }

                if (!horizontalScroll) {
                    float percentChange = deltaY / videoSurface.getHeight();
                    if (rightSideScroll) {
                        adjustVolume(percentChange);
                    } else {
                        adjustBrightness(percentChange);
                    }
                }

                return super.onScroll(event1, event2, distanceX, distanceY);
            }
            return false;
        }

    }

    /**
     * Listens on the subtitle surface holder; when its size changes, the vout window size follows,
     * but only once a player exists.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Check if the media player is initialized
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }

    };

}
