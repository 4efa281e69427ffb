/*
 * Plays a timeshift archive stream full screen through a VlcPlayerController and drives its
 * on-screen controls, remote keys and audio/subtitle track popup. onCreate reads the login and
 * format preferences and the intent extras, builds the timeshift URL and wires every control to
 * onClick. onResume starts playback from that URL, and onStop stores the current position under
 * "currentSeekTime" before releasing the player. The control overlay is hidden seven seconds after
 * its last show by hideControlsHandler. Most user actions run the same cancel, show and reschedule
 * sequence first. Forward and rewind presses add up in seekOffsetMs and are applied as a single
 * seek once presses stop for one second. Track choices and delays chosen in the popup are written
 * to SharedPreferences so the popup can mark the previous choice.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivetor.tvlatinauk.model.database.ArchiveDataLoader;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.view.player.VlcPlayerController;
import com.usastreamstvv.streams.R;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Acts as its own click, navigation, surface and file-chooser callback, so every control button
 * registered in onCreate routes into the single onClick switch below.
 */
public class NSTVLCPlayerArchiveActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {
    /**
     * Set to this activity in onCreate and reused wherever a Context is needed, including the
     * track popup and the folder chooser.
     */
    public Context activityContext;
    /**
     * Owns the media player, seek bar and subtitle surface, and is created in onCreate. Most
     * handlers reach vlcPlayer.mediaPlayer directly, so they rely on onCreate having run first.
     */
    VlcPlayerController vlcPlayer;
    LinearLayout videoStatusLayout;
    TextView videoStatusText;
    TextView displayText;
    SurfaceHolder surfaceHolder;
    SeekBar vlcSeekBar;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    ProgressBar progressBar;
    ArchiveDataLoader dataLoader;
    RecyclerView archiveRecyclerView;
    ProgressBar loaderProgressBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout;
    RelativeLayout playerLayout;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlusButton;
    View audioDelayMinusButton;
    TextView audioDelayText;
    View subtitleDelayPlusButton;
    View subtitleDelayMinusButton;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlayLayout;
    TextView seekOverlayText;
    /**
     * Four separate handlers let each kind of delayed work be cancelled on its own with
     * removeCallbacksAndMessages(null) without clearing the others. hideControlsHandler runs the
     * auto-hide timer, seekHandler runs the pending seek and seekResetHandler hides the seek
     * overlay.
     */
    Handler mainHandler;
    Handler hideControlsHandler;
    Handler seekResetHandler;
    Handler seekHandler;
    private SharedPreferences loginPrefs, appLoginPrefs, allowedFormatPrefs;
    private SharedPreferences currentVideoPrefs;
    private SharedPreferences currentVideoPositionPrefs;
    private static SharedPreferences timeFormatPrefs;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SharedPreferences.Editor currentVideoEditor;
    private SharedPreferences.Editor currentVideoPositionEditor, seekTimeEditor;
    private SimpleDateFormat timeFormatter;
    private ArchiveDatabase archiveDatabase;

    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    public String streamUrl;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekbarTimeLayout;
    public RelativeLayout middleLayout;
    public int openedStreamId;
    public boolean controlsVisible = true;
    public long controlsTimeoutMs = 2500L;
    public boolean subtitlesEnabled = true;
    /**
     * Passed to the player both in onResume (play) and in startPlayback (setStartPaused), so
     * changing it affects whether a freshly opened stream waits for the user.
     */
    public boolean startPaused = true;
    public boolean fullscreenOnStart = false;
    public boolean autoHideControls = true;
    boolean surfaceReady = false;
    /**
     * Running seek offset in milliseconds, built up by ten-second steps in onClick and reset to
     * zero once the delayed seek runs. Example: three forward presses give 30000, shown as "+30s".
     */
    private int seekOffsetMs = 0;
    /**
     * Taken from the VIDEO_NUM extra and used only as the "N - title" prefix of the player title.
     */
    private int videoNum = 0;
    private String allowedFormat = "";
    /**
     * Holds the STREAM_STOP_TIME extra. It becomes a path segment of the timeshift URL and is also
     * handed to vlcPlayer.play.
     */
    private String durationMinutes = "";
    private String timeshiftUrl = "";


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Opens only while the media is playing; otherwise the subtitle button just refreshes the
     * overlay. It inflates the track layout, adds one radio button per subtitle and audio track
     * reported by the player, and marks the buttons that match the stored selections. It then
     * wires the delay, track and browse buttons and shows the popup full screen.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context) {
        if ((vlcPlayer != null) && ( vlcPlayer.mediaPlayer != null)) {
            if (( vlcPlayer.mediaPlayer.isPlaying())) {
                RadioGroup rootRadioGroup = findViewById(R.id.subtitle_radio_group);
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert layoutInflater != null;
                // The root comes from the activity layout, and the returned view is used as the
                // popup content. Track views are then looked up inside popupView rather than in
                // the activity.
                View popupView = layoutInflater.inflate(R.layout.subtitle_layout, rootRadioGroup);
                subtitlePopup = new PopupWindow(context);
                subtitlePopup.setContentView(popupView);
                subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                subtitlePopup.setFocusable(true);
                // Each time the popup closes, whether by a track choice, a tap on the background
                // or back, the player view is refreshed so the video surface is redrawn.
                subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if(vlcPlayer!=null) {
                            vlcPlayer.refreshView();
                        }
                    }
                });

                RelativeLayout subtitleLayout = popupView.findViewById(R.id.rl_subtitle_layout);

                RadioGroup subtitleRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
                RadioGroup audioRadioGroup = popupView.findViewById(R.id.audio_radio_group);

                noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
                noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);
                audioDelayPlusButton = popupView.findViewById(R.id.audio_delay_plus);
                audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
                audioDelayMinusButton = popupView.findViewById(R.id.audio_delay_minus);
                subtitleDelayPlusButton = popupView.findViewById(R.id.subtitle_delay_plus);
                subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
                subtitleDelayMinusButton = popupView.findViewById(R.id.subtitle_delay_minus);
                browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

                // Stored selections are strings holding a track id, with "-1" meaning the disabled
                // entry. They are compared against String.valueOf(track id) below to pre-check a
                // button.
                subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
                String previousSubtitleTrack =subtitleTrackPrefs.getString("currentSubtitleTrack","");

                audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
                String previousAudioTrack = audioTrackPrefs.getString("currentAudioTrack","");

                boolean isSubtitleTrackAvailable = false, isAudioTrackAvailable = false;

                // One button is added per entry in the player's subtitle array. The availability
                // flag becomes true as soon as the first track is seen, which decides whether the
                // "no track" message shows.
                if ((vlcPlayer != null) && (vlcPlayer.subtitleTracks!= null) && (vlcPlayer.subtitleTracks.length > 0)) {
                    for (int i = 0; i < vlcPlayer.subtitleTracks.length; i++) {
                        isSubtitleTrackAvailable = true;
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(vlcPlayer.subtitleTracks[i].name);
                        // track id -1 ("disabled") gets a placeholder view id
                        if (vlcPlayer.subtitleTracks[i].id == -1) {
                            // A view id of -1 would collide with View.NO_ID, so the disabled entry
                            // gets this fixed id instead. onCheckedChanged tests for exactly this
                            // value and maps it back to -1, so the two numbers must stay in step.
                            radioButton.setId(111111);
                        } else {
                            radioButton.setId(vlcPlayer.subtitleTracks[i].id);
                        }
                        radioButton.setTextSize(18f);
                        radioButton.setTextColor(getResources().getColor(R.color.black));
                        radioButton.setPadding(20, 10, 0, 0);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                        // The check compares against the track id, not the placeholder view id, so
                        // a stored "-1" re-selects the disabled entry. A track id that equals the
                        // stored string is checked before the button joins the group.
                        if ((previousSubtitleTrack!=null) && previousSubtitleTrack.equals(String.valueOf(vlcPlayer.subtitleTracks[i].id))) {
                            radioButton.setChecked(true);
                        }
                        subtitleRadioGroup.addView(radioButton);
                    }
                }
                if ((vlcPlayer != null) && (vlcPlayer.audioTracks != null) && (vlcPlayer.audioTracks.length > 0)) {
                    for (int i = 0; i < vlcPlayer.audioTracks.length; i++) {
                        isAudioTrackAvailable = true;
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(vlcPlayer.audioTracks[i].name);

                        // Same placeholder scheme as subtitles but with its own constant, which
                        // the audio change listener below tests for before applying -1.
                        if (vlcPlayer.audioTracks[i].id == -1) {
                            radioButton.setId(1111111);
                        } else {
                            radioButton.setId(vlcPlayer.audioTracks[i].id);
                        }

                        radioButton.setTextColor(getResources().getColor(R.color.black));
                        radioButton.setTextSize(18f);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));

                        if ((previousAudioTrack!=null) && previousAudioTrack.equals(String.valueOf(vlcPlayer.audioTracks[i].id))) {
                            radioButton.setChecked(true);
                        }
                        audioRadioGroup.addView(radioButton);
                    }
                }

                if (!isSubtitleTrackAvailable) {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.GONE);
                    }
                }

                if (!isAudioTrackAvailable) {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.GONE);
                    }
                }

                // Shows the player's current delays as soon as the popup opens. This also rewrites
                // the stored delay preferences with those live values.
                updateDelayText("audio");
                updateDelayText("subtitle");


                audioDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each press moves the delay by 50000 player units. updateDelayText
                        // divides by 1000, so the label moves by 50 "ms" per press; two presses
                        // from 0 read "100 ms".
                        adjustAudioDelay(50 * 1000);
                    }
                });


                audioDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustAudioDelay(-50 * 1000);
                    }
                });

                subtitleDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(50 * 1000);
                    }
                });

                subtitleDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustSubtitleDelay(-50 * 1000);
                    }
                });


                subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Saves the choice first and then switches the live track. The popup
                        // closes half a second later so the checked state is briefly visible.
                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                        // The placeholder id stands for track -1; any other checked id is already
                        // the player's own track id and is passed through unchanged.
                        if (checkedId == 111111) {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            vlcPlayer.setSubtitleTrack(-1);

                        } else {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                            vlcPlayer.setSubtitleTrack(checkedId);
                        }
                        subtitleTrackEditor.apply();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500L);
                    }
                });

                audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Mirrors the subtitle listener, with the audio placeholder 1111111
                        // translated back to track -1 before saving and applying.
                        audioTrackEditor = audioTrackPrefs.edit();
                        if (checkedId == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            vlcPlayer.setAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                            vlcPlayer.setAudioTrack(checkedId);
                        }
                        audioTrackEditor.apply();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500L);

                    }
                });

                // The full-screen background layout closes the popup when tapped outside the track
                // lists.
                subtitleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subtitlePopup.dismiss();
                    }
                });

                // Asks for storage access and, once granted, lets the user pick a subtitle file
                // from external storage.
                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFolderChooser();
                    }
                });

                subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * For "audio" or "subtitle" it reads the player's current delay, stores the raw value as a
     * string under the matching preference and shows value / 1000 followed by " ms". Integer
     * division truncates, so a raw delay of 75999 shows "75 ms". Any other kind only resets both
     * labels to "0 ms" and leaves the player alone. Both labels must already be bound by
     * showTrackPopup.
     */
    private void updateDelayText(String kind) {
        if(kind.equals("audio")){
            String text = ""+vlcPlayer.mediaPlayer.getAudioDelay() / 1000;
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            text = text + " ms";
            audioDelayText.setText(text);
        }else if(kind.equals("subtitle")){
            String text = ""+ vlcPlayer.mediaPlayer.getSpuDelay() / 1000;
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            text = text + " ms";
            subtitleDelayText.setText(text);
        }else{
            String text = "0 ms";
            subtitleDelayText.setText(text);
            audioDelayText.setText(text);
        }
    }

    /**
     * Posts a single hide after seven seconds. Callers cancel first, so repeated interaction
     * pushes the deadline back instead of stacking several hides.
     */
    private void scheduleHideControls() {
        hideControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelHideControls() {
        // Passing null removes every pending callback on this handler. That is safe only because
        // this handler carries nothing but the auto-hide runnable.
        hideControlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Play and pause share one slot on screen, so exactly one is visible; this shows pause while
     * media is playing.
     */
    private void showPauseControl() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayControl() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the current audio delay, adds delta, writes it back, then refreshes the label and
     * stored preference. A delta of -50000 on a delay of 0 gives -50000, shown as "-50 ms".
     */
    public void adjustAudioDelay(long delta) {
        long newAudioDelay = vlcPlayer.mediaPlayer.getAudioDelay() + delta;
        vlcPlayer.mediaPlayer.setAudioDelay(newAudioDelay);
        updateDelayText("audio");
    }


    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    /**
     * Returns true only when read-external-storage is already granted or the API level is below
     * 23. When permission is missing it issues a request with code 1 and returns false at once, so
     * the calling action does nothing on that attempt.
     */
    public boolean checkStoragePermission(){
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                granted = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            granted = true;
        }
        return granted;
    }

    /**
     * The top bar, button row and seek/time row are always shown and hidden together. The top
     * box's visibility is what back and centre-key handling use to tell whether the overlay is up.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Same read-add-write cycle as adjustAudioDelay, applied to the subtitle (SPU) delay.
     */
    public void adjustSubtitleDelay(long delta) {
        long newSpuDelay = vlcPlayer.mediaPlayer.getSpuDelay() + delta;
        vlcPlayer.mediaPlayer.setSpuDelay(newSpuDelay);
        updateDelayText("subtitle");
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens the chooser at the external storage root, but only when checkStoragePermission reports
     * access. The chosen file is delivered to onFileSelection.
     */
    public void showFolderChooser() {
        if (checkStoragePermission()){
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);

        }
    }

    /**
     * Prepares the screen once playback has been requested. It stretches the video surface to fill
     * its parent, hides the settings panel and applies startPaused. It then shows the overlay with
     * a fresh auto-hide timer and focuses pause when media is playing or play otherwise, so a
     * D-pad centre press lands on the matching button.
     */
    public void startPlayback() {

        vlcPlayer.refreshView();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        vlcPlayer.setStartPaused(startPaused);

        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // With the overlay visible, the first back press only hides it; a second press, once it is
        // gone, leaves the activity with the fade transition.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Next and previous only keep the overlay up and restart its timer. The channel and
            // D-pad up/down keys trigger these same buttons.
            case R.id.exo_next: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                break;
            }

            case R.id.exo_prev: {
                cancelHideControls();
                showControls();
                scheduleHideControls();
                break;
            }

            // When the controls are hidden, the first tap only reveals them. Play runs only on a
            // tap made while they are already visible, and focus then moves to pause so the same
            // key can undo it.
            case R.id.exo_play: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null) {
                        if(playButton!=null) {
                            vlcPlayer.mediaPlayer.play();
                            showPauseControl();
                            pauseButton.requestFocus();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }

            case R.id.exo_pause: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null) {
                        if(pauseButton!=null) {
                            vlcPlayer.mediaPlayer.pause();
                            showPlayControl();
                            playButton.requestFocus();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }

            // While playing, each press adds ten seconds and restarts the one-second wait, so
            // quick presses merge into one seek. Example: seek bar at 300 of max 3600, two presses
            // give +20000. After a quiet second the target is 320 and the position becomes 320 /
            // 3600 ≈ 0.089.
            case R.id.exo_ffwd: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffsetMs += 10000;
                        // Positive offsets get an explicit plus sign; zero and negative values are
                        // printed as the integer already carries its sign, such as "-10s".
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The offset is converted to whole seconds and added to the seek
                                // bar progress, which treats progress and max as the same unit. A
                                // target of zero or less clamps to the start, so rewinding past
                                // the beginning seeks to 0.
                                int targetProgress = vlcPlayer.seekBar.getProgress() + seekOffsetMs / 1000;
                                if (targetProgress > 0) {
                                    vlcPlayer.mediaPlayer.setPosition((float) targetProgress / vlcPlayer.seekBar.getMax());
                                } else {
                                    vlcPlayer.mediaPlayer.setPosition(0);
                                }
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // After the seek, the "+Ns" overlay stays for three more seconds
                                // before hiding. Any new press cancels that hide before updating
                                // the text.
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }

            case R.id.exo_rew: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Rewind subtracts ten seconds per press and shares the forward logic.
                        // Example: progress 5 after one press gives 5 - 10 = -5, which clamps to
                        // position 0.
                        seekOffsetMs -= 10000;
                        if (seekOffsetMs > 0) {
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        } else {
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");
                        }
                        seekOverlayLayout.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int targetProgress = vlcPlayer.seekBar.getProgress() + seekOffsetMs / 1000;
                                if (targetProgress > 0) {
                                    vlcPlayer.mediaPlayer.setPosition((float) targetProgress / vlcPlayer.seekBar.getMax());
                                } else {
                                    vlcPlayer.mediaPlayer.setPosition(0);
                                }
                                seekOffsetMs = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayLayout.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }

            // Toggles the app bar holding the archive list and moves focus into it, without
            // touching the auto-hide timer.
            case R.id.btn_list: {
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            }

            case R.id.btn_aspect_ratio: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Aspect ratio changes only while media is playing, and only on a press made
                    // while the controls are already visible.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.toggleAspectRatio();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }

            // Opens the track popup only when the controls are already visible; a press on hidden
            // controls just reveals them.
            case R.id.exo_subtitle: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showTrackPopup(activityContext);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before content is set, so this call comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        activityContext = this;
        loginPrefs = getSharedPreferences("loginPrefs",
                MODE_PRIVATE);
        appLoginPrefs = activityContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = activityContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        currentVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        currentVideoEditor = currentVideoPrefs.edit();
        currentVideoPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        currentVideoPositionEditor = currentVideoPositionPrefs.edit();

        // Credentials and the server address come from the "loginPrefs" store and default to empty
        // strings when absent.
        String username = loginPrefs.getString("username",
                "");

        String password = loginPrefs.getString("password",
                "");

        allowedFormat = allowedFormatPrefs.getString("allowedFormat",
                "");

        String serverUrl = loginPrefs.getString("serverUrl",
                "");

        String serverPort = loginPrefs.getString("serverPort",
                "");

        int openedStreamIdExtra = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        String videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        String streamStartTime = getIntent().getStringExtra("STREAM_START_TIME");
        durationMinutes = getIntent().getStringExtra("STREAM_STOP_TIME");

        timeshiftUrl = "http://" + serverUrl + ":" + serverPort + "/timeshift/" + username + "/" + password + "/" + durationMinutes + "/" + streamStartTime + "/";
        streamUrl = UrlUtils.formatUrl(timeshiftUrl);

        dataLoader = new ArchiveDataLoader(this);
        archiveDatabase = new ArchiveDatabase(activityContext);
        mainHandler = new Handler();
        hideControlsHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        archiveRecyclerView = findViewById(R.id.my_recycler_view);
        loaderProgressBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        playerLayout = findViewById(R.id.rl_nst_player_sky_layout);
        vlcSeekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        videoStatusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlayLayout = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = videoSurface.getHolder();
        // The controller receives the video surface and its holder, the title text view, the seek
        // bar and the subtitle surface, so it draws into the views bound just above.
        vlcPlayer = new VlcPlayerController(this, videoSurface, surfaceHolder, displayText,vlcSeekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        appBarLayout.requestFocusFromTouch();

        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat","");
        // The pattern comes straight from the "timeFormat" preference; a stored pattern that
        // SimpleDateFormat rejects would throw here during creation.
        timeFormatter = new SimpleDateFormat(timeFormat);
        // The same onClick handles every button, and the switch there tells them apart by view id.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        middleLayout = findViewById(R.id.middle);
        openedStreamId = openedStreamIdExtra;
        // The player title is the archive number, a dash and the title extra, for example "3 -
        // News".
        vlcPlayer.setTitle(videoNum+" - "+videoTitle);
        seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);

        // Each new opening resets the stored seek time to "0"; onStop overwrites it with the live
        // position.
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime","0");
        seekTimeEditor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player only if onCreate got far enough to create it.
        if(vlcPlayer!=null) {
            vlcPlayer.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Channel keys act on key-down and are consumed. They keep the overlay up and click
            // next or previous, which in turn only refresh the overlay.
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;


            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // A repeat count of zero marks the first event of a press. Play, pause and stop below act
        // only on that event, so a held key does not toggle repeatedly.
        boolean isFirstPress = false;
        if (event.getRepeatCount() == 0) {
            isFirstPress = true;
        }

        switch (keyCode) {
            // Left and right only restart the hide timer without showing anything. Moving focus
            // across already visible controls keeps them up, and the key is consumed.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                return true;


            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            // Centre and Enter toggle the overlay. When it reappears, focus goes to pause or play
            // to match the current state.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                return true;

            // Stop and pause both only pause, and only when media is playing. The stream is not
            // closed.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (isFirstPress) {
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        vlcPlayer.mediaPlayer.pause();
                        showPlayControl();
                        playButton.requestFocus();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress) {
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        vlcPlayer.mediaPlayer.pause();
                        showPlayControl();
                        playButton.requestFocus();
                    }
                }
                return true;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Plays only on a first press while paused. Every other case, including any repeat
                // event, pauses and shows the play button.
                if (isFirstPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.play();
                    showPauseControl();
                    pauseButton.requestFocus();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayControl();
                    playButton.requestFocus();
                }

                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;

            // The overlay is shown before the click, so onClick sees the controls as visible and
            // actually seeks rather than just revealing them.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress) {
                    if (!vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        vlcPlayer.mediaPlayer.play();
                        showPauseControl();
                        pauseButton.requestFocus();
                    }
                }

                return true;

            default:
                return super.onKeyUp(keyCode, event);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(vlcPlayer!=null) {
            vlcPlayer.refreshView();
            // Playback restarts from streamUrl on every resume. The controller flags are set right
            // after play, so anything play itself does sees their previous values.
            vlcPlayer.play(streamUrl,openedStreamId,allowedFormat,startPaused,durationMinutes);
            vlcPlayer.seekOnStart = true;
            vlcPlayer.retrying = false;
            vlcPlayer.retryCount = 0;
            vlcPlayer.endOfMedia = false;
            // The overlay is hidden first and then shown again by startPlayback, which also starts
            // a fresh seven-second hide timer.
            hideControls();
            startPlayback();
        }
    }

    @Override
    protected void onStop() {
        if(vlcPlayer!=null) {
            // The position is read from the live player and stored as a string under
            // "currentSeekTime" before release is called.
            long currentPosition = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentPosition));
            seekTimeEditor.apply();
            vlcPlayer.release();
        }
        super.onStop();
    }

    /**
     * Flips only between GONE and VISIBLE; a view that is INVISIBLE stays as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Gives each track radio button a focus cue for D-pad use. It scales the view to 107 percent
     * when focused and back to normal size when focus leaves.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View focusedView;

        public FocusScaleListener(View focusedView) {
            this.focusedView = focusedView;
        }

        /**
         * X and Y use separate 150 ms animators started together. A new focus change starts new
         * animators from the view's current scale.
         */
        private void animateScaleX(float toX) {
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(focusedView, View.SCALE_X, toX);
            scaleXAnimator.setDuration(150);
            scaleXAnimator.start();
        }

        private void animateScaleY(float toY) {
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(focusedView, View.SCALE_Y, toY);
            scaleYAnimator.setDuration(150);
            scaleYAnimator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The focused view's tag is logged at error level on every focus gain; track buttons
            // built in showTrackPopup set no tag.
            if (hasFocus) {
                Log.e("id is" , ""+focusedView.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            }else {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }
}
