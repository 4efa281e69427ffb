/*
 * Plays the episodes of a series full screen through a VlcPlayer2 instance and maps touch and
 * remote-control input onto it. onCreate reads the server details from shared preferences to build
 * the series URL, takes the episode list from EpisodeRepository and the starting episode id from
 * the intent, and wires the control buttons to onClick. onResume then plays that episode and shows
 * the controls. Next and previous wrap around the list, update the title at once and start the new
 * stream after a delay. Fast-forward and rewind presses add up into one seek. The current episode
 * id, list position, seek time, chosen tracks and delays each go to their own shared preference
 * file, and onStop saves the play time before releasing the player.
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
import com.brivetor.tvlatinauk.model.database.ArchiveDataLoader;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.model.EpisodeRepository;
import com.brivetor.tvlatinauk.model.pojo.Episode;
import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.view.player.VlcPlayer2;
import com.usastreamstvv.streams.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the navigation, surface and file chooser callbacks. The navigation handler returns
 * false and the surface callbacks are empty, so the work is done in onClick, the two key handlers,
 * the lifecycle methods and the subtitle popup.
 */
public class NSTVLCPlayerSeriesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public boolean controlsEnabled = true;
    public long hideDelay = 2500;
    public boolean autoPlay = true;
    /**
     * Passed to every playStream call and to setPreferPause in startPlayback.
     */
    public boolean preferPause = true;
    /**
     * Set true when next or previous is pressed. No method in this class sets it back to false.
     */
    public boolean isNavigating = false;
    public boolean fullScreen = true;
    boolean active = false;
    LinearLayout statusLayout, seekOverlay;
    public LinearLayout seekbarTimeLayout;
    TextView statusText, displayText, noAudioTrackText, noSubtitleTrackText, seekOverlayText;
    SeekBar seekBar;
    ProgressBar progressBar, loaderBar;
    ArchiveDataLoader streamLoader;
    RecyclerView recyclerView;
    RelativeLayout settingsLayout, skyLayout;
    public RelativeLayout middleLayout;
    View audioDelayPlus, subtitleDelayPlus, audioDelayMinus, subtitleDelayMinus;
    TextView audioDelayText, subtitleDelayText, noStreamText, noRecordText;
    Button browseSubtitleButton;
    Toolbar toolbar;
    AppBarLayout appBar;
    /**
     * Four main-thread handlers with separate queues, so each kind of delayed work can be
     * cancelled without touching the others. navHandler holds delayed episode switches,
     * hideHandler the auto-hide timer, seekHandler the pending accumulated seek, and
     * seekResetHandler the timer that hides the seek overlay.
     */
    Handler navHandler, hideHandler, seekHandler, seekResetHandler;
    public View playButton, pauseButton, nextButton, prevButton, rewindButton, fastForwardButton, listButton,
            aspectRatioButton, subtitleButton, audioButton;
    private SharedPreferences loginPrefs, loginPrefsAlt, formatPrefs, videoPrefs, positionPrefs, subtitleTrackPrefs,
            audioTrackPrefs, audioDelayPrefs, subtitleDelayPrefs;
    private SharedPreferences.Editor videoEditor, positionEditor, subtitleEditor, audioEditor, subtitleDelayEditor, audioDelayEditor;
    private  PopupWindow subtitlePopup;
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;
    private SimpleDateFormat timeFormat;
    private ArrayList<Category> streamsA, streamsB, streamsC;
    private ArrayList<StreamItem> itemsA, itemsB, itemsC, itemsD, itemsE;
    /**
     * Milliseconds of pending seek. Each fast-forward press adds 10000 and each rewind press
     * subtracts 10000; the value returns to 0 once the seek is applied.
     */
    private int seekOffset = 0;
    /**
     * Seeded from the VIDEO_NUM extra and overwritten with the new episode id on next or previous.
     */
    private int videoNum = 0;
    /**
     * Episode id that onResume plays. onCreate replaces the -1 start value with the
     * OPENED_STREAM_ID extra, or 0 if the extra is absent. Next and previous set it to the id they
     * pick, so a later resume replays that episode.
     */
    private int openedStreamId = -1;

    /**
     * Static, so all instances share it. Each onCreate reassigns it.
     */
    private static SharedPreferences timeFormatPrefs;

    /**
     * Base URL for the series, built in onCreate and passed to every playStream call.
     */
    public String seriesUrl;
    VlcPlayer2 player;
    public Context context;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface, subtitleSurface;
    /**
     * Id of the episode last started or picked, parsed from its string id.
     */
    public int currentVideoId;

    private ArrayList<String> playlistNames = new ArrayList<>();
    /**
     * Replaced in onCreate by the list held in EpisodeRepository. Positions in this list are kept
     * in the player through setCurrentIndex and getCurrentIndex.
     */
    private List<Episode> episodes = new ArrayList<>();
    private ArchiveDatabase archiveDatabase;
    private String baseUrl = "";

    /**
     * Linear search for the first position whose parsed id equals episodeId. It returns 0 when no
     * id matches, so an unknown id plays the first episode. For ids 101, 102 and 103, episodeId
     * 102 gives 1 and episodeId 999 gives 0. A non-numeric id makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int indexOfEpisode(List<Episode> episodes, int episodeId) {
        for (int i = 0; i < episodes.size(); i++) {
            if (Integer.parseInt(episodes.get(i).getId()) == episodeId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds a full-screen popup that lists the subtitle and audio tracks from VlcPlayer2's static
     * arrays, with buttons to adjust each delay and to browse for a subtitle file. Nothing is
     * shown unless the player and its mediaPlayer exist and media is playing. A track choice is
     * saved to shared preferences and applied to the player at once.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleMenu(Context context) {
        if (player != null) {
            if (player.mediaPlayer != null) {
                if (player.mediaPlayer.isPlaying()) {
                    RadioGroup subtitleRadioGroup = findViewById(R.id.subtitle_radio_group);

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    assert inflater != null;
                    // The inflated layout becomes the popup's content, so the views below are
                    // looked up inside it and not in the activity.
                    View layout = inflater.inflate(R.layout.subtitle_layout, subtitleRadioGroup);

                    subtitlePopup = new PopupWindow(context);
                    subtitlePopup.setContentView(layout);
                    subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                    // A focusable popup receives key events, so remote-control keys move between
                    // its radio buttons instead of reaching the activity.
                    subtitlePopup.setFocusable(true);

                    // Refreshes the player layout however the popup is closed: by a track choice,
                    // a background tap or a back press.
                    subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (player != null) {
                                player.refreshLayout();
                            }
                        }
                    });

                    RelativeLayout subtitleLayout = layout.findViewById(R.id.rl_subtitle_layout);
                    RadioGroup radioGroup = layout.findViewById(R.id.subtitle_radio_group);
                    RadioGroup audioRadioGroup = layout.findViewById(R.id.audio_radio_group);
                    noAudioTrackText = layout.findViewById(R.id.tv_no_audio_track);
                    noSubtitleTrackText = layout.findViewById(R.id.tv_no_subtitle_track);
                    audioDelayPlus = layout.findViewById(R.id.audio_delay_plus);
                    audioDelayText = layout.findViewById(R.id.audio_delay_ms);
                    audioDelayMinus = layout.findViewById(R.id.audio_delay_minus);
                    subtitleDelayPlus = layout.findViewById(R.id.subtitle_delay_plus);
                    subtitleDelayText = layout.findViewById(R.id.subtitle_delay_ms);
                    subtitleDelayMinus = layout.findViewById(R.id.subtitle_delay_minus);
                    browseSubtitleButton = layout.findViewById(R.id.bt_browse_subtitle);

                    // Saved track ids are stored as strings. The disabled track is saved as "-1".
                    subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                    String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

                    audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                    String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

                    // These stay false when a track array is null or empty. In that case the
                    // matching "no track" message is shown below.
                    boolean subtitleRadioAdded = false;
                    boolean audioRadioAdded = false;

                    if (player != null && VlcPlayer2.subtitleTracks != null && VlcPlayer2.subtitleTracks.length > 0) {
                        for (int i = 0; i < VlcPlayer2.subtitleTracks.length; i++) {
                            subtitleRadioAdded = true;
                            RadioButton subtitleRadioButton = new RadioButton(context);
                            subtitleRadioButton.setText(VlcPlayer2.subtitleTracks[i].name);
                            // The "disabled" track (id -1) gets a fixed view id
                            if (VlcPlayer2.subtitleTracks[i].id == -1) {
                                // -1 equals View.NO_ID and is the value RadioGroup reports when
                                // nothing is checked, so it cannot serve as a button id. The
                                // disabled track uses 111111 instead, and the group listener maps
                                // it back to -1.
                                subtitleRadioButton.setId(111111);
                            } else {
                                subtitleRadioButton.setId(VlcPlayer2.subtitleTracks[i].id);
                            }
                            subtitleRadioButton.setTextSize(18);
                            subtitleRadioButton.setTextColor(getResources().getColor(R.color.black));
                            subtitleRadioButton.setPadding(20, 10, 0, 0);
                            // Scales the button up while it has focus, so the focused entry stands
                            // out during remote navigation.
                            subtitleRadioButton.setOnFocusChangeListener(new FocusScaleListener(subtitleRadioButton));
                            // Checks the button whose id text matches the saved choice. The group
                            // listener is attached only after every button is added, so this
                            // pre-selection does not re-apply the track or write preferences.
                            if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(VlcPlayer2.subtitleTracks[i].id))) {
                                subtitleRadioButton.setChecked(true);

                            }
                            radioGroup.addView(subtitleRadioButton);
                        }
                    }

                    if (player != null && VlcPlayer2.audioTracks != null && VlcPlayer2.audioTracks.length > 0) {
                        for (int i = 0; i < VlcPlayer2.audioTracks.length; i++) {
                            audioRadioAdded = true;
                            RadioButton audioRadioButton = new RadioButton(context);
                            audioRadioButton.setText(VlcPlayer2.audioTracks[i].name);
                            // The "disabled" track (id -1) gets a fixed view id
                            if (VlcPlayer2.audioTracks[i].id == -1) {
                                // The audio list uses its own fixed id, 1111111, in place of -1.
                                // Its listener maps that id back to -1.
                                audioRadioButton.setId(1111111);
                            } else {
                                audioRadioButton.setId(VlcPlayer2.audioTracks[i].id);
                            }
                            audioRadioButton.setTextColor(getResources().getColor(R.color.black));
                            audioRadioButton.setTextSize(18);
                            audioRadioButton.setOnFocusChangeListener(new FocusScaleListener(audioRadioButton));
                            if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(VlcPlayer2.audioTracks[i].id))) {
                                    audioRadioButton.setChecked(true);
                            }
                            audioRadioGroup.addView(audioRadioButton);
                        }
                    }

                    // Exactly one of the message and the list is meaningful. The null checks cover
                    // layouts that lack the message view.
                    if (!subtitleRadioAdded) {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noSubtitleTrackText != null) {
                            noSubtitleTrackText.setVisibility(View.GONE);
                        }
                    }

                    if (!audioRadioAdded) {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (noAudioTrackText != null) {
                            noAudioTrackText.setVisibility(View.GONE);
                        }
                    }

                    // Shows the player's current delays, and saves them, before any button is
                    // pressed.
                    updateDelayText("audio");
                    updateDelayText("subtitle");

                    // Each press changes the delay by 50000 raw units, which updateDelayText shows
                    // as 50 ms because it divides by 1000. Two plus presses from zero show "100
                    // ms".
                    audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adjustAudioDelay(50000);
                        }
                    });

                    audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adjustAudioDelay(-50000);
                        }
                    });

                    subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adjustSubtitleDelay(50000);
                        }
                    });

                    subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            adjustSubtitleDelay(-50000);
                        }
                    });

                    // Saves the chosen subtitle id, or "-1" for the disabled entry, and applies it
                    // to the player. The popup is dismissed 500 ms later through a new main-thread
                    // Handler.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            subtitleEditor = subtitleTrackPrefs.edit();
                            if (checkedId == 111111) {
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                player.setSubtitleTrack(-1);
                            } else {
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                                player.setSubtitleTrack(checkedId);
                            }
                            subtitleEditor.apply();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // Follows the same steps as the subtitle group, using the audio preference
                    // key, the 1111111 id for the disabled entry, and setAudioTrack.
                    audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            audioEditor = audioTrackPrefs.edit();
                            if (checkedId == 1111111) {
                                audioEditor.putString("currentAudioTrack", String.valueOf(-1));
                                player.setAudioTrack(-1);
                            } else {
                                audioEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                                player.setAudioTrack(checkedId);
                            }
                            audioEditor.apply();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    subtitlePopup.dismiss();
                                }
                            }, 500);
                        }
                    });

                    // The background layout fills the popup, so tapping anywhere outside the inner
                    // controls closes it.
                    subtitleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            subtitlePopup.dismiss();
                        }
                    });

                    // Goes through openFileChooser, which opens the chooser only if storage read
                    // permission is already held.
                    browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openFileChooser();
                        }
                    });

                    subtitlePopup.setBackgroundDrawable(new BitmapDrawable());

                    subtitlePopup.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        }
    }

    /**
     * Grows its view to 107% on both axes when the view gains focus and returns it to 100% when
     * focus leaves. Each axis runs its own 150 ms animator. It always acts on the view passed to
     * the constructor, not on the one passed to onFocusChange.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        private void animateScaleX(float scaleX) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", scaleX);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float scaleY) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleY", scaleY);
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
     * Reads the current audio or subtitle delay from the media player, stores the raw value as a
     * string in that type's preference file, and shows it divided by 1000 with an " ms" suffix. A
     * raw 150000 shows "150 ms" and -50000 shows "-50 ms". Long division drops the remainder, so
     * 1999 shows "1 ms". Any other type string only sets both labels to "0 ms" and touches neither
     * the player nor the preferences. The delay labels must already be bound by showSubtitleMenu.
     */
    private void updateDelayText(String type) {
        if (type.equals("audio")) {
            String audioDelayValue = "" + (player.mediaPlayer.getAudioDelay() / 1000);
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(audioDelayValue + " ms");
        } else if (type.equals("subtitle")) {
            String subtitleDelayValue = "" + (player.mediaPlayer.getSpuDelay() / 1000);
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(subtitleDelayValue + " ms");
        } else {
            String zeroDelayText = "0 ms";
            subtitleDelayText.setText(zeroDelayText);
            audioDelayText.setText(zeroDelayText);
        }
    }

    /**
     * Starts the episode with the given id, or the first episode if the id is not in the list, and
     * records it. The player's current index is set first, so next and previous step from this
     * episode. The id and list position are written to preferences, and "id - title" becomes the
     * title. The stream then starts with the retry state cleared, and the controls are hidden. For
     * ids "7" and "8" with episodeId 8, the index is 1, the title is "8 - <title>" and the saved
     * position is "1". A null or empty list does nothing.
     */
    private void playEpisode(List<Episode> episodes, int episodeId) {
        if (episodes != null && episodes.size() > 0) {

            int episodeIndex = indexOfEpisode(episodes, episodeId);
            String episodeName = episodes.get(episodeIndex).getTitle();
            String episodeIdText = episodes.get(episodeIndex).getId();
            int playedEpisodeId = Integer.parseInt(episodes.get(episodeIndex).getId());
            String containerExtension = episodes.get(episodeIndex).getContainerExtension();

            player.setCurrentIndex(episodeIndex);

            if (videoEditor != null) {
                videoEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(episodeIndex).getId()));
                videoEditor.apply();
            }

            if (positionEditor != null) {
                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(episodeIndex));
                positionEditor.apply();
            }

            currentVideoId = playedEpisodeId;

            player.setTitle(String.format("%s - %s", episodeIdText, episodeName));
            player.playStream(seriesUrl, playedEpisodeId, containerExtension, preferPause);

            // The seek-restore flag is set true here. The delayed next and previous switches set
            // it false instead.
            player.seekRestorePending = true;
            player.isCompleted = false;
            player.retryCount = 0;
            player.retrying = false;

            hideControls();
        }
    }

    /**
     * Hides the controls after 7000 ms. Callers run cancelHideControls first so that only the
     * newest timer remains; otherwise an older timer could hide the controls early, right after a
     * later press.
     */
    private void scheduleHideControls() {
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Removes every pending callback on hideHandler. Only hide timers are posted there, so no
     * other delayed work is lost.
     */
    private void cancelHideControls() {
        hideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Only one of play and pause is visible at a time. The visible button is the action a press
     * will take, so pause is shown while media plays.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the player's current index back by one and wraps from 0 to the last episode; with 5
     * episodes, 0 becomes 4. With an empty list it sets -1, which the previous handler's range
     * check rejects.
     */
    private void selectPrevious() {
        int currentIndex = player.getCurrentIndex();
        if (currentIndex == 0) {
            player.setCurrentIndex(episodes.size() - 1);
        } else {
            player.setCurrentIndex(currentIndex - 1);
        }
    }

    /**
     * Moves the player's current index forward by one and wraps from the last index to 0; with 5
     * episodes, 4 becomes 0 and 2 becomes 3. With an empty list the last index is -1, so index 0
     * becomes 1, and the next handler's bound check then skips playback.
     */
    private void selectNext() {
        int currentIndex = player.getCurrentIndex();
        if (currentIndex == episodes.size() - 1) {
            player.setCurrentIndex(0);
        } else {
            player.setCurrentIndex(currentIndex + 1);
        }
    }

    /**
     * Adds to the current audio delay rather than setting it, then refreshes the label and the
     * saved value.
     */
    public void adjustAudioDelay(long delay) {
        player.mediaPlayer.setAudioDelay(player.mediaPlayer.getAudioDelay() + delay);
        updateDelayText("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    /**
     * Below API 23 it returns true at once, since permissions are granted at install time there.
     * From API 23 on it returns true only if READ_EXTERNAL_STORAGE is already granted. Otherwise
     * it requests the permission with request code 1 and returns false, so the caller does not go
     * on during this call.
     */
    public boolean checkStoragePermission() {
        boolean grant = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                grant = false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
        }
        return grant;
    }

    /**
     * onResume calls this when the episode list is null or empty. It replaces the video with the
     * status text.
     */
    public void showNoChannel() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Adds to the current subtitle delay rather than setting it, then refreshes the label and the
     * saved value.
     */
    public void adjustSubtitleDelay(long delay) {
        player.mediaPlayer.setSpuDelay(player.mediaPlayer.getSpuDelay() + delay);
        updateDelayText("subtitle");
    }

    /**
     * The controls are three views shown and hidden together: the top bar, the button row and the
     * seek-bar row. onBackPressed and the center key test only the top bar to decide whether the
     * controls are up.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Runs only when checkStoragePermission returns true. The chooser starts at the external
     * storage root, and its tag can be read back in onFileSelection with getTag.
     */
    public void openFileChooser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Refreshes the player layout, sizes the video surface to fill its parent, hides the settings
     * layout and passes preferPause to the player. It then shows the controls with a fresh hide
     * timer and gives focus to pause if media is playing, or to play if not. onResume calls it
     * after starting an episode or the empty stream.
     */
    public void startPlayback() {

        player.refreshLayout();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);
        player.setPreferPause(preferPause);
        cancelHideControls();
        showControls();
        scheduleHideControls();

        if (player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * Resets the saved seek time to "0" on every back press, including one that only hides the
     * controls. While the top bar shows, back only hides the controls; the next press closes the
     * activity with the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (context != null) {
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", "0");
            seekEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Every control except the list button follows one rule. If the control row is hidden, a click
     * only shows the controls and restarts the 7 s hide timer. The action runs only when the row
     * is already visible. So the first press on a hidden screen reveals the controls and a second
     * press acts.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer != null) {

                        if (pauseButton != null) {
                            // Pauses playback and swaps to the play button, then moves focus onto
                            // it so the next center press resumes.
                            player.mediaPlayer.pause();
                            showPlayButton();
                            playButton.requestFocus();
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
                    if (player.mediaPlayer != null) {
                        if (playButton != null) {
                            // Resumes playback and swaps to the pause button, then moves focus
                            // onto it.
                            player.mediaPlayer.play();
                            showPauseButton();
                            pauseButton.requestFocus();
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The title, currentVideoId and saved id and position change at once, but the
                    // stream switch waits 1500 ms on navHandler. Each press first clears
                    // navHandler, so rapid presses step through titles and only the last choice is
                    // played.
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        navHandler.removeCallbacksAndMessages(null);
                        isNavigating = true;
                        selectNext();
                        // Read after selectNext, so this is the new index, already wrapped.
                        int nextIndex = player.getCurrentIndex();
                        if (episodes != null && nextIndex <= episodes.size() - 1) {
                            String nextStreamName = episodes.get(nextIndex).getTitle();
                            String nextStreamId = episodes.get(nextIndex).getId();
                            videoNum = Integer.parseInt(nextStreamId);
                            openedStreamId = Integer.parseInt(nextStreamId);
                            player.setTitle(String.format("%s - %s", nextStreamId, nextStreamName));
                            // nextIndex is captured when the runnable is posted, so the delayed
                            // call plays the episode whose title was just shown. The same flags
                            // are reset as in playEpisode, except that seekRestorePending is set
                            // false.
                            navHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.playStream(seriesUrl, Integer.parseInt(episodes.get(nextIndex).getId()),
                                            episodes.get(nextIndex).getContainerExtension(), preferPause);
                                    player.seekRestorePending = false;
                                    player.isCompleted = false;
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);

                            currentVideoId = Integer.parseInt(episodes.get(nextIndex).getId());

                            if (videoEditor != null) {
                                videoEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(nextIndex).getId()));
                                videoEditor.apply();
                            }

                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(nextIndex));
                                positionEditor.apply();
                            }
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
                        navHandler.removeCallbacksAndMessages(null);
                        selectPrevious();
                        isNavigating = true;
                        int previousIndex = player.getCurrentIndex();
                        // The lower bound rejects the -1 that selectPrevious sets when the list is
                        // empty.
                        if (episodes != null && previousIndex >= 0 && previousIndex <= episodes.size() - 1) {
                            String previousStreamName = episodes.get(previousIndex).getTitle();
                            String previousStreamId = episodes.get(previousIndex).getId();
                            videoNum = Integer.parseInt(previousStreamId);
                            openedStreamId = Integer.parseInt(previousStreamId);
                            player.setTitle(String.format("%s - %s", previousStreamId, previousStreamName));
                            navHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    player.playStream(seriesUrl, Integer.parseInt(episodes.get(previousIndex).getId()),
                                            episodes.get(previousIndex).getContainerExtension(), preferPause);
                                    player.seekRestorePending = false;
                                    player.isCompleted = false;
                                    player.retryCount = 0;
                                    player.retrying = false;
                                }
                            }, 1500);
                            currentVideoId = Integer.parseInt(episodes.get(previousIndex).getId());

                            if (videoEditor != null) {
                                videoEditor.putString("currentlyPlayingVideo", String.valueOf(episodes.get(previousIndex).getId()));
                                videoEditor.apply();
                            }

                            if (positionEditor != null) {
                                positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(previousIndex));
                                positionEditor.apply();
                            }
                        }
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
                    // Acts only while media is playing. Each press adds 10 s and restarts the 1 s
                    // apply timer, so presses less than a second apart add up and are applied as
                    // one setTime. Three quick presses give 30000 ms, show "+30s", and then call
                    // setTime(current + 30000).
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        seekOffset += 10000;
                        // Positive totals get a "+" prefix and the others print unchanged. One
                        // fast-forward then one rewind shows "0s"; a single rewind shows "-10s".
                        if (seekOffset > 0) {
                            seekOverlayText.setText(String.format("+%ss", (seekOffset / 1000)));
                        } else {
                            seekOverlayText.setText(String.format("%ss", (seekOffset / 1000)));
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        // Repeated presses accumulate; the seek is applied once they stop
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffset);
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                // The overlay stays up 3 s after the seek. Another press in that
                                // window cancels this timer, so the overlay stays visible.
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
            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);
                        // Shares seekOffset with fast-forward, so mixed presses within a second
                        // cancel out. Fast-forward then rewind nets 0 and the seek leaves the time
                        // unchanged.
                        seekOffset -= 10000;
                        if (seekOffset > 0) {
                            seekOverlayText.setText(String.format("+%ss", (seekOffset / 1000)));
                        } else {
                            seekOverlayText.setText(String.format("%ss", (seekOffset / 1000)));
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clamps at the start. At 5000 ms with -10000 pending, the sum is
                                // -5000, so the time is set to 0. A sum of exactly 0 also takes
                                // the else branch and sets 0.
                                if ((player.mediaPlayer.getTime() + seekOffset) > 0) {
                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffset);
                                } else {
                                    player.mediaPlayer.setTime(0);
                                }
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

            // Toggles the app bar at once, without the reveal-first rule the other controls
            // follow.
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
                    // The aspect ratio changes only while media is playing. When paused, the press
                    // only restarts the hide timer.
                    if (player.mediaPlayer.isPlaying()) {
                        player.toggleAspectRatio();
                    }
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
                    // showSubtitleMenu itself shows nothing unless media is playing, so this press
                    // only restarts the hide timer when paused.
                    showSubtitleMenu(context);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }

                break;
        }
    }

    /**
     * Returning false means the tapped navigation item is not shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Replays whatever openedStreamId holds, so coming back from the background restarts the
     * episode last picked, including one chosen by next or previous. With no episodes it calls
     * playStream with empty values and shows the no-channel screen. startPlayback runs in both
     * cases.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.refreshLayout();
            if (episodes == null || episodes.size() == 0) {
                player.playStream("", 0, "", preferPause);
                showNoChannel();
            } else {
                playEpisode(episodes, openedStreamId);
            }
            startPlayback();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // A pending next or previous is dropped; onResume plays the episode it picked.
            navHandler.removeCallbacksAndMessages(null);
            // Read before release, while the media player still holds the position. The value from
            // getTime is stored as a string under currentSeekTime.
            long timePosition = player.mediaPlayer.getTime();

            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(timePosition));
            seekEditor.apply();

            player.release();
        }
        super.onStop();
    }

    /**
     * The order of steps matters. requestWindowFeature must come before setContentView, and
     * VlcPlayer2 is built only after the surfaces, display text and seek bar have been looked up
     * from the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);

        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;

        // loginPrefs and loginPrefsAlt open the same preference file.
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsAlt = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        formatPrefs = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        videoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        videoEditor = videoPrefs.edit();
        positionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = positionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");

        // Both extras default to 0 when the intent lacks them.
        openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);

        // Episodes come from the EpisodeRepository singleton, so that list must be filled before
        // this activity starts. An empty list leads to the no-channel screen in onResume.
        episodes = EpisodeRepository.getInstance().getEpisodes();
        baseUrl = "http://" + serverUrl + ":" + serverPort + "/series/" + username + "/" + password + "/";

        seriesUrl = UrlUtils.formatUrl(baseUrl);
        streamLoader = new ArchiveDataLoader(this);
        archiveDatabase = new ArchiveDatabase(context);
        // These handlers are created on the main thread, so every runnable posted to them runs on
        // the UI thread, where touching views and the player is allowed.
        navHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();
        // The player receives the video surface and holder, the text view for its title, the seek
        // bar and the subtitle surface. The title and seek bar are driven through it, not through
        // this class.
        player = new VlcPlayer2(this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatPattern = timeFormatPrefs.getString("timeFormat", "");
        // The pattern is whatever the timeFormat preference holds, read once at creation.
        timeFormat = new SimpleDateFormat(timeFormatPattern);

        // These two listeners are set again below through prevButton and nextButton. Setting one
        // again replaces it, so each click is handled once.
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

        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(this);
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

        streamsA = new ArrayList<Category>();
        streamsB = new ArrayList<Category>();
        streamsC = new ArrayList<Category>();

        itemsA = new ArrayList<StreamItem>();
        itemsB = new ArrayList<StreamItem>();
        itemsC = new ArrayList<StreamItem>();
        itemsD = new ArrayList<StreamItem>();
        itemsE = new ArrayList<StreamItem>();

        // Resets the saved seek time to "0" on each launch.
        seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekEditor = seekPrefs.edit();
        seekEditor.putString("currentSeekTime", "0");
        seekEditor.apply();

    }

    /**
     * Flips a view between GONE and VISIBLE. An INVISIBLE view is left unchanged.
     */
    public void toggleView(View v) {
        if (v.getVisibility() == View.GONE) {
            v.setVisibility(View.VISIBLE);
        } else if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the bundle after super drops everything super stored, including the view hierarchy
     * state, so a recreated activity receives an empty bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (player != null) {
            player.release();
        }
    }

    /**
     * Handles remote keys on release. Up and down switch to the next and previous episode, left
     * and right only restart the hide timer, and center or enter toggles the controls. Media keys
     * drive seeking and play/pause. Listed keys return true; all others go to the default
     * handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        // True when the key event carries no auto-repeat. On the play/pause keys a repeated event
        // always pauses.
        boolean isInitialPress = (event.getRepeatCount() == 0);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // showControls runs before performClick, so the click handler finds the controls
                // visible and switches the episode on this first press instead of only revealing
                // the controls.
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                break;
            // If the top bar shows, this hides the controls. Otherwise it shows them and focuses
            // pause while media plays, or play when it is paused.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // As with up and down, the controls are shown first, so the click seeks at once.
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (isInitialPress) {
                    if (player.mediaPlayer.isPlaying()) {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    } else {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isInitialPress) {
                    if (!player.mediaPlayer.isPlaying()) {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (isInitialPress) {
                    if (player.mediaPlayer.isPlaying()) {
                        cancelHideControls();
                        showControls();
                        scheduleHideControls();
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                }
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Channel keys act on key down, not key up, and map channel up to next and channel down to
     * previous through the same click handlers. The controls are shown first, so the switch
     * happens on the first press. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * No work is done on surface events here; the player is created in onCreate with the holder.
     */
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
