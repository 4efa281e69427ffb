/*
 * Runs full-screen movie playback for a list of streams through VlcPlayer2, with on-screen and
 * remote-key controls. onCreate builds the stream base URL from stored login fields, loads the
 * movie list from ArchiveDataLoader, creates the player and wires every control button to onClick.
 * onResume then starts the movie whose number matches videoNumber. Button clicks and key events
 * drive play, pause, seek, next and previous through four Handlers that debounce and auto-hide the
 * controls. A popup picks subtitle and audio tracks and shifts their delays. Choices, current
 * stream, list position and seek time are kept in SharedPreferences, and onStop saves the playback
 * time before releasing the player.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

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
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.model.database.ArchiveDataLoader;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.view.player.VlcPlayer2;
import com.usastreamstvv.streams.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Acts as its own click listener for every control button that onCreate finds, so all button
 * actions go through the single onClick switch.
 */
public class NSTVLCPlayerVODActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {
    /**
     * Static, so every instance shares it, and each onCreate reopens it before reading the time
     * format.
     */
    private static SharedPreferences timeFormatPrefs;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectButton;
    public View subtitleButton;
    public View audioButton;
    public LinearLayout seekBarTimeLayout;
    public RelativeLayout middleLayout;
    public ArrayList<StreamItem> allItems;
    public boolean autoPlay = true;
    public long bufferDelayMs = 2500;
    public boolean keepAspect = true;
    public boolean preferPause = true;
    public boolean switchingTrack = false;
    public boolean resumeOnStart = true;
    /**
     * Stream id of the movie most recently chosen; playFromList and next/previous set it as soon
     * as a movie is picked, before its playback begins.
     */
    public int currentVideoId;
    public Context context;
    SurfaceView videoSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView displayText;
    SurfaceHolder surfaceHolder;
    VlcPlayer2 player;
    ProgressBar loadingBar;
    ArchiveDataLoader dataLoader;
    RecyclerView movieList;
    private ArrayList<StreamItem> itemBuffer;
    ProgressBar loaderBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    SeekBar seekBar;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimeEditor;
    boolean pendingFlag = false;
    /**
     * Pending seek in milliseconds, built up by 10000 per fast-forward press or down by 10000 per
     * rewind press, applied one second after the last press and then reset to 0.
     */
    private int seekOffsetMs = 0;
    /**
     * Category ids whose items loadVideoList drops, but only when the loader reports a category
     * flag count above zero.
     */
    private ArrayList<String> excludedCategoryIds = new ArrayList<>();
    /**
     * All four handlers are created in onCreate and cleared with removeCallbacksAndMessages(null),
     * so each one must carry only its own kind of task or a clear would drop unrelated work.
     */
    Handler trackChangeHandler;
    Handler controlsHideHandler;
    Handler seekResetHandler;
    Handler seekHandler;
    private SharedPreferences loginPrefs;
    private SharedPreferences appLoginPrefs;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormatter;
    private String baseUrl = "";

    RelativeLayout skyLayout;
    private ArrayList<Category> categories;
    private ArrayList<Category> favoriteCategories;
    private ArrayList<Category> hiddenCategories;
    /**
     * Output list for filterExcluded, which appends to it rather than building a new list.
     */
    private ArrayList<StreamItem> filteredItems;
    private ArrayList<StreamItem> shownItems;
    public String mediaUrl;
    /**
     * List that playback, next and previous index into; player.getCurrentIndex refers to positions
     * in this list.
     */
    private ArrayList<StreamItem> activeItems;
    private ArrayList<StreamItem> recentItems;
    private ArrayList<StreamItem> pinnedItems;
    /**
     * The movie's "num" value to play on resume; it starts from the VIDEO_NUM intent extra (0 if
     * absent) and next and previous overwrite it.
     */
    private int videoNumber = 0;
    TextView noAudioText;
    TextView noSubtitleText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    SurfaceView subtitlesSurface;
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    private ArchiveDatabase archiveDatabase;

