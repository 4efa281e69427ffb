/*
 * Runs a live-channel screen that plays one stream in a video box beside a channel list and a
 * program guide, with a full-screen mode. onCreate builds the stream base URL from saved login
 * preferences and builds the category navigation list; onResume loads the chosen category's
 * channels and plays the saved or first one. List clicks, prev/next buttons, channel keys and
 * typed numbers all start playback, post a program-info refresh after 300 ms and a guide reload
 * after 500 ms, and save the stream id to preferences. onStop releases the player and clears the
 * list, so onResume rebuilds both.
 */
package com.brivetor.tvlatinauk.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.brivetor.tvlatinauk.model.database.ArchiveDataLoader;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.brivetor.tvlatinauk.model.database.CategoryFlag;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.FavouriteEntry;
import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.miscelleneious.common.AppState;
import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.view.activity.NewDashboardActivity;
import com.brivetor.tvlatinauk.view.activity.SettingsActivity;
import com.brivetor.tvlatinauk.view.adapter.ChannelListAdapter;
import com.brivetor.tvlatinauk.view.player.VlcVideoPlayer;
import com.usastreamstvv.streams.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NSTVLCPlayerSkyActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SurfaceHolder.Callback, View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    /**
     * Read only when a recording is requested from the long-press menu; its "downloadStatus" value
     * decides whether a new recording starts or the in-progress handler runs instead.
     */
    private static SharedPreferences downloadStatusPrefs;
    /**
     * Supplies the pattern for timeFormatter in onCreate; every guide row and now/next time on
     * screen is formatted with that one formatter.
     */
    private static SharedPreferences timeFormatPrefs;
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    ProgressBar nowProgramBar;
    ProgressBar listLoader;
    public RelativeLayout middleLayout;
    public ListView channelList;
    /**
     * Raw result of the All-category query in showAllCategoryChannels, before any hidden
     * categories are removed from it.
     */
    public ArrayList<StreamItem> allStreams;
    /**
     * Replaced with a fresh empty list each time favourites are shown, and swapped for the loaded
     * items only when at least one channel resolves, so an empty favourites view gets an empty
     * list rather than null.
     */
    public ArrayList<StreamItem> favouriteStreams;
    ArchiveDataLoader repository;
    ChannelListAdapter channelAdapter;
    public String allowedFormat;
    public RelativeLayout categoriesLayout;
    public TextView categoryLabel;
    RecyclerView categoryRecyclerView;
    ProgressBar loaderBar;
    Toolbar toolbar;
    SearchView searchView;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    public Context activityContext;
    LinearLayout noGuideLayout;
    LinearLayout epgLoaderLayout;
    /**
     * Guide id of the stream playStreamAt started; the delayed guide reload reads this field when
     * it runs, not when it is posted, so a later change before the 500 ms pass wins.
     */
    public String currentEpgChannelId;
    /**
     * Id of the stream last started. A list click compares against it to choose between switching
     * channel and entering full screen, and playStreamAt uses it to find the same channel again
     * after the list is rebuilt.
     */
    public int playingStreamId;
    TextView dateText;
    TextView timeText;
    TextView videoWidthText;
    TextView videoHeightText;
    TextView videoMarginRightText;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlusButton;
    View audioDelayMinusButton;
    TextView audioDelayText;
    View subtitleDelayPlusButton;
    View subtitleDelayMinusButton;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    /**
     * Each handler owns one kind of delayed work, so removeCallbacksAndMessages(null) on one
     * cancels only that kind: channel switches from prev/next, the 7-second control hide, guide
     * reloads, program-info refreshes, and the typed-number timeout.
     */
    Handler channelSwitchHandler;
    Handler controlsHideHandler;
    Handler epgHandler;
    Handler playbackHandler;
    Handler numberJumpHandler;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    /**
     * Digits of the last completed number jump; exitFullscreen uses it to select that channel in
     * the reloaded list. It is read only after jumpSelectPending is set, which happens after this
     * field is assigned.
     */
    String channelNumberInput;
    RelativeLayout settingsLayout;
    RelativeLayout playerLayout;
    LinearLayout hideLayoutOne;
    LinearLayout hideLayoutFour;
    RelativeLayout hideLayoutFive;
    RelativeLayout hideLayoutSix;
    RelativeLayout footerInfoLayout;
    RelativeLayout videoBoxLayout;
    TextView epg1DateText;
    TextView epg2DateText;
    TextView epg3DateText;
    TextView epg4DateText;
    TextView epg1ProgramText;
    TextView epg2ProgramText;
    TextView epg3ProgramText;
    TextView epg4ProgramText;
    LinearLayout epg1Layout;
    LinearLayout epg2Layout;
    LinearLayout epg3Layout;
    LinearLayout epg4Layout;
    /**
     * Formatted base URL passed with each stream id to the player and the recorder; built once in
     * onCreate and not changed afterwards.
     */
    public String streamBaseUrl;
    private ArrayList<StreamItem> categoryStreams;
    private ArrayList<StreamItem> pendingStreams;
    private ArrayList<StreamItem> extraStreams;
    /**
     * Categories from the repository. When no category is hidden, All and Favourites are inserted
     * at its front and it becomes navigationCategories itself.
     */
    private ArrayList<Category> categories;
    private ArrayList<CategoryFlag> categoryFlags;
    private ArrayList<FavouriteEntry> favouriteEntries;
    private ArchiveDatabase favouritesStore;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences.Editor playingPositionEditor;
    private PopupWindow subtitlePopup;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences.Editor audioDelayEditor;
    private TextView playerOverlayText;
    Menu optionsMenu;
    MenuItem searchMenuItem;
    private SharedPreferences loginPrefs;
    private SharedPreferences epgPrefs;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SimpleDateFormat timeFormatter;
    private AppCompatImageView categoryBackButton;
    private AppCompatImageView categoryForwardButton;
    /**
     * Collects the categories that pass excludeHiddenCategories. It is the same list object that
     * onCreate later stores in navigationCategories, so the All and Favourites entries inserted
     * into it appear in navigation.
     */
    private ArrayList<Category> visibleCategories;
    private ArrayList<Category> filteredCategories;
    /**
     * Ordered list that categoryIndex walks: All at 0, Favourites at 1, then the repository
     * categories, with the uncategorised entry last when it exists.
     */
    private ArrayList<Category> navigationCategories;
    private ArrayList<Category> spareCategories;
    /**
     * Collects the streams that pass excludeHiddenStreams; currentStreams may be this same list,
     * so the clear at the start of each show method empties both at once.
     */
    private ArrayList<StreamItem> visibleChannels;
    private ArrayList<StreamItem> filteredStreams;
    /**
     * Channels of the category on screen. Prev/next, number-jump selection and unfiltered list
     * clicks index into it, and the player's last position is an index into it.
     */
    private ArrayList<StreamItem> currentStreams;
    private ArrayList<StreamItem> unusedStreams;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    VlcVideoPlayer vlcPlayer;
    /**
     * Runs the clock from onCreate until onDestroy interrupts it.
     */
    Thread ticker;
    /**
     * The search box's one watcher, replaced when the channel list is set again.
     */
    TextWatcher searchWatcher;
    SurfaceHolder surfaceHolder;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    LinearLayout videoStatusLayout;
    TextView videoStatusText;
    TextView displayText;
    SeekBar seekBar;
    public EditText searchEditText;
    public ImageView channelLogo;
    public TextView currentProgramText;
    public TextView currentTimeText;
    public TextView nextProgramText;
    public TextView nextProgramTimeText;
    public LinearLayout seekbarTimeLayout;
    boolean isBusy = false;
    /**
     * Becomes false after Up is pressed while the toolbar holds focus. Left and Right change
     * category only while it is true; Down sets it back, collapsing the search first, and returns
     * focus to the list.
     */
    boolean listFocused = true;
    /**
     * Set by collapseSearch so that the single query-text change caused by collapsing the search
     * view is ignored instead of refiltering the channel list.
     */
    boolean suppressSearchFilter = false;
    /**
     * True while setChannelList shows the no-record text for an empty list; collapseSearch keeps
     * that text visible in that case instead of hiding it.
     */
    boolean noRecordShown = false;
    public boolean resumeOnStart = true;
    public long overlayTimeout = 2500L;
    public boolean controlsEnabled = true;
    /**
     * Position in navigationCategories of the category on screen; selectPreviousCategory and
     * selectNextCategory wrap it at both ends.
     */
    private int categoryIndex = 0;
    /**
     * Category ids whose repository flag equals "1"; loadHiddenCategoryIds appends to this same
     * list on each call rather than building a new one.
     */
    private ArrayList<String> hiddenCategoryIds = new ArrayList<>();
    /**
     * Result of the last updateProgramInfo: true when no entry airing now with a title and time
     * left was found, which makes the panel show its no-program text.
     */
    public boolean epgMissing = true;
    /**
     * True while the video fills the screen. Many key handlers act only in this mode, and it is
     * stored in the player's paused flag so it survives onStop and is read back by playStreamAt.
     */
    public boolean fullscreenMode = false;
    /**
     * Set when prev/next or a number jump changes channel in full screen; exitFullscreen then
     * reloads the All or Favourites list and moves the list selection to the new channel before
     * clearing it.
     */
    public boolean channelSelectPending = false;
    /**
     * Set only by a number jump; tells exitFullscreen to select the row by channelNumberInput
     * rather than by the saved list position.
     */
    public boolean jumpSelectPending = false;
    public boolean selectionEnabled = true;
    /**
     * Id of the category on screen: "0" All, "-1" Favourites, "-2" uncategorised, otherwise a
     * repository id. onResume and exitFullscreen branch on it to decide which list to load.
     */
    String selectedCategoryId = "";
    String selectedCategoryName = "";
    /**
     * Index into currentStreams of the playing channel, set by playStreamAt and by list clicks.
     */
    private int currentStreamIndex = 0;
    /**
     * Digits typed so far in a number jump; emptied when the 3-second timeout runs so the next
     * digit starts a new number.
     */
    StringBuilder channelNumberBuffer = new StringBuilder();
    /**
     * Stream count of the "-2" category, read in onCreate; the uncategorised entry is added to the
     * categories only when this is above 0.
     */
    int uncategorizedCount = -1;
    /**
     * Set after playStreamAt moves focus to the list so that the next item-selected event, such as
     * one caused by that focus change, does not start a second guide reload.
     */
    private Boolean skipNextSelection = false;
    /**
     * Unformatted base URL built in onCreate and passed through UrlUtils.formatUrl to produce
     * streamBaseUrl.
     */
    private String rawStreamUrl = "";

    /**
     * Appends each category whose id matches none of the hidden ids to the visibleCategories field
     * and returns that field, leaving the input list untouched. Since it appends, anything the
     * field already held stays at its front; onCreate calls it on a freshly created list. Example:
     * categories A, B, C with B hidden give [A, C].
     */
    private ArrayList<Category> excludeHiddenCategories(ArrayList<Category> categoryList, ArrayList<String> hiddenCategoryIds) {
        for (Category category : categoryList) {
            boolean isHidden = false;
            for (String hiddenId : hiddenCategoryIds) {
                if (category.getCategoryId().equals(hiddenId)) {
                    isHidden = true;
                    break;
                }
            }
            if (!isHidden) {
                visibleCategories.add(category);
            }
        }
        return visibleCategories;
    }

    /**
     * Opens a full-size popup listing the playing media's subtitle and audio tracks as radio
     * buttons, with plus and minus controls for each track type's delay and a button to browse for
     * a subtitle file. Choosing a track saves its id to preferences, applies it to the player, and
     * closes the popup half a second later. Reached only from the subtitle control button.
     */
    @SuppressLint("ResourceType")
    private void showTrackSelectionPopup(Context context) {
        // The popup lists tracks of the running media, so nothing opens unless the player and its
        // media player exist and playback is running.
        if (vlcPlayer != null && vlcPlayer.mediaPlayer != null) {
            if (vlcPlayer.mediaPlayer.isPlaying()) {
                RadioGroup inflateParent = findViewById(R.id.subtitle_radio_group);
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert layoutInflater != null;
                View popupView = layoutInflater.inflate(R.layout.subtitle_layout, inflateParent);
                subtitlePopup = new PopupWindow(context);
                subtitlePopup.setContentView(popupView);
                subtitlePopup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
                subtitlePopup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
                // Focusable so that remote-control focus can move into the radio buttons and Back
                // dismisses the popup.
                subtitlePopup.setFocusable(true);
                // On every dismissal, whether by a track choice, a tap on the outer layout or
                // Back, the player's hideSystemUi runs again.
                subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (vlcPlayer != null) {
                            vlcPlayer.hideSystemUi();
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
                // Saved track ids, stored as strings by earlier choices in this popup; each is
                // compared with every track id to pre-check the matching button.
                subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", MODE_PRIVATE);
                String subtitleTrackPref = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
                audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
                String audioTrackPref = audioTrackPrefs.getString("currentAudioTrack", "");
                boolean hasSubtitleTrack = false;
                boolean hasAudioTrack = false;
                // Track lists come from static arrays on VlcVideoPlayer; a null or empty array
                // adds no buttons and leaves the matching no-track text visible below.
                if (vlcPlayer != null && VlcVideoPlayer.subtitleTracks != null && VlcVideoPlayer.subtitleTracks.length > 0) {
                    hasSubtitleTrack = true;
                    for (int i = 0; i < VlcVideoPlayer.subtitleTracks.length; i++) {
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(VlcVideoPlayer.subtitleTracks[i].name);
                        // A track id of -1 equals View.NO_ID, so it cannot identify the button; it
                        // is swapped for 111111 here and mapped back to -1 when checked. Audio
                        // uses 1111111 so the two sentinels differ.
                        if (VlcVideoPlayer.subtitleTracks[i].id == -1) {
                            radioButton.setId(111111);
                        } else {
                            radioButton.setId(VlcVideoPlayer.subtitleTracks[i].id);
                        }
                        radioButton.setTextSize(18);
                        radioButton.setTextColor(getResources().getColor(R.color.black));
                        radioButton.setPadding(10, 10, 15, 10);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                        // Checked before the group's change listener is attached further down, so
                        // restoring the saved choice neither re-applies the track nor dismisses
                        // the popup.
                        if (subtitleTrackPref != null && subtitleTrackPref.equals(String.valueOf(VlcVideoPlayer.subtitleTracks[i].id))) {
                            radioButton.setChecked(true);
                        }
                        subtitleRadioGroup.addView(radioButton);
                    }
                }
                if (vlcPlayer != null && VlcVideoPlayer.audioTracks != null && VlcVideoPlayer.audioTracks.length > 0) {
                    hasAudioTrack = true;
                    for (int i = 0; i < VlcVideoPlayer.audioTracks.length; i++) {
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setText(VlcVideoPlayer.audioTracks[i].name);
                        if (VlcVideoPlayer.audioTracks[i].id == -1) {
                            radioButton.setId(1111111);
                        } else {
                            radioButton.setId(VlcVideoPlayer.audioTracks[i].id);
                        }
                        radioButton.setTextColor(getResources().getColor(R.color.black));
                        radioButton.setTextSize(18);
                        radioButton.setPadding(10, 10, 15, 10);
                        radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                        if (audioTrackPref != null && audioTrackPref.equals(String.valueOf(VlcVideoPlayer.audioTracks[i].id))) {
                            radioButton.setChecked(true);
                        }
                        audioRadioGroup.addView(radioButton);
                    }
                }
                // Shows the empty-state text for whichever list received no buttons and hides it
                // for a list that has tracks.
                if (!hasSubtitleTrack) {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noSubtitleTrackText != null) {
                        noSubtitleTrackText.setVisibility(View.GONE);
                    }
                }
                if (!hasAudioTrack) {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noAudioTrackText != null) {
                        noAudioTrackText.setVisibility(View.GONE);
                    }
                }
                // Fills both delay labels from the player's current values before the buttons can
                // change them.
                refreshDelayLabels("audio");
                refreshDelayLabels("subtitle");
                // Each press shifts the delay by 50000 in the player's units; refreshDelayLabels
                // divides by 1000, so one press moves the label by 50 ms.
                audioDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjustAudioDelay(50000);
                    }
                });
                audioDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjustAudioDelay(-50000);
                    }
                });
                subtitleDelayPlusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjustSubtitleDelay(50000);
                    }
                });
                subtitleDelayMinusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        adjustSubtitleDelay(-50000);
                    }
                });
                subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        // The choice is saved before the track is applied, so the next popup
                        // pre-checks it; the popup closes 500 ms after the change.
                        subtitleTrackEditor = subtitleTrackPrefs.edit();
                        if (checkedId == 111111) {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                            vlcPlayer.setSubtitleTrack(-1);
                        } else {
                            subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                            vlcPlayer.setSubtitleTrack(checkedId);
                        }
                        subtitleTrackEditor.apply();

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);
                    }
                });
                audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        audioTrackEditor = audioTrackPrefs.edit();
                        if (checkedId == 1111111) {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                            vlcPlayer.setAudioTrack(-1);
                        } else {
                            audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                            vlcPlayer.setAudioTrack(checkedId);
                        }
                        audioTrackEditor.apply();

                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                subtitlePopup.dismiss();
                            }
                        }, 500);
                    }
                });
                // Tapping the popup's outer layout closes it without changing any track.
                subtitleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        subtitlePopup.dismiss();
                    }
                });
                // Opens the subtitle file chooser, which needs storage read permission first.
                browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSubtitleBrowser();
                    }
                });
                subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
                subtitlePopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * Adds delta to the player's current audio delay and refreshes the label, which also saves the
     * new value. Example: a delay of 100000 and a delta of -50000 leave 50000, shown as 50 ms.
     */
    public void adjustAudioDelay(long delta) {
        long audioDelay = vlcPlayer.mediaPlayer.getAudioDelay() + delta;
        vlcPlayer.mediaPlayer.setAudioDelay(audioDelay);
        refreshDelayLabels("audio");
    }

    /**
     * Same as adjustAudioDelay for the subtitle (spu) delay; the label refresh also saves the new
     * value to its own preference file.
     */
    public void adjustSubtitleDelay(long delta) {
        long subtitleDelay = vlcPlayer.mediaPlayer.getSpuDelay() + delta;
        vlcPlayer.mediaPlayer.setSpuDelay(subtitleDelay);
        refreshDelayLabels("subtitle");
    }

    /**
     * Reads the delay back from the player rather than trusting the requested value, shows it
     * divided by 1000 with an ms suffix, and saves the raw value under a preference named for the
     * track type. Integer division drops the remainder: 75500 shows as 75 ms. Any type other than
     * "audio" or "subtitle" resets both labels to 0 ms without touching the player or preferences.
     */
    private void refreshDelayLabels(String trackType) {
        if (trackType.equals("audio")) {
            String audioDelay = vlcPlayer.mediaPlayer.getAudioDelay() / 1000 + "";
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(audioDelay + " ms");
        } else if (trackType.equals("subtitle")) {
            String subtitleDelay = vlcPlayer.mediaPlayer.getSpuDelay() / 1000 + "";
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            subtitleDelayText.setText(subtitleDelay + " ms");
        } else {
            subtitleDelayText.setText("0 ms");
            audioDelayText.setText("0 ms");
        }
    }

    /**
     * Fills up to four guide rows: the entry airing now and the next three after it in repository
     * order. Every row, the no-guide message and the loader are hidden first, so a row shows only
     * if filled on this call. A null or empty id, no repository, no guide data or no entry airing
     * now all end with only the no-guide message shown. Example: five entries with the current one
     * at index 2 fill rows 1 to 3 from indexes 2, 3 and 4; row 4 stays hidden.
     */
    private void loadEpgForChannel(String epg_id) {
        epg1Layout.setVisibility(View.GONE);
        epg2Layout.setVisibility(View.GONE);
        epg3Layout.setVisibility(View.GONE);
        epg4Layout.setVisibility(View.GONE);
        noGuideLayout.setVisibility(View.GONE);
        epgLoaderLayout.setVisibility(View.GONE);
        boolean foundNow = false;
        if (epg_id != null && !epg_id.equals("")) {
            if (repository != null) {
                ArrayList<EpgEntry> epgList = repository.getEpg(epg_id);
                if (epgList != null) {
                    for (int i = 0; i < epgList.size(); i++) {
                        String startValue = epgList.get(i).getStart();
                        String endValue = epgList.get(i).getStop();
                        String epgTitle = epgList.get(i).getTitle();
                        Long epgStart = UrlUtils.parseEpgTime(startValue);
                        Long epgEnd = UrlUtils.parseEpgTime(endValue);
                        // Only the first entry that UrlUtils treats as airing now is used; the
                        // loop breaks right after filling the rows from it.
                        boolean nowShowing = UrlUtils.isCurrentProgram(epgStart, epgEnd, activityContext);
                        if (nowShowing) {
                            epg1DateText.setText(timeFormatter.format(epgStart) + " - " + timeFormatter.format(epgEnd));
                            epg1ProgramText.setText(epgTitle);
                            epg1ProgramText.setSelected(true);
                            epg1Layout.setVisibility(View.VISIBLE);
                            // Each following row is bounds-checked, so a current entry near the
                            // end of the list fills fewer rows.
                            if (i + 1 < epgList.size()) {
                                String nextStartValue = epgList.get(i + 1).getStart();
                                String nextEndValue = epgList.get(i + 1).getStop();
                                String nextTitle = epgList.get(i + 1).getTitle();
                                Long nextStart = UrlUtils.parseEpgTime(nextStartValue);
                                Long nextEnd = UrlUtils.parseEpgTime(nextEndValue);
                                epg2DateText.setText(timeFormatter.format(nextStart) + " - " + timeFormatter.format(nextEnd));
                                epg2ProgramText.setText(nextTitle);
                                epg2ProgramText.setSelected(true);
                                epg2Layout.setVisibility(View.VISIBLE);
                            }
                            if (i + 2 < epgList.size()) {
                                String nextStartValue = epgList.get(i + 2).getStart();
                                String nextEndValue = epgList.get(i + 2).getStop();
                                String nextTitle = epgList.get(i + 2).getTitle();
                                Long nextStart = UrlUtils.parseEpgTime(nextStartValue);
                                Long nextEnd = UrlUtils.parseEpgTime(nextEndValue);
                                epg3DateText.setText(timeFormatter.format(nextStart) + " - " + timeFormatter.format(nextEnd));
                                epg3ProgramText.setText(nextTitle);
                                epg3ProgramText.setSelected(true);
                                epg3Layout.setVisibility(View.VISIBLE);
                            }
                            if (i + 3 < epgList.size()) {
                                String nextStartValue = epgList.get(i + 3).getStart();
                                String nextEndValue = epgList.get(i + 3).getStop();
                                String nextTitle = epgList.get(i + 3).getTitle();
                                Long nextStart = UrlUtils.parseEpgTime(nextStartValue);
                                Long nextEnd = UrlUtils.parseEpgTime(nextEndValue);
                                epg4DateText.setText(timeFormatter.format(nextStart) + " - " + timeFormatter.format(nextEnd));
                                epg4ProgramText.setText(nextTitle);
                                epg4ProgramText.setSelected(true);
                                epg4Layout.setVisibility(View.VISIBLE);
                            }
                            foundNow = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!foundNow) {
            noGuideLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the stream as a "live" favourite under its category, redraws the list and shows a
     * toast of the channel name followed by the added-to-favourites string. Does nothing when the
     * context, adapter or favourites store is missing.
     */
    private void addFavourite(String categoryId, int streamId, String channelName) {
        if (activityContext != null && channelAdapter != null && favouritesStore != null) {
            FavouriteEntry favouriteEntry = new FavouriteEntry();
            favouriteEntry.setCategoryId(categoryId);
            favouriteEntry.setStreamId(streamId);
            favouritesStore.addToFavourite(favouriteEntry, "live");
            channelAdapter.notifyDataSetChanged();
            UrlUtils.showToast(activityContext, channelName + getResources().getString(R.string.add_fav));
        }
    }

    /**
     * Appends each stream whose category is not hidden to the visibleChannels field and returns
     * that field. showAllCategoryChannels clears visibleChannels first, so the result holds only
     * this call's streams.
     */
    private ArrayList<StreamItem> excludeHiddenStreams(ArrayList<StreamItem> streamItems, ArrayList<String> hiddenCategoryIds) {
        for (StreamItem streamItem : streamItems) {
            boolean isHidden = false;
            for (String hiddenId : hiddenCategoryIds) {
                if (streamItem.getCategoryId().equals(hiddenId)) {
                    isHidden = true;
                    break;
                }
            }
            if (!isHidden) {
                visibleChannels.add(streamItem);
            }
        }
        return visibleChannels;
    }

    /**
     * Deletes the "live" favourite for this stream and category, redraws the list and shows a
     * toast of the name followed by the removed-from-favourites string; skipped when the context,
     * adapter or store is missing.
     */
    private void removeFavourite(String categoryId, int streamId, String channelName) {
        if (activityContext != null && channelAdapter != null && favouritesStore != null) {
            favouritesStore.deleteFavourite(streamId, categoryId, "live");
            channelAdapter.notifyDataSetChanged();
            UrlUtils.showToast(activityContext, channelName + getResources().getString(R.string.rem_fav));
        }
    }

    // Plays the channel that was playing at its place in the list, or the list's first channel
    // when the list does not hold it, as on the first start.
    private void playStreamAt(ArrayList<StreamItem> streamItems) {
        if (streamItems != null && streamItems.size() > 0) {
            // The loop has no break, so if several rows carry the playing id the last one wins; no
            // match leaves index 0. Example: playingStreamId 42 found at rows 3 and 7 selects row
            // 7.
            currentStreamIndex = 0;
            for (int i = 0; i < streamItems.size(); i++) {
                if (Integer.parseInt(streamItems.get(i).getStreamId()) == playingStreamId) {
                    currentStreamIndex = i;
                }
            }
            int channelNumber = Integer.parseInt(streamItems.get(currentStreamIndex).getNum());
            String channelName = streamItems.get(currentStreamIndex).getName();
            int streamId = Integer.parseInt(streamItems.get(currentStreamIndex).getStreamId());
            final String epgChannelId = streamItems.get(currentStreamIndex).getEpgChannelId();
            final String logoUrl = streamItems.get(currentStreamIndex).getStreamIcon();
            // Prev and next step from the player's last position, so it must index this same list.
            vlcPlayer.setLastPosition(currentStreamIndex);
            // The saved id and row let exitFullscreen restore the list selection to the playing
            // channel.
            if (playingVideoEditor != null) {
                playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(streamItems.get(currentStreamIndex).getStreamId()));
                playingVideoEditor.apply();
            }
            if (playingPositionEditor != null) {
                playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(currentStreamIndex));
                playingPositionEditor.apply();
            }
            playingStreamId = streamId;
            currentEpgChannelId = epgChannelId;
            vlcPlayer.setTitle(channelNumber + " - " + channelName);
            // The player's paused flag holds the full-screen state written by enterFullscreen,
            // exitFullscreen and onStop, so a stream resumed after onStop reopens in the same
            // mode.
            if (vlcPlayer.getPaused()) {
                fullscreenMode = vlcPlayer.getPaused();
            } else {
                fullscreenMode = false;
            }
            vlcPlayer.cancelPendingHide();
            vlcPlayer.startPlayback(streamBaseUrl, streamId, allowedFormat, fullscreenMode);
            vlcPlayer.retryCount = 0;
            vlcPlayer.retrying = false;
            // Drops any program-info refresh still pending for a previous channel before posting
            // the one for this channel.
            playbackHandler.removeCallbacksAndMessages(null);
            showLoadingProgramInfo();
            // Program info loads 300 ms later and the guide 500 ms later; until then the panel
            // shows its loading text and the guide its loader.
            playbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateProgramInfo(epgChannelId, logoUrl);
                }
            }, 300);
            epgLoaderLayout.setVisibility(View.VISIBLE);
            epgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadEpgForChannel(currentEpgChannelId);
                }
            }, 500);
            if (channelList != null) {
                channelList.requestFocus();
            }
            // Focusing the list can fire an item-selected event; this flag makes the next such
            // event skip its guide reload, since one is already posted above.
            skipNextSelection = true;
            hideControls();
        }
    }

    /**
     * Returns true as soon as one stream's category matches a hidden id, and false for an empty
     * stream list or an empty id list.
     */
    private boolean anyStreamInHiddenCategory(ArrayList<StreamItem> streamItems, ArrayList<String> hiddenCategoryIds) {
        for (StreamItem streamItem : streamItems) {
            for (String hiddenId : hiddenCategoryIds) {
                if (streamItem.getCategoryId().equals(hiddenId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the stream and category filters, this one builds a new list into the favouriteEntries
     * field on every call, so earlier results never carry over.
     */
    private ArrayList<FavouriteEntry> excludeHiddenFavourites(ArrayList<FavouriteEntry> entries, ArrayList<String> hiddenCategoryIds) {
        favouriteEntries = new ArrayList<>();
        for (FavouriteEntry entry : entries) {
            boolean isHidden = false;
            for (String hiddenId : hiddenCategoryIds) {
                if (entry.getCategoryId().equals(hiddenId)) {
                    isHidden = true;
                    break;
                }
            }
            if (!isHidden) {
                favouriteEntries.add(entry);
            }
        }
        return favouriteEntries;
    }

    /**
     * Collects the category ids whose flag equals "1" by appending them to the hiddenCategoryIds
     * field and returns that same list. Repeated calls append the same ids again; every use of the
     * list is a membership test, so repeats do not change which items are filtered. A null flag
     * list leaves the field as it was.
     */
    private ArrayList<String> loadHiddenCategoryIds() {
        categoryFlags = repository.getCategoryFlags();
        if (categoryFlags != null) {
            for (CategoryFlag categoryFlag : categoryFlags) {
                if (categoryFlag.getFlag().equals("1")) {
                    hiddenCategoryIds.add(categoryFlag.getCategoryId());
                }
            }
        }
        return hiddenCategoryIds;
    }

    /**
     * Resets the now/next panel to its no-program text with an empty bar; updateProgramInfo calls
     * it whenever epgMissing is still true at the end.
     */
    private void showNoProgramInfo() {
        nowProgramBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_program_found));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_program_found));
        nextProgramTimeText.setText("");
    }

    /**
     * Shown between a channel change and the delayed updateProgramInfo so the previous channel's
     * program does not stay on screen meanwhile.
     */
    private void showLoadingProgramInfo() {
        nowProgramBar.setProgress(0);
        currentProgramText.setText(getResources().getString(R.string.now_loading));
        currentTimeText.setText("");
        nextProgramText.setText(getResources().getString(R.string.next_loading));
        nextProgramTimeText.setText("");
    }

    /**
     * Hides the controls 7 seconds later. Callers cancel first, so each key press or click pushes
     * the hide back rather than stacking several hides.
     */
    private void scheduleControlsHide() {
        controlsHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Drops every pending hide; this handler carries nothing else, so no other delayed work is
     * lost.
     */
    private void cancelControlsHide() {
        controlsHideHandler.removeCallbacksAndMessages(null);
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
     * Steps the player's last position back by one, wrapping from 0 to the last index. Example:
     * with 5 channels, 0 becomes 4 and 3 becomes 2. With an empty list it becomes -1, which the
     * previous-button handler's range check rejects.
     */
    private void selectPreviousStream() {
        int streamIndex = vlcPlayer.getLastPosition();
        streamIndex = ((streamIndex == 0) ? (currentStreams.size() - 1) : (streamIndex - 1));
        vlcPlayer.setLastPosition(streamIndex);
    }

    /**
     * Steps the player's last position forward by one, wrapping from the last index to 0. Example:
     * with 5 channels, 4 becomes 0 and 1 becomes 2.
     */
    private void selectNextStream() {
        int streamIndex = vlcPlayer.getLastPosition();
        streamIndex = ((streamIndex == currentStreams.size() - 1) ? 0 : (streamIndex + 1));
        vlcPlayer.setLastPosition(streamIndex);
    }

    /**
     * Restores the side layouts and the normal video box, clears the full-screen flag held in the
     * player, and, when a channel changed while in full screen, reloads the list so its selection
     * follows the new channel.
     */
    private void exitFullscreen() {
        // The video box gets its click listener back only when full screen is allowed, undoing the
        // removal in enterFullscreen.
        if (AppState.fullscreenAllowed) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        hideLayoutOne.setVisibility(View.VISIBLE);
        hideLayoutFour.setVisibility(View.VISIBLE);
        hideLayoutFive.setVisibility(View.VISIBLE);
        hideLayoutSix.setVisibility(View.VISIBLE);
        footerInfoLayout.setVisibility(View.VISIBLE);
        settingsLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = 0;
        videoBoxLayout.setLayoutParams(params);
        videoSurface.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenMode = false;
        vlcPlayer.setPaused(fullscreenMode);
        // Only the All ("0") and Favourites ("-1") lists are reloaded here; for any other category
        // the current list stays and only the selection moves.
        if (channelSelectPending) {
            if ((selectedCategoryId != null && !selectedCategoryId.equals("")) && selectedCategoryId.equals("0")) {
                categoryIndex = 0;
                showAllCategoryChannels(false);
            } else if ((selectedCategoryId != null && !selectedCategoryId.equals("")) && selectedCategoryId.equals("-1")) {
                categoryIndex = 1;
                showFavouriteChannels(false);
            }
            // A number jump selects the first row whose channel number matches, and a bad number
            // or no match falls back to row 0; otherwise the row saved by the last channel change
            // is selected. Example: input "12" with channel 12 in row 5 selects row 5.
            if (channelSelectPending && jumpSelectPending && !channelNumberInput.equals("")) {
                int jumpIndex = 0;
                try {
                    jumpIndex = indexOfChannelNumber(currentStreams, Integer.parseInt(channelNumberInput));
                } catch (NumberFormatException nfe) {

                }
                channelList.setSelection(jumpIndex);
            } else {
                playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
                String playingPositionPref = playingPositionPrefs.getString("currentlyPlayingVideoPosition", "");
                if (playingPositionPref != null && !playingPositionPref.equals("")) {
                    channelList.setSelection(Integer.parseInt(playingPositionPref));
                }
            }
            if (channelList != null) {
                channelList.requestFocus();
            }
            // Both flags are cleared so a later exit with no channel change leaves the list as it
            // is.
            jumpSelectPending = false;
            channelSelectPending = false;
        } else {
            if (channelList != null) {
                channelList.requestFocus();
            }
        }
        hideSeekbarTime();
    }

    /**
     * Closes the toolbar search and sets suppressSearchFilter first, so the query change caused by
     * closing does not refilter the list. The no-record text is hidden unless it marks an empty
     * list.
     */
    private void collapseSearch() {
        suppressSearchFilter = true;
        toolbar.collapseActionView();
        if (noRecordText != null && !noRecordShown) {
            noRecordText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first index whose channel number equals channelNumber, or 0 when none does, so a
     * miss looks the same as a match in row 0. Numbers are parsed from strings, so a non-numeric
     * number throws NumberFormatException. Example: numbers [5, 9, 12] with 12 give 2; with 7 they
     * give 0.
     */
    public int indexOfChannelNumber(ArrayList<StreamItem> streamItems, int channelNumber) {
        int foundStreamIndex = 0;
        for (int i = 0; i < streamItems.size(); i++) {
            if (Integer.parseInt(streamItems.get(i).getNum()) == channelNumber) {
                foundStreamIndex = i;
                break;
            }
        }
        return foundStreamIndex;
    }

    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {
    }

    /**
     * Loads the All list from the repository, removes hidden categories when any are flagged,
     * labels it and shows it. With showLoader the list is set 1 second later behind the spinner,
     * and the delayed task reads currentStreams when it runs.
     */
    public void showAllCategoryChannels(Boolean showLoader) {
        if (currentStreams != null && visibleChannels != null) {
            // currentStreams may be the same list as visibleChannels from an earlier filter, so
            // both are emptied before the new result is built.
            currentStreams.clear();
            visibleChannels.clear();
        }
        int hiddenCategoryCount = repository.getCategoryFlagCount();
        allStreams = repository.getChannelsByCategory("0", "live");
        // The flag count decides whether to filter at all; with no flags the repository list is
        // used as it came.
        if (hiddenCategoryCount > 0 && allStreams != null) {
            if (hiddenCategoryIds != null) {
                filteredStreams = excludeHiddenStreams(allStreams, hiddenCategoryIds);
            }
            currentStreams = filteredStreams;
        } else {
            currentStreams = allStreams;
        }
        if (currentStreams != null) {
            categoryLabel.setText(getResources().getString(R.string.all));
            if (showLoader) {
                if (listLoader != null) {
                    listLoader.setVisibility(View.VISIBLE);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setChannelList(currentStreams);
                        if (listLoader != null) {
                            listLoader.setVisibility(View.GONE);
                        }
                    }
                }, 1000);
            } else {
                setChannelList(currentStreams);
            }
        }
    }

    /**
     * Fills the now/next panel for a channel: finds the entry airing now, sets the bar to 100
     * minus UrlUtils.getRemainingPercent, shows title and times, loads the logo, and shows the
     * following entry when there is one. Needs the repository and epgPrefs; without them, or
     * without a usable entry, it ends in showNoProgramInfo.
     */
    public void updateProgramInfo(String epgChannelId, String logoUrl) {
        epgMissing = true;
        if ((repository != null) && (epgPrefs != null)) {
            if (epgChannelId != null && !epgChannelId.equals("")) {
                ArrayList<EpgEntry> epgList = repository.getEpg(epgChannelId);
                if (epgList != null) {
                    for (int i = 0; i < epgList.size(); i++) {
                        String startValue = epgList.get(i).getStart();
                        String endValue = epgList.get(i).getStop();
                        String epgTitle = epgList.get(i).getTitle();
                        Long epgStart = UrlUtils.parseEpgTime(startValue);
                        Long epgEnd = UrlUtils.parseEpgTime(endValue);
                        boolean nowShowing = UrlUtils.isCurrentProgram(epgStart, epgEnd, this);
                        if (nowShowing) {
                            int progressStatePercent = UrlUtils.getRemainingPercent(epgStart, epgEnd, this);
                            // A result of 0 skips this entry and scanning goes on; a bar value of
                            // 0 or a missing title stops the scan with no info shown. Example:
                            // getRemainingPercent returns 30, so the bar is set to 70.
                            if (progressStatePercent != 0) {
                                int timeRemainingPercent = 100 - progressStatePercent;
                                if (timeRemainingPercent != 0 && epgTitle != null && !epgTitle.equals("")) {
                                    epgMissing = false;
                                    nowProgramBar.setProgress(timeRemainingPercent);
                                    currentProgramText.setText(activityContext.getResources().getString(R.string.now) + epgTitle);
                                    currentTimeText.setText(timeFormatter.format(epgStart) + " - " + timeFormatter.format(epgEnd));
                                    // Without a logo URL the placeholder is set directly, and only
                                    // on Lollipop and later, because the getDrawable overload
                                    // taking a theme needs that level.
                                    if (logoUrl != null && !logoUrl.equals("")) {
                                        // Picasso scales the logo to 80 by 55 and shows the white
                                        // placeholder until the image arrives.
                                        Picasso.with(activityContext).load(logoUrl).resize(80, 55).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                    } else {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            channelLogo.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                        }
                                    }

                                    if (i + 1 < epgList.size()) {
                                        String nextStartValue = epgList.get(i + 1).getStart();
                                        String nextEndValue = epgList.get(i + 1).getStop();
                                        String nextTitle = epgList.get(i + 1).getTitle();
                                        Long nextStart = UrlUtils.parseEpgTime(nextStartValue);
                                        Long nextEnd = UrlUtils.parseEpgTime(nextEndValue);
                                        nextProgramTimeText.setText(timeFormatter.format(nextStart) + " - " + timeFormatter.format(nextEnd));
                                        nextProgramText.setText(activityContext.getResources().getString(R.string.next) + nextTitle);
                                    }
                                    break;
                                } else {
                                    epgMissing = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    epgMissing = true;
                }
            } else {
                epgMissing = true;
            }
        }
        if (epgMissing) {
            showNoProgramInfo();
        }
    }

    /**
     * Builds a new adapter over the given list and wires the list's selection, click and
     * long-press listeners and the search box watcher. In every listener, positions index the
     * adapter's filtered list when it has one, otherwise currentStreams. A null list installs an
     * adapter over a fresh empty favourites list and attaches no listeners.
     */
    @SuppressLint("NewApi")
    public void setChannelList(ArrayList<StreamItem> streamItems) {
        if (streamItems != null) {
            noRecordShown = false;
            noRecordText.setVisibility(View.GONE);
            // An empty list shows and focuses the no-record text and sets noRecordShown so
            // collapseSearch keeps it visible.
            if (streamItems.size() == 0) {
                if (noRecordText != null) {
                    noRecordShown = true;
                    noRecordText.setFocusable(true);
                    noRecordText.requestFocus();
                    noRecordText.setVisibility(View.VISIBLE);
                }
            }
            channelAdapter = new ChannelListAdapter(NSTVLCPlayerSkyActivity.this, streamItems);
            channelAdapter.setNoRecordView(noRecordText);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
                channelList.requestFocus();
                // Moving the highlight only previews: the guide reloads for the highlighted
                // channel after 500 ms without starting playback, and each move cancels the reload
                // still pending from the previous one.
                channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final ArrayList<StreamItem> adapterStreams = channelAdapter.getFilteredList();
                        if (skipNextSelection) {
                            skipNextSelection = false;
                        } else {
                            if (adapterStreams != null) {
                                final String epg_id = adapterStreams.get(position).getEpgChannelId();
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(epg_id);
                                    }
                                }, 500);
                            } else {
                                final String epg_id = currentStreams.get(position).getEpgChannelId();
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(epg_id);
                                    }
                                }, 500);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                // Clicking a channel other than the playing one switches to it; clicking the
                // playing one enters full screen.
                channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Setting fullscreenAllowed here lets enterFullscreen run for this click
                        // and later ones.
                        AppState.fullscreenAllowed = true;
                        ArrayList<StreamItem> adapterStreams = channelAdapter.getFilteredList();
                        if (adapterStreams != null) {
                            int channelNumber = Integer.parseInt(adapterStreams.get(position).getNum());
                            final String epg_id = adapterStreams.get(position).getEpgChannelId();
                            final String logo = adapterStreams.get(position).getStreamIcon();
                            // The player's position must index currentStreams, not the filtered
                            // list, so the row is found there by channel number. Example: filtered
                            // row 0 holding channel 12, which sits at row 5 of currentStreams,
                            // sets position 5.
                            int streamIndex = indexOfChannelNumber(currentStreams, channelNumber);
                            if (playingStreamId != Integer.parseInt(adapterStreams.get(position).getStreamId())) {
                                vlcPlayer.setLastPosition(streamIndex);
                                vlcPlayer.setTitle(adapterStreams.get(position).getNum() + " - " + adapterStreams.get(position).getName());
                                playingStreamId = Integer.parseInt(adapterStreams.get(position).getStreamId());
                                // Remembering the clicked channel's category lets exitFullscreen
                                // choose which list to reload.
                                selectedCategoryId = adapterStreams.get(position).getCategoryId();
                                selectedCategoryName = adapterStreams.get(position).getCategoryName();
                                playbackHandler.removeCallbacksAndMessages(null);
                                showLoadingProgramInfo();
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgramInfo(epg_id, logo);
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(epg_id);
                                    }
                                }, 500);
                                currentStreamIndex = streamIndex;
                                vlcPlayer.cancelPendingHide();
                                vlcPlayer.startPlayback(streamBaseUrl, Integer.parseInt(adapterStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                                hideSeekbarTime();
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(adapterStreams.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                    playingPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        } else {
                            int channelNumber = Integer.parseInt(currentStreams.get(position).getNum());
                            final String epg_id = currentStreams.get(position).getEpgChannelId();
                            final String logo = currentStreams.get(position).getStreamIcon();
                            if (playingStreamId != Integer.parseInt(currentStreams.get(position).getStreamId())) {
                                // With no filter, the clicked row already is the currentStreams
                                // index, so it is used directly.
                                vlcPlayer.setLastPosition(position);
                                vlcPlayer.setTitle(currentStreams.get(position).getNum() + " - " + currentStreams.get(position).getName());
                                playingStreamId = Integer.parseInt(currentStreams.get(position).getStreamId());
                                selectedCategoryId = currentStreams.get(position).getCategoryId();
                                selectedCategoryName = currentStreams.get(position).getCategoryName();
                                currentStreamIndex = position;
                                vlcPlayer.cancelPendingHide();
                                vlcPlayer.startPlayback(streamBaseUrl, Integer.parseInt(currentStreams.get(position).getStreamId()), allowedFormat, fullscreenMode);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                                playbackHandler.removeCallbacksAndMessages(null);
                                showLoadingProgramInfo();
                                playbackHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgramInfo(epg_id, logo);
                                    }
                                }, 300);
                                epgHandler.removeCallbacksAndMessages(null);
                                epgLoaderLayout.setVisibility(View.VISIBLE);
                                epgHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadEpgForChannel(epg_id);
                                    }
                                }, 500);
                                hideSeekbarTime();
                                if (playingVideoEditor != null) {
                                    playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(position).getStreamId()));
                                    playingVideoEditor.apply();
                                }
                                if (playingPositionEditor != null) {
                                    playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(position));
                                    playingPositionEditor.apply();
                                }
                                channelAdapter.notifyDataSetChanged();
                            } else {
                                enterFullscreen();
                            }
                        }
                    }
                });
                // Long press opens a menu for the pressed row: play in an external player, add or
                // remove a favourite, or record the stream.
                channelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                        final int streamId;
                        final String category_id;
                        final String channelTitle;
                        final ArrayList<StreamItem> adapterStreams = channelAdapter.getFilteredList();
                        if (adapterStreams != null) {
                            category_id = adapterStreams.get(position).getCategoryId();
                            streamId = Integer.parseInt(adapterStreams.get(position).getStreamId());
                            channelTitle = adapterStreams.get(position).getName();
                        } else {
                            category_id = currentStreams.get(position).getCategoryId();
                            streamId = Integer.parseInt(currentStreams.get(position).getStreamId());
                            channelTitle = currentStreams.get(position).getName();
                        }

                        PopupMenu popup = new PopupMenu(NSTVLCPlayerSkyActivity.this, v);
                        popup.getMenuInflater()
                                .inflate(R.menu.menu_players_selection_with_fav, popup.getMenu());
                        // Only one of the two favourite items is made visible: index 3 when the
                        // channel is already a favourite, otherwise index 2.
                        ArrayList<FavouriteEntry> favouriteEntries = favouritesStore.checkFavourite(streamId, category_id, "live");
                        if ((favouriteEntries != null) && favouriteEntries.size() > 0) {
                            popup.getMenu().getItem(3).setVisible(true);
                        } else {
                            popup.getMenu().getItem(2).setVisible(true);
                        }
                        // The recording name is the channel name with spaces turned to
                        // underscores, lower-cased, then stripped of every character that is not a
                        // letter or digit, which drops the underscores too. Example: "My Channel
                        // 2" becomes "my_channel_2" and then "mychannel2".
                        final String recordingName = channelTitle.replaceAll(" ", "_").toLowerCase().replaceAll("[^a-zA-Z0-9]", "");
                        final String path = recordingName.toLowerCase();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {
                                    // Handing the stream to an external player first releases the
                                    // in-app player and detaches the list adapter; the string
                                    // resource passed names which app is used.
                                    case R.id.nav_play_with_mx:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.releasePlayer();
                                        }
                                        channelList.setAdapter(null);
                                        playingStreamId = streamId;
                                        UrlUtils.openInExternalPlayer(activityContext, activityContext.getResources().getString(R.string.mx_player), streamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_play_with_vlc:
                                        if (vlcPlayer != null) {
                                            vlcPlayer.releasePlayer();
                                        }
                                        channelList.setAdapter(null);
                                        playingStreamId = streamId;
                                        UrlUtils.openInExternalPlayer(activityContext, activityContext.getResources().getString(R.string.vlc_player), streamId, "live", "", "", "", "", "", "", "");
                                        break;
                                    case R.id.nav_add_to_fav:
                                        addFavourite(category_id, streamId, channelTitle);
                                        break;
                                    case R.id.nav_remove_from_fav:
                                        removeFavourite(category_id, streamId, channelTitle);
                                        break;
                                    case R.id.nav_recording:
                                        // Recording needs storage permission; without it the
                                        // request is shown and nothing is recorded on this tap. A
                                        // "processing" download status sends the stream to the
                                        // in-progress handler instead of starting a new recording.
                                        if (checkStoragePermission()) {
                                            downloadStatusPrefs = getSharedPreferences("downloadStatus", MODE_PRIVATE);
                                            String downloadStatus = downloadStatusPrefs.getString("downloadStatus", "");
                                            UrlUtils urlUtils = new UrlUtils();
                                            if (downloadStatus.equals("processing")) {
                                                urlUtils.onRecordingInProgress(NSTVLCPlayerSkyActivity.this, path, allowedFormat, streamBaseUrl, streamId);
                                            } else {
                                                urlUtils.startRecording(NSTVLCPlayerSkyActivity.this, path, allowedFormat, streamBaseUrl, streamId);
                                            }
                                        }
                                        break;
                                }
                                return false;
                            }
                        });
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (vlcPlayer != null) {
                                    vlcPlayer.hideSystemUi();
                                }
                            }
                        });
                        popup.show();
                        return true;
                    }
                });
                searchEditText.removeTextChangedListener(searchWatcher);
                searchEditText.addTextChangedListener(searchWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (channelAdapter != null) {
                            // Typing filters the current adapter; the click, selection and
                            // long-press handlers then read positions from that filtered list.
                            channelAdapter.getFilter().filter(s.toString());
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }
        } else {
            favouriteStreams = new ArrayList<>();
            channelAdapter = new ChannelListAdapter(this, favouriteStreams);
            if (channelList != null) {
                channelList.setAdapter(channelAdapter);
            }
        }
    }

    /**
     * Returns true when external-storage read permission is held or the platform is below
     * Marshmallow, where permissions are granted at install. Otherwise it shows the request with
     * code 1 and returns false, so the caller's action is skipped on this call.
     */
    public boolean checkStoragePermission() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                granted = true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.v("TAG", "Permission is granted");
            granted = true;
        }
        return granted;
    }

    /**
     * Used when the chosen category has no channels: starts the player with an empty URL and id 0,
     * hides the controls and the video surface, and shows the no-channel message in the status
     * area.
     */
    public void showNoChannelFound() {
        vlcPlayer.startPlayback("", 0, "", fullscreenMode);
        AppState.fullscreenAllowed = true;
        hideControls();
        videoSurface.setVisibility(View.GONE);
        videoStatusLayout.setVisibility(View.VISIBLE);
        videoStatusText.setText(getResources().getString(R.string.no_channel_found));
        epgLoaderLayout.setVisibility(View.GONE);
    }

    /**
     * Same flow as showAllCategoryChannels for favourites: resets favouriteStreams to an empty
     * list, lets loadFavouriteStreams fill it, and shows the result, 1 second later behind the
     * spinner when showLoader is true.
     */
    public void showFavouriteChannels(Boolean showLoader) {
        if ((currentStreams != null) && (visibleChannels != null)) {
            currentStreams.clear();
            visibleChannels.clear();
        }
        favouriteStreams = new ArrayList<>();

        loadFavouriteStreams();
        if (categoryLabel != null) {
            categoryLabel.setText(getResources().getString(R.string.favourites));
            categoryLabel.setSelected(true);
        }
        currentStreams = favouriteStreams;
        if (showLoader) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setChannelList(currentStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            setChannelList(currentStreams);
        }
    }

    /**
     * Called from the clock thread and posts its work to the UI thread, since views may only be
     * changed there. Any failure while formatting the time or date is swallowed, so one bad tick
     * does not stop the clock.
     */
    public void updateClock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String currentTime = Calendar.getInstance().getTime().toString();
                    String hoursMinutes = UrlUtils.getCurrentTime(activityContext);
                    String currentDate = UrlUtils.formatDate(currentTime);
                    if (timeText != null) {
                        timeText.setText(hoursMinutes);
                    }
                    if (dateText != null) {
                        dateText.setText(currentDate);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Loads the channels of selectedCategoryId from the repository and shows them under
     * selectedCategoryName. Hidden categories are not filtered on this path. Without a repository,
     * the previous categoryStreams list is shown again.
     */
    public void showSelectedCategoryChannels(Boolean showLoader) {
        if ((currentStreams != null) && (visibleChannels != null)) {
            currentStreams.clear();
            visibleChannels.clear();
        }
        if (repository != null) {
            categoryStreams = repository.getChannelsByCategory(selectedCategoryId, "live");
        }
        if (categoryLabel != null) {
            categoryLabel.setText(selectedCategoryName);
            categoryLabel.setSelected(true);
        }
        currentStreams = categoryStreams;
        if (showLoader) {
            if (listLoader != null) {
                listLoader.setVisibility(View.VISIBLE);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setChannelList(currentStreams);
                    if (listLoader != null) {
                        listLoader.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            setChannelList(currentStreams);
        }
    }

    /**
     * Moves categoryIndex back one, wrapping from 0 to the last entry, then shows that category.
     * Index 0 is All and reloads only if All is not already showing; "-1" shows favourites and any
     * other id loads from the repository. Example: with 6 entries, 0 becomes 5 and 2 becomes 1,
     * Favourites.
     */
    public void selectPreviousCategory() {
        collapseSearch();
        if (categoryIndex != 0) {
            categoryIndex--;
        } else {
            categoryIndex = navigationCategories.size() - 1;
        }
        if (categoryIndex == 0 && currentStreams != null) {
            if (!selectedCategoryId.equals("0")) {
                selectedCategoryId = "0";
                selectedCategoryName = getResources().getString(R.string.all);
                showAllCategoryChannels(false);
            }
        } else if (navigationCategories != null && navigationCategories.size() > 0 && categoryIndex < navigationCategories.size()) {
            selectedCategoryId = navigationCategories.get(categoryIndex).getCategoryId();
            selectedCategoryName = navigationCategories.get(categoryIndex).getCategoryName();
            if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("-1")) {
                showFavouriteChannels(false);
            } else {
                showSelectedCategoryChannels(false);
            }
        }
    }

    /**
     * Sends Menu key presses straight to onKeyDown and onKeyUp before any focused view sees them;
     * onKeyUp then opens the options submenu. Every other key goes through the usual dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return keyDown ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Moves categoryIndex forward, wrapping from the last entry to 0. Unlike the backward
     * direction, landing on All reloads it even when All is already showing. Example: with 6
     * entries, 5 becomes 0.
     */
    public void selectNextCategory() {
        collapseSearch();
        if (categoryIndex != navigationCategories.size() - 1) {
            categoryIndex++;
        } else {
            categoryIndex = 0;
        }
        if (categoryIndex == 0 && currentStreams != null) {
            selectedCategoryId = "0";
            selectedCategoryName = getResources().getString(R.string.all);
            showAllCategoryChannels(false);
        } else if (navigationCategories != null && navigationCategories.size() > 0 && categoryIndex < navigationCategories.size()) {
            selectedCategoryId = navigationCategories.get(categoryIndex).getCategoryId();
            selectedCategoryName = navigationCategories.get(categoryIndex).getCategoryName();
            if (selectedCategoryId != null && !selectedCategoryId.equals("") && selectedCategoryId.equals("-1")) {
                showFavouriteChannels(false);
            } else {
                showSelectedCategoryChannels(false);
            }
        }
    }

    /**
     * Builds the favourites list: reads the "live" favourites, drops those in hidden categories,
     * and resolves each one to a channel through a new ArchiveDataLoader, skipping entries that no
     * longer resolve. favouriteStreams is replaced only when at least one resolves, otherwise it
     * keeps the list the caller set.
     */
    public void loadFavouriteStreams() {
        if (favouritesStore != null) {
            ArrayList<FavouriteEntry> allFavourites = favouritesStore.getFavourites("live");
            ArrayList<StreamItem> favouriteItems = new ArrayList<>();
            // The hidden ids are read from the repository again on each call.
            if (hiddenCategoryIds != null) {
                hiddenCategoryIds = loadHiddenCategoryIds();
            }
            ArrayList<FavouriteEntry> entries = (hiddenCategoryIds != null && hiddenCategoryIds.size() > 0
                    && allFavourites != null && allFavourites.size() > 0)
                    ? excludeHiddenFavourites(allFavourites, hiddenCategoryIds) : allFavourites;
            for (FavouriteEntry entry : entries) {
                StreamItem streamItem = new ArchiveDataLoader(activityContext).getChannel(entry.getCategoryId(), String.valueOf(entry.getStreamId()));
                if (streamItem != null) {
                    favouriteItems.add(streamItem);
                }
            }
            if (favouriteItems != null && favouriteItems.size() != 0) {
                favouriteStreams = favouriteItems;
            }
        }
    }

    /**
     * Shows the top box, the control row and the seek time together; onClick and the key handlers
     * check the control row's visibility to tell whether a press should act or only reveal the
     * controls.
     */
    public void showControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the seek-time row; in full screen the top box is shown as well.
     */
    public void hideSeekbarTime() {
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
        if (fullscreenMode) {
            findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        }
    }

    public void hideControls() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * Opens a file chooser starting at external storage once read permission is held; the chosen
     * file is delivered to onFileSelection.
     */
    public void openSubtitleBrowser() {
        if (checkStoragePermission()) {
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(NSTVLCPlayerSkyActivity.this);
        }
    }

    /**
     * Runs only when AppState.fullscreenAllowed is set: hides the toolbar and side layouts, makes
     * the video box fill its parent, records the mode in the player, shows the controls for 7
     * seconds, and focuses pause while playing or play otherwise so one Enter toggles playback.
     */
    public void enterFullscreen() {
        if (AppState.fullscreenAllowed) {
            if (rlToolbar != null) {
                rlToolbar.setVisibility(View.GONE);
            }
            vlcPlayer.hideSystemUi();
            // The video box loses its click listener so taps in full screen do not enter it again;
            // exitFullscreen restores the listener.
            findViewById(R.id.app_video_box).setOnClickListener(null);
            hideLayoutOne.setVisibility(View.GONE);
            hideLayoutFour.setVisibility(View.GONE);
            hideLayoutFive.setVisibility(View.GONE);
            hideLayoutSix.setVisibility(View.GONE);
            footerInfoLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoBoxLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoBoxLayout.setLayoutParams(params);
            videoSurface.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            settingsLayout.setVisibility(View.GONE);
            fullscreenMode = true;
            vlcPlayer.setPaused(fullscreenMode);
            cancelControlsHide();
            showControls();
            scheduleControlsHide();
            if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                pauseButton.requestFocus();
            } else {
                playButton.requestFocus();
            }
        }
    }

    /**
     * In full screen, Back first hides visible controls, and a second Back leaves full screen and
     * shows the toolbar again. Outside full screen it closes the screen with the fade animation.
     */
    @Override
    public void onBackPressed() {
        if (fullscreenMode) {
            if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                hideControls();
            } else {
                if (rlToolbar != null) {
                    rlToolbar.setVisibility(View.VISIBLE);
                }
                exitFullscreen();
                hideControls();
            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Every player control follows one rule: while the control row is hidden, a press only reveals
     * it and restarts the 7-second hide; only a press with the row already shown performs the
     * action. The list, category and video-box buttons act at once.
     */
    @Override
    public void onClick(View view) {
        int btnId = view.getId();
        if (btnId == R.id.exo_play) {
            if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();

                if (vlcPlayer.mediaPlayer != null && playButton != null) {
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
            } else {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
            }

        } else if (btnId == R.id.exo_pause) {
            if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
            } else {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
            }
        } else if (btnId == R.id.exo_prev) {
            if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();

                if (vlcPlayer.mediaPlayer != null) {
                    prevButton.requestFocus();
                    // Each press cancels a switch still pending, so only the channel reached by
                    // the last press within 1.5 seconds is played, while the title changes at
                    // once. Example: three quick presses from position 5 play position 2.
                    channelSwitchHandler.removeCallbacksAndMessages(null);
                    selectPreviousStream();
                    // Lets exitFullscreen move the list selection to the channel reached here.
                    channelSelectPending = true;
                    final int streamIndex = vlcPlayer.getLastPosition();
                    // The range check rejects the -1 that selectPreviousStream leaves for an empty
                    // list.
                    if ((currentStreams != null) && (streamIndex >= 0) && (streamIndex <= currentStreams.size() - 1)) {
                        String channelName = currentStreams.get(streamIndex).getName();
                        String channelNumber = currentStreams.get(streamIndex).getNum();
                        vlcPlayer.setTitle(channelNumber + " - " + channelName);
                        vlcPlayer.cancelPendingHide();
                        channelSwitchHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Runs 1.5 seconds later and reads currentStreams at that time,
                                // using the index captured now.
                                vlcPlayer.startPlayback(streamBaseUrl, Integer.parseInt(currentStreams.get(streamIndex).getStreamId()), allowedFormat, fullscreenMode);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                            }
                        }, 1500);
                        playbackHandler.removeCallbacksAndMessages(null);
                        showLoadingProgramInfo();
                        playbackHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                updateProgramInfo(currentStreams.get(streamIndex).getEpgChannelId(), currentStreams.get(streamIndex).getStreamIcon());
                            }
                        }, 300);
                        epgHandler.removeCallbacksAndMessages(null);
                        epgLoaderLayout.setVisibility(View.VISIBLE);
                        epgHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loadEpgForChannel(currentStreams.get(streamIndex).getEpgChannelId());
                            }
                        }, 500);
                        playingStreamId = Integer.parseInt(currentStreams.get(streamIndex).getStreamId());
                        if (playingVideoEditor != null) {
                            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(streamIndex).getStreamId()));
                            playingVideoEditor.apply();
                        }
                        if (playingPositionEditor != null) {
                            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(streamIndex));
                            playingPositionEditor.apply();
                        }
                        channelAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
            }
        } else if (btnId == R.id.exo_next) {
            if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();

                if (vlcPlayer.mediaPlayer != null) {
                    nextButton.requestFocus();
                    channelSwitchHandler.removeCallbacksAndMessages(null);
                    channelSelectPending = true;
                    // Same steps as the previous button, with the position moving forward and
                    // wrapping to 0.
                    selectNextStream();
                    final int streamIndex = vlcPlayer.getLastPosition();

                    if ((currentStreams != null) && (streamIndex <= currentStreams.size() - 1)) {
                        String channelName = currentStreams.get(streamIndex).getName();
                        String channelNumber = currentStreams.get(streamIndex).getNum();
                        vlcPlayer.setTitle(channelNumber + " - " + channelName);
                        vlcPlayer.cancelPendingHide();
                        channelSwitchHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                vlcPlayer.startPlayback(streamBaseUrl, Integer.parseInt(currentStreams.get(streamIndex).getStreamId()), allowedFormat, fullscreenMode);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retrying = false;
                            }
                        }, 1500);
                        playbackHandler.removeCallbacksAndMessages(null);
                        showLoadingProgramInfo();
                        playbackHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                updateProgramInfo(currentStreams.get(streamIndex).getEpgChannelId(), currentStreams.get(streamIndex).getStreamIcon());
                            }
                        }, 300);
                        epgHandler.removeCallbacksAndMessages(null);
                        epgLoaderLayout.setVisibility(View.VISIBLE);
                        epgHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loadEpgForChannel(currentStreams.get(streamIndex).getEpgChannelId());
                            }
                        }, 500);
                        playingStreamId = Integer.parseInt(currentStreams.get(streamIndex).getStreamId());
                        if (playingVideoEditor != null) {
                            playingVideoEditor.putString("currentlyPlayingVideo", String.valueOf(currentStreams.get(streamIndex).getStreamId()));
                            playingVideoEditor.apply();
                        }
                        if (playingPositionEditor != null) {
                            playingPositionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(streamIndex));
                            playingPositionEditor.apply();
                        }
                        channelAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
            }
        } else if (btnId == R.id.exo_subtitle) {
            if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
                showTrackSelectionPopup(activityContext);
            } else {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
            }
        } else if (btnId == R.id.btn_aspect_ratio) {
            if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();

                // Aspect ratio changes only while media is playing.
                if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    vlcPlayer.toggleAspectRatio();
                }
            } else {
                cancelControlsHide();
                showControls();
                scheduleControlsHide();
            }

        } else if (btnId == R.id.btn_list) {
            // The list button shows or hides the app bar and moves focus into it.
            if (appBar != null) {
                toggleView(appBar);
                appBar.requestFocusFromTouch();
            }
        } else if (btnId == R.id.btn_category_back) {
            selectPreviousCategory();
        } else if (btnId == R.id.btn_category_fwd) {
            selectNextCategory();
        } else if (btnId == R.id.app_video_box) {
            enterFullscreen();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The no-title feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        setContentView(R.layout.activity_vlcplayer_sky);
        ButterKnife.bind(this);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        activityContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        // epgPrefs reads the same login preferences file; updateProgramInfo only checks that it is
        // set.
        epgPrefs = activityContext.getSharedPreferences("loginPrefs", MODE_PRIVATE);
        allowedFormatPrefs = activityContext.getSharedPreferences("allowedFormat", MODE_PRIVATE);
        // Both editors stay open for the activity's life and are applied after every channel
        // change.
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        String currentServer = loginPrefs.getString("serverUrl", "");
        String port = loginPrefs.getString("serverPort", "");
        Intent intent = getIntent();
        // Launch extras: the opened stream and its category, where 0 means All, -1 Favourites and
        // -2 uncategorised; a missing extra counts as 0.
        int stream_id = intent.getIntExtra("OPENED_STREAM_ID", 0);
        int cat_id = intent.getIntExtra("OPENED_CAT_ID", 0);
        // The base URL joins the saved server, port, a live path segment, username and password
        // from the login preferences.
        rawStreamUrl = "http://" + currentServer + ":" + port + "/live/" + username + "/" + password + "/";
        streamBaseUrl = UrlUtils.formatUrl(rawStreamUrl);
        repository = new ArchiveDataLoader(this);
        favouritesStore = new ArchiveDatabase(activityContext);
        channelSwitchHandler = new Handler();
        controlsHideHandler = new Handler();
        epgHandler = new Handler();
        playbackHandler = new Handler();
        numberJumpHandler = new Handler();
        nowProgramBar = findViewById(R.id.progressBar);
        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        categoryBackButton = findViewById(R.id.btn_category_back);
        categoryForwardButton = findViewById(R.id.btn_category_fwd);
        categoryLabel = findViewById(R.id.tv_categories_view);
        categoryRecyclerView = findViewById(R.id.my_recycler_view);
        loaderBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordText = findViewById(R.id.tv_no_record_found);
        appBar = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        playerLayout = findViewById(R.id.rl_nst_player_sky_layout);
        hideLayoutOne = findViewById(R.id.ll_layout_to_hide_1);
        hideLayoutFour = findViewById(R.id.ll_layout_to_hide_4);
        hideLayoutFive = findViewById(R.id.rl_layout_to_hide_5);
        hideLayoutSix = findViewById(R.id.rl_layout_to_hide_6);
        footerInfoLayout = findViewById(R.id.rl_footer_info);
        videoBoxLayout = findViewById(R.id.rl_video_box);
        epg1Layout = findViewById(R.id.ll_epg1_box);
        epg2Layout = findViewById(R.id.ll_epg2_box);
        epg3Layout = findViewById(R.id.ll_epg3_box);
        epg4Layout = findViewById(R.id.ll_epg4_box);
        noGuideLayout = findViewById(R.id.ll_no_guide);
        epgLoaderLayout = findViewById(R.id.ll_epg_loader);
        epg1DateText = findViewById(R.id.tv_epg1_date);
        epg2DateText = findViewById(R.id.tv_epg2_date);
        epg3DateText = findViewById(R.id.tv_epg3_date);
        epg4DateText = findViewById(R.id.tv_epg4_date);
        epg1ProgramText = findViewById(R.id.tv_epg1_program);
        epg2ProgramText = findViewById(R.id.tv_epg2_program);
        epg3ProgramText = findViewById(R.id.tv_epg3_program);
        epg4ProgramText = findViewById(R.id.tv_epg4_program);
        dateText = findViewById(R.id.date);
        timeText = findViewById(android.support.v4.R.id.time);
        videoWidthText = findViewById(R.id.tv_video_width);
        videoHeightText = findViewById(R.id.tv_video_height);
        videoMarginRightText = findViewById(R.id.tv_video_margin_right);
        playerOverlayText = findViewById(R.id.player_overlay_info);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        seekBar = findViewById(R.id.vlcSeekbar);
        videoSurface = findViewById(R.id.sfView);
        videoStatusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        listLoader = findViewById(R.id.pb_listview_loader);


        // The player gets the surfaces and views it draws into; it is created here because
        // onResume uses it at once.
        surfaceHolder = videoSurface.getHolder();
        vlcPlayer = new VlcVideoPlayer(NSTVLCPlayerSkyActivity.this, videoSurface, surfaceHolder, displayText, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search);
        appBar.requestFocusFromTouch();
        setSupportActionBar(toolbar);
        ticker = new Thread(new ClockTicker());
        ticker.start();
        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", MODE_PRIVATE);
        String timeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(timeFormat);
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);
        fullscreenMode = false;
        if (!fullscreenMode) {
            findViewById(R.id.app_video_box).setOnClickListener(this);
        }
        channelList = findViewById(R.id.lv_ch);
        searchEditText = findViewById(R.id.et_search);
        categoriesLayout = findViewById(R.id.rl_categories_view);
        categoryBackButton.setOnClickListener(this);
        categoryForwardButton.setOnClickListener(this);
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
        // Fresh lists for the filters to append into; the hidden-category filters add to these
        // fields rather than creating their own lists.
        visibleCategories = new ArrayList<>();
        filteredCategories = new ArrayList<>();
        navigationCategories = new ArrayList<>();
        spareCategories = new ArrayList<>();
        visibleChannels = new ArrayList<>();
        filteredStreams = new ArrayList<>();
        currentStreams = new ArrayList<>();
        unusedStreams = new ArrayList<>();
        categoryStreams = new ArrayList<>();
        pendingStreams = new ArrayList<>();
        extraStreams = new ArrayList<>();
        categories = repository.getCategories();
        Category allCatModel = new Category();
        Category favouritesCatModel = new Category();
        Category uncategorizedCatModel = new Category();
        allCatModel.setCategoryId("0");
        allCatModel.setCategoryName(getResources().getString(R.string.all));
        favouritesCatModel.setCategoryId("-1");
        favouritesCatModel.setCategoryName(getResources().getString(R.string.favourites));
        // The uncategorised entry is appended before All and Favourites are inserted at the front,
        // so it stays last; the cat_id -2 case depends on that by taking the last index.
        uncategorizedCount = repository.getStreamCount("-2", "live");
        if (uncategorizedCount != 0) {
            if (uncategorizedCount > 0) {
                uncategorizedCatModel.setCategoryId("-2");
                uncategorizedCatModel.setCategoryName(getResources().getString(R.string.uncategories));
                categories.add(uncategorizedCatModel);
            }
        }
        int hiddenCategoryCount = repository.getCategoryFlagCount();
        hiddenCategoryIds = loadHiddenCategoryIds();
        // With hidden categories, the filter returns the visibleCategories field itself, so
        // inserting All and Favourites into it also changes filteredCategories, which becomes the
        // navigation list. Example: A, B, C with B hidden give All, Favourites, A, C.
        if ((hiddenCategoryCount > 0) && (categories != null)) {
            if (hiddenCategoryIds != null) {
                filteredCategories = excludeHiddenCategories(categories, hiddenCategoryIds);
            }
            visibleCategories.add(0, allCatModel);
            visibleCategories.add(1, favouritesCatModel);
            navigationCategories = filteredCategories;
        } else {
            if (categories != null) {
                categories.add(0, allCatModel);
                categories.add(1, favouritesCatModel);
                navigationCategories = categories;
            }
        }
        // The starting category comes from the launch extra; categoryIndex must point at it in
        // navigationCategories so Left and Right step from the right place.
        if (cat_id == 0) {
            selectedCategoryId = "0";
            selectedCategoryName = getResources().getString(R.string.all);
            categoryIndex = 0;
        } else if (cat_id == -1) {
            selectedCategoryId = "-1";
            selectedCategoryName = getResources().getString(R.string.favourites);
            categoryIndex = 1;
        } else if (cat_id == -2) {
            selectedCategoryId = "-2";
            selectedCategoryName = getResources().getString(R.string.uncategories);
            categoryIndex = navigationCategories.size() - 1;
        } else {
            // For any other id, the category of the opened stream is used and its index searched
            // in the navigation list; if it is not found, categoryIndex stays at 0.
            ArrayList<StreamItem> selectedCatStreams = repository.getStreamsById(stream_id);
            if ((selectedCatStreams != null) && (selectedCatStreams.size() > 0)) {
                selectedCategoryId = selectedCatStreams.get(0).getCategoryId();
                selectedCategoryName = selectedCatStreams.get(0).getCategoryName();
                if (navigationCategories != null) {
                    for (int l = 0; l < navigationCategories.size(); l++) {
                        if (navigationCategories.get(l).getCategoryId().equals(selectedCategoryId)) {
                            categoryIndex = l;
                            break;
                        }
                    }
                }
            }
        }
        // Tapping the player layout enters full screen.
        playerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                enterFullscreen();
            }
        });
    }

    /**
     * Inflates the search menu into the toolbar and remembers the menu and the submenu item with
     * id empty, which the Menu key opens through performIdentifierAction. Action menu views inside
     * the toolbar are centred vertically.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.inflateMenu(R.menu.menu_search);
        optionsMenu = menu;
        searchMenuItem = menu.getItem(1).getSubMenu().findItem(R.id.empty);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ((Toolbar.LayoutParams) toolbar.getChildAt(i)
                        .getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
            }
        }
        return true;
    }

    /**
     * Stops the clock thread, releases the player and detaches the list adapter. The ticker is
     * interrupted inside the player check, and onCreate creates both together.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            ticker.interrupt();
            vlcPlayer.releasePlayer();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
    }

    /**
     * Channel Up and Down work only in full screen. They show the controls first, so the click
     * routed to the next or previous button finds them visible and switches channel instead of
     * only revealing them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (fullscreenMode) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_next).performClick();
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (fullscreenMode) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_prev).performClick();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Most remote-control keys are handled on key up; handled keys return true and the rest go to
     * the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final int repeatCount = event.getRepeatCount();
        final boolean isFirstPress = repeatCount == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Digits count only in full screen. Each digit cancels the pending lookup and
                // restarts a 3-second wait, so a number is complete once no digit arrives for 3
                // seconds. Example: 1 then 2 within 3 seconds look up channel 12.
                if (fullscreenMode) {
                    numberJumpHandler.removeCallbacksAndMessages(null);
                    if (keyCode == KeyEvent.KEYCODE_0) {
                        channelNumberBuffer.append(0);
                    } else if (keyCode == KeyEvent.KEYCODE_1) {
                        channelNumberBuffer.append(1);
                    } else if (keyCode == KeyEvent.KEYCODE_2) {
                        channelNumberBuffer.append(2);
                    } else if (keyCode == KeyEvent.KEYCODE_3) {
                        channelNumberBuffer.append(3);
                    } else if (keyCode == KeyEvent.KEYCODE_4) {
                        channelNumberBuffer.append(4);
                    } else if (keyCode == KeyEvent.KEYCODE_5) {
                        channelNumberBuffer.append(5);
                    } else if (keyCode == KeyEvent.KEYCODE_6) {
                        channelNumberBuffer.append(6);
                    } else if (keyCode == KeyEvent.KEYCODE_7) {
                        channelNumberBuffer.append(7);
                    } else if (keyCode == KeyEvent.KEYCODE_8) {
                        channelNumberBuffer.append(8);
                    } else if (keyCode == KeyEvent.KEYCODE_9) {
                        channelNumberBuffer.append(9);
                    }
                    channelJumpText.setText(channelNumberBuffer.toString());
                    channelJumpLayout.setVisibility(View.VISIBLE);
                    numberJumpHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelNumberInput = channelNumberBuffer.toString();
                            channelJumpText.setText("");
                            channelJumpLayout.setVisibility(View.GONE);
                            // The buffer is cleared right after reading, so the next digit starts
                            // a new number.
                            ArrayList<StreamItem> matchingStreams = repository.getChannelsByNumber(channelNumberInput, "live");
                            channelNumberBuffer.setLength(0);
                            if (matchingStreams != null && matchingStreams.size() != 0) {
                                int hiddenCategoryCount = repository.getCategoryFlagCount();
                                boolean matchHidden = false;
                                // If any match lies in a hidden category the jump is refused with
                                // the not-found message shown for 1 second, even when other
                                // matches are visible.
                                if ((hiddenCategoryCount > 0) && (matchingStreams != null) && (hiddenCategoryIds != null)) {
                                    matchHidden = anyStreamInHiddenCategory(matchingStreams, hiddenCategoryIds);
                                }
                                if (matchHidden) {
                                    channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                    channelJumpLayout.setVisibility(View.VISIBLE);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            channelJumpText.setText("");
                                            channelJumpLayout.setVisibility(View.GONE);
                                        }
                                    }, 1000);
                                } else {
                                    // Marks the All list as the target so exitFullscreen reloads
                                    // it and selects the row for channelNumberInput.
                                    channelSelectPending = true;
                                    jumpSelectPending = true;
                                    selectedCategoryId = "0";
                                    cancelControlsHide();
                                    showControls();
                                    scheduleControlsHide();
                                    // The first match is played; on this path program info and the
                                    // guide load at once, not after a delay.
                                    final String streamId = matchingStreams.get(0).getStreamId();
                                    final String channelName = matchingStreams.get(0).getName();
                                    final String epgChannelId = matchingStreams.get(0).getEpgChannelId();
                                    final String logoUrl = matchingStreams.get(0).getStreamIcon();

                                    vlcPlayer.setTitle(channelNumberInput + " - " + channelName);
                                    vlcPlayer.cancelPendingHide();
                                    vlcPlayer.startPlayback(streamBaseUrl, Integer.parseInt(streamId), allowedFormat, fullscreenMode);
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;
                                    playbackHandler.removeCallbacksAndMessages(null);
                                    showLoadingProgramInfo();
                                    updateProgramInfo(epgChannelId, logoUrl);
                                    epgHandler.removeCallbacksAndMessages(null);
                                    epgLoaderLayout.setVisibility(View.VISIBLE);
                                    loadEpgForChannel(epgChannelId);
                                    playingStreamId = Integer.parseInt(streamId);
                                    if (playingVideoEditor != null) {
                                        playingVideoEditor.putString("currentlyPlayingVideo", streamId);
                                        playingVideoEditor.apply();
                                    }
                                    channelAdapter.notifyDataSetChanged();
                                    matchingStreams.clear();
                                }
                            } else {
                                channelJumpText.setText(getResources().getString(R.string.no_channel_found));
                                channelJumpLayout.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        channelJumpText.setText("");
                                        channelJumpLayout.setVisibility(View.GONE);
                                    }
                                }, 1000);
                            }
                        }
                    }, 3000);
                }
                break;
            // Up from the toolbar clears listFocused; in full screen, Up acts like Channel Up.
            case KeyEvent.KEYCODE_DPAD_UP:
                if (toolbar.hasFocus()) {
                    listFocused = false;
                }
                if (fullscreenMode) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_next).performClick();
                    break;
                }
                break;
            // In full screen, Down acts like Channel Down; otherwise it collapses the search when
            // coming from the toolbar and returns focus to the list.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (fullscreenMode) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    findViewById(R.id.exo_prev).performClick();
                    break;
                }
                if (!listFocused) {
                    collapseSearch();
                }
                listFocused = true;
                channelList.requestFocus();
                break;
            // Left and Right change category only outside full screen; in full screen they only
            // push the control hide back by 7 seconds.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (listFocused) {
                    if (fullscreenMode) {
                        cancelControlsHide();
                        scheduleControlsHide();
                        break;
                    }
                    selectPreviousCategory();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (listFocused) {
                    if (fullscreenMode) {
                        cancelControlsHide();
                        scheduleControlsHide();
                        break;
                    }
                    selectNextCategory();
                }
                break;
            // In full screen, Enter hides visible controls or, when hidden, shows them and focuses
            // pause or play to match playback.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (fullscreenMode) {
                    if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                        hideControls();
                    } else {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                            pauseButton.requestFocus();
                        } else {
                            playButton.requestFocus();
                        }
                    }
                    break;
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Only the first press while stopped starts playback; every other case, including
                // held keys, pauses.
                if (isFirstPress && vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelControlsHide();
                    showControls();
                    scheduleControlsHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            // Reached through dispatchKeyEvent; opens the options submenu remembered in
            // onCreateOptionsMenu.
            case KeyEvent.KEYCODE_MENU:
                if (optionsMenu != null) {
                    optionsMenu.performIdentifierAction(R.id.empty, 0);
                }
                break;
            // Stop and Pause both pause on the first press only, and only while media is playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress) {
                    if (vlcPlayer.mediaPlayer != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                }
                break;
            // Play starts playback on the first press only, and only while media is stopped.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress) {
                    if (vlcPlayer.mediaPlayer != null && !vlcPlayer.mediaPlayer.isPlaying()) {
                        cancelControlsHide();
                        showControls();
                        scheduleControlsHide();
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                }
                break;
            default:

                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Every menu choice first collapses the search. Home opens the dashboard and finishes this
     * screen; the others open settings, confirm logout, set up search, or confirm a channel or
     * guide refresh. Search returns true; everything else goes on to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        collapseSearch();
        searchMenuItem = item;
        final int id = item.getItemId();
        if (id == R.id.nav_home) {
            Intent intent = new Intent(this, NewDashboardActivity.class);
            startActivity(intent);
            finish();
        }
        if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_logout1) {
            if (activityContext != null) {
                new AlertDialog.Builder(activityContext, R.style.AlertDialogCustom)
                        .setTitle(getResources().getString(R.string.logout_title))
                        .setMessage(getResources().getString(R.string.logout_message))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                UrlUtils.logoutUser(activityContext);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else if (id == R.id.action_search) {
            // The search view filters the adapter as the query changes, except for the change
            // collapseSearch causes and while the no-stream text is visible.
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            searchView.setQueryHint(getResources().getString(R.string.search_channel));
            searchView.setIconifiedByDefault(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (suppressSearchFilter) {
                        suppressSearchFilter = false;
                    } else {
                        noRecordText.setVisibility(View.GONE);
                        if ((channelAdapter != null) && (noStreamText != null) && (noStreamText.getVisibility() != View.VISIBLE)) {
                            channelAdapter.getFilter().filter(newText);
                        }
                    }
                    return false;
                }
            });
            return true;
        } else if (id == R.id.menu_load_channels_vod1) {
            // Refreshing channels or the guide is confirmed in a dialog first; the refresh itself
            // runs in UrlUtils.
            AlertDialog.Builder refreshDialogBuilder = new AlertDialog.Builder(this);
            refreshDialogBuilder.setTitle(activityContext.getResources().getString(R.string.confirm_to_refresh));
            refreshDialogBuilder.setMessage(activityContext.getResources().getString(R.string.do_you_want_toproceed));
            refreshDialogBuilder.setIcon(R.drawable.questionmark);
            refreshDialogBuilder.setPositiveButton(activityContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UrlUtils.refreshChannels(activityContext);
                }
            });
            refreshDialogBuilder.setNegativeButton(activityContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            refreshDialogBuilder.show();
        } else if (id == R.id.menu_load_tv_guide1) {
            AlertDialog.Builder refreshDialogBuilder = new AlertDialog.Builder(this);
            refreshDialogBuilder.setTitle(activityContext.getResources().getString(R.string.confirm_to_refresh));
            refreshDialogBuilder.setMessage(activityContext.getResources().getString(R.string.do_you_want_toproceed));
            refreshDialogBuilder.setIcon(R.drawable.questionmark);
            refreshDialogBuilder.setPositiveButton(activityContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UrlUtils.refreshEpg(activityContext);
                }
            });
            refreshDialogBuilder.setNegativeButton(activityContext.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            refreshDialogBuilder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds what onStop released: reloads the list for selectedCategoryId and plays the saved
     * or first channel. The list fills 1 second later behind the spinner, but playback starts now
     * from currentStreams, which the show call has already set. An empty category shows the
     * no-channel message instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UrlUtils.handleResume(activityContext);
        collapseSearch();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();
        }
        if ((selectedCategoryId != null && !selectedCategoryId.equals("")) && selectedCategoryId.equals("0")) {

            showAllCategoryChannels(true);
            if (currentStreams.size() == 0) {
                AppState.fullscreenAllowed = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAt(currentStreams);
            } else {
                showNoChannelFound();
            }
        } else if ((selectedCategoryId != null && !selectedCategoryId.equals("")) && selectedCategoryId.equals("-1")) {
            showFavouriteChannels(true);
            if (currentStreams.size() == 0) {
                AppState.fullscreenAllowed = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAt(currentStreams);
            } else {
                showNoChannelFound();
            }
        } else {
            showSelectedCategoryChannels(true);
            if (currentStreams.size() == 0) {
                AppState.fullscreenAllowed = false;
            }
            if (currentStreams != null && currentStreams.size() != 0) {
                playStreamAt(currentStreams);
            } else {
                showNoChannelFound();
            }
        }
    }

    /**
     * Saves the full-screen state in the player's paused flag before releasing the player;
     * playStreamAt reads it back on resume. The list adapter is detached, so onResume has to set
     * it again.
     */
    @Override
    protected void onStop() {
        vlcPlayer.setPaused(fullscreenMode);
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }
        if (channelList != null) {
            channelList.setAdapter(null);
        }
        super.onStop();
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
     * Flips a view between GONE and VISIBLE; an INVISIBLE view is left as it is.
     */
    public void toggleView(View parent) {
        if (parent.getVisibility() == View.GONE) {
            parent.setVisibility(View.VISIBLE);
        } else if (parent.getVisibility() == View.VISIBLE) {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * Gives a focused radio button the checkbox selector background and, when it loses focus,
     * animates its scale back to 1.0 over 150 ms.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View item) {
            view = item;
        }

        private void animateScaleX(float endXScale) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "scaleX", endXScale);
            anim.setDuration(150);
            anim.start();
        }

        private void animateScaleY(float endYScale) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "scaleY", endYScale);
            anim.setDuration(150);
            anim.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + view.getTag());
                v.setBackground(getResources().getDrawable(R.drawable.selector_checkbox));
            } else {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }
    }

    /**
     * Refreshes the clock every 500 ms until interrupted. Sleep clears the interrupt flag when it
     * throws, so the catch sets it again and the loop condition ends the thread; any other failure
     * is ignored and the loop goes on.
     */
    class ClockTicker implements Runnable {

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    updateClock();
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }

            }
        }
    }

}
