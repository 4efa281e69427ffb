/*
 * Plays live channels full screen and shows an overlay with now and next guide entries, the
 * channel title and play controls. onCreate reads the login, format and time-format preferences,
 * builds the stream base URL, creates the data loaders, the player, the handlers and the view
 * references, and turns the OPENED_CAT_ID extra into categoryId. onResume then loads activeList
 * for that category (all channels minus hidden categories, favourites, or one category) and starts
 * channelNumberToPlay through playChannelAt. After that, the next and previous buttons, channel
 * and D-pad up/down keys, and typed channel numbers restart the player and refresh the guide
 * labels through delayed handler posts. vlcPlayer's selected track index points into activeList,
 * and several preference files record the stream id and position of the channel that is playing.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.squareup.picasso.Picasso;
import com.brivetor.tvlatinauk.miscelleneious.common.UrlUtils;
import com.brivetor.tvlatinauk.model.Category;
import com.brivetor.tvlatinauk.model.FavouriteEntry;
import com.brivetor.tvlatinauk.model.StreamItem;
import com.brivetor.tvlatinauk.model.database.ArchiveDataLoader;
import com.brivetor.tvlatinauk.model.database.ArchiveDatabase;
import com.brivetor.tvlatinauk.model.database.CategoryFlag;
import com.brivetor.tvlatinauk.model.pojo.EpgEntry;
import com.brivetor.tvlatinauk.view.player.VideoPlayer;
import com.usastreamstvv.streams.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NSTVLCPlayerEPGActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, FileChooserDialog.FileCallback {

    public boolean playOnStart = true;
    public long overlayDelayMs = 2500;
    public boolean autoAdvance = true;
    /**
     * Passed to every initPlayer call and to setStartPaused in restorePlayerLayout and onStop, so
     * each channel start and layout restore uses the same value; nothing in the activity assigns
     * it after this declaration.
     */
    public boolean startPaused = true;
    public boolean channelChanged = false;
    public boolean fullscreenEnabled = true;
    public Context appContext;
    public TextView currentProgramText, currentTimeText, nextProgramText, nextProgramTimeText;
    public View playButton, pauseButton, nextButton, prevButton, rewindButton, fastForwardButton,
            listButton, aspectRatioButton, subtitleButton, audioButton;
    public ImageView channelLogo;
    public LinearLayout seekTimeLayout;
    public RelativeLayout middleLayout;
    /**
     * Every live channel, read with category "0" in loadAllChannels before hidden categories are
     * filtered out.
     */
    public ArrayList<StreamItem> allChannels;
    public ArrayList<StreamItem> favouriteChannels;
    /**
     * Stream id of the channel most recently started, updated by playChannelAt, the next and
     * previous handlers and the number jump.
     */
    public int currentVideoId;
    /**
     * Result of UrlUtils.formatUrl on baseUrl, built once in onCreate and passed to initPlayer
     * together with the numeric stream id of the chosen channel.
     */
    public String streamUrl;
    /**
     * Read from the allowedFormat preference in onCreate and handed unchanged to each initPlayer
     * call.
     */
    public String allowedFormat;
    SurfaceView videoSurface;
    SurfaceView subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;
    TextView subtitleDisplay;
    SurfaceHolder surfaceHolder;
    SeekBar seekBar;
    ProgressBar progressBar;
    ArchiveDataLoader streamDatabase;
    RecyclerView channelList;
    ProgressBar loaderProgress;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordText;
    AppBarLayout appBar;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlus;
    View audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus;
    View subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    LinearLayout channelJumpLayout;
    TextView channelJumpText;
    boolean isLoading = false;
    /**
     * showCurrentProgram sets this to true before it searches, clears it only when it finds a
     * current entry with a title and non-zero progress, and shows the no-program labels while it
     * is still true.
     */
    public boolean noProgramFound = true;
    /**
     * "0" selects all channels, "-1" selects favourites, and any other value is read as a category
     * id; onCreate sets it and onResume reads it.
     */
    String categoryId = "";
    boolean wasPaused = false;
    /**
     * Digits typed on the remote. Each digit is appended, and the buffer is emptied when the
     * delayed lookup in onKeyUp runs.
     */
    StringBuilder channelNumberInput = new StringBuilder();
    VideoPlayer vlcPlayer;
    private static SharedPreferences timeFormatPrefs;
    /**
     * epgShiftPrefs opens the same "loginPrefs" file as loginPrefs. Here it is read only by the
     * null check that gates showCurrentProgram.
     */
    private SharedPreferences loginPrefs,
            epgShiftPrefs,
            audioTrackPrefs,
            audioDelayPrefs,
            subtitleTrackPrefs,
            subtitleDelayPrefs,
            allowedFormatPrefs,
            currentlyPlayingPrefs,
            currentlyPlayingPositionPrefs,
            openedVideoPrefs;
    private PopupWindow subtitlePopup;
    /**
     * playingEditor and positionEditor are created once in onCreate and reused for every channel
     * change. The track and delay editors are made fresh each time a choice is saved.
     */
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor, subtitleDelayEditor, audioDelayEditor,
            playingEditor, positionEditor;
    private ArchiveDatabase streamRepository;
    /**
     * Filled by loadHiddenCategoryIds, which appends to this same list and returns it; onCreate
     * calls it once and assigns the result back here.
     */
    private ArrayList<String> hiddenCategoryIds = new ArrayList<>();
    private ArrayList<CategoryFlag> categoryFlags;
    /**
     * After loadAllChannels filters, this refers to the same object as unlistedChannels, because
     * excludeHiddenStreams returns that buffer.
     */
    private ArrayList<StreamItem> visibleChannels;
    private ArrayList<StreamItem> channelsByCategory;
    private ArrayList<Category> channelBuffer1;
    private ArrayList<Category> channelBuffer2;
    private ArrayList<Category> channelBuffer3;
    /**
     * activeList is the list that playback and navigation index into. vlcPlayer's selected track
     * is a position in it, and the next and previous runnables read it again when they fire.
     */
    private ArrayList<StreamItem> activeList, spareList1, spareList2, spareList3;
    /**
     * Reusable output buffer of excludeHiddenStreams. Each call empties it before refilling it.
     */
    private ArrayList<StreamItem> unlistedChannels;
    /**
     * Built in onCreate from the stored time pattern and used for every time range in the now and
     * next labels.
     */
    private SimpleDateFormat timeFormatter;
    /**
     * videoHandler delays initPlayer by 1500 ms after next or previous, autoHideHandler hides the
     * overlay after 7000 ms, playHandler refreshes the guide 300 ms after a change, and
     * numberInputHandler runs the typed-number lookup 3000 ms after the last digit.
     */
    Handler videoHandler;
    Handler autoHideHandler;
    Handler idleHandler;
    Handler numberInputHandler;
    Handler playHandler;
    /**
     * The number of the channel that onResume plays: the one opened, then the one picked last.
     */
    private int channelNumberToPlay = 0;
    /**
     * Server prefix built in onCreate from the login preferences; streamUrl is derived from it.
     */
    private String baseUrl = "";


    /*
        getting the channels with excluded categories
    */
    private ArrayList<StreamItem> excludeHiddenStreams(ArrayList<StreamItem> channels, ArrayList<String> hiddenIds) {
        // Empties and refills the shared unlistedChannels buffer with each stream whose category
        // id matches none of hiddenIds. For example, streams in categories A, B and C with
        // hiddenIds [B] leave the A and C streams. With an empty hiddenIds every stream is kept.
        // The returned object is the buffer itself, so a later call changes what earlier callers
        // hold.
        boolean isHidden;
        unlistedChannels.clear();
        for (StreamItem stream : channels) {
            isHidden = false;
            for (String exclude : hiddenIds) {
                if (stream.getCategoryId().equals(exclude)) {
                    isHidden = true;
                }
            }
            if (!isHidden) {
                unlistedChannels.add(stream);
            }
        }
        return unlistedChannels;
    }

    /**
     * Builds a full-screen popup of subtitle and audio track radio buttons from VideoPlayer's
     * static track arrays and pre-checks the choices saved in preferences. It wires the delay
     * buttons to step by 50000 microseconds and saves each new track choice before dismissing the
     * popup. It does nothing unless a media player exists and is playing.
     */
    @SuppressLint("ResourceType")
    private void showSubtitleMenu(Context context) {
        if (vlcPlayer == null || vlcPlayer.mediaPlayer == null || !vlcPlayer.mediaPlayer.isPlaying()) {
            return;
        }
        // inflate with a non-null root attaches the inflated layout to that group and returns the
        // root. With a null root it returns the inflated view. The findViewById calls below search
        // whichever view comes back.
        final RadioGroup parent = findViewById(R.id.subtitle_radio_group);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        View view = inflater.inflate(R.layout.subtitle_layout, parent);
        // The popup covers the whole screen and is focusable, so D-pad keys move between its radio
        // buttons rather than the player controls underneath.
        subtitlePopup = new PopupWindow(context);
        subtitlePopup.setContentView(view);
        subtitlePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        subtitlePopup.setFocusable(true);

        // Dismissing the popup asks the player to hide the system bars again, because the popup
        // can bring them back.
        subtitlePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (vlcPlayer != null) {
                    vlcPlayer.hideSystemUi();
                }
            }
        });
        RelativeLayout subLayout = view.findViewById(R.id.rl_subtitle_layout);
        RadioGroup subtitleRadioGroup = view.findViewById(R.id.subtitle_radio_group);
        RadioGroup audioRadioGroup = view.findViewById(R.id.audio_radio_group);
        noAudioTrackText = view.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = view.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlus = view.findViewById(R.id.audio_delay_plus);
        audioDelayText = view.findViewById(R.id.audio_delay_ms);
        audioDelayMinus = view.findViewById(R.id.audio_delay_minus);

        subtitleDelayPlus = view.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = view.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinus = view.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = view.findViewById(R.id.bt_browse_subtitle);

        // The saved value is "-1" for the disabled entry or a track id as a string. The empty
        // default matches no track id, so on first use no button starts checked.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        //-1= disabled subtitle
        String previousSelectedSubtitle = subtitleTrackPrefs.getString("currentSubtitleTrack", "");


        audioTrackPrefs = getSharedPreferences("currentAudioTrack", MODE_PRIVATE);
        String previousSelectedAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");


        // Used as a flag (0 or 1), not as a count; it only decides whether the no-subtitle label
        // is shown below.
        int numOfSubtitleTrack = 0;
        if (vlcPlayer != null && VideoPlayer.subtitleTracks != null && VideoPlayer.subtitleTracks.length > 0) {
            numOfSubtitleTrack = 1;
            for (int i = 0; i < VideoPlayer.subtitleTracks.length; i++) {
                RadioButton rb = new RadioButton(context);
                rb.setText(VideoPlayer.subtitleTracks[i].name);
                // The disabled entry gets the fixed view id 111111, which the checked-change
                // listener turns back into track -1. A real track's id is also used as the view
                // id, so the listener can pass it straight to setSubtitleTrack.
                if (VideoPlayer.subtitleTracks[i].id == -1) {
                    //-1 ID FOR DISABLED SUBTITLE
                    rb.setId(111111);
                } else {
                    //IT WILL BE SAVED IN LOCAL
                    rb.setId(VideoPlayer.subtitleTracks[i].id);
                }
                rb.setTextSize(18);
                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setPadding(20, 10, 0, 0);
                rb.setOnFocusChangeListener(new FocusScaleListener(rb));
                //IF PREVIOUS SUBTITLE TRACK & NEW SUBTITLE IS SAME
                //THEN SELECT THAT PREVIOUS SUBTITLE TRACK AUTOMATICALLY WHEN USER CLICK ON THE SUBTITLE BUTTON
                if (previousSelectedSubtitle != null && previousSelectedSubtitle.equals(String.valueOf(VideoPlayer.subtitleTracks[i].id))) {
                    // setChecked runs before the group's listener is attached further down, so
                    // restoring the saved choice neither re-applies the track nor saves it again.
                    rb.setChecked(true);
                }
                subtitleRadioGroup.addView(rb);
            }
        }


        //FOR AUDIO TRACK
        int numOfAudioTrack = 0;
        // Same construction as the subtitle list. numOfAudioTrack is likewise a 0/1 flag that
        // drives the no-audio-track label.
        if (vlcPlayer != null && VideoPlayer.audioTracks != null && VideoPlayer.audioTracks.length > 0) {

            numOfAudioTrack = 1;
            for (int i = 0; i < VideoPlayer.audioTracks.length; i++) {
                RadioButton audiorb = new RadioButton(context);
                audiorb.setText(VideoPlayer.audioTracks[i].name);
                // The disabled audio entry uses 1111111, a different constant from the subtitle
                // one, and the audio listener checks for that exact value.
                if (VideoPlayer.audioTracks[i].id == -1) {
                    //-1 ID FOR DISABLED AUDIO TRACK
                    audiorb.setId(1111111);
                } else {
                    //IT WILL BE SAVED IN LOCAL
                    audiorb.setId(VideoPlayer.audioTracks[i].id);
                }
                audiorb.setTextColor(getResources().getColor(R.color.black));
                audiorb.setTextSize(18);
                audiorb.setOnFocusChangeListener(new FocusScaleListener(audiorb));
                if (previousSelectedAudioTrack != null && previousSelectedAudioTrack.equals(String.valueOf(VideoPlayer.audioTracks[i].id))) {
                    audiorb.setChecked(true);
                }
                audioRadioGroup.addView(audiorb);
            }
        }


        // The no-track labels are shown only when the matching track array is null or empty.
        if (numOfSubtitleTrack == 0) {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }
        }

        if (numOfAudioTrack == 0) {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }
        }
        //set text of delay text views
        updateDelayLabel("audio");
        updateDelayLabel("subtitle");
        //LISTENER

        //FOR AUDIO DELAY
        audioDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 50000 microseconds is 50 ms. From a delay of 0, one press shows "50 ms" and a
                // minus press after it shows "0 ms" again. The subtitle buttons below step the
                // same way.
                shiftAudioDelay(50000);
            }
        });

        audioDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftAudioDelay(-50000);
            }
        });


        //FOR SUBTITLE DELAY
        subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftSubtitleDelay(50000);
            }
        });

        subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shiftSubtitleDelay(-50000);
            }
        });


        //LISTENER FOR SUBTITLE RADIO BUTTON
        subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
                //SAVE PREFERENCES TO LOCAL PREFERENCES
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                // The choice is stored in preferences before the player switches track, and apply
                // writes it in the background. A disabled choice is stored and applied as -1.
                if (radioButtonID == 111111) {
                    //DISABLED SUBTITLE
                    //SAVE OR OVERRIDE SUBTITLE TRACK
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    //TRACK WILL BE -1
                    vlcPlayer.setSubtitleTrack(-1);
                } else {
                    //SAVE OR OVERRIDE SUBTITLE TRACK
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(radioButtonID));
                    //TRACK NUMBER IS RADIO BUTTON ID WHICH IS USER CHECKED
                    vlcPlayer.setSubtitleTrack(radioButtonID);
                }
                //THEN APPLY CHANGES
                subtitleTrackEditor.apply();
                //THEN HIDE THE POPUP
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal waits 500 ms on a new handler, so the new check stays visible
                        // briefly. It closes whichever popup the field holds when the runnable
                        // runs.
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });

        audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int radioButtonID) {
                //SAVE PREFERENCES TO LOCAL PREFERENCES
                audioTrackEditor = audioTrackPrefs.edit();
                // Mirrors the subtitle listener: 1111111 maps to audio track -1, and any other id
                // is stored and applied as the track number.
                if (radioButtonID == 1111111) {
                    //DISABLED AUDIO TRACK
                    //SAVE OR OVERRIDE AUDIO TRACK
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    //TRACK WILL BE -1
                    vlcPlayer.setAudioTrack(-1);
                } else {
                    //SAVE OR OVERRIDE AUDIO TRACK
                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(radioButtonID));
                    //TRACK NUMBER IS RADIO BUTTON ID WHICH IS USER CHECKED
                    vlcPlayer.setAudioTrack(radioButtonID);
                }
                //THEN APPLY CHANGES
                audioTrackEditor.apply();
                //THEN HIDE THE POPUP
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subtitlePopup.dismiss();
                    }
                }, 500);
            }
        });


        //listener for sub layout

        subLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the popup's outer layout closes it without changing any track or delay.
                subtitlePopup.dismiss();
            }
        });

        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the file chooser only when storage permission is already granted;
                // otherwise checkStoragePermission requests it and nothing opens on this press.
                openFileBrowser();
            }
        });
        subtitlePopup.setBackgroundDrawable(new BitmapDrawable());
        subtitlePopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * The "audio" and "subtitle" branches read the player delay in microseconds, show it in
     * milliseconds and save the raw microsecond value as a string. For example, 150000 shows "150
     * ms" and saves "150000", and -50000 shows "-50 ms". Any other argument only resets both
     * labels to "0 ms" and leaves the player and preferences untouched.
     */
    private void updateDelayLabel(String delayOf) {
        if (delayOf.equals("audio")) {
            //Update label from audio delay here
            //THE AUDIO DELAY IS IN MICROSECONDS; DIVIDING BY 1000 GIVES MILLISECONDS
            String currentAudioDelay = vlcPlayer.mediaPlayer.getAudioDelay() / 1000L + "";
            //NOW SAVE THE AUDIO DELAY TO LOCAL PREFERENCES
            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            //AUDIO DELAY WILL OVERRIDE IF USER NEW DELAY
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();
            audioDelayText.setText(currentAudioDelay + " ms");
        } else if (delayOf.equals("subtitle")) {
            //Update label from subtitle delay here
            String currentSubDelay = vlcPlayer.mediaPlayer.getSpuDelay() / 1000L + "";
            //NOW SAVE THE SUBTITLE DELAY TO LOCAL PREFERENCES
            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            //SUBTITLE DELAY WILL OVERRIDE IF USER NEW DELAY
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();
            //SET TEXT SUBTITLE DELAY TEXT VIEW
            subtitleDelayText.setText(currentSubDelay + " ms");
        } else {
            String zeroDelayText = "0 ms";
            subtitleDelayText.setText(zeroDelayText);
            audioDelayText.setText(zeroDelayText);
        }
    }

    /**
     * Starts the channel numbered wantedChannelNumber from channels and returns at once for a null
     * or empty list. For example, with numbers [5, 7, 9], a request for 7 resolves to index 1 and
     * a request for 8 to index 0. The index becomes the player's selected track, so next and
     * previous step from here. The stream id and index are saved to preferences, the player
     * starts, and the guide labels refresh 300 ms later.
     */
    private void playChannelAt(ArrayList<StreamItem> channels, final int wantedChannelNumber) {
        if (channels == null || channels.size() <= 0) {
            return;
        }
        //FALLS BACK TO THE FIRST ELEMENT OF THE LIST WHEN NO CHANNEL MATCHES
        int channelIndex = indexOfChannelNumber(channels, wantedChannelNumber);
        final String title = channels.get(channelIndex).getName();
        final String channelNumber = channels.get(channelIndex).getNum();
        // Stream ids must be decimal integers, because parseInt throws NumberFormatException for
        // any other text.
        int streamId = Integer.parseInt(channels.get(channelIndex).getStreamId());
        //get epg channel id
        final String epgChannelId = channels.get(channelIndex).getEpgChannelId();
        final String logoUrl = channels.get(channelIndex).getStreamIcon();
        // Must match the index used below, because selectNextChannel and selectPreviousChannel
        // start from this value.
        vlcPlayer.setSelectedTrack(channelIndex);
        //SAVE THE CURRENTLY PLAYING VIDEO ID IN PREFERENCES
        if (playingEditor != null) {
            playingEditor.putString("currentlyPlayingVideo", String.valueOf(channels.get(channelIndex).getStreamId()));
            playingEditor.apply();
        }
        if (positionEditor != null) {
            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(channelIndex));
            positionEditor.apply();
        }

        currentVideoId = streamId;

        vlcPlayer.setTitle(channelNumber + " - " + title);
        vlcPlayer.initPlayer(streamUrl, streamId, allowedFormat, startPaused);
        // Resets the player's retry counter and flag after initPlayer, so the new stream begins
        // with a fresh retry state.
        vlcPlayer.retryCount = 0;
        vlcPlayer.retryScheduled = false;
        // Removes any guide refresh still queued for an earlier channel, so it cannot overwrite
        // the labels for this one.
        playHandler.removeCallbacksAndMessages(null);
        showLoadingProgram();
        playHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCurrentProgram(epgChannelId, logoUrl);
            }
        }, 300);
        // The overlay is hidden after a channel starts. restorePlayerLayout shows it again when
        // called from onResume.
        hideOverlay();
    }

    /**
     * Returns true as soon as any stream belongs to any id in hiddenIds. For example, if number 12
     * matches two channels and one of them is in a hidden category, the whole number jump is
     * rejected. An empty list of either kind returns false.
     */
    private boolean containsHiddenCategory(ArrayList<StreamItem> channels, ArrayList<String> hiddenIds) {
        for (StreamItem stream : channels) {
            for (String id : hiddenIds) {
                if (stream.getCategoryId().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    //get hidden category list
    private ArrayList<String> loadHiddenCategoryIds() {
        // Keeps only categories whose flag is exactly "1" and appends their ids to the
        // hiddenCategoryIds field, which is also what the method returns. A null result from the
        // loader leaves the list as it was.
        categoryFlags = streamDatabase.getCategoryFlags();
        if (categoryFlags != null) {
            //make a list with only hidden category ids so searching will be easy
            for (CategoryFlag cat : categoryFlags) {
                if (cat.getFlag().equals("1")) {
                    hiddenCategoryIds.add(cat.getCategoryId());
                }
            }
        }
        return hiddenCategoryIds;
    }

    /**
     * Shown when no usable current entry is found. The progress bar is reset to 0 and both time
     * labels are cleared.
     */
    private void showNoProgram() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: No Program Found");
        currentTimeText.setText("");
        nextProgramText.setText("Next: No Program Found");
        nextProgramTimeText.setText("");
    }

    /**
     * Placeholder shown between a channel change and the delayed showCurrentProgram call that
     * replaces it.
     */
    private void showLoadingProgram() {
        progressBar.setProgress(0);
        currentProgramText.setText("Now: Loading...");
        currentTimeText.setText("");
        nextProgramText.setText("Next: Loading...");
        nextProgramTimeText.setText("");
    }

    /**
     * Queues a hide 7000 ms from now. Callers first cancel, then show, then schedule, so only one
     * hide is pending and each action restarts the 7-second window.
     */
    private void scheduleOverlayHide() {
        autoHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        }, 7000);
    }

    private void cancelOverlayHide() {
        // Removes everything on autoHideHandler, which only ever carries the hide runnables posted
        // above.
        autoHideHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The play and pause buttons share one slot, so exactly one of them is visible after each
     * call.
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
     * Steps the selected index back and wraps from the first channel to the last. With four
     * channels, 2 becomes 1 and 0 becomes 3. On an empty activeList the wrap gives -1, which the
     * previous handler rejects with its index < 0 check.
     */
    private void selectPreviousChannel() {
        int position = vlcPlayer.getSelectedTrack();
        if (position == 0) {
            vlcPlayer.setSelectedTrack(activeList.size() - 1);
        } else {
            vlcPlayer.setSelectedTrack(--position);
        }
    }

    /**
     * Steps forward and wraps from the last channel to 0. With four channels, 3 becomes 0. The
     * next handler checks the new index against activeList's size before using it.
     */
    private void selectNextChannel() {
        int position = vlcPlayer.getSelectedTrack();
        if (position == activeList.size() - 1) {
            vlcPlayer.setSelectedTrack(0);
        } else {
            vlcPlayer.setSelectedTrack(++position);
        }
    }

    /**
     * Linear scan that parses each channel's num and returns the first match. If nothing matches
     * it returns 0, which playChannelAt then plays as the first channel. A num that is not a
     * decimal integer makes parseInt throw.
     */
    public int indexOfChannelNumber(ArrayList<StreamItem> channels, int channelNumber) {
        for (int i = 0; i < channels.size(); i++) {
            if (Integer.parseInt(channels.get(i).getNum()) == channelNumber) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Adds to the current delay rather than setting it. For example, 100000 plus 50000 gives
     * 150000, shown as "150 ms" and saved by updateDelayLabel.
     */
    public void shiftAudioDelay(long microseconds) {
        long currentDelay = vlcPlayer.mediaPlayer.getAudioDelay();
        vlcPlayer.mediaPlayer.setAudioDelay(currentDelay + microseconds);
        updateDelayLabel("audio");
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
    }

    /**
     * When streamDatabase is null, activeList takes whatever channelsByCategory already held,
     * which is null the first time, and onResume then shows the no-channels message.
     */
    public void loadChannelsForCategory(String categoryId) {
        if (streamDatabase != null) {
            channelsByCategory = streamDatabase.getChannelsByCategory(categoryId, "live");
        }
        activeList = channelsByCategory;
    }

    /**
     * Fills the now and next labels from the guide entries of epgChannelId. If the loader or
     * epgShiftPrefs is null, or the id is null or empty, the flag stays true and the no-program
     * labels appear at the end.
     */
    public void showCurrentProgram(String epgChannelId, String logoUrl) {
        noProgramFound = true;
        if (streamDatabase != null && epgShiftPrefs != null) {
            if (epgChannelId != null && !epgChannelId.equals("")) {
                ArrayList<EpgEntry> epgList = streamDatabase.getEpg(epgChannelId);
                if (epgList != null) {
                    // Entries are checked in the order getEpg returns them, and the first usable
                    // current entry wins. The next label takes the entry at the following index,
                    // not a time-based lookup.
                    for (int i = 0; i < epgList.size(); i++) {
                        final String startRaw = epgList.get(i).getStart();
                        final String endRaw = epgList.get(i).getStop();
                        final String programTitle = epgList.get(i).getTitle();
                        final Long startMillis = UrlUtils.parseEpgTime(startRaw);
                        final Long endMillis = UrlUtils.parseEpgTime(endRaw);

                        if (UrlUtils.isCurrentProgram(startMillis, endMillis, this)) {
                            final int remainingPercent = UrlUtils.getRemainingPercent(startMillis, endMillis, this);
                            // A current entry with 0 percent remaining is skipped, so an entry
                            // that has just ended does not hide the one that follows it.
                            if (remainingPercent == 0) {
                                //keep looking at the following entries
                                continue;
                            } else {
                                // Progress is the elapsed share. For example, 40 percent remaining
                                // gives a bar value of 60.
                                final int progress = 100 - remainingPercent;
                                // A current entry with zero progress or an empty title ends the
                                // search and falls through to the no-program labels.
                                if (progress != 0 && programTitle != null && !programTitle.equals("")) {
                                    noProgramFound = false;
                                    progressBar.setProgress(progress);
                                    currentProgramText.setText("Now: " + programTitle);
                                    currentTimeText.setText(timeFormatter.format(startMillis) + " - " + timeFormatter.format(endMillis));
                                    //for the image to be loaded from url
                                    if (logoUrl != null && !logoUrl.equals("")) {
                                        // The logo is set only on this path, so a channel without
                                        // a usable current entry keeps whatever logo was shown
                                        // before. Picasso shows the white placeholder while the
                                        // image loads.
                                        Picasso.with(appContext).load(logoUrl).placeholder(R.drawable.logo_placeholder_white).into(channelLogo);
                                    } else {
                                        // getDrawable with a theme argument needs API 21. On older
                                        // versions the logo view is left unchanged when there is
                                        // no logo URL.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            channelLogo.setImageDrawable(appContext
                                                    .getResources().getDrawable(R.drawable.logo_placeholder_white, null));
                                        }
                                    }
                                    // If the current entry is the last one in the list, the next
                                    // label reads "No Program Found".
                                    if (i + 1 < epgList.size()) {
                                        final String nextRawStart = epgList.get(i + 1).getStart();
                                        final String nextRawEnd = epgList.get(i + 1).getStop();
                                        final String nextProgramTitle = epgList.get(i + 1).getTitle();
                                        final Long nextStartMillis = UrlUtils.parseEpgTime(nextRawStart);
                                        final Long nextEndMillis = UrlUtils.parseEpgTime(nextRawEnd);
                                        nextProgramTimeText.setText(timeFormatter.format(nextStartMillis) + " - " + timeFormatter.format(nextEndMillis));
                                        nextProgramText.setText("Next: " + nextProgramTitle);
                                    } else {
                                        nextProgramText.setText("Next: No Program Found");
                                    }
                                    //loop breaking point
                                    break;
                                } else {
                                    //current program without progress or title
                                    noProgramFound = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    noProgramFound = true;
                }
            } else {
                noProgramFound = true;
            }
        }
        // Covers every path that left the flag set, including the early exits where the loader or
        // preferences were missing.
        if (noProgramFound) {
            showNoProgram();
        }
    }

    /**
     * From API 23 on, storage access is a runtime permission. If it is missing, request code 1 is
     * raised and false is returned, so openFileBrowser does nothing on this call. Below API 23 the
     * permission comes from the manifest and true is returned.
     */
    public boolean checkStoragePermission() {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {
                Log.v("TAG", "Permission is revoked");
                isGranted = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return true;
        }
        return isGranted;
    }


    /**
     * Starts the player with an empty URL, stream id 0 and an empty format, hides the video
     * surface and shows the no-channel text in the status layout.
     */
    public void showNoChannelsMessage() {
        vlcPlayer.initPlayer("", 0, "", startPaused);
        hideOverlay();
        videoSurface.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusText.setText(getResources().getString(R.string.no_channel_found));
    }

    /**
     * Works like shiftAudioDelay but on the subtitle delay. For example, a current -50000 plus
     * 50000 gives 0, shown as "0 ms".
     */
    public void shiftSubtitleDelay(long microseconds) {
        long currentDelay = vlcPlayer.mediaPlayer.getSpuDelay();
        vlcPlayer.mediaPlayer.setSpuDelay(currentDelay + microseconds);
        updateDelayLabel("subtitle");
    }

    /**
     * Category "0" loads every live channel. Filtering runs only when the loader reports at least
     * one flagged category. For example, 10 channels with 2 in hidden categories leave 8 in
     * activeList. When no category is flagged, activeList is the unfiltered list.
     */
    public void loadAllChannels() {
        //all channels except the hidden categories
        int hiddenCategoryCount = streamDatabase.getCategoryFlagCount();
        allChannels = streamDatabase.getChannelsByCategory("0", "live");
        if (hiddenCategoryCount > 0 && allChannels != null) {
            if (hiddenCategoryIds != null) {
                //make separate list without the flagged category channels
                visibleChannels = excludeHiddenStreams(allChannels, hiddenCategoryIds);
            }
            activeList = visibleChannels;
        } else {
            activeList = allChannels;
        }
    }

    /**
     * favouriteChannels is reset to an empty list before loading, so when no favourites resolve,
     * activeList is empty and onResume shows the no-channels message instead of an older list.
     */
    public void loadFavouriteChannels() {
        //favourites for list
        favouriteChannels = new ArrayList<>();
        loadFavouriteStreams();
        activeList = favouriteChannels;
    }

    /**
     * Resolves each saved favourite to a full channel by category id and stream id through a new
     * ArchiveDataLoader and skips entries it cannot find. The order follows getFavourites.
     * favouriteChannels is replaced only when at least one favourite resolves.
     */
    public void loadFavouriteStreams() {
        if (streamRepository != null) {
            ArrayList<FavouriteEntry> favouriteEntries = streamRepository.getFavourites("live");
            ArrayList<StreamItem> favourites = new ArrayList<>();
            for (FavouriteEntry entry : favouriteEntries) {
                StreamItem stream = new ArchiveDataLoader(appContext).getChannel(entry.getCategoryId(), String.valueOf(entry.getStreamId()));
                if (stream != null) {
                    favourites.add(stream);
                }
            }
            if (favourites != null && favourites.size() != 0) {
                favouriteChannels = favourites;
            }
        }
    }

    /**
     * onBackPressed and the Enter key test the top box's visibility to decide whether the overlay
     * is shown, while onClick tests the controls' visibility.
     */
    public void showOverlay() {
        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);
    }

    public void hideOverlay() {
        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);
    }

    /**
     * The chooser starts at the external storage root and reports back through this activity's
     * FileCallback methods, because show receives the activity.
     */
    public void openFileBrowser() {
        if (checkStoragePermission()) {
            new FileChooserDialog.Builder(this.appContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * Run at the end of onResume. It hides the system bars, returns the video surface to full
     * size, closes the settings panel and shows the overlay for the usual 7 seconds.
     */
    public void restorePlayerLayout() {
        vlcPlayer.hideSystemUi();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(layoutParams);
        settingsLayout.setVisibility(View.GONE);

        vlcPlayer.setStartPaused(startPaused);

        cancelOverlayHide();
        showOverlay();
        scheduleOverlayHide();

        //set focus initially on play pause button

        if (vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }


    @Override
    public void onBackPressed() {
        // The first back press only hides the overlay. A press while it is hidden leaves the
        // activity with the fade transition.
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideOverlay();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public void onClick(View view) {
        // For every case except the list button, a press while the controls are hidden only
        // reveals the overlay and restarts the hide timer. The action itself needs a second press
        // once the controls are visible.
        switch (view.getId()) {
            case R.id.exo_next:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        nextButton.requestFocus();
                        // Clearing videoHandler cancels a player start still pending from an
                        // earlier press. For example, three presses within 1.5 s start only the
                        // third channel, while the title updates on every press.
                        videoHandler.removeCallbacksAndMessages(null);
                        channelChanged = true;
                        selectNextChannel();
                        final int index = vlcPlayer.getSelectedTrack();
                        // selectNextChannel always produces at least 0, so only a null list or an
                        // index beyond the end is rejected.
                        if (activeList == null || index > activeList.size() - 1) {
                            return;
                        }
                        final String title = activeList.get(index).getName();
                        final String channelNumber = activeList.get(index).getNum();
                        String streamId = activeList.get(index).getStreamId();
                        vlcPlayer.setTitle(channelNumber + " - " + title);
                        // Recording the number here makes onResume return to this channel rather
                        // than the one first opened.
                        channelNumberToPlay = Integer.parseInt(channelNumber);
                        SharedPreferences.Editor editor = openedVideoPrefs.edit();
                        editor.putInt("openedVideoID", Integer.parseInt(streamId));
                        editor.apply();
                        videoHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable reads activeList when it fires, using the index
                                // captured now. The player starts 1500 ms after the title changes.
                                vlcPlayer.initPlayer(streamUrl, Integer.parseInt(activeList.get(index).getStreamId()), allowedFormat, startPaused);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retryScheduled = false;
                            }
                        }, 1500);
                        playHandler.removeCallbacksAndMessages(null);
                        showLoadingProgram();
                        playHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showCurrentProgram(activeList.get(index).getEpgChannelId(), activeList.get(index).getStreamIcon());
                            }
                        }, 300);

                        // currentVideoId and the saved preferences are updated right away, before
                        // the delayed player start runs.
                        currentVideoId = Integer.parseInt(activeList.get(index).getStreamId());
                        //SAVE THE CURRENTLY PLAYING VIDEO ID IN PREFERENCES
                        if (playingEditor != null) {
                            playingEditor.putString("currentlyPlayingVideo", String.valueOf(activeList.get(index).getStreamId()));
                            playingEditor.apply();
                        }
                        if (positionEditor != null) {
                            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                            positionEditor.apply();
                        }

                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_prev:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (vlcPlayer.mediaPlayer != null) {
                        prevButton.requestFocus();
                        videoHandler.removeCallbacksAndMessages(null);
                        selectPreviousChannel();
                        channelChanged = true;
                        final int index = vlcPlayer.getSelectedTrack();
                        // Unlike the next case, index -1 is possible here, from
                        // selectPreviousChannel wrapping on an empty list.
                        if (activeList == null || index < 0 || index > activeList.size() - 1) {
                            return;
                        }
                        final String title = activeList.get(index).getName();
                        final String channelNumber = activeList.get(index).getNum();
                        String openedStreamId = activeList.get(index).getStreamId();
                        vlcPlayer.setTitle(channelNumber + " - " + title);
                        channelNumberToPlay = Integer.parseInt(channelNumber);
                        SharedPreferences.Editor editor = openedVideoPrefs.edit();
                        editor.putInt("openedVideoID", Integer.parseInt(openedStreamId));
                        editor.apply();
                        videoHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vlcPlayer.initPlayer(streamUrl, Integer.parseInt(activeList.get(index).getStreamId()), allowedFormat, startPaused);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retryScheduled = false;
                            }
                        }, 1500);
                        playHandler.removeCallbacksAndMessages(null);
                        showLoadingProgram();
                        playHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showCurrentProgram(activeList.get(index).getEpgChannelId(), activeList.get(index).getStreamIcon());
                            }
                        }, 300);
                        currentVideoId = Integer.parseInt(activeList.get(index).getStreamId());
                        //SAVE THE CURRENTLY PLAYING VIDEO ID IN PREFERENCES
                        if (playingEditor != null) {
                            playingEditor.putString("currentlyPlayingVideo", String.valueOf(activeList.get(index).getStreamId()));
                            playingEditor.apply();
                        }
                        if (positionEditor != null) {
                            positionEditor.putString("currentlyPlayingVideoPosition", String.valueOf(index));
                            positionEditor.apply();
                        }
                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {

                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    // Pausing swaps in the play button and gives it focus, so the next center
                    // press resumes playback.
                    if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
                        vlcPlayer.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    // Playing swaps in the pause button and focuses it, mirroring the pause case.
                    if (vlcPlayer.mediaPlayer != null && playButton != null) {
                        vlcPlayer.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            case R.id.btn_list:
                // The list button toggles the app bar whether or not the controls are visible,
                // without touching the hide timer.
                if (appBar != null) {
                    toggleView(appBar);
                    appBar.requestFocusFromTouch();
                }
                break;
            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    // The aspect ratio cycles only while playing. A press while paused just keeps
                    // the overlay up.
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.cycleAspectRatio();
                    }
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    // Opens the track popup, which itself returns at once unless the media player
                    // is playing.
                    showSubtitleMenu(this.appContext);
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_full_epg);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        appContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        // Opens the same "loginPrefs" file as loginPrefs; it is kept as a separate field for the
        // guide code.
        epgShiftPrefs = appContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = appContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        //CURRENTLY PLAYING VIDEO ID
        currentlyPlayingPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingEditor = currentlyPlayingPrefs.edit();
        //CURRENTLY PLAYING POSITION
        currentlyPlayingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        positionEditor = currentlyPlayingPositionPrefs.edit();

        //OPENED VIDEO ID
        openedVideoPrefs = appContext.getSharedPreferences("openedVideo", Context.MODE_PRIVATE);
        String username = loginPrefs.getString("username", "");
        String password = loginPrefs.getString("password", "");
        String serverUrl = loginPrefs.getString("serverUrl", "");
        String portNumber = loginPrefs.getString("serverPort", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");
        // Each missing extra defaults to 0. A category id of 0 therefore means all channels, and
        // channel number 0 falls back to the first channel in playChannelAt.
        int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        channelNumberToPlay = getIntent().getIntExtra("VIDEO_NUM", 0);
        int openedCategoryId = getIntent().getIntExtra("OPENED_CAT_ID", 0);


        //SAVE OPENED CHANNEL ID IN THE FILE
        SharedPreferences.Editor editor = openedVideoPrefs.edit();
        // Records the opened stream id. The next and previous handlers overwrite it with each
        // newly chosen stream.
        editor.putInt("openedVideoID", openedStreamId);
        editor.apply();
        baseUrl = "http://" + serverUrl + ":" + portNumber + "/live/" + username + "/" + password + "/";
        streamUrl = UrlUtils.formatUrl(baseUrl);
        // streamDatabase serves channels, categories and guide entries, while streamRepository
        // serves the favourites list.
        streamDatabase = new ArchiveDataLoader(this);
        streamRepository = new ArchiveDatabase(appContext);
        //now ensembling the view components
        autoHideHandler = new Handler();
        // All handlers are created here on the main thread, before any click, key or lifecycle
        // method can post to them.
        playHandler = new Handler();
        idleHandler = new Handler();
        videoHandler = new Handler();
        numberInputHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        channelLogo = findViewById(R.id.iv_channel_logo);
        currentProgramText = findViewById(R.id.tv_current_program);
        currentTimeText = findViewById(R.id.tv_current_time);
        nextProgramText = findViewById(R.id.tv_next_program);
        nextProgramTimeText = findViewById(R.id.tv_next_program_time);
        channelList = findViewById(R.id.my_recycler_view);
        loaderProgress = findViewById(R.id.pb_loader);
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
        subtitleDisplay = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);
        channelJumpLayout = findViewById(R.id.ll_channel_jumping);
        channelJumpText = findViewById(R.id.app_channel_jumping_text);
        //instantiate surface and surface holder for drawing and click etc events
        surfaceHolder = videoSurface.getHolder();
        // The player draws on the video and subtitle surfaces and is given the subtitle text view
        // and seek bar.
        vlcPlayer = new VideoPlayer(this, videoSurface, surfaceHolder, subtitleDisplay, seekBar, subtitleSurface);
        toolbar.inflateMenu(R.menu.menu_search_only);
        appBar.requestFocusFromTouch();
        //FOR TIME
        timeFormatPrefs = appContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        // This pattern formats every time range in the guide labels. A pattern that
        // SimpleDateFormat cannot parse makes the constructor throw IllegalArgumentException.
        String desiredTimeFormat = timeFormatPrefs.getString("timeFormat", "");
        timeFormatter = new SimpleDateFormat(desiredTimeFormat);
        //END FOR TIME
        //initializing click listener for overlay buttons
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
        fastForwardButton = findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) fastForwardButton.setOnClickListener(this);
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) rewindButton.setOnClickListener(this);
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) listButton.setOnClickListener(this);
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) aspectRatioButton.setOnClickListener(this);
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) subtitleButton.setOnClickListener(this);
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) audioButton.setOnClickListener(this);
        middleLayout = findViewById(R.id.middle);

        channelBuffer1 = new ArrayList<>();
        channelBuffer2 = new ArrayList<>();
        channelBuffer3 = new ArrayList<>();
        unlistedChannels = new ArrayList<>();
        visibleChannels = new ArrayList<>();
        activeList = new ArrayList<>();
        spareList1 = new ArrayList<>();
        spareList2 = new ArrayList<>();
        spareList3 = new ArrayList<>();
        // Needs streamDatabase, which is created above. The hidden ids are loaded once per
        // activity instance, and the number jump and loadAllChannels both read them.
        hiddenCategoryIds = loadHiddenCategoryIds();

        // Turns the integer extra into the string forms onResume checks, "0" for all channels and
        // "-1" for favourites.
        if (openedCategoryId == 0) {
            categoryId = "0";
        } else if (openedCategoryId == -1) {
            categoryId = "-1";
        } else {
            categoryId = String.valueOf(openedCategoryId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vlcPlayer != null) {
            // A channel change or number jump still pending would start the player again.
            videoHandler.removeCallbacksAndMessages(null);
            numberInputHandler.removeCallbacksAndMessages(null);
            // The player is released after the pending runnables are cleared, so none of them
            // reaches a released player.
            vlcPlayer.releasePlayer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Repeat count 0 marks a key that was not held. The dedicated play and pause keys ignore
        // held repeats.
        final boolean isFirstPress = event.getRepeatCount() == 0;
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!isFirstPress) {
                    break;
                }
                if (!vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;
            // pause called
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (!isFirstPress) {
                    break;
                }
                if (vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            // D-pad down and up change channel on key up, through the same click handlers as the
            // on-screen buttons. The overlay is already visible, so each press acts at once.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_next).performClick();
                break;
            // Left and right only restart the hide timer. They do not show the overlay, so focus
            // can move among the controls while it stays up.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelOverlayHide();
                scheduleOverlayHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelOverlayHide();
                scheduleOverlayHide();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
                // play on a first press while stopped, otherwise pause
                if (isFirstPress && !vlcPlayer.mediaPlayer.isPlaying()) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelOverlayHide();
                showOverlay();
                scheduleOverlayHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            // Each digit cancels the pending lookup and restarts the 3-second window. For example,
            // pressing 1 then 2 within 3 s looks up "12" three seconds after the 2.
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
                numberInputHandler.removeCallbacksAndMessages(null);
                if (keyCode == KeyEvent.KEYCODE_0) channelNumberInput.append(0);
                else if (keyCode == KeyEvent.KEYCODE_1) channelNumberInput.append(1);
                else if (keyCode == KeyEvent.KEYCODE_2) channelNumberInput.append(2);
                else if (keyCode == KeyEvent.KEYCODE_3) channelNumberInput.append(3);
                else if (keyCode == KeyEvent.KEYCODE_4) channelNumberInput.append(4);
                else if (keyCode == KeyEvent.KEYCODE_5) channelNumberInput.append(5);
                else if (keyCode == KeyEvent.KEYCODE_6) channelNumberInput.append(6);
                else if (keyCode == KeyEvent.KEYCODE_7) channelNumberInput.append(7);
                else if (keyCode == KeyEvent.KEYCODE_8) channelNumberInput.append(8);
                else if (keyCode == KeyEvent.KEYCODE_9) channelNumberInput.append(9);
                channelJumpText.setText(channelNumberInput.toString());
                channelJumpLayout.setVisibility(View.VISIBLE);

                numberInputHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the typed number, clears the on-screen digits and empties the
                        // buffer after the query, so the next digit starts a new number.
                        String channelNumberString = channelNumberInput.toString();
                        channelJumpText.setText("");
                        channelJumpLayout.setVisibility(View.GONE);
                        //search the channels according to the typed channel number
                        final ArrayList<StreamItem> channels = streamDatabase.getChannelsByNumber(channelNumberString, "live");
                        channelNumberInput.setLength(0);
                        // With no match, the not-found text shows for 1 second and nothing else
                        // changes.
                        if (channels == null || channels.size() == 0) {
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
                            int hiddenCategoryCount = streamDatabase.getCategoryFlagCount();
                            // When the loader reports flagged categories, the jump proceeds only
                            // if none of the matches is in a hidden category. Otherwise it always
                            // proceeds. The first match is the one played.
                            if ((hiddenCategoryCount > 0 && channels != null && hiddenCategoryIds != null) ? !containsHiddenCategory(channels, hiddenCategoryIds) : true) {
                                cancelOverlayHide();
                                showOverlay();
                                scheduleOverlayHide();
                                String streamId = channels.get(0).getStreamId();
                                String channelTitle = channels.get(0).getName();
                                String channelId = channels.get(0).getEpgChannelId();
                                String channelImage = channels.get(0).getStreamIcon();
                                vlcPlayer.setTitle(channelNumberString + " - " + channelTitle);
                                channelNumberToPlay = Integer.parseInt(channels.get(0).getNum());
                                // The player starts at once, with no 1500 ms delay, and the guide
                                // is refreshed directly rather than through playHandler. The
                                // player's selected index and the saved position are not changed,
                                // so next and previous still step from the earlier index.
                                vlcPlayer.initPlayer(streamUrl, Integer.parseInt(streamId), allowedFormat, startPaused);
                                vlcPlayer.retryCount = 0;
                                vlcPlayer.retryScheduled = false;
                                showLoadingProgram();
                                showCurrentProgram(channelId, channelImage);
                                currentVideoId = Integer.parseInt(streamId);
                                //SAVE THE CURRENTLY PLAYING VIDEO ID IN PREFERENCES
                                if (playingEditor != null) {
                                    playingEditor.putString("currentlyPlayingVideo", String.valueOf(streamId));
                                    playingEditor.apply();
                                }
                                // The query result is cleared after its values have been copied
                                // into the locals above.
                                channels.clear();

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
                    }
                }, 3000);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Center and Enter only show the overlay when it is hidden, focusing play or pause
                // according to the playback state. While it is visible, the focused view handles
                // the press as a click.
                if (findViewById(R.id.app_video_top_box).getVisibility() != View.VISIBLE) {
                    cancelOverlayHide();
                    showOverlay();
                    scheduleOverlayHide();
                    if (vlcPlayer.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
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

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        return false;
    }

    @Override
    protected void onPause() {
        // Leaving the screen pauses playback, shows the play button and shows the overlay, so the
        // paused state is visible on return.
        super.onPause();

        wasPaused = true;
        cancelOverlayHide();
        showOverlay();
        scheduleOverlayHide();
        if (vlcPlayer.mediaPlayer != null && pauseButton != null) {
            vlcPlayer.mediaPlayer.pause();
            showPlayButton();
        }
    }

    @Override
    protected void onResume() {
        // The channel list is reloaded on every resume, so favourite and hidden-category changes
        // made elsewhere apply here. The channel played is channelNumberToPlay.
        super.onResume();
        if (vlcPlayer != null) vlcPlayer.hideSystemUi();
        // Empty categories end in the no-channels message. Otherwise playChannelAt picks the
        // channel by number, falling back to the first one.
        if (categoryId != null && !categoryId.equals("") && categoryId.equals("0")) {
            loadAllChannels();
            if (activeList == null || activeList.size() == 0) {
                showNoChannelsMessage();
            } else {
                playChannelAt(activeList, channelNumberToPlay);
            }
        } else if (categoryId != null && !categoryId.equals("") && categoryId.equals("-1")) {
            loadFavouriteChannels();
            if (activeList == null || activeList.size() == 0) {
                showNoChannelsMessage();
            } else {
                playChannelAt(activeList, channelNumberToPlay);
            }
        } else {
            loadChannelsForCategory(categoryId);
            if (activeList == null || activeList.size() == 0) {
                showNoChannelsMessage();
            } else {
                playChannelAt(activeList, channelNumberToPlay);
            }
        }
        restorePlayerLayout();
    }

    @Override
    protected void onStop() {
        // Passes the same startPaused value to the player before the activity stops.
        vlcPlayer.setStartPaused(startPaused);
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
     * Switches only between GONE and VISIBLE. An INVISIBLE view is left as it is.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);
        else if (view.getVisibility() == View.VISIBLE)
            view.setVisibility(View.GONE);
    }

    /**
     * Enlarges a focused view to 107 percent on both axes and returns it to full size when focus
     * leaves, each over 150 ms. The track popup's radio buttons use it so D-pad focus is easy to
     * see.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View focusedView;

        public FocusScaleListener(View focusedView) {
            this.focusedView = focusedView;
        }

        private void animateScaleX(float target) {
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(focusedView, "scaleX", target);
            scaleXAnimator.setDuration(150);
            scaleXAnimator.start();
        }

        private void animateScaleY(float target) {
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(focusedView, "scaleY", target);
            scaleYAnimator.setDuration(150);
            scaleYAnimator.start();
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", "" + focusedView.getTag());
                animateScaleX(1.07f);
                animateScaleY(1.07f);

            } else {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }

    }
}
