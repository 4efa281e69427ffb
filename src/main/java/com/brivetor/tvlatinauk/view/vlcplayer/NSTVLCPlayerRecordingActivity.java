/*
 * Plays recording files full screen through a VlcPlayer2 and lets a remote or touch user step
 * through them, pause, seek in batched 10 s steps and pick audio or subtitle tracks. onCreate
 * builds the player on the surface, routes the buttons to onClick and fills recordingFiles.
 * onResume then plays currentIndex, or shows a no-channel status when the list is empty, and
 * startPlayer shows the controls. Key handlers mostly forward to the same button clicks, and each
 * interaction restarts a single 7 s hide timer on hideHandler. Track choices, delays and the last
 * play position are kept in SharedPreferences.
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

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.model.database.ArchiveDataLoader;
import com.brivetor.tvlatinauk.view.player.VlcPlayer2;
import com.usastreamstvv.streams.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class NSTVLCPlayerRecordingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    /**
     * Static, so all instances share it; onCreate points it at the "timeFormat" preferences each
     * time an instance is created.
     */
    private static SharedPreferences timeFormatPrefs;

    SeekBar seekBar;
    TextView statusText, displayText;
    public Context activity;
    public String currentPath;
    Toolbar toolbar;
    ProgressBar progressBar, loaderProgress;
    public View playButton, pauseButton;
    public View nextButton, prevButton, rewindButton, forwardButton, listButton, aspectButton, subtitleButton, audioButton;
    public LinearLayout seekbarTimeLayout;
    private ArrayList<StreamItem> pendingItems, cachedItems, savedItems;
    AppBarLayout appBar;
    RelativeLayout settingsLayout, skyLayout;
    public RelativeLayout middleLayout;
    private PopupWindow subtitlePopup;
    TextView noStreamText, noRecordText, noAudioText, subtitleDelayText, audioDelayText, seekOverlayText, noSubtitleText;
    private ArrayList<Category> playlistItems;
    View audioDelayPlus, audioDelayMinus, subtitleDelayPlus, subtitleDelayMinus;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    private SharedPreferences.Editor videoEditor, subtitleTrackEditor, audioTrackEditor, audioDelayEditor, subtitleDelayEditor, seekEditor;
    private SharedPreferences subtitleTrackPrefs, audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs, seekPrefs;
    private SimpleDateFormat timeFormat;
    /**
     * preferPause is handed to the player on every play call and in startPlayer; switchingTrack is
     * set to true whenever next or previous is pressed.
     */
    public boolean autoStart = true, preferPause = true, switchingTrack = false, controlsVisible = true;
    ArchiveDataLoader dataLoader;
    public long controlsHideDelay = 2500;
    public boolean subtitlesEnabled = true;
    boolean playbackStarted = false;
    /**
     * Milliseconds of pending seek, summed from forward and rewind presses; the delayed seek adds
     * it to the play time and then resets it to 0.
     */
    private int seekOffset = 0;
    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView, subtitlesSurface;
    LinearLayout statusLayout;
    /**
     * The one player for the activity; most handlers read its mediaPlayer directly, and onStop
     * releases it.
     */
    VlcPlayer2 player;
    RecyclerView recyclerView;
    /**
     * Recordings in playback order; after loadRecordings has found files this is the same list
     * object as allFiles.
     */
    private ArrayList<File> recordingFiles;
    /**
     * Four handlers are kept apart because removeCallbacksAndMessages(null) clears every pending
     * task on a handler; separate handlers let a new next press drop a pending switch without also
     * dropping the pending hide or seek.
     */
    Handler switchHandler, hideHandler, seekResetHandler, seekHandler;
    private SharedPreferences.Editor positionEditor;
    private SharedPreferences loginPrefs, loginPrefsAlt, allowedFormatPrefs, videoPrefs, positionPrefs;


    /**
     * Builds and shows a full-screen popup that lists the player's subtitle and audio tracks as
     * radio buttons, with delay steppers and a subtitle browse button. It does nothing unless
     * media is playing. Each button's id is its track id, so the checked-change listeners can pass
     * checkedId straight to the player. The id saved for each kind of track is compared with every
     * track to pre-check the current one, and dismissing the popup refreshes the player layout.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(final Context context) {
        if (player != null && player.mediaPlayer != null && player.mediaPlayer.isPlaying()) {
            RadioGroup subtitleRadioGroup = findViewById(R.id.subtitle_radio_group);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert layoutInflater != null;
            View customView = layoutInflater.inflate(R.layout.subtitle_layout, subtitleRadioGroup);
            boolean subtitleTracksAvailable = false;
            boolean audioTracksAvailable = false;
            subtitlePopup = new PopupWindow(context);
            subtitlePopup.setContentView(customView);
            subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            subtitlePopup.setFocusable(true);
            subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (player != null)
                        player.refreshLayout();
                }
            });

            RelativeLayout subtitleLayout = customView.findViewById(R.id.rl_subtitle_layout);
            RadioGroup subtitleGroup = customView.findViewById(R.id.subtitle_radio_group);
            RadioGroup audioGroup = customView.findViewById(R.id.audio_radio_group);
            noAudioText = customView.findViewById(R.id.tv_no_audio_track);
            noSubtitleText = customView.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlus = customView.findViewById(R.id.audio_delay_plus);
            audioDelayText = customView.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = customView.findViewById(R.id.audio_delay_minus);
            subtitleDelayPlus = customView.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = customView.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = customView.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = customView.findViewById(R.id.bt_browse_subtitle);
            // The last chosen ids are kept as strings in their own preference files, so they
            // outlive the popup; with no saved entry, no button starts checked.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
            String subtitleTrackId = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
            audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
            String audioTrackId = audioTrackPrefs.getString("currentAudioTrack", "");

            // a track with id -1 gets a fixed view id, since -1 is not a usable view id
            if ((player != null && VlcPlayer2.subtitleTracks != null) && (VlcPlayer2.subtitleTracks.length > 0)) {
                for (int i = 0; i < VlcPlayer2.subtitleTracks.length; i++) {
                    subtitleTracksAvailable = true;
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(VlcPlayer2.subtitleTracks[i].name);
                    if (VlcPlayer2.subtitleTracks[i].id == -1)
                        radioButton.setId(111111);
                    else
                        radioButton.setId(VlcPlayer2.subtitleTracks[i].id);
                    radioButton.setTextSize(18f);
                    radioButton.setTextColor(getResources().getColor(R.color.black));
                    radioButton.setPadding(20, 10, 0, 0);
                    // Each button gets its own listener instance, so focus scaling animates that
                    // button.
                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));

                    // The check is set before the change listener is attached further down, so
                    // restoring the saved choice neither re-applies it to the player nor closes
                    // the popup.
                    if (subtitleTrackId != null) {
                        if (subtitleTrackId.equals(String.valueOf(VlcPlayer2.subtitleTracks[i].id)))
                            radioButton.setChecked(true);
                    }
                    subtitleGroup.addView(radioButton);
                }
            }

            if ((player != null && VlcPlayer2.audioTracks != null) && (VlcPlayer2.audioTracks.length > 0)) {
                for (int i = 0; i < VlcPlayer2.audioTracks.length; i++) {
                    audioTracksAvailable = true;
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(VlcPlayer2.audioTracks[i].name);
                    // Audio uses a different sentinel from subtitles, 1111111 against 111111, and
                    // each group's listener maps only its own sentinel back to -1.
                    if (VlcPlayer2.audioTracks[i].id == -1)
                        radioButton.setId(1111111);
                    else
                        radioButton.setId(VlcPlayer2.audioTracks[i].id);
                    radioButton.setTextColor(getResources().getColor(R.color.black));
                    radioButton.setTextSize(18f);
                    radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                    if (audioTrackId != null) {
                        if (audioTrackId.equals(String.valueOf(VlcPlayer2.audioTracks[i].id)))
                            radioButton.setChecked(true);
                    }
                    audioGroup.addView(radioButton);
                }
            }
            // A "no track" label shows only when the matching loop added no button; the null
            // checks allow a layout that lacks those labels.
            if (!subtitleTracksAvailable) {
                if (noSubtitleText != null)
                    noSubtitleText.setVisibility(View.VISIBLE);
            } else {
                if (noSubtitleText != null)
                    noSubtitleText.setVisibility(View.GONE);
            }
            if (!audioTracksAvailable) {
                if (noAudioText != null)
                    noAudioText.setVisibility(View.VISIBLE);
            } else {
                if (noAudioText != null)
                    noAudioText.setVisibility(View.GONE);
            }

            // Fills both delay labels from the player's current delays, which also writes those
            // delays to preferences each time the popup opens.
            updateDelayLabel("audio");
            updateDelayLabel("subtitle");


            // Each step is 50000 in the player's delay unit, which updateDelayLabel divides by
            // 1000 and shows as 50 ms; two plus presses from zero read "100 ms".
            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftAudioDelay(50000);
                }
            });

            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftAudioDelay(-50000);
                }
            });

            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftSubtitleDelay(50000);
                }
            });

            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shiftSubtitleDelay(-50000);
                }
            });


            // A new choice saves its id, switches the player and closes the popup after 500 ms.
            // Picking the sentinel button 111111 stores "-1" and calls setSubtitleTrack(-1).
            subtitleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                    if (checkedId == 111111) {

                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        player.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        player.setSubtitleTrack(checkedId);
                    }
                    subtitleTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });

            audioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    audioTrackEditor = audioTrackPrefs.edit();
                    if (checkedId == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        player.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                        player.setAudioTrack(checkedId);
                    }
                    audioTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subtitlePopup.dismiss();
                        }
                    }, 500);
                }
            });
            // A click that reaches the outer layout, rather than a control inside it, closes the
            // popup without changing anything.
            subtitleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subtitlePopup.dismiss();
                }
            });
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFileBrowser();
                }
            });

            // PopupWindow needs a background drawable for outside touches and back to dismiss it
            // on older platform versions, so one is set before showing.
            subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
            subtitlePopup.showAtLocation(customView, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Enlarges a focused view by 7% on both axes and returns it to normal size when focus leaves,
     * each change animated over 150 ms. It animates the view given to the constructor, not the v
     * passed to onFocusChange.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        private void animateScaleX(float to) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", to);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float to) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleY", to);
            animator.setDuration(150);
            animator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else {
                animateScaleX(1f);
                animateScaleY(1f);
            }
        }
    }


    /**
     * Shows the player's current audio or subtitle delay in milliseconds and saves the raw value
     * as a string. For example, a getAudioDelay of 150000 shows "150 ms" and stores "150000";
     * integer division truncates, so 1500 shows "1 ms". Any other strType sets both labels to "0
     * ms" without reading the player.
     */
    private void updateDelayLabel(String strType) {
        if (strType.equals("audio")) {
            String audioDelay = "" + (player.mediaPlayer.getAudioDelay() / 1000L);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(audioDelay + " ms");

        } else if (strType.equals("subtitle")) {
            String subtitleDelay = "" + (player.mediaPlayer.getSpuDelay() / 1000L);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(subtitleDelay + " ms");
        } else {
            String zeroDelayText = "0 ms";
            subtitleDelayText.setText(zeroDelayText);
            audioDelayText.setText(zeroDelayText);
        }

    }

    /**
     * Plays currentPath, not the file at position: the list supplies only the title and the index,
     * so currentPath must already point at that file and position must be within the list. After
     * playMedia it sets seekRestorePending, which next and previous clear instead, and resets the
     * retry and completion flags. The controls hide at once; a null or empty list does nothing.
     */
    private void playRecording(ArrayList<File> list, int position) {
        if (list != null && list.size() > 0) {
            String videoTitle = list.get(position).getName();
            player.setCurrentIndex(position);
            player.setTitle(videoTitle);
            player.playMedia(currentPath, preferPause);
            player.seekRestorePending = true;
            player.retrying = false;
            player.retryCount = 0;
            player.isCompleted = false;
            hideControls();
        }
    }


    /**
     * Queues a hide 7000 ms ahead; callers cancel first, so only one hide is pending and every
     * interaction restarts the full 7 s.
     */
    private void scheduleHideControls() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    private void cancelHideControls() {
        // Clears every pending hide, since hideHandler carries no other tasks.
        hideHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Wraps around: with 4 recordings, index 0 goes to 3 and index 2 goes to 1. Only the player's
     * index changes, and callers read it back.
     */
    private void selectPrevious() {
        int currentPosition = player.getCurrentIndex();
        if (currentPosition == 0) {
            player.setCurrentIndex(recordingFiles.size() - 1);
        } else player.setCurrentIndex(--currentPosition);
    }

    /**
     * Wraps forward: with 4 recordings, index 3 goes to 0 and index 1 goes to 2.
     */
    private void selectNext() {
        int currentPosition = player.getCurrentIndex();
        if (currentPosition == recordingFiles.size() - 1) {
            player.setCurrentIndex(0);
        } else player.setCurrentIndex(++currentPosition);
    }


    /**
     * Adds to the current audio delay, so steps accumulate; the label and the stored preference
     * update right after.
     */
    public void shiftAudioDelay(long delay) {
        player.mediaPlayer.setAudioDelay(player.mediaPlayer.getAudioDelay() + delay);
        updateDelayLabel("audio");
    }


    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }


    /**
     * Below API 23 the permission is granted at install, so this returns true without prompting.
     * On API 23 and up, if READ_EXTERNAL_STORAGE is not granted it starts the system request with
     * code 1 and returns false, so the caller's action does not run on this call.
     */
    public  boolean checkStoragePermission() {

        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG","Permission is granted");
                isPermissionGranted = true;
            } else {

                Log.v("TAG","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,}, 1);
                isPermissionGranted = false;
            }
        }
        else {
            Log.v("TAG","Permission is granted");
            isPermissionGranted = true;
        }


        return isPermissionGranted;
    }



    /**
     * For when there is nothing to play: it hides the controls and the video surface and shows the
     * no-channel text in the status area.
     */
    public void showNoChannel() {
        hideControls();
        surfaceView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }


    /**
     * Works like shiftAudioDelay, on the subtitle (spu) delay.
     */
    public void shiftSubtitleDelay(long delay) {
        player.mediaPlayer.setSpuDelay(player.mediaPlayer.getSpuDelay() + delay);
        updateDelayLabel("subtitle");
    }


    /**
     * Appends every file from UrlUtils.getRecordingFiles to allFiles, then points recordingFiles
     * at that same list. With null or no files, recordingFiles stays as it was. allFiles is not
     * cleared first, so a second call would add the same files again.
     */
    public void loadRecordings() {
        File[] files = UrlUtils.getRecordingFiles();

        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                // Arrays.asList wraps a single file here, so each pass adds one element.
                allFiles.addAll(Arrays.asList(files[i]));
            }
            recordingFiles=allFiles;
        }
    }

    /**
     * Shows the top bar, the button row and the seek bar row; callers pair this with a fresh hide
     * timer.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);

    }

    /**
     * The visibility of app_video_top_box is what back and Enter test to decide whether the
     * controls are showing.
     */
    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    public void openFileBrowser() {
        if(checkStoragePermission()) {
            // The chooser opens at the external storage root and reports back through this
            // activity's FileCallback methods.
            new FileChooserDialog.Builder(activity).initialPath(Environment.getExternalStorageDirectory().getAbsolutePath()).tag("optional-identifier").show(this);
        }
    }


    /**
     * Called from onResume after playback starts. It refreshes the player layout, stretches the
     * surface to fill its parent, hides the settings layout and shows the controls with a fresh 7
     * s hide timer.
     */
    public void startPlayer() {
        player.refreshLayout();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        surfaceView.setLayoutParams(params);


        settingsLayout.setVisibility(View.GONE);
        // The caller starts playback before this runs, so the isPlaying check below can place
        // focus on pause or play. Right after starting, isPlaying may still be false, in which
        // case play gets focus.
        player.setPreferPause(preferPause);
        cancelHideControls();
        showControls();
        scheduleHideControls();
        if (player.mediaPlayer.isPlaying())
            pauseButton.requestFocus();
        else playButton.requestFocus();


    }

    /**
     * Backing list for recordingFiles, filled by loadRecordings; the initializer runs at
     * construction, before onCreate.
     */
    ArrayList<File> allFiles= new ArrayList<>();
    /**
     * The saved seek time is reset to "0" on every back press. If the controls are showing, the
     * press only hides them; otherwise it leaves with a fade.
     */
    @Override
    public void onBackPressed() {
        if (activity != null) {
            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) hideControls();
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }

    }

    @Override
    public void onClick(View v) {
        // Every case except the list button follows one pattern: when the controls row is hidden,
        // a press only shows the controls and restarts the hide timer, and the action runs only
        // when the row is already visible. Key handlers that call performClick show the controls
        // first, so their clicks act at once.
        switch (v.getId()) {
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        // The pending switch is dropped so that quick presses merge: the index and
                        // title move on each press, but only the last press's playMedia runs, 1500
                        // ms later. From index 0 with 5 recordings, three quick presses play only
                        // index 3.
                        switchHandler.removeCallbacksAndMessages(null);
                        switchingTrack = true;
                        selectNext();
                        final int currentPosition = player.getCurrentIndex();

                        // currentIndex and currentPath change at press time, ahead of the delayed
                        // play, so the activity's own index tracks the player's.
                        if (recordingFiles != null && currentPosition <= recordingFiles.size() - 1) {
                            String videoTitle = recordingFiles.get(currentPosition).getName();
                            currentIndex = currentPosition;
                            currentPath = recordingFiles.get(currentPosition).getAbsolutePath();
                            player.setTitle(videoTitle);
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.playMedia(currentPath, preferPause);
                                    // seekRestorePending is cleared here, whereas playRecording
                                    // sets it.
                                    player.seekRestorePending = false;
                                    player.retrying = false;
                                    player.retryCount = 0;
                                    player.isCompleted = false;
                                }
                            }, 1500);
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        selectPrevious();
                        switchingTrack = true;
                        final int currentPosition = player.getCurrentIndex();
                        if (recordingFiles != null && currentPosition >= 0 && currentPosition <= recordingFiles.size() - 1) {
                            String videoTitle = recordingFiles.get(currentPosition).getName();
                            currentIndex = currentPosition;
                            currentPath = recordingFiles.get(currentPosition).getAbsolutePath();
                            player.setTitle(videoTitle);
                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.playMedia(currentPath, preferPause);
                                    player.seekRestorePending = false;
                                    player.retrying = false;
                                    player.retryCount = 0;
                                    player.isCompleted = false;
                                }
                            }, 1500);
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Play and pause swap which of the two buttons is visible and move focus to
                    // the one now shown, so a second center press undoes the first.
                    if (player.mediaPlayer != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;


            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }


                break;


            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Rewind acts only while playing. Presses within 1 s add up: the offset moves
                    // by 10000 ms, the label shows it in seconds, and the pending seek is moved to
                    // 1 s after the latest press. Rewind, rewind, forward in quick succession
                    // shows -10s, -20s, -10s and makes one seek of -10000 ms.
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffset -= 10 * 1000;
                        if (seekOffset > 0)
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        else
                            seekOverlayText.setText(seekOffset / 1000 + "s");
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps at the start: at 4000 ms with an offset of -10000 the sum
                                // is negative, so the time is set to 0.
                                if (player.mediaPlayer.getTime() + seekOffset > 0)
                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffset);
                                else player.mediaPlayer.setTime(0);
                                // The seek spends the offset; the overlay goes 3 s later, unless a
                                // press comes first and starts a new offset.
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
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

            case R.id.exo_ffwd:


                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Forward shares seekOffset with rewind, so mixed presses net out; forward
                        // then rewind shows "0s" and seeks by 0.
                        seekOffset += 10 * 1000;
                        if (seekOffset > 0)
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        else
                            seekOverlayText.setText(seekOffset / 1000 + "s");
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffset);
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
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

            // The list button toggles the app bar whether or not the controls show, and it leaves
            // the hide timer alone.
            case R.id.btn_list:
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;

            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The aspect ratio changes only while playing; otherwise the press only keeps
                    // the controls up.
                    if (player.mediaPlayer.isPlaying())
                        player.toggleAspectRatio();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }

                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The popup appears only if media is playing, since showTrackPopup checks that
                    // itself.
                    showTrackPopup(activity);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }

                break;


        }
    }

    /**
     * Flips only between GONE and VISIBLE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
        else if (view.getVisibility() == View.VISIBLE) view.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);




    }


    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        activity = NSTVLCPlayerRecordingActivity.this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = activity.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        videoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        videoEditor = videoPrefs.edit();
        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        // The starting index and path come from the launching intent: VIDEO_NUM, default 0, is the
        // index onResume plays, and VIDEO_PATH is the media it actually plays.
        currentIndex = getIntent().getIntExtra("VIDEO_NUM", 0);
        currentPath = getIntent().getStringExtra("VIDEO_PATH");
        dataLoader = new ArchiveDataLoader(NSTVLCPlayerRecordingActivity.this);
        switchHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderProgress = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        surfaceView = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        surfaceHolder = surfaceView.getHolder();
        // The player gets the surface, seek bar and text views it updates itself; it must exist
        // before onResume starts playback.
        player = new VlcPlayer2(this, surfaceView, surfaceHolder, displayText, seekBar, subtitlesSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();

        timeFormatPrefs = activity.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatStr = timeFormatPrefs.getString("timeFormat", "");
        // SimpleDateFormat throws IllegalArgumentException if the stored pattern is not a valid
        // one.
        timeFormat = new SimpleDateFormat(timeFormatStr);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) playButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) forwardButton.setOnClickListener(this);
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) rewindButton.setOnClickListener(this);
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) listButton.setOnClickListener(this);
        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) aspectButton.setOnClickListener(this);
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) subtitleButton.setOnClickListener(this);
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) audioButton.setOnClickListener(this);
        middleLayout = findViewById(R.id.middle);

        playlistItems = new ArrayList<>();
        recordingFiles = new ArrayList<>();
        pendingItems = new ArrayList<>();
        savedItems = new ArrayList<>();
        cachedItems = new ArrayList<>();
        // Runs right after recordingFiles is created empty, so finding no files leaves an empty
        // list and onResume shows the no-channel status.
        loadRecordings();

        // A fresh launch resets the saved seek time to "0"; onStop later overwrites it with the
        // real position.
        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null)
            player.release();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                return true;

            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // True when the event's repeat count is 0; the play and pause keys below act only on such
        // events.
        boolean isInitialPress = event.getRepeatCount() == 0;

        switch (keyCode) {
            // Center and Enter toggle the controls; when showing them, focus goes to pause if
            // playing and to play otherwise, so the next press acts on the current state.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE)
                    hideControls();
                else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) pauseButton.requestFocus();
                    else playButton.requestFocus();
                }
                return true;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Plays only on a non-repeated event while stopped; every other case, a repeated
                // event while stopped included, pauses.
                if (isInitialPress && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();

                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;


            case KeyEvent.KEYCODE_MEDIA_STOP:
            // Stop is treated as pause, and nothing happens when already paused; both keys are
            // consumed either way.
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isInitialPress && player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isInitialPress && !player.mediaPlayer.isPlaying()) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();

                }
                return true;

            // Media fast-forward and skip keys use the same batched 10 s seek as the forward
            // button, through onClick.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                return true;

            // Left and right restart the hide timer without forcing the controls to show, and
            // returning true consumes the key-up.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                return true;

            // Up and down act like the channel keys: up plays the next recording and down the
            // previous one.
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

            default:
                return super.onKeyUp(keyCode, event);
        }
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // No navigation item is handled, so false is returned for every item.
        return false;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // onStop releases the player, so each return to the foreground rebuilds playback here from
        // currentIndex and then shows the controls.
        super.onResume();
        if (player != null) {
            player.refreshLayout();

            // With no recordings the player is built without media, so that startPlayer and the
            // keys find one, and the no-channel status is shown.
            if (recordingFiles == null || recordingFiles.size() == 0) {
                player.playStream("", 0, "", preferPause);
                showNoChannel();
            } else {
                playRecording(recordingFiles,currentIndex);
            }
            startPlayer();
        }
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // A pending next or previous is dropped; onResume plays the recording it picked.
            switchHandler.removeCallbacksAndMessages(null);
            // The position is read before release and saved as a string under "currentSeekTime",
            // the same key that onCreate and onBackPressed reset to "0".
            long lastPosition = player.mediaPlayer.getTime();
            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(lastPosition));
            seekEditor.apply();
            player.release();
        }
        super.onStop();
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


}