    /**
     * Keeps every item whose category id matches none of the excluded ids, appending survivors to
     * filteredItems and returning that same list; an empty id list keeps all items.
     */
    private ArrayList<StreamItem> filterExcluded(ArrayList<StreamItem> items, ArrayList<String> excludedCategoryIds) {
        boolean match;
        for (StreamItem item : items) {
            match = false;

            for (String excludedCategoryId : excludedCategoryIds) {
                // getCategoryId is the receiver of equals here, so each item needs a non-null
                // category id.
                if (item.getCategoryId().equals(excludedCategoryId)) {
                    match = true;
                    break;
                }
            }

            if (!match)
                filteredItems.add(item);
        }
        return filteredItems;
    }

    /**
     * Builds and shows the track popup: one radio button per subtitle and per audio track, the
     * current choice pre-checked, plus delay plus/minus buttons and a subtitle file browser
     * button.
     */
    @SuppressLint("ResourceType")
    private void showSubtitlePopup(final Context context) {
        // Only opens while the player is actively playing; a paused or missing player leaves the
        // press with no effect.
        if (player == null || player.mediaPlayer == null || !player.mediaPlayer.isPlaying()) {
            return;
        }
        final RadioGroup rootRadioGroup = findViewById(R.id.subtitle_radio_group);
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        View customView = layoutInflater.inflate(R.layout.subtitle_layout, rootRadioGroup);
        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(customView);
        subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // A focusable popup receives D-pad and back keys itself, so a remote can move between the
        // radio buttons.
        subtitlePopup.setFocusable(true);
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (player != null) {
                    player.refreshLayout();
                }
            }
        });
        final RelativeLayout subtitleLayout = customView.findViewById(R.id.rl_subtitle_layout);
        final RadioGroup subtitleRadioGroup = customView.findViewById(R.id.subtitle_radio_group);
        final RadioGroup audioGroup = customView.findViewById(R.id.audio_radio_group);
        noAudioText = customView.findViewById(R.id.tv_no_audio_track);
        noSubtitleText = customView.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlus = customView.findViewById(R.id.audio_delay_plus);
        audioDelayText = customView.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = customView.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlus = customView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = customView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = customView.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = customView.findViewById(R.id.bt_browse_subtitle);

        // Track choices persist as strings under the same key as their preference file name and
        // are read back here to pre-check a button.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

        audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");

        boolean noSub = true;
        boolean noAudio = true;
        // Track ids become radio button view ids, so the checked id in the listener below is the
        // track id to apply.
        if (player != null && player.subtitleTracks != null && player.subtitleTracks.length > 0) {
            noSub = false;
            for (int i = 0; i < player.subtitleTracks.length; i++) {
                RadioButton rb = new RadioButton(context);
                rb.setText(player.subtitleTracks[i].name);
                // A track id of -1 equals View.NO_ID, which a RadioGroup treats as nothing
                // checked, so it is replaced by 111111 here and mapped back to -1 when chosen.
                if (player.subtitleTracks[i].id == -1)
                    rb.setId(111111);
                else
                    rb.setId(player.subtitleTracks[i].id);
                rb.setTextSize(18);
                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setPadding(20, 10, 0, 0);
                rb.setOnFocusChangeListener(new FocusScaleListener(rb));
                // A stored "-1" matches the track whose id is -1. Checking happens before the
                // group's listener is attached further down, so restoring the saved choice neither
                // re-applies the track nor closes the popup.
                if (currentSubtitleTrack != null) {
                    if (currentSubtitleTrack.equals(String.valueOf(player.subtitleTracks[i].id))) {
                        rb.setChecked(true);
                    }
                }
                subtitleRadioGroup.addView(rb);
            }
        }

        if (player != null && player.audioTracks != null && player.audioTracks.length > 0) {
            noAudio = false;
            for (int i = 0; i < player.audioTracks.length; i++) {
                RadioButton rb = new RadioButton(context);
                rb.setText(player.audioTracks[i].name);
                if (player.audioTracks[i].id == -1)
                    rb.setId(1111111);
                else
                    rb.setId(player.audioTracks[i].id);
                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setTextSize(18);
                rb.setOnFocusChangeListener(new FocusScaleListener(rb));
                if (currentAudioTrack != null) {
                    if (currentAudioTrack.equals(String.valueOf(player.audioTracks[i].id))) {
                        rb.setChecked(true);
                    }
                }
                audioGroup.addView(rb);
            }
        }

        // The "no track" labels show only when the player has no tracks of that kind; the null
        // checks let the layout omit them.
        if (noSub) {
            if (noSubtitleText != null) {
                noSubtitleText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleText != null) {
                noSubtitleText.setVisibility(View.GONE);
            }
        }
        if (noAudio) {
            if (noAudioText != null) {
                noAudioText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioText != null) {
                noAudioText.setVisibility(View.GONE);
            }
        }

        // Fills both delay labels from the player's current delays, which also writes those delays
        // to preferences.
        refreshDelayLabel("audio");

        refreshDelayLabel("subtitle");

        // Each press moves the audio delay by 50000 player units, which refreshDelayLabel shows as
        // a 50 ms step.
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

        // Subtitle delay uses the same 50000 step as audio, shown as 50 ms per press.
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
        // A choice is saved, applied to the player at once, and the popup closes 500 ms later; the
        // sentinel id is translated back to -1 for both the saved value and the player call.
        subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);

            }

        });
        // Same flow as the subtitle group, using the audio sentinel 1111111 and the
        // currentAudioTrack preference.
        audioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }

        });

        // Tapping the popup's outer layout, outside the track lists, closes the popup.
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

        // A background drawable is set before showing; the popup's outside-touch and back
        // dismissal depend on having one on older platform versions.
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());

        subtitlePopup.showAtLocation(customView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Refreshes one delay label from the player and saves that delay as a string. The label is the
     * raw delay divided by 1000, so a delay of 100000 shows as "100 ms". Any kind other than
     * "audio" or "subtitle" sets both labels to "0 ms" without reading or saving anything.
     */
    private void refreshDelayLabel(String kind) {
        if (kind.equals("audio")) {
            String txt = player.mediaPlayer.getAudioDelay() / 1000L + "";
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            txt = txt + " ms";
            audioDelayText.setText(txt);
        } else if (kind.equals("subtitle")) {
            String txt = player.mediaPlayer.getSpuDelay() / 1000L + "";
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            txt = txt + " ms";
            subtitleDelayText.setText(txt);
        } else {
            String txt = "0 ms";
            subtitleDelayText.setText(txt);
            audioDelayText.setText(txt);
        }
    }

    /**
     * Starts the movie whose number is videoNum: looks up its list index, records index and stream
     * id in the player and preferences, sets the title as "num - name", then asks the player to
     * play it. An empty or null list does nothing.
     */
    private void playFromList(ArrayList<StreamItem> items, int videoNum) {
        if (items == null || items.size() <= 0) {
            return;
        }
        // A number that is not found falls back to index 0, so the first movie plays rather than
        // nothing.
        int index = indexOfVideoNum(items, videoNum);
        String title = items.get(index).getName();
        String num = items.get(index).getNum();
        // Stream ids are parsed as int, so a non-numeric id throws NumberFormatException here.
        int id = Integer.parseInt(items.get(index).getStreamId());
        String container = items.get(index).getContainerExtension();
        player.setCurrentIndex(index);
        if (playingVideoEditor != null) {
            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(items.get(index).getStreamId()));
            playingVideoEditor.apply();
        }
        if (playingPositionEditor != null) {
            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
            playingPositionEditor.apply();
        }
        currentVideoId = id;
        player.setTitle(num + " - " + title);
        // Unlike next and previous, this start sets seekRestorePending to true, while those paths
        // set it to false.
        player.playStream(mediaUrl, id, container, preferPause);
        player.seekRestorePending = true;
        player.isCompleted = false;
        player.retryCount = 0;
        player.retrying = false;
        // Controls are hidden once playback is requested; resumePlayback shows them again right
        // after when called from onResume.
        hideControls();
    }

    /**
     * Hides the controls 7 seconds after the call. Callers cancel first, so each interaction
     * restarts the 7-second window instead of stacking timers.
     */
    private void scheduleControlsHide() {
        controlsHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7_000);
    }

    /**
     * Clears every pending task on controlsHideHandler, keeping the controls up until the next
     * schedule.
     */
    private void cancelControlsHide() {
        controlsHideHandler.removeCallbacksAndMessages(null);
    }

    private void showPlayingControls() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPausedControls() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the current index back one and wraps from the first item to the last: with 5 items,
     * index 0 becomes 4.
     */
    private void selectPrevious() {
        int index = player.getCurrentIndex();
        if (index == 0) {
            player.setCurrentIndex(activeItems.size() - 1);
        } else {
            player.setCurrentIndex(index - 1);
        }
    }

    /**
     * Moves the current index forward one and wraps from the last item to the first: with 5 items,
     * index 4 becomes 0.
     */
    private void selectNext() {
        int index = player.getCurrentIndex();
        if (index == activeItems.size() - 1) {
            player.setCurrentIndex(0);
        } else {
            player.setCurrentIndex(index + 1);
        }
    }

    /**
     * Linear search comparing each item's parsed "num" with videoNum; returns the first match or 0
     * when none matches, so a missing number and the first item give the same result.
     */
    public int indexOfVideoNum(ArrayList<StreamItem> items, int videoNum) {
        for (int i = 0; i < items.size(); i++) {
            if (Integer.parseInt(items.get(i).getNum()) == videoNum) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Adds ms to the player's current audio delay and refreshes and saves the label; repeated
     * calls accumulate.
     */
    public void shiftAudioDelay(long ms) {
        long newDelay = player.mediaPlayer.getAudioDelay() + ms;
        player.mediaPlayer.setAudioDelay(newDelay);
        refreshDelayLabel("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }

    /**
     * On API 23 and above, returns whether external storage read permission is held. When it is
     * not, a request with code 1 is started and false is returned at once, since the user's answer
     * arrives later. Below API 23 it always returns true.
     */
    public boolean checkStoragePermission() {
        boolean isGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                isGranted = true;
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                isGranted = false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG", "Permission is granted");
            isGranted = true;
        }
        return isGranted;
    }


    /**
     * Hides the controls and the video surface and shows the status layout with the "no channel
     * found" text instead.
     */
    public void showNoChannels() {
        hideControls();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Same accumulation as shiftAudioDelay, applied to the subtitle delay.
     */
    public void shiftSubtitleDelay(long ms) {
        long newDelay = player.mediaPlayer.getSpuDelay() + ms;
        player.mediaPlayer.setSpuDelay(newDelay);
        refreshDelayLabel("subtitle");
    }

    /**
     * Loads every movie stream for category "0" into allItems and picks activeItems: the filtered
     * list when the loader reports a category flag count above zero, otherwise the full list.
     */
    public void loadVideoList() {
        int categoryFlagCount = dataLoader.getCategoryFlagCount();
        allItems = dataLoader.getChannelsByCategory("0", "movie");
        if (categoryFlagCount > 0 && allItems != null) {
            if (excludedCategoryIds != null) {
                shownItems = filterExcluded(allItems, excludedCategoryIds);
            }
            // When excludedCategoryIds is null the filter is skipped and shownItems keeps whatever
            // it held before.
            activeItems = shownItems;
        } else {
            activeItems = allItems;
        }
    }

    /**
     * Shows the top box, the control bar and the seek bar row together; hideControls hides the
     * same three views, and other code checks only one of them to decide if controls are up.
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
     * Opens a file chooser at the external storage root, but only when storage permission is
     * already held; otherwise this press only triggers the permission request.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Called after a movie is started on resume: refreshes the player layout, stretches the video
     * surface to fill its parent, hides the settings layout, shows the controls with a fresh
     * 7-second hide timer, and focuses pause if playing or play if not.
     */
    public void resumePlayback() {
        player.refreshLayout();
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(lp);
        settingsLayout.setVisibility(View.GONE);
        player.setPreferPause(preferPause);
        cancelControlsHide();
        showControls();
        scheduleControlsHide();

        if (player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }

    /**
     * Resets the saved seek time to "0" on every back press.
     */
    @Override
    public void onBackPressed() {
        if (context != null) {
            seekTimePrefs = context.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", "0");
            seekTimeEditor.apply();
        }
        // Back works in two steps: while controls are up it only hides them; a back press with
        // controls hidden leaves with a fade.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Handles all control buttons. For most buttons, a press while the control bar is hidden only
     * reveals it and restarts the hide timer; the button's action runs only when the bar is
     * already visible.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_aspect_ratio: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // Aspect ratio changes only while the media is playing; a paused player just
                    // keeps the controls up.
                    if (player.mediaPlayer.isPlaying()) {
                        player.toggleAspectRatio();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;
            // The list button shows or hides the app bar without the visible-controls check the
            // other buttons use.
            case R.id.btn_list: {
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
            }
            break;

            case R.id.exo_subtitle: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    showSubtitlePopup(context);
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;

            case R.id.exo_ffwd: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // Seeking only accumulates while playing; pending seek and overlay-hide tasks
                    // are cancelled so presses in quick succession combine.
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);

                        // Two quick presses give seekOffsetMs 20000 and the overlay reads "+20s";
                        // a net zero offset reads "0s".
                        seekOffsetMs += 10000;

                        if (seekOffsetMs > 0)
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        else
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");

                        seekOverlay.setVisibility(View.VISIBLE);

                        // The seek runs one second after the last press, then the overlay hides
                        // after three more seconds unless another press cancels it first.
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Forward seeks are not clamped to the media length, unlike the
                                // rewind path, which stops at 0.
                                player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
                                seekOffsetMs = 0;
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
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;
            case R.id.exo_next: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer != null) {
                        nextButton.requestFocus();
                        // Clearing trackChangeHandler makes rapid presses start only the last
                        // selected movie, while the title follows each press immediately.
                        trackChangeHandler.removeCallbacksAndMessages(null);
                        switchingTrack = true;
                        selectNext();
                        final int index = player.getCurrentIndex();
                        if (activeItems != null) {
                            // The index guard skips the update when the player's index is past the
                            // end of activeItems.
                            if (index <= activeItems.size() - 1) {
                                String title = activeItems.get(index).getName();
                                String num = activeItems.get(index).getNum();
                                videoNumber = Integer.parseInt(num);

                                player.setTitle(num + " - " + title);

                                // The actual stream start waits 1500 ms; a further next or
                                // previous press in that window replaces it. A pending start is
                                // also dropped by onStop.
                                trackChangeHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        player.playStream(mediaUrl, Integer.parseInt(activeItems.get(index).getStreamId()), activeItems.get(index).getContainerExtension(), preferPause);
                                        player.seekRestorePending = false;
                                        player.isCompleted = false;
                                        player.retryCount = 0;
                                        player.retrying = false;
                                    }
                                }, 1500);
                                // The stream id and list position are saved at selection time,
                                // before the delayed start runs, so a stop within 1.5 seconds
                                // still records the new choice.
                                currentVideoId = Integer.parseInt(activeItems.get(index).getStreamId());
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(activeItems.get(index).getStreamId()));
                                    playingVideoEditor.apply();
                                }

                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                    playingPositionEditor.apply();
                                }
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;
            case R.id.exo_pause: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // Pauses and swaps to the play button, moving focus there so a second select
                    // press resumes.
                    if (player.mediaPlayer != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPausedControls();
                        playButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;
            case R.id.exo_play: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    // Resumes playback and swaps back to the pause button with focus on it.
                    if (player.mediaPlayer != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPlayingControls();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;
            case R.id.exo_prev: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer != null) {
                        prevButton.requestFocus();
                        // Mirrors the next button but moves backwards with wrap-around through
                        // selectPrevious.
                        trackChangeHandler.removeCallbacksAndMessages(null);
                        selectPrevious();
                        switchingTrack = true;
                        final int index = player.getCurrentIndex();
                        if (activeItems != null) {
                            if (index >= 0 && index <= activeItems.size() - 1) {
                                String title = activeItems.get(index).getName();
                                String num = activeItems.get(index).getNum();
                                videoNumber = Integer.parseInt(num);

                                player.setTitle(num + " - " + title);

                                trackChangeHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        player.playStream(mediaUrl, Integer.parseInt(activeItems.get(index).getStreamId()), activeItems.get(index).getContainerExtension(), preferPause);
                                        player.seekRestorePending = false;
                                        player.isCompleted = false;
                                        player.retryCount = 0;
                                        player.retrying = false;
                                    }
                                }, 1500);
                                currentVideoId = Integer.parseInt(activeItems.get(index).getStreamId());
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(activeItems.get(index).getStreamId()));
                                    playingVideoEditor.apply();
                                }

                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                                    playingPositionEditor.apply();
                                }
                            }
                        }
                    }
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;
            case R.id.exo_rew: {
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        seekResetHandler.removeCallbacksAndMessages(null);

                        // Two quick presses make seekOffsetMs -20000 and the overlay reads "-20s";
                        // the minus comes from the negative number itself.
                        seekOffsetMs -= 10000;

                        if (seekOffsetMs > 0)
                            seekOverlayText.setText("+" + seekOffsetMs / 1000 + "s");
                        else
                            seekOverlayText.setText(seekOffsetMs / 1000 + "s");

                        seekOverlay.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The target is clamped at the start: at 5000 ms with an offset of
                                // -10000 the player is set to 0 instead of -5000.
                                if (player.mediaPlayer.getTime() + seekOffsetMs > 0)
                                    player.mediaPlayer.setTime(player.mediaPlayer.getTime() + seekOffsetMs);
                                else
                                    player.mediaPlayer.setTime(0);
                                seekOffsetMs = 0;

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
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up preferences, the base stream URL, handlers, views, the player and click listeners,
     * then loads the movie list; playback itself starts in onResume.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        context = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        appLoginPrefs = context.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = context.getSharedPreferences("allowedFormat", MODE_PRIVATE);

        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();

        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();

        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String serverPort = loginPrefs.getString("serverPort", "");
        videoNumber = getIntent().getIntExtra("VIDEO_NUM", 0);
        // The base URL is assembled from the stored server, port and login fields plus a "/movie/"
        // path, and then passed through UrlUtils.formatUrl to give mediaUrl.
        baseUrl = "http://" + serverUrl + ":" + serverPort + "/movie/" + username + "/" + password + "/";
        mediaUrl = UrlUtils.formatUrl(baseUrl);
        dataLoader = new ArchiveDataLoader(this);
        archiveDatabase = new ArchiveDatabase(context);
        // All four handlers are bound to the main thread here, so their delayed tasks may touch
        // views directly.
        trackChangeHandler = new Handler();
        controlsHideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();
        loadingBar = findViewById(R.id.progressBar);
        seekBarTimeLayout = findViewById(R.id.ll_seekbar_time);
        movieList = findViewById(R.id.my_recycler_view);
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
        subtitlesSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();
        // The player draws video on videoSurface and subtitles on subtitlesSurface and drives the
        // seek bar and display text given here.
        player = new VlcPlayer2(this, videoSurface, surfaceHolder, displayText, seekBar, subtitlesSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);

        appBar.requestFocusFromTouch();

        timeFormatPrefs = context.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String currentTimeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(currentTimeFormat);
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
        aspectButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectButton != null) {
            aspectButton.setOnClickListener(this);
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
        categories = new ArrayList<>();
        favoriteCategories = new ArrayList<>();
        hiddenCategories = new ArrayList<>();
        // These lists must exist before loadVideoList, since filterExcluded appends into
        // filteredItems.
        filteredItems = new ArrayList<>();
        shownItems = new ArrayList<>();
        activeItems = new ArrayList<>();
        recentItems = new ArrayList<>();
        pinnedItems = new ArrayList<>();
        itemBuffer = new ArrayList<>();
        loadVideoList();
        // Starting the activity resets the saved seek time to "0".
        seekTimePrefs = context.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();

    }

    /**
     * release is also called in onStop, so by this point the player may already have been released
     * once.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    /**
     * Channel up and down reveal the controls first and then click next or previous; because the
     * controls are now visible, the visibility check in onClick passes and the action runs on the
     * first press.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();
            }
            break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
            }
            break;
            default: {
                // Other keys, including D-pad moves, fall through to default handling on key down,
                // which is where focus moves.
                result = super.onKeyDown(keyCode, event);
            }
            break;
        }
        return result;
    }

    /**
     * Most remote keys act on key up. D-pad up and down trigger next and previous, select toggles
     * the controls, and media keys play, pause and seek through the same paths as the buttons.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean result = true;
        boolean isFirstPress = false;
        // A repeat count of 0 marks the first event of a press; play/pause keys use it so only a
        // single press can start playback.
        if (event.getRepeatCount() == 0) {
            isFirstPress = true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_next).performClick();

            }
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_prev).performClick();
            }
            break;
            // Left and right only restart the hide timer, keeping the controls up while focus
            // moves between buttons.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelControlsHide();
                scheduleControlsHide();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // Select hides the controls when they are up; otherwise it shows them and focuses
                // the button that matches the current state.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    if (player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                // Toggles: a first press while paused starts playback; any other case, including a
                // repeat event, pauses.
                if (isFirstPress && !player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.play();
                    showPlayingControls();
                    pauseButton.requestFocus();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.pause();
                    showPausedControls();
                    playButton.requestFocus();
                }
            }
            break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                // Stop is handled like pause and only acts on a first press while playing.
                if (isFirstPress && player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.pause();
                    showPausedControls();
                    playButton.requestFocus();
                }
            }
            break;
            // Rewind keys reveal the controls and click the rewind button, so the 10-second
            // accumulation and delayed seek apply.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_rew).performClick();
            }
            break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD: {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                findViewById(R.id.exo_ffwd).performClick();
            }
            break;
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                if (isFirstPress && !player.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    player.mediaPlayer.play();
                    showPlayingControls();
                    pauseButton.requestFocus();
                }
            }
            break;
            default: {
                result = super.onKeyUp(keyCode, event);
            }
            break;
        }
        return result;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each resume restarts the current movie: an empty list plays an empty stream and shows the
     * no-channels status, otherwise the movie numbered videoNumber starts. The control overlay is
     * refreshed afterwards.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.refreshLayout();
            if (activeItems == null || activeItems.size() == 0) {
                player.playStream("", 0, "", preferPause);
                showNoChannels();
            } else {
                playFromList(activeItems, videoNumber);
            }
            resumePlayback();
        }
    }

    @Override
    protected void onStop() {
        if (player != null) {
            // A pending next or previous is dropped; onResume plays the movie it picked.
            trackChangeHandler.removeCallbacksAndMessages(null);
            // The playback time is stored as a string under currentSeekTime; back presses and
            // onCreate reset it to "0".
            long currentPosition = player.mediaPlayer.getTime();
            seekTimePrefs = context.getSharedPreferences("currentSeekTime", MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(currentPosition));
            seekTimeEditor.apply();
            // Releasing here means every return from the background goes through onResume to start
            // the stream again.
            player.release();
        }
        super.onStop();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
    }

    /**
     * Flips a view only between GONE and VISIBLE; an INVISIBLE view is left unchanged.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Focus feedback for the track radio buttons: the focused button grows to 107% over 150 ms,
     * and it shrinks back to normal size when focus leaves.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        /**
         * Each call starts a new 150 ms animator from the current scale, so quick focus changes
         * blend instead of jumping.
         */
        private void animateX(float newScale) {
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", newScale);
            scaleX.setDuration(150);
            scaleX.start();
        }

        private void animateY(float newScale) {
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", newScale);
            scaleY.setDuration(150);
            scaleY.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                animateX(1.07f);
                animateY(1.07f);
            } else {
                animateX(1.0f);
                animateY(1.0f);
            }

        }

    }
}
