/*
 * Plays a numbered stream through LibVLC on an activity's video and subtitle surfaces, and drives
 * the on-screen controls around it. Each playStream call first calls release to tear down the
 * previous LibVLC instance, then builds a new instance and MediaPlayer. MediaPlayer events reach
 * updateState through the inner event listener. On an error, updateState saves the playback time
 * and replays the same stream after a delay, for up to maxRetries attempts. Track
 * choices, delays, seek time and aspect mode are kept in SharedPreferences files so a retried play
 * can reapply them. A once-per-second Handler loop fills the seek bar and time text, and touch
 * gestures change volume, brightness and control visibility.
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.usastreamstvv.streams.R;

public class VlcPlayer2 implements IVLCVout.Callback {

	/**
	 * A non-null libVlc marks a live player; release checks it and leaves it null afterwards.
	 */
	public LibVLC libVlc;
	public MediaPlayer mediaPlayer = null;
	private SurfaceView videoSurface;
	private SurfaceView subtitleSurface;
	private AudioManager audioManager;
	private View videoBox;
	private int maxVolume, screenWidth;
	private float initialBrightness = -1;
	private int initialVolume = -1;
	private GestureDetector gestureDetector;
	private int streamId;
	private String streamSuffix;
	private String streamPrefix;
	private boolean preferPause;
	private SurfaceHolder surfaceHolder;
	private SeekBar seekBar;
	private Runnable progressRunnable;
	private Handler progressHandler;
	private TextView timeTextView;
	private Activity activity;
	private ControlsHelper controls;
	private SurfaceHolder subtitleHolder;
	public IVLCVout vlcVout;
	private boolean controlsVisible;
	private boolean fullscreenLocked;
	private Handler controlsHandler;
	private Handler aspectHandler;
	private Runnable startupRunnable;
	private Handler startupHandler;
	/**
	 * Created once per instance and registered on every new MediaPlayer that playStream builds.
	 */
	public MediaPlayer.EventListener eventListener = new WeakEventHandler(this);
	/**
	 * Static, so these track lists are shared by every instance; they are refreshed on the first
	 * Playing event of a playStream call that is not a retry.
	 */
	public static MediaPlayer.TrackDescription[] audioTracks;
	public static MediaPlayer.TrackDescription[] subtitleTracks;
	private int currentIndex = 0;
	public boolean autoPlay = true;
	private boolean timeVisible = false;
	private int controlsTimeoutMs = 7000;
	/**
	 * Token of the auto-hide runnables on controlsHandler, so hideControlsImmediately removes them
	 * and leaves a pending retry in place.
	 */
	private final Object autoHideToken = new Object();
	/**
	 * Instance ints, not constants; updateState compares the new state against them to pick which
	 * controls to show.
	 */
	private int STATE_ERROR = -1;
	private int STATE_IDLE = 0;
	private int STATE_LOADING = 1;
	private int STATE_PLAYING = 2;
	private int STATE_PAUSED = 3;
	private int STATE_ENDED = 4;
	private int STATE_STOPPED = 5;
	private int state = STATE_IDLE;
	/**
	 * The retry count goes up in the delayed retry runnable and is reset to 0 by the Playing and
	 * Stopped states.
	 */
	public int retryCount = 0;
	private int maxRetries = 5;
	private long pendingSeekTime = -1;
	public boolean retrying = false;
	private SharedPreferences subtitlePrefs;
	private SharedPreferences.Editor subtitleEditor;
	private SharedPreferences audioPrefs;
	private SharedPreferences.Editor audioEditor;
	private SharedPreferences subtitleDelayPrefs;
	private SharedPreferences audioDelayPrefs;
	private SharedPreferences seekPrefs;
	private SharedPreferences.Editor seekEditor;
	private SharedPreferences autoStartPrefs;
	/**
	 * When set, the progress loop applies the saved seek time once and then clears the flag;
	 * seekRestored stops the retry restore from running more than once for each retry.
	 */
	public boolean seekRestorePending = false;
	public boolean seekRestored = false;
	public boolean isCompleted = false;
	public boolean durationKnown = false;
	/**
	 * Mode 3 is 16:9 in applyAspectRatio; it is also the default when loginPrefs has no saved
	 * mode.
	 */
	private int aspectRatioMode = 3;
	SharedPreferences loginPrefs;
	SharedPreferences.Editor loginPrefsEditor;

	/**
	 * Both handlers are bound to the constructing thread's Looper, so this must be built on a
	 * thread that has one, normally the UI thread.
	 */
	public VlcPlayer2(Activity activity,
					  SurfaceView videoSurface,
					  SurfaceHolder surfaceHolder,
					  TextView timeTextView,
					  SeekBar seekBar, SurfaceView subtitleSurface) {

		this.videoSurface = videoSurface;
		this.surfaceHolder = surfaceHolder;
		this.timeTextView = timeTextView;
		this.seekBar = seekBar;
		this.activity = activity;
		this.subtitleSurface = subtitleSurface;
		this.controlsHandler= new Handler();
		this.aspectHandler= new Handler();

		this.controls = new ControlsHelper(activity);
	}

	private void updateState(int newState) {
		this.state = newState;
		if (state == STATE_ERROR) {
			// The stream arguments are copied now so that the delayed runnable replays the stream
			// that failed, and only while it is still the player's stream.
			String prefix = streamPrefix;
			int id = streamId;
			String suffix = streamSuffix;
			boolean pause = preferPause;

			// With maxRetries 5, the sixth error shows the status message, releases the player and
			// stops retrying.
			if (retryCount >= maxRetries) {
				hideOverlays();
				showStatusText(this.activity.getResources().getString(R.string.small_problem));
				release();
				retrying = false;
				return;
			}

			// While retrying is true, the next Playing event reapplies the saved delays instead of
			// picking tracks, and the progress loop restores the saved seek time once for this retry.
			retrying = true;
			seekRestored = false;
			// Posted on controlsHandler without the auto-hide token, so hideControlsImmediately
			// leaves it pending.
			controlsHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (id != streamId || !prefix.equals(streamPrefix)) return;
					retryCount++;
					hideOverlays();
					// The time is read from the failed player before playStream releases it, and stored
					// as a string that the progress loop later parses back into a long.
					long currentTime = mediaPlayer.getTime();
					seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
					seekEditor = seekPrefs.edit();
					seekEditor.putString("currentSeekTime", String.valueOf(currentTime));
					seekEditor.apply();
					// For example, the third retry shows the error text followed by "(3/5)".
					UrlUtils.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
					playStream(prefix, id, suffix, pause);
				}
			}, 3000);
		} else if (state == STATE_LOADING) {
			this.controls.select(R.id.app_video_loading).show();
		} else if (this.state == STATE_PLAYING) {
			// Reaching Playing resets the count, so a later failure gets the full retry budget
			// again.
			retryCount = 0;
			this.controls.select(R.id.exo_play).hide();
			this.controls.select(R.id.exo_pause).show();
			if (preferPause) {
				this.controls.select(R.id.exo_pause).requestFocus();
			}
			this.controls.select(R.id.app_video_loading).hide();
		} else if(this.state == STATE_STOPPED)
		{
			retryCount = 0;
			this.controls.select(R.id.exo_play).hide();
			this.controls.select(R.id.exo_pause).show();
			this.controls.select(R.id.app_video_loading).hide();
		}else if (state == STATE_PAUSED) {
			this.controls.select(R.id.exo_play).show();
			this.controls.select(R.id.exo_pause).hide();
			if (preferPause) {
				this.controls.select(R.id.exo_play).requestFocus();
			}
			showControls(controlsTimeoutMs);
		}
	}

	private void setupTouchListener() {
		videoBox = this.activity.findViewById(R.id.app_video_box);
		videoBox.setClickable(true);
		// gestureDetector must already exist; playStream creates it just before this listener is
		// installed.
		videoBox.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event != null) {
					// When the detector consumes the event, true is returned; otherwise false lets
					// the view's own click handling run.
					if (gestureDetector.onTouchEvent(event))
						return true;
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							scheduleOverlayHide();
							break;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Resetting both baselines to -1 makes the next drag read the current volume and brightness
	 * afresh.
	 */
	private void scheduleOverlayHide() {
		initialVolume = -1;
		initialBrightness = -1;
		// Removing the pending message first means repeated finger lifts restart the 500 ms timer
		// instead of stacking messages.
		overlayHandler.removeMessages(MSG_HIDE_OVERLAYS);
		overlayHandler.sendEmptyMessageDelayed(MSG_HIDE_OVERLAYS, 500);
	}

	private void showStatusText(String text) {
		// The sfView view is hidden so that the status text box is shown in its place.
		this.controls.select(R.id.sfView).hide();
		this.controls.select(R.id.app_video_status).show();
		this.controls.select(R.id.app_video_status_text).setText(text);
	}

	private void adjustBrightness(float percent) {
		// The baseline is captured once per gesture, so each scroll step is measured against the
		// brightness at the start of the drag.
		if (initialBrightness < 0) {
			initialBrightness = activity.getWindow().getAttributes().screenBrightness;
			// A window brightness of zero or below means no override is set, so a midpoint of 0.5
			// is used as the baseline.
			if (initialBrightness <= 0)
				initialBrightness = 0.5f;
			else if (initialBrightness < 0.01f)
				initialBrightness = 0.01f;
		}
		Log.d(this.getClass().getSimpleName(), "brightness:"
				+ initialBrightness + ",percent:" + percent);
		this.controls.select(R.id.app_video_volume_box).hide();
		this.controls.select(R.id.app_video_brightness_box).show();
		WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
		// The result is the baseline plus the drag fraction, clamped to 0.01..1; for example, a
		// baseline of 0.5 with a percent of 0.33 gives 0.83, shown as "83%".
		layoutParams.screenBrightness = initialBrightness + percent;
		if (layoutParams.screenBrightness > 1.0f)
			layoutParams.screenBrightness = 1.0f;
		else if (layoutParams.screenBrightness < 0.01f)
			layoutParams.screenBrightness = 0.01f;
		this.controls.select(R.id.app_video_brightness).setText(((int) (layoutParams.screenBrightness * 100)) + "%");
		activity.getWindow().setAttributes(layoutParams);

	}

	private final static int MSG_DELAY_HIDE = 2;
	private final static int MSG_HIDE_OVERLAYS = 4;

	/**
	 * Bound to the main Looper, so messages run on the UI thread whichever thread sends them; a
	 * delayed-hide message does a non-forced hideControls, and a hide-overlays message hides the
	 * volume, brightness and fast-forward boxes.
	 */
	private Handler overlayHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DELAY_HIDE:
					hideControls(false);
					break;
				case MSG_HIDE_OVERLAYS:
					controls.select(R.id.app_video_volume_box).hide();
					controls.select(R.id.app_video_brightness_box).hide();
					controls.select(R.id.app_video_fastForward_box).hide();
					break;
			}
		}
	};

	public class GestureHandler extends
			GestureDetector.SimpleOnGestureListener {
		private boolean firstScroll;
		private boolean rightSide, horizontalScroll;

		@Override
		public boolean onDown(MotionEvent e) {
			// Each new touch re-arms firstScroll, so the direction and side of a gesture are fixed
			// at its first scroll step.
			firstScroll = true;
			return super.onDown(e);
		}

		/**
		 * The control bars are hidden only when force is true or controlsVisible is set;
		 * controlsVisible is then cleared through hideControlsImmediately.
		 */
		public void hideControlsIfVisible(boolean force) {
			if (force || controlsVisible) {
				showTimeViews(false);
				controls.select(R.id.app_video_top_box).hide();
				controls.select(R.id.controls).hide();
				controls.select(R.id.app_video_fullscreen).makeInvisible();
				controls.select(R.id.ll_seekbar_time).hide();

				hideControlsImmediately();
			}
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double taps are consumed with no action, so the touch listener returns true and does
			// not schedule the overlay hide.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
			if ((e1 == null || e2 == null))
				return false;
			float startX = e1.getX();
			// The delta is measured from the start of the gesture, not from the last step, which
			// fits the baseline-plus-offset maths in adjustVolume and adjustBrightness; deltaY is
			// positive when the finger has moved up.
			float deltaY = e1.getY() - e2.getY();
			if (firstScroll) {
				// The axis is decided from the first step's deltas only; horizontal drags change
				// nothing here.
				horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
				// A drag starting right of the screen's horizontal midpoint controls volume; one
				// starting left of it controls brightness.
				rightSide = startX > screenWidth * 0.5f;
				firstScroll = false;
			}
			if (!horizontalScroll) {
				// The drag is expressed as a fraction of the surface height; for example, 300 px
				// up on a 600 px surface gives 0.5.
				float percent = deltaY / videoSurface.getHeight();
				if (rightSide) {
					adjustVolume(percent);
				} else
					adjustBrightness(percent);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (controlsVisible)
				hideControlsIfVisible(false);
			else {
			    LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
				LinearLayout controlsBar = activity.findViewById(R.id.controls);
				LinearLayout seekTimeRow = activity.findViewById(R.id.ll_seekbar_time);
				// The toggle goes by the top box's actual visibility: if it is visible, the three
				// bars are hidden; otherwise showControls runs.
				if(topBox.getVisibility() == View.VISIBLE){
					topBox.setVisibility(View.GONE);
					controlsBar.setVisibility(View.GONE);
					seekTimeRow.setVisibility(View.GONE);

				}else{
					showControls(controlsTimeoutMs);
				}
			}
			return true;
		}


	}

	private void adjustVolume(float percent) {
		if (initialVolume == -1) {
			initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (initialVolume < 0)
				initialVolume = 0;
		}
		// Forcing the hide keeps the control bars out of the way while the volume box is showing.
		hideControls(true);
		// For example, with maxVolume 15, a baseline of 5 and a percent of 0.4, the new volume is
		// 6 + 5 = 11, shown as 73%; the int cast truncates toward zero, so a drag smaller than
		// 1/maxVolume leaves the volume unchanged.
		int newVolume = (int) (percent * maxVolume) + initialVolume;
		if (newVolume > maxVolume) {
			newVolume = maxVolume;
		} else if (newVolume < 0)
			newVolume = 0;
		// Flags of 0 set the stream volume without showing the system volume panel.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
		double volumeFraction = newVolume;
		volumeFraction = volumeFraction / maxVolume;
		final int volumePercent = (int) (volumeFraction * 100.0);
		final String text = volumePercent == 0 ? "off" : volumePercent + "%";
		this.controls.select(R.id.app_video_volume_icon).setImageResource(
				volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp
						: R.drawable.ic_volume_up_white_36dp);

		this.controls.select(R.id.app_video_brightness_box).hide();
		this.controls.select(R.id.app_video_volume_box).show();
		this.controls.select(R.id.app_video_volume).setText(text).show();
	}

	private void hideOverlays() {
		this.controls.select(R.id.app_video_loading).hide();
		this.controls.select(R.id.app_video_status).hide();
		showTimeViews(false);
		hideControlsImmediately();
	}

	/**
	 * Reads isPlaying directly, so mediaPlayer must be non-null when this runs.
	 */
	private void updatePlayPauseButton() {
		if (mediaPlayer.isPlaying()) {
			controls.select(R.id.exo_play).hide();
			controls.select(R.id.exo_pause).show();
			controls.select(R.id.exo_pause).requestFocus();
		} else {
			controls.select(R.id.exo_pause).hide();
			controls.select(R.id.exo_play).show();
			controls.select(R.id.exo_play).requestFocus();
		}
	}

	/**
	 * A fluent selector: select stores the view found by id, and each later call acts on that
	 * stored view. A missing id leaves it null, which turns every later call into a no-op. Because
	 * the stored view is shared, each select must be chained straight to its actions.
	 */
	class ControlsHelper {

		private final Activity activity;

		public ControlsHelper(Activity activity) {
			this.activity = activity;
		}

		private View currentView;

		public ControlsHelper show() {
			if (currentView != null) {
				currentView.setVisibility(View.VISIBLE);
			}
			return this;
		}

		public ControlsHelper select(int id) {
			currentView = activity.findViewById(id);
			return this;
		}

		public ControlsHelper setText(CharSequence text) {
			if (currentView != null && currentView instanceof TextView) {
				((TextView) currentView).setText(text);
			}
			return this;
		}

		public ControlsHelper requestFocus() {
			if (currentView != null) {
				currentView.requestFocus();
			}
			return this;
		}

		public ControlsHelper setImageResource(int res) {
			if (currentView instanceof ImageView) {
				((ImageView) currentView).setImageResource(res);
			}
			return this;
		}

		public ControlsHelper hide() {
			if (currentView != null) {
				currentView.setVisibility(View.GONE);
			}
			return this;
		}

		public ControlsHelper setVisibility(int visibility) {
			if (currentView != null) {
				currentView.setVisibility(visibility);
			}
			return this;
		}

		public ControlsHelper makeInvisible() {
			if (currentView != null) {
				currentView.setVisibility(View.INVISIBLE);
			}
			return this;
		}

	}

	/**
	 * The stored weak reference is not read; handleEvent acts on the enclosing instance.
	 */
	private class WeakEventHandler implements MediaPlayer.EventListener {
		private WeakReference<VlcPlayer2> playerRef;

		WeakEventHandler(VlcPlayer2 player) {
			this.playerRef = new WeakReference<>(player);
		}

		public void handleEvent(MediaPlayer.Event event) {
			VlcPlayer2 player = VlcPlayer2.this;

			switch (event.type) {
				case MediaPlayer.Event.Stopped:
					Log.d("NSTVlcPlayerVod", "stopped");
					break;
				case MediaPlayer.Event.Buffering:
					// Buffering events show the loading spinner through updateState.
					player.updateState(player.STATE_LOADING);
					break;
				case MediaPlayer.Event.Playing:
					player.updateState(player.STATE_PLAYING);
					player.mediaPlayer.setVideoTrackEnabled(true);
					player.mediaPlayer.setVideoTitleDisplay(1, 0);

					// On a first play, the first audio track whose id is not -1 is selected and
					// saved to "currentAudioTrack"; -1 is the id that setSpuTrack(-1) below uses
					// to turn subtitles off.
					if (!player.retrying) {
						MediaPlayer.TrackDescription[] audioTrackList = player.mediaPlayer.getAudioTracks();
						MediaPlayer.TrackDescription[] spuTrackList = player.mediaPlayer.getSpuTracks();

						if (audioTrackList != null) {
							for (MediaPlayer.TrackDescription track : audioTrackList) {
								if (track.id != -1) {
									player.mediaPlayer.setAudioTrack(track.id);
									player.audioPrefs = player.activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
									player.audioEditor = player.audioPrefs.edit();
									player.audioEditor.putString("currentAudioTrack", String.valueOf(track.id));
									player.audioEditor.apply();
									break;
								}
							}
						}

						if (spuTrackList != null) {
							player.autoStartPrefs = player.activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
							// "subtitle_active" defaults to true, so subtitles are on unless the
							// user has turned them off; either choice is saved to
							// "currentSubtitleTrack".
							if (player.autoStartPrefs.getBoolean("subtitle_active", true)) {
								for (MediaPlayer.TrackDescription track : spuTrackList) {
									if (track.id != -1) {
										player.mediaPlayer.setSpuTrack(track.id);
										player.subtitlePrefs = player.activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
										player.subtitleEditor = player.subtitlePrefs.edit();
										player.subtitleEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
										player.subtitleEditor.apply();
										break;
									}
								}
							} else {
								player.mediaPlayer.setSpuTrack(-1);
								player.subtitlePrefs = player.activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
								player.subtitleEditor = player.subtitlePrefs.edit();
								player.subtitleEditor.putString("currentSubtitleTrack", "-1");
								player.subtitleEditor.apply();
							}
						}

						VlcPlayer2.audioTracks = player.mediaPlayer.getAudioTracks();
						VlcPlayer2.subtitleTracks = player.mediaPlayer.getSpuTracks();
					} else {
						player.audioDelayPrefs = player.activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
						String audioDelayString = player.audioDelayPrefs.getString("currentAudioTrackDelay", "0");
						long audioDelay = Long.parseLong(audioDelayString);
						player.mediaPlayer.setAudioDelay(audioDelay);

						player.subtitleDelayPrefs = player.activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
						String subtitleDelayString = player.subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
						long subtitleDelay = Long.parseLong(subtitleDelayString);
						player.mediaPlayer.setSpuDelay(subtitleDelay);
					}
					break;
				// An error goes through the error branch of updateState, which schedules a replay
				// while retries remain; the end of the media is not replayed.
				case MediaPlayer.Event.EncounteredError:
					player.updateState(player.STATE_ERROR);

					break;
				case MediaPlayer.Event.EndReached:
					player.updateState(player.STATE_ENDED);
					break;
				case MediaPlayer.Event.ESDeleted:
					Log.d("NSTVlcPlayerVod", "ESDeleted");
					break;
				case MediaPlayer.Event.ESSelected:
					Log.d("NSTVlcPlayerVod", "ESSelected");
					break;
				case MediaPlayer.Event.PositionChanged:
					player.isCompleted = true;
					Log.d("NSTVlcPlayerVod", "position changed");
					break;
				case MediaPlayer.Event.TimeChanged:
					// TimeChanged arrives repeatedly during playback, so this also keeps resetting
					// retryCount to 0.
					player.updateState(player.STATE_STOPPED);
					break;
				case MediaPlayer.Event.Vout:
					Log.d("NSTVlcPlayerVod", "vout changed");
					// The video track is known once the output starts, so a saved Fill or Fit
					// Screen mode can take effect.
					player.applyAspectRatio(player.aspectRatioMode, false);
					break;
				case MediaPlayer.Event.SeekableChanged:
					Log.e("NSTVlcPlayerVod", "seekable changed");
					break;
				default:
					break;
			}

		}

		@Override
		public void onEvent(VLCEvent event) {
			// The listener is only registered on a MediaPlayer, so the incoming events are cast to
			// MediaPlayer.Event.
			this.handleEvent((MediaPlayer.Event) event);
		}
	}


	@SuppressLint("InlinedApi")
	public void refreshLayout() {
		// The immersive-sticky flags are set on the video surface, so the hidden bars stay hidden
		// after the user swipes them back briefly.
		this.videoSurface
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	public void showControls(int millis) {
		this.controls.select(R.id.app_video_top_box).show();
		this.controls.select(R.id.controls).show();
		this.controls.select(R.id.ll_seekbar_time).show();
		// Each call to showControls posts a new hide millis later; hideControlsImmediately clears
		// every pending one.
		if (!timeVisible) {
				showTimeViews(true);
		}
		if (!fullscreenLocked) {
			this.controls.select(R.id.app_video_fullscreen).show();
		}
		controlsHandler.postAtTime(new Runnable() {
			@Override
			public void run() {
				hideControlsImmediately();
			}
		}, autoHideToken, SystemClock.uptimeMillis() + millis);
		updatePlayPauseButton();
	}


	/**
	 * Modes: 0 best fit (scale 0 and no forced ratio), 1 fill, 2 stretch to the window's ratio, 3
	 * 16:9, 4 4:3, 5 scale 1 centred; any other mode changes only the label.
	 */
	public void applyAspectRatio(int mode, boolean showToast) {
		int decorWidth = activity.getWindow().getDecorView().getWidth();
		int decorHeight = activity.getWindow().getDecorView().getHeight();
		LinearLayout aspectLayout = activity.findViewById(R.id.ll_aspect_ratio);
		TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);
		switch (mode) {

			case 0:
				aspectText.setText("Best fit");
				mediaPlayer.setAspectRatio(null);
				mediaPlayer.setScale(0);
				break;
			case 1:
				Media.VideoTrack fillTrack = mediaPlayer.getCurrentVideoTrack();
				// With no current video track, the method returns before the label toast, and the
				// settings are left as they were.
				if (fillTrack == null) return;
				// For rotated tracks, width and height are swapped so the ratio matches what is
				// shown on screen.
				final boolean fillSwapped = fillTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || fillTrack.orientation == Media.VideoTrack.Orientation.RightTop;
				int videoWidth = fillSwapped ? fillTrack.height : fillTrack.width;
				int videoHeight = fillSwapped ? fillTrack.width : fillTrack.height;
				// The sample aspect ratio widens or narrows the width with integer maths; for
				// example, 720 × 4 / 3 = 960.
				if (fillTrack.sarNum != fillTrack.sarDen)
					videoWidth = videoWidth * fillTrack.sarNum / fillTrack.sarDen;
				float ar = videoWidth / ((float) videoHeight);
				float dar = decorWidth / (float) decorHeight;
				float scale;
				// The screen dimension the video fits less tightly decides the scale. For example,
				// 640×480 video on a 1920×1080 window gives ar 1.33 and dar 1.78, so the scale is
				// 1920 / 640 = 3, and the 1440 px height overflows and is cropped.
				if (dar >= ar)
					scale = (float) decorWidth / (float) videoWidth; /* horizontal */
				else
					scale = (float) decorHeight / (float) videoHeight; /* vertical */


				aspectText.setText("Fill");
				mediaPlayer.setScale(scale);
				mediaPlayer.setAspectRatio(null);
				break;
			case 2:
				Media.VideoTrack fitTrack = mediaPlayer.getCurrentVideoTrack();
				if (fitTrack == null) return;
				final boolean fitSwapped = fitTrack.orientation == Media.VideoTrack.Orientation.LeftBottom || fitTrack.orientation == Media.VideoTrack.Orientation.RightTop;
				if (fitSwapped) {
					aspectText.setText("Fit Screen");
					mediaPlayer.setScale(0);
					// The forced ratio is the decor view's own width:height, reversed for rotated
					// tracks, so the video stretches to fill the window.
					mediaPlayer.setAspectRatio("" + decorHeight + ":" + decorWidth);
				} else {
					aspectText.setText("Fit Screen");
					mediaPlayer.setScale(0);
					mediaPlayer.setAspectRatio("" + decorWidth + ":" + decorHeight);
				}
				break;
			case 5:
				aspectText.setText("Centre");
				mediaPlayer.setAspectRatio(null);
				mediaPlayer.setScale(1);
				break;
			case 3:
				aspectText.setText("16:9");
				mediaPlayer.setAspectRatio("16:9");
				mediaPlayer.setScale(0);
				break;
			case 4:
				aspectText.setText("4:3");
				mediaPlayer.setAspectRatio("4:3");
				mediaPlayer.setScale(0);
				break;
		}

		if (showToast) {
			aspectLayout.setVisibility(View.VISIBLE);
			// Clearing earlier callbacks means rapid cycling keeps the label visible until 3
			// seconds after the last change.
			aspectHandler.removeCallbacksAndMessages(null);
			aspectHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					aspectLayout.setVisibility(View.GONE);
				}
			}, 3000);
		}
	}

	public void setPreferPause(Boolean preferPause) {
		this.preferPause = preferPause;
	}

	public void setTitle(CharSequence title) {
		this.controls.select(R.id.app_video_title).setText(title);
	}

	@SuppressWarnings("deprecation")
	public void playStream(String prefix, int id, String suffix, final boolean preferPause) {
		// Any previous player is torn down first, so only one LibVLC instance is live for each
		// VlcPlayer2.
		release();
		this.controls.select(R.id.sfView).show();
		try {
			this.streamId = id;
			this.streamSuffix = suffix;
			this.streamPrefix = prefix;
			this.preferPause = preferPause;
			ArrayList<String> options = new ArrayList<>();
			// Options: RTSP over TCP, HTTP reconnect, a 2000 ms network cache and verbose logging.
			options.add("--rtsp-tcp");
			options.add("--http-reconnect");
			options.add("--network-caching=2000");
			options.add("-vvv");
			this.libVlc = new LibVLC(activity, options);
			this.surfaceHolder.setKeepScreenOn(true);
			// The player that release stopped is released as it is replaced.
			if (mediaPlayer != null) mediaPlayer.release();
			mediaPlayer = new MediaPlayer(libVlc);
			mediaPlayer.setEventListener(this.eventListener);
			this.subtitleHolder = this.subtitleSurface.getHolder();
			this.subtitleHolder.setFormat(PixelFormat.RGBA_8888);
			// The subtitle surface is layered above the video surface; the TRANSLUCENT format set
			// afterwards replaces the RGBA_8888 format.
			this.subtitleSurface.setZOrderMediaOverlay(true);
			this.subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);
			// The size callback is attached to the subtitle surface's holder, so the window size
			// given to the video output follows that surface's changes.
			this.subtitleHolder.addCallback(this.surfaceCallback);

			this.vlcVout = this.mediaPlayer.getVLCVout();
			this.vlcVout.setVideoView(this.videoSurface);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// If the surface has not been laid out yet, this passes zeros; surfaceChanged supplies
			// the real size later.
			this.vlcVout.setWindowSize( this.videoSurface.getWidth(),
					this.videoSurface.getHeight());

			Log.d("NSTVlcPlayerVod", "sheight: "+this.videoSurface.getHeight()+" swidth: "+this.videoSurface.getWidth());
			Log.d("NSTVlcPlayerVod", "sheightT: "+displayMetrics.widthPixels+" swidthH: "+displayMetrics.heightPixels);
			this.vlcVout.setSubtitlesView(this.subtitleSurface);
			this.vlcVout.addCallback(this);
			this.vlcVout.attachViews();

			// screenWidth is used by onScroll to decide which half of the screen a drag starts in.
			screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

			Log.d("NSTVlcPlayerVod", "swidthHHHH: "+screenWidth);

			audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			assert audioManager != null;
			maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			gestureDetector = new GestureDetector(activity, new GestureHandler());
			setupTouchListener();

			// An empty prefix creates the player without loading any media; a null prefix throws
			// here and is handled by the catch below.
			if (!prefix.equals("")) {
				playStream(prefix, id, suffix);
				// The seek bar max stays 0 until the progress loop estimates the duration.
				this.seekBar.setMax(0);
				durationKnown = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
			Log.d("NSTVlcPlayerVod", "Error creating player");
		}

		progressHandler = new Handler();
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				// The update runs only while media is playing, but the runnable reschedules itself
				// every second either way.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					if(!seekRestored){
						// On a retried play, while the new stream still reports time 0, it jumps
						// to the time saved before the failure.
						if(mediaPlayer.getTime() == 0){
							if(retrying){
								seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
								String currentSeekTimeString = seekPrefs.getString("currentSeekTime", "0");
								mediaPlayer.setTime(Long.parseLong(currentSeekTimeString));
								seekRestored = true;
							}
						}
					}

					if (!durationKnown) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							seekBar.setMin(0);
						}
						// The duration is estimated as time divided by the position fraction; for
						// example, 30000 ms at position 0.05 gives 600000 ms, so the max becomes
						// 600 seconds. A result of 0 seconds, or a position of 0, is tried again on
						// the next tick.
						float fullTime = mediaPlayer.getTime() / mediaPlayer.getPosition();
						int fullTimeSecs = (int) fullTime / 1000;
						if (fullTimeSecs != 0 && mediaPlayer.getPosition() > 0) {
							seekBar.setMax(fullTimeSecs);
							durationKnown = true;
						}
					}
					if(seekRestorePending){
						seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
						String currentSeekTimeString = seekPrefs.getString("currentSeekTime", "0");
						// A saved time of "0" is skipped, and the flag is cleared either way, so
						// this restore runs once.
						if(!currentSeekTimeString.equals("0")){
							mediaPlayer.setTime(Long.parseLong(currentSeekTimeString));
						}
						seekRestorePending = false;
					}

					long currentTime = mediaPlayer.getTime();
					long fullTime = mediaPlayer.getPosition() > 0 ? (long) (currentTime / mediaPlayer.getPosition()) : 0;

					// Calculate the minutes and seconds for both current time and full time
					int currentMinutes = (int) (currentTime / 60000);
					// For example, 125400 ms gives 02:05 and a progress of 125, which uses the
					// same seconds unit as the seek bar max.
					int currentSeconds = (int)((currentTime / 1000) % 60);
					int fullMinutes = (int) (fullTime / 60000);
					int fullSeconds = (int) ((fullTime / 1000) % 60);

					// Format the current time and full time as "mm:ss"
					String timeText = String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, fullMinutes, fullSeconds);

					// Calculate the progress as minutes and seconds
					int progress = currentMinutes * 60 + currentSeconds;

					// Set the progress on the seek bar and the text on the text view
					seekBar.setProgress(progress);
					timeTextView.setText(timeText);
				}
				progressHandler.postDelayed(progressRunnable, 1000); // Update every second
			}
		};
		// The first run happens straight away on the calling thread; later runs come from
		// progressHandler.
		progressRunnable.run(); // Start the runnable

		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int pos, boolean isChanged) {

				Log.v("NEW POS","pos is : "+pos);
				// Only moves made by the user seek; the progress is mapped to a position fraction,
				// so 300 of 600 seeks to 0.5. A progress of 0 is ignored.
				if (pos != 0) {
					if (isChanged) {
						mediaPlayer.setPosition((float) pos / seekBar.getMax());
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				Log.e("onStartTrackingTouch","pos is : "+seekBar);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				Log.e("onStopTrackingTouch","pos is : "+seekBar);
			}
		});

		startupHandler = new Handler();
		startupRunnable = new Runnable() {
			@Override
			public void run() {
			}
		};

		startupHandler.postDelayed(startupRunnable, 3000);
	}

	/**
	 * Plays a file at the given path, such as a recording; a retry plays the same path again.
	 */
	public void playMedia(String path, boolean preferPause) {
		playStream(path, 0, null, preferPause);
	}

	private void playStream(String prefix, int id, String suffix) {
		if (libVlc != null) {
			// The URL is the prefix, then the numeric id, then "." and the suffix; for example, id
			// 42 with suffix "mkv" ends in "42.mkv". Without a suffix the prefix is a file's path.
			Media media = new Media(libVlc, suffix == null ? Uri.fromFile(new File(prefix)) : Uri.parse(prefix + id + "." + suffix));
			mediaPlayer.setMedia(media);
			media.release();
			this.loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
			// The saved aspect mode is applied before playback starts, without showing the label;
			// modes 1 and 2 need a current video track and do nothing if there is none, so the
			// Vout event applies the mode again.
			this.aspectRatioMode = this.loginPrefs.getInt("aspect_ratio", 3);
			applyAspectRatio(this.aspectRatioMode,false);
			mediaPlayer.play();
		}
	}

	public void hideControls(boolean force) {
		if (force || controlsVisible) {
			showTimeViews(false);
			this.controls.select(R.id.app_video_top_box).hide();
			this.controls.select(R.id.controls).hide();
			this.controls.select(R.id.app_video_fullscreen).makeInvisible();
			this.controls.select(R.id.ll_seekbar_time).hide();
			// Unlike hideControlsIfVisible, this also hides the time views and makes the
			// fullscreen button invisible before clearing the state.
			controlsVisible = false;
			hideControlsImmediately();
		}
	}

	public void hideControlsImmediately() {
		this.controls.select(R.id.app_video_top_box).hide();
		this.controls.select(R.id.controls).hide();
		this.controls.select(R.id.ll_seekbar_time).hide();
		this.controlsVisible = false;
		// Cancels the pending auto-hides; a pending retry posted by updateState stays.
		controlsHandler.removeCallbacksAndMessages(autoHideToken);
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public void showTimeViews(boolean show){
		// The current-time view, the end-time view and the seek bar are shown or hidden together.
		this.controls.select(R.id.app_video_currentTime).setVisibility(show ? View.VISIBLE : View.GONE);
		this.controls.select(R.id.app_video_endTime).setVisibility(show ? View.VISIBLE : View.GONE);
		this.controls.select(R.id.app_video_seekBar).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setAudioTrack(int id) {
		mediaPlayer.setAudioTrack(id);
	}

	/**
	 * Modes cycle 0 to 5 and wrap back to 0, so from the default of 3 the sequence is 4, 5, 0, 1,
	 * 2, 3; each choice is saved to loginPrefs before it is applied with the label shown.
	 */
	public void toggleAspectRatio() {
		aspectRatioMode++;
		loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		loginPrefsEditor = loginPrefs.edit();
		if(aspectRatioMode==6){
			aspectRatioMode = 0;
		}
		loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
		loginPrefsEditor.apply();
		applyAspectRatio(aspectRatioMode,true);
	}

	public void setSubtitleTrack(int id) {
		// The subtitle surface is made visible before the track is set; an id of -1 is what the
		// event handler uses to turn subtitles off.
		subtitleSurface.setVisibility(View.VISIBLE);
		mediaPlayer.setSpuTrack(id);
	}

	public void release() {
		// The progress loop of this play stops; the next playStream starts its own.
		if (progressHandler != null) progressHandler.removeCallbacks(progressRunnable);
		// Nothing happens when no LibVLC instance is live; otherwise playback stops, the views are
		// detached and LibVLC is released, in that order.
		if (libVlc != null) {
			mediaPlayer.stop();
			IVLCVout vout = mediaPlayer.getVLCVout();
			vout.removeCallback(this);
			vout.detachViews();
			libVlc.release();
			libVlc = null;
		}
	}

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Update the video output with the new window size
			if (mediaPlayer != null) {
				// Passes the surface's new size to the video output so the picture scales to the
				// resized surface.
				vlcVout.setWindowSize(width, height);
				Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
		}
	};

	/**
	 * Empty implementations of the IVLCVout callback that playStream registers with addCallback.
	 */
	@Override
	public void onSurfacesCreated(IVLCVout ivlcVout) {
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout ivlcVout) {
	}

}
