/*
 * Plays a network stream through LibVLC into an activity's video and subtitle surfaces and drives
 * the activity's player overlays. startPlayback tears down any earlier instance, builds LibVLC and
 * a MediaPlayer, attaches both surfaces and plays a URL made from base, channel number and
 * extension. Player events come back through VlcEventListener into setState, which updates the
 * loading and play/pause overlays and, on an error or end of stream, schedules a limited number of
 * delayed restarts on uiHandler. Touches on the video box go through a GestureDetector: vertical
 * drags change volume on the right half and window brightness on the left, and single taps toggle
 * the controls. Controls hide again through runnables tagged with autoHideToken, and the aspect
 * mode is kept in "loginPrefs" and applied again on each play and each video-output event.
 * startPlayback must run first, since the track, aspect and pause-button methods call mediaPlayer
 * directly.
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
import android.widget.ListView;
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

public class VlcVideoPlayer implements IVLCVout.Callback
{
    /**
     * Display width in pixels, read in startPlayback; onScroll compares the touch x against half
     * of it to choose volume or brightness. setAspectRatio uses its own local of the same name
     * instead.
     */
    private int screenWidth;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    /**
     * Highest STREAM_MUSIC index, read in startPlayback; adjustVolume scales the drag fraction by
     * it and turns the chosen index back into a percentage with it.
     */
    private int maxVolume;
    public LibVLC libVlc;
    public IVLCVout vlcOut;
    private SurfaceView videoView;
    private SurfaceHolder videoSurfaceHolder;
    public MediaPlayer mediaPlayer = null;
    /**
     * Built once with this object, so the same listener is attached to every MediaPlayer that
     * startPlayback creates.
     */
    public MediaPlayer.EventListener eventListener = new VlcEventListener(this);
    private TextView infoView;
    private SeekBar seekBar;
    /**
     * Base, channel and extension are kept so that a retry from setState can restart the same
     * stream; playStream joins them as base + channel + "." + extension, so a base ending in a
     * slash, channel 42 and extension ts give base/42.ts.
     */
    private String streamBase;
    private String streamExtension;
    private int channelNumber;
    /**
     * Only a flag: setState reads it to decide whether the visible play or pause button takes
     * focus; it never pauses the player itself.
     */
    private boolean paused;
	private int lastPosition = 0;
    private SurfaceView subtitlesView;
    private SurfaceHolder subtitlesHolder;
    public boolean autoPlay = true;
    private boolean timeVisible = false;
    private Handler placeholderHandler;
    private Runnable placeholderTask;
    /**
     * Auto-hide delay handed to showControls when playback pauses and when a single tap shows the
     * controls.
     */
    private int hideDelayMs = 7000;
    /**
     * Token of the auto-hide runnables on uiHandler, so hideAllControls removes them and leaves a
     * pending error retry in place.
     */
    private final Object autoHideToken = new Object();
    /**
     * State codes from -1 to 5; setState compares the new value against them and state keeps the
     * last one set.
     */
    private int errorState = -1;
    private int idleState = 0;
    private int loadingState = 1;
    private int playingState = 2;
    private int pausedState = 3;
    private int bufferingState = 4;
    private int stoppedState = 5;
    private int state = idleState;
    private boolean fullscreenLocked;
    private boolean controlsVisible;
    private View videoBox;
    /**
     * Incremented inside each delayed retry before the restart and set back to 0 by the playing
     * and stopped states; setState gives up once it reaches maxRetries.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * True while a retry is scheduled or running; the Playing event then skips the default track
     * selection and restores the saved audio and subtitle delays instead.
     */
    public boolean retrying = false;
    /**
     * Static snapshots taken on each Playing event outside a retry, so they hold the tracks of the
     * most recent stream for all instances.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] subtitleTracks;
    private Handler uiHandler;
    private Handler aspectHandler;
    /**
     * -1 means no baseline: the first drag step records the current window brightness and
     * resetGestureState clears it on finger lift, so each drag is measured from where it started.
     */
    private float initialBrightness = -1.0f;
    /**
     * Same baseline scheme as initialBrightness, for the STREAM_MUSIC volume index.
     */
    private int initialVolume = -1;
    private long pendingSeek = -1;
    /**
     * Index 0..5 into setAspectRatio's switch; the default 3 selects 16:9.
     */
    private int aspectMode = 3;

    /**
     * Runs on the main looper. Message 2 hides the controls without forcing, and message 4 hides
     * the volume, brightness and fast-forward feedback boxes; resetGestureState sends 4 half a
     * second after each finger lift.
     */
    private Handler controlsHandler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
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
    private Activity activity;
    /**
     * One shared cursor: every findView replaces the current view, so each chain must start with
     * findView before show, hide or setText.
     */
    private ViewHelper viewHelper;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    private SharedPreferences autoStartPrefs;

    /**
     * Registered on the subtitles surface holder; on a size change it passes the new size to
     * vlcOut, but only while a player exists.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            if (mediaPlayer != null) {
                vlcOut.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        public void surfaceCreated(SurfaceHolder holder)
        {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }

    };

    /**
     * The two Handler() instances bind to the looper of the calling thread, so the object has to
     * be built on the UI thread.
     */
    public VlcVideoPlayer(Activity activity, SurfaceView videoView, SurfaceHolder videoSurfaceHolder, TextView infoView, SeekBar seekBar, SurfaceView subtitlesView)
    {
        this.videoView = videoView;
        this.videoSurfaceHolder = videoSurfaceHolder;
        this.infoView = infoView;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesView = subtitlesView;

        uiHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(activity);
    }

    /**
     * Adds a drag fraction to the brightness captured at the start of the drag. An unset window
     * brightness (-1, system default) is taken as 0.5 and values between 0 and 0.01 are raised to
     * 0.01. Example: baseline 0.5 and percent 0.3 give 0.8 and the label "80%"; percent 0.7 gives
     * 1.2, which is clamped to 1.0.
     */
    private void adjustBrightness(float percent)
    {
        if (initialBrightness < 0)
        {
            initialBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (initialBrightness <= 0.00f)
            {
                initialBrightness = 0.50f;
            }
            else if (initialBrightness < 0.01f)
            {
                initialBrightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + initialBrightness + ",percent:" + percent);
        viewHelper.findView(R.id.app_video_volume_box).hide();
        viewHelper.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.screenBrightness = initialBrightness + percent;
        if (attributes.screenBrightness > 1.0f)
        {
            attributes.screenBrightness = 1.0f;
        }
        else if (attributes.screenBrightness < 0.01f)
        {
            attributes.screenBrightness = 0.01f;
        }
        viewHelper.findView(R.id.app_video_brightness).setText((int) (attributes.screenBrightness * 100) + "%");
        // The brightness is a window attribute, so it holds only while this activity's window is
        // shown.
        activity.getWindow().setAttributes(attributes);
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi()
    {
        videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Hides the video surface and shows the status text in its place.
     */
    private void showStatus(String status)
    {
        viewHelper.findView(R.id.sfView).hide();
        viewHelper.findView(R.id.app_video_status).show();
        viewHelper.findView(R.id.app_video_status_text).setText(status);
    }

    /**
     * Needs both libVlc and mediaPlayer from startPlayback; once libVlc has been released it does
     * nothing.
     */
    private void playStream(String streamBase, int channelNumber, String streamExtension)
    {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(streamBase + channelNumber + "." + streamExtension));
            mediaPlayer.setMedia(media);
            // The local Media reference is released once it has been handed to the player.
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The aspect mode is read again from prefs on every play (default 3) and applied
            // before play; modes 1 and 2 return early while no video track exists, and the Vout
            // event applies them later.
            aspectMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * Moves the STREAM_MUSIC index by the drag fraction of the maximum, counted from the baseline.
     * Example: max 15, baseline 5 and percent 0.2 give 3 + 5 = 8, shown as 8/15 → "53%"; dragging
     * down to 0 shows "off" with the mute icon. The flag 0 passed to setStreamVolume shows no
     * system volume UI.
     */
    private void adjustVolume(float percent)
    {
        if (initialVolume == -1)
        {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0)
            {
                initialVolume = 0;
            }
        }
        // Force-hides the controls so they do not cover the volume box during the drag.
        hideControls(true);
        int index = (int) (maxVolume * percent) + initialVolume;
        if (index > maxVolume)
        {
            index = maxVolume;
        }
        else if (index < 0)
        {
            index = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int volumePercent = (int) (index * 1.0 / maxVolume * 100);
        String percentText = volumePercent + "%";
        if (volumePercent == 0)
        {
            percentText = "off";
        }
        viewHelper.findView(R.id.app_video_volume_icon).setImage(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewHelper.findView(R.id.app_video_brightness_box).hide();
        viewHelper.findView(R.id.app_video_volume_box).show();
        viewHelper.findView(R.id.app_video_volume).setText(percentText).show();
    }

    /**
     * Records the state and updates the overlays for it. Error or end of stream starts the retry
     * loop, each attempt 3 seconds after the failure.
     */
    private void setState(int newState)
    {
        state = newState;
        if (newState == errorState)
        {
            // The stream values are copied into locals when the retry is scheduled, so the delayed
            // restart uses the stream that failed.
            String url = streamBase;
            int channel = channelNumber;
            String ext = streamExtension;
            boolean wasPaused = paused;

            // Each retry increments the count before restarting, so after five failed retries the
            // count is 5; the next error shows the failure message and releases the player instead
            // of retrying.
            if (retryCount >= maxRetries)
            {
                resetOverlays();
                showStatus(this.activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
            }
            else
            {
                retrying = true;
                // Posted without autoHideToken, so hideAllControls leaves it in place;
                // cancelPendingHide removes everything on uiHandler and so does cancel it.
                uiHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        retryCount++;
                        resetOverlays();
                        UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        startPlayback(url, channel, ext, wasPaused);
                    }
                }, 3000);
            }
        }
        else if (newState == loadingState)
        {
            viewHelper.findView(R.id.app_video_loading).show();
        }
        else if (newState == playingState)
        {
            // A stream that reaches Playing starts the retry budget over.
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            if (paused)
            {
                viewHelper.findView(R.id.exo_pause).requestFocus();
            }
            viewHelper.findView(R.id.app_video_loading).hide();
        }
        else if (newState == stoppedState)
        {
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.app_video_loading).hide();
        }
        else if (newState == pausedState)
        {
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_pause).hide();
            if (paused)
            {
                viewHelper.findView(R.id.exo_play).requestFocus();
            }
            // A paused stream brings the controls up, and they hide again after hideDelayMs.
            showControls(hideDelayMs);
        }
    }

    /**
     * Empty implementations required by IVLCVout.Callback; no work is needed when the surfaces are
     * created or destroyed.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    /**
     * Runs on every startPlayback and replaces the earlier touch listener on the video box.
     */
    private void setupTouchListener()
    {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Gestures are handled only while that layout is not VISIBLE; otherwise touches
                // fall through untouched.
                if (VlcVideoPlayer.this.activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility() != View.VISIBLE && event != null)
                {
                    // Events the detector consumes stop here; otherwise a finger lift clears the
                    // gesture baselines, and false lets the view's own handling continue.
                    if (gestureDetector.onTouchEvent(event))
                    {
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_UP:
                            resetGestureState();
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clearing both baselines makes the next drag read the current brightness and volume again.
     * Removing any queued message 4 before sending a new one means the feedback boxes hide 500 ms
     * after the last lift, not after an earlier one.
     */
    private void resetGestureState()
    {
        initialVolume = -1;
        initialBrightness = -1f;
        controlsHandler.removeMessages(4);
        controlsHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Fluent wrapper around one looked-up view; every action does nothing when the id was not
     * found, because findViewById then returns null.
     */
    class ViewHelper
    {
        private final Activity activity;
        private View currentView;

        public ViewHelper(Activity activity)
        {
            this.activity = activity;
        }

        public ViewHelper show()
        {
            if (currentView != null)
            {
                currentView.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewHelper findView(int id)
        {
            // Replaces the cursor, so any earlier view in a chain is no longer affected by later
            // calls.
            currentView = activity.findViewById(id);
            return this;
        }

        public ViewHelper requestFocus()
        {
            if (currentView != null)
            {
                currentView.requestFocus();
            }
            return this;
        }

        public ViewHelper hide()
        {
            if (currentView != null)
            {
                currentView.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewHelper setVisibility(int visibility)
        {
            if (currentView != null)
            {
                currentView.setVisibility(visibility);
            }
            return this;
        }

        public ViewHelper setText(CharSequence text)
        {
            // Only TextViews take text; a view of any other type is left unchanged.
            if ((currentView != null) && (currentView instanceof TextView))
            {
                ((TextView) currentView).setText(text);
            }
            return this;
        }

        public ViewHelper setImage(int id)
        {
            // instanceof is false for null, so this check also covers a missing view.
            if (currentView instanceof ImageView)
            {
                ((ImageView) currentView).setImageResource(id);
            }
            return this;
        }

        public ViewHelper setInvisible()
        {
            if (currentView != null)
            {
                currentView.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Clears loading, status, time and control overlays; used before each retry and before giving
     * up.
     */
    private void resetOverlays()
    {
        viewHelper.findView(R.id.app_video_loading).hide();
        viewHelper.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideAllControls();
    }

    /**
     * Reads isPlaying at call time and gives focus to the button that stays visible, so remote or
     * D-pad input lands on it.
     */
    private void updatePlayPauseButtons()
    {
        if (mediaPlayer.isPlaying())
        {
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.exo_pause).requestFocus();
        }
        else
        {
            viewHelper.findView(R.id.exo_pause).hide();
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_play).requestFocus();
        }
    }

    /**
     * Turns libVLC player events into setState calls, track selection and aspect updates; events
     * of other types are ignored.
     */
    private class VlcEventListener implements MediaPlayer.EventListener
    {
        private WeakReference<VlcVideoPlayer> ownerRef;

        VlcEventListener(VlcVideoPlayer videoPlayer)
        {
            ownerRef = new WeakReference<>(videoPlayer);
        }

        public void handleEvent(MediaPlayer.Event event)
        {
            switch (event.type)
            {
                // Buffering shows the loading overlay; Playing and TimeChanged hide it again.
                case MediaPlayer.Event.Buffering:
                    setState(loadingState);
                    break;
                case MediaPlayer.Event.Playing:
                    setState(playingState);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // Outside a retry, the first audio track whose id is not -1 is selected and
                    // its id is saved as a string in "currentAudioTrack".
                    if (!retrying)
                    {
                        MediaPlayer.TrackDescription[] audioTrackList = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTrackList = mediaPlayer.getSpuTracks();
                        if (audioTrackList != null)
                        {
                            for (MediaPlayer.TrackDescription audioTrack : audioTrackList)
                            {
                                if (audioTrack.id != -1)
                                {
                                    mediaPlayer.setAudioTrack(audioTrack.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(audioTrack.id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (spuTrackList != null)
                        {
                            // "subtitle_active" defaults to true: then the first subtitle track
                            // whose id is not -1 is selected and saved; otherwise subtitles are
                            // set to -1 and -1 is saved.
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            boolean autoSubtitle = autoStartPrefs.getBoolean("subtitle_active", true);
                            if (autoSubtitle)
                            {
                                for (MediaPlayer.TrackDescription subtitleTrack : spuTrackList)
                                {
                                    if (subtitleTrack.id != -1)
                                    {
                                        mediaPlayer.setSpuTrack(subtitleTrack.id);
                                        subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(subtitleTrack.id));
                                        subtitleTrackEditor.apply();
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                mediaPlayer.setSpuTrack(-1);
                                subtitleTrackPrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleTrackEditor = subtitleTrackPrefs.edit();
                                subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleTrackEditor.apply();
                            }
                        }
                        // Taken after the selection above, so the static arrays match what the
                        // player reports at this point.
                        audioTracks = mediaPlayer.getAudioTracks();
                        subtitleTracks = mediaPlayer.getSpuTracks();
                    }
                    else
                    {
                        // On a retry the saved delays are parsed as long values, with "0" when
                        // nothing was saved; a stored value that is not a number makes
                        // Long.parseLong throw.
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
                    }
                    break;
                // The end of a stream is handled like an error, so a finished stream is restarted
                // up to maxRetries times.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                    setState(errorState);
                    break;
                // TimeChanged arrives again and again as playback advances; each one resets
                // retryCount and hides the loading overlay through the stopped state.
                case MediaPlayer.Event.TimeChanged:
                    setState(stoppedState);
                    break;
                // The video track is known once the output starts, so a saved Fill or Fit Screen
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

    /**
     * Autoboxes the primitive flag.
     */
    public Boolean getPaused()
    {
        return paused;
    }

    /**
     * The control rows appear only while that layout is GONE, but the channel list and categories
     * are made visible in every case and the list takes focus. Earlier auto-hides are not removed
     * here, so the earliest pending one runs first and its hideAllControls call removes the rest.
     */
    public void showControls(int delay)
    {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");
        // The controls rows are shown only when that layout is GONE.
        if (this.activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility() == View.GONE)
        {
            viewHelper.findView(R.id.app_video_top_box).show();
            viewHelper.findView(R.id.controls).show();
            viewHelper.findView(R.id.ll_seekbar_time).show();
        }
        if (!timeVisible)
        {
            setTimeVisible(true);
        }
        if (!fullscreenLocked)
        {
            viewHelper.findView(R.id.app_video_fullscreen).show();
        }

        ListView lvChannel = this.activity.findViewById(R.id.lv_ch);
        LinearLayout ll_categories_view = this.activity.findViewById(R.id.ll_categories_view);

        lvChannel.setVisibility(View.VISIBLE);
        lvChannel.setFocusable(true);
        lvChannel.requestFocus();
        ll_categories_view.setVisibility(View.VISIBLE);

        // Controls hide again after the given delay.
        uiHandler.postAtTime(new Runnable()
        {
            public void run()
            {
                hideAllControls();
            }
        }, autoHideToken, SystemClock.uptimeMillis() + delay);

        updatePlayPauseButtons();
    }


    /**
     * Applies mode 0..5 to the player and its label. Fill example: screen 1920x1080 and track
     * 720x576 with SAR 16:15 give width 16*720/15 = 768; since 1920/1080 ≈ 1.78 ≥ 768/576 ≈ 1.33,
     * the scale is 1920/768 = 2.5, so the 1440-pixel-high picture is cropped at the top and
     * bottom.
     */
    public void setAspectRatio(final int aspectId, boolean showUi){

        // The decor view size is 0 before the first layout pass.
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();

        final LinearLayout aspectRatioLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectRatioText = activity.findViewById(R.id.app_aspect_ratio_text);

        switch (aspectId){
            case 0:
                aspectRatioText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack != null){
                    // Tracks rotated by 90 degrees swap width and height before the ratio is
                    // compared.
                    boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    int videoVisibleWidth  = videoTrack.width;
                    int videoVisibleHeight = videoTrack.height;

                    int displayWidth = videoSwapped ? videoVisibleHeight : videoVisibleWidth;
                    int displayHeight = videoSwapped ? videoVisibleWidth : videoVisibleHeight;

                    // apply the sample aspect ratio to the width
                    if(videoTrack.sarNum != videoTrack.sarDen){
                        // Integer arithmetic, so the corrected width is truncated.
                        displayWidth = videoTrack.sarNum * displayWidth / videoTrack.sarDen;
                    }

                    // scale so the video covers the whole screen
                    float scale = (float)screenWidth / screenHeight >= (float)displayWidth / displayHeight ? (float)screenWidth / displayWidth : (float)screenHeight / displayHeight;
                    aspectRatioText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio( null);

                }else{
                    // Without a current video track nothing is applied and the aspect label stays
                    // hidden; the Vout event applies the saved mode again once a track exists.
                    return;
                }
                break;
            case 2:
                Media.VideoTrack fitTrack = mediaPlayer.getCurrentVideoTrack();
                if (fitTrack != null){
                    boolean videoSwapped = fitTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || fitTrack.orientation == Media.VideoTrack.Orientation.RightTop;

                    aspectRatioText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // Forcing the screen's own ratio, for example "1920:1080", stretches the
                    // picture to fill the screen; rotated tracks get the ratio reversed.
                    mediaPlayer.setAspectRatio(!videoSwapped ? ""+screenWidth+":"+screenHeight : ""+screenHeight+":"+screenWidth);
                }else{
                    return;
                }
                break;
            case 3:
                aspectRatioText.setText("16:9");
                // Fixed ratios use scale 0, which makes libVLC fit the picture to the window;
                // Centre uses scale 1, the picture's native size.
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                aspectRatioText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                aspectRatioText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }

        // Each call with showUi cancels the earlier hide, so the label stays up 3 seconds after
        // the last toggle.
        if(showUi){
            aspectRatioLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectRatioLayout.setVisibility(View.GONE);
                }
            },3000);
        }

    }

    /**
     * Stores the flag only; playback is not paused or resumed.
     */
    public void setPaused(Boolean value)
    {
        paused = value;
    }

    public void setTitle(CharSequence title)
    {
        viewHelper.findView(R.id.app_video_title).setText(title);
    }

    /**
     * The order of steps matters: release the old LibVLC, record the stream, build LibVLC with
     * RTSP over TCP, HTTP reconnect and a 2000 ms network cache, create the player, attach the
     * surfaces, then set up audio and gestures and finally play. An exception anywhere shows a
     * toast and leaves whatever was built up to that point.
     */
    public void startPlayback(String streamBase, int channelNumber, String streamExtension, boolean paused)
    {
        releasePlayer();

        viewHelper.findView(R.id.sfView).show();
        try
        {
            this.channelNumber = channelNumber;
            this.streamExtension = streamExtension;
            this.streamBase = streamBase;
            this.paused = paused;
            final ArrayList<String> args = new ArrayList<>();
            args.add("--rtsp-tcp");
            args.add("--http-reconnect");
            args.add("--network-caching=2000");
            libVlc = new LibVLC(activity, args);
            videoSurfaceHolder.setKeepScreenOn(true);
            // The player that releasePlayer stopped is released as it is replaced.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            subtitlesHolder = subtitlesView.getHolder();
            subtitlesHolder.setFormat(PixelFormat.RGBA_8888);
            subtitlesView.setZOrderMediaOverlay(true);
            // The later setFormat call is the one in effect, and TRANSLUCENT lets the video show
            // through the subtitle layer.
            subtitlesHolder.setFormat(PixelFormat.TRANSLUCENT);
            subtitlesHolder.addCallback(surfaceCallback);
            vlcOut = mediaPlayer.getVLCVout();
            vlcOut.setVideoView(videoView);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Uses the view's current size, which is 0 before layout; surfaceCallback on the
            // subtitle surface updates the window size when that surface changes size.
            vlcOut.setWindowSize(videoView.getWidth(), videoView.getHeight());
            Log.d("NSTVlcPlayer", "sheight: " + videoView.getHeight()+" swidth: "+ videoView.getWidth());
            Log.d("NSTVlcPlayer", "sheightT: " + displayMetrics.widthPixels + " swidthH: " + displayMetrics.heightPixels);
            vlcOut.setSubtitlesView(subtitlesView);
            // This object is registered for surface callbacks before the views are attached.
            vlcOut.addCallback(this);
            vlcOut.attachViews();
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayer", "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // The assert is only checked when assertions are enabled, so a null AudioManager would
            // fail at the next line instead.
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new PlayerGestureListener());
            setupTouchListener();
            // An empty base builds and attaches the player without playing anything.
            if (!streamBase.equals(""))
            {
                playStream(streamBase, channelNumber, streamExtension);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayer", "Error creating player");
        }

        placeholderHandler = new Handler();
        placeholderTask = new Runnable()
        {
            @Override
            public void run()
            {
            }
        };

        placeholderHandler.postDelayed(placeholderTask, 3000);
    }

    /**
     * Keeps the direction and side of the current drag, fixed once per gesture.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private boolean scrollStarted;
        private boolean horizontalScroll;
        private boolean rightSide;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Marks a new gesture so the first onScroll fixes its direction and side.
            scrollStarted = true;
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Double taps are consumed and do nothing.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Calls to hideControls here resolve to this listener's own method, not the outer one.
            // When the controls are not flagged visible, the rows toggle, but only while that
            // layout is not VISIBLE.
            if (controlsVisible)
            {
                hideControls(false);
            }
            else
            {
                ListView lvChannel = VlcVideoPlayer.this.activity.findViewById(R.id.lv_ch);
                LinearLayout ll_categories_view = VlcVideoPlayer.this.activity.findViewById(R.id.ll_categories_view);

                LinearLayout app_video_top_box = VlcVideoPlayer.this.activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = VlcVideoPlayer.this.activity.findViewById(R.id.controls);
                LinearLayout ll_seekbar_time = VlcVideoPlayer.this.activity.findViewById(R.id.ll_seekbar_time);

                if (VlcVideoPlayer.this.activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility() != View.VISIBLE)
                {
                    if (app_video_top_box.getVisibility() == View.VISIBLE)
                    {

                        app_video_top_box.setVisibility(View.GONE);
                        controls.setVisibility(View.GONE);
                        ll_seekbar_time.setVisibility(View.GONE);
                    }
                    else
                    {
                        showControls(hideDelayMs);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (e1 == null || e2 == null)
            {
                return false;
            }
            float deltaY = e1.getY() - e2.getY();
            if (scrollStarted)
            {
                // Direction is decided once from the first scroll step; horizontal drags change
                // nothing.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                rightSide = e1.getX() > screenWidth * 0.5f;
                scrollStarted = false;
            }
            if (!horizontalScroll)
            {
                // Fraction of the view height moved since touch-down, positive upward. Example:
                // height 1000 and 250 pixels up give 0.25, so the value rises by a quarter from
                // its baseline.
                float percent = deltaY / videoView.getHeight();
                if (rightSide)
                {
                    adjustVolume(percent);
                }
                else
                {
                    adjustBrightness(percent);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Same hiding as the outer hideControls except that controlsVisible is not set here;
         * hideAllControls clears it anyway.
         */
        public void hideControls(boolean force)
        {
            if (force || controlsVisible)
            {
                setTimeVisible(false);
                viewHelper.findView(R.id.app_video_top_box).hide();
                viewHelper.findView(R.id.controls).hide();
                viewHelper.findView(R.id.app_video_fullscreen).setInvisible();
                viewHelper.findView(R.id.ll_seekbar_time).hide();
                hideAllControls();
            }
        }

    }

    /**
     * Only stored for later reading through getLastPosition; the player is not moved.
     */
    public void setLastPosition(int playPosition)
    {
        lastPosition = playPosition;
    }

    /**
     * Shows or removes the current time, end time and seek bar together; GONE also frees their
     * layout space.
     */
    public void setTimeVisible(boolean visible)
    {
        viewHelper.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * force hides even when controlsVisible is false; it is called with false from message 2 and
     * with true from adjustVolume.
     */
    public void hideControls(boolean force)
    {
        if (force || controlsVisible)
        {
            setTimeVisible(false);
            viewHelper.findView(R.id.app_video_top_box).hide();
            viewHelper.findView(R.id.controls).hide();
            // INVISIBLE keeps the fullscreen button's space in the layout, unlike the GONE used
            // for the other views.
            viewHelper.findView(R.id.app_video_fullscreen).setInvisible();
            viewHelper.findView(R.id.ll_seekbar_time).hide();
            controlsVisible = false;
            hideAllControls();
        }
    }

    /**
     * Also cancels the pending auto-hides on uiHandler; a delayed error retry stays.
     */
    public void hideAllControls()
    {

        viewHelper.findView(R.id.app_video_top_box).hide();
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.ll_seekbar_time).hide();

        controlsVisible = false;

        // Removes only callbacks posted with autoHideToken, so showControls' auto-hides go but a
        // delayed error retry stays.
        uiHandler.removeCallbacksAndMessages(autoHideToken);


    }

    /**
     * Needs the mediaPlayer created by startPlayback.
     */
    public void setAudioTrack(int trackId)
    {
        mediaPlayer.setAudioTrack(trackId);
    }

    /**
     * A null token clears every callback on uiHandler, including auto-hides and any scheduled
     * error retry, so calling it also ends the retry loop.
     */
    public void cancelPendingHide()
    {
        if (uiHandler != null)
        {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    public void setSubtitleTrack(int trackId)
    {
        // The subtitle surface is made visible before the track changes, so the new subtitles can
        // appear.
        subtitlesView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackId);
    }

    public int getLastPosition()
    {
        return lastPosition;
    }

    /**
     * Steps the mode through 0..5 and wraps 6 back to 0, saves it to "loginPrefs" and applies it
     * with the label shown. Example: 5 → 6 → 0, "Best fit".
     */
    public void toggleAspectRatio(){
        aspectMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectMode == 6)
        {
            aspectMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectMode, true);
    }

    /**
     * Only acts while a LibVLC instance exists; stops playback, detaches the views and releases
     * LibVLC. The MediaPlayer field is not cleared here; startPlayback releases it as it replaces
     * it.
     */
    public void releasePlayer()
    {
        if (libVlc != null)
        {
            // Playback stops before the views are detached and LibVLC is released.
            mediaPlayer.stop();

            final IVLCVout vout = this.mediaPlayer.getVLCVout();
            // This object is removed as a surface callback before detaching, so the detach does
            // not call back into it.
            vout.removeCallback(this);

            vout.detachViews();
            libVlc.release();
            // A null libVlc makes later calls here no-ops and makes playStream skip playing.
            libVlc = null;
        }
    }

}
