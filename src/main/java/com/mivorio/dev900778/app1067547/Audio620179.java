/*
 * Shows a list of audio tracks, built from array resources or from a saved playlist file, and
 * drives a bound AudioService with play, pause, previous, next, shuffle and repeat controls, a
 * seek bar and per-track context actions. Loading, expanding and saving the list is handed to
 * Audio620179_PlaylistManager through service intents, and the results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new Playlist and passes it to the
 * audio service. Playback broadcasts reach AudioServiceReceiver, which updates the seek bar, the
 * time texts and the buttons, but only while the service is playing this screen's list. The audio
 * service binding and the three receivers last from onStart to onStop. The cache service is bound
 * from onCreate to onDestroy, and CacheSyncTask matches its entries against the files on disk and
 * the player state.
 */
package com.mivorio.dev900778.app1067547;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist. It is the click and long-click listener for the buttons and the
 * list rows. The playlist field and the bound audioService are the shared state that nearly every
 * method reads. Whenever both are present, isCurrentPlaylist decides whether the controls reflect
 * the service or show the idle state.
 */
public class Audio620179 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    // Constants
    private static final String PREFS = "com.mivorio.dev900778.app1067547.AudioActivity";
    /**
     * Keys inside the PREFS shared-preferences file. They hold the enum name() of the repeat and
     * shuffle modes, and getSavedRepeatMode and getSavedShuffleMode read them back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Given as the builder name both when the list is built directly from resources in onCreate
     * and when expandPlaylist seeds the manager with an empty list.
     */
    private static final String DEFAULT_PLAYLIST_ID = "Audio620179/playlist_0";
    /**
     * File name sent with every load, save and expand intent, and with the load intent attached to
     * download-and-play requests, so all of them refer to the same saved playlist.
     */
    private static final String PLAYLIST_SAVE_FILENAME = "Audio620179_playlist.json";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    // Member variables
    private boolean retainingConfig;
    /**
     * The list this screen shows. onCreate builds it, the playlist broadcasts replace it, and
     * onServiceConnected may replace it with the service's own object when both describe the same
     * list. Many methods treat null as "no playlist yet".
     */
    private Playlist playlist;
    /**
     * Last text passed to setStatusText. It is saved across recreation, and updateSeekBar and the
     * Stopped handling compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so at most one of each is registered at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set once in onCreate, because onStart and onStop use it to register and unregister the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means the accent colour has not been resolved yet; onCreate fills it once, and the share
     * fallback text passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound request still waiting for a
     * permission result; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode. Both fields are set together and cleared
     * together to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards, so a new message replaces the text
     * of the same Toast.
     */
    private Toast toast = null;
    /**
     * onCreate always sets this to false. When it is true, updatePlaylistView or
     * onServiceConnected plays track 0 once both a playlist and a service are present, and then
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * ARGB tint for the main controls and their texts; the leading DF byte makes it slightly
     * translucent. applyControlColors overwrites it.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their "off" state. applyControlColors derives
     * it from normalColor by blending with the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called. It is only reset in onStop, and together with
     * serviceBound it stops onStart from binding a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Service object taken from the binder in onServiceConnected. onServiceDisconnected leaves it
     * in place and only onDestroy clears it, so after a disconnect it may still point at the old
     * instance.
     */
    private AudioService audioService;
    /**
     * Feature switches for the context menu. They are only read by onCreateItemContextMenu and
     * onContextItemSelected, and with the initial values all of them are on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is kept in the options menu and forced into the toolbar; when
     * false it is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Whether the playlist resources describe a list that the manager must expand and store in a
     * file. It decides between building the list in place and loading it, and whether onStop and
     * onRestart do any playlist work.
     */
    private boolean playlistExpandable;
    /**
     * These views are looked up lazily and cached. onStop sets trackTitleView and seekBar back to
     * null so they are found again, and a null trackTitleView also makes updateSeekBar take the
     * status text from the service again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * Blink phase of the current-time text; each run of timeBlinker flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Used to post the track-info dialogs; it is created with the activity on the thread that
     * builds it.
     */
    private final Handler handler = new Handler();
    /**
     * Background colour of the music-controls bar, from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; -1 until it has been read.
     */
    private int lastRotation = -1;
    /**
     * Started in the cache connection callback and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the refresh
     * item was removed, in which case a progress request is remembered in startProgressOnReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshProgress runs before refreshItem exists; onCreateOptionsMenu then
     * starts the progress. It is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play. It is
     * consumed at most once, by updatePlaylistView or onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set by the cache connection callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Only set to null here when the cache service disconnects.
     */
    private PlaylistHolder cacheHolder;
    /**
     * The list and its layout manager are set up in onCreate. Most handlers call
     * trackList.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Cached play and pause buttons. updatePlayPauseButtons shows exactly one of them, depending
     * on whether this list is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track-info dialog (dialog 2) is meant to be on screen; onPrepareDialog fills
     * the dialog only when this is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text. It is saved in onSaveInstanceState and applied by a
     * post after the dialog's text is set.
     */
    int trackInfoScrollY;
    /**
     * Field texts of the track-info dialog. They are written by showTrackInfo and restored after
     * recreation, and an empty or null value hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the loading dialog (dialog 3) is fetching. It is saved as a Parcelable so a
     * recreated activity can resume the load, and cleared when the result arrives or the load is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * Loader started by onPrepareDialog for dialog 3. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    LoadTask activeTask;
    /**
     * A live stream whose uri equals this value gets the empty info result at once, without a
     * download. It is declared volatile so that a write made on another thread is seen by later
     * reads.
     */
    volatile String lastFailedStreamUri;

    /**
     * The activity shows a toolbar and does not manage the window colour itself.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen is reachable only when the shared checker reports "material" as enabled
     * for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Title and type strings reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls, the list and the restored state, then gets a playlist in one of three
     * ways. If the list is not expandable it is built at once from resources. If it is expandable
     * it is requested from the manager as a load. If the manager is already expanding, the screen
     * only waits for its broadcast. onCreate also binds the cache service for the activity's whole
     * lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620179_activity_title);
        // The music controls are a stub so their layout can be supplied here. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout instead of taking one
        // from the stub, and onToolbarSwatchReady later looks it up by that id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If nothing was inflated the stub is hidden, and the later findViewById calls for the
            // buttons return null; each of them is null-checked.
            if (null == view) {
                stub.setVisibility(View.GONE);
            }
        }

        // Music-related controls
        if (null == playButton) {
            // The fields are still null on a fresh instance, so the buttons are looked up here.
            // All five control buttons send their clicks to onClick, which tells them apart by
            // view id.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The row count changing does not change the RecyclerView's own size, so it can skip
        // re-measuring itself when the adapter changes.
        trackList.setHasFixedSize(true);

        // use a linear layout manager
        listLayoutManager = new LinearLayoutManager(this);
        // A vertical linear manager; restoreListPosition and saveListPosition use its positions.
        trackList.setLayoutManager(listLayoutManager);
        // Resolved only while still -1, so a value already set is not overwritten.
        if (-1 == accentColor) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Restore the variables saved in onSaveInstanceState.
        boolean restoringTrackInfo = false;
        // Restores the track-info and toolbar state written by onSaveInstanceState. A missing key
        // gives false, null or 0, which matches a fresh start.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The restored value is the uri of the last item for which an empty info result is now
            // shown directly; see isNewTrackInfo.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a track-info load was in progress when the old instance
            // went away, so restoringTrackInfo becomes true even when the dialog itself was not
            // yet showing.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Pushes the saved status text into the title view at once; statusText is set again
            // inside setStatusText.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restores the refresh state, so the progress indicator and the refresh action look
            // the same after recreation.
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we should auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing. The index is applied once a service and a playlist are
            // both available.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Auto-play of the first track is never requested at creation; only the explicit index
        // from the intent can start playback.
        autoPlayPending = false;

        // Get the playlist (either an array resource or the previously-saved file)
        if (!Audio620179_PlaylistManager.isExpanding(this)) {
            // Whether the list must be expanded is decided from the track type and file arrays.
            // For an expandable list the refresh action is always offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620179_track_types, R.array.Audio620179_track_files);
            if (playlistExpandable) { // It's expandable; load it from the file.
                needRefreshAction = true;
                // While track info is shown or being restored, the load is sent with a max age of
                // 0 instead of one day.
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS); // See if it needs a refresh.
                }
            } else { // It's not expandable; continue as usual.
                // For a fixed list the playlist is built synchronously from four parallel array
                // resources. Shuffle and repeat come from the saved preferences, with the playlist
                // and service fallbacks inside getShuffleMode and getRepeatMode.
                // updatePlaylistView then shows it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = DEFAULT_PLAYLIST_ID;
                builder = builder.addTracks(this,
                        R.array.Audio620179_track_files,
                        R.array.Audio620179_track_titles,
                        R.array.Audio620179_track_descriptions,
                        R.array.Audio620179_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same value expandPlaylist uses.
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // The manager is already expanding. On a fresh start the flags are computed here,
            // while after recreation the restored values are kept. The list itself arrives later
            // through the PLAYLIST_EXPANDED broadcast.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620179_track_types, R.array.Audio620179_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Starts the refresh progress. If the options menu is not built yet,
            // startRefreshProgress only records the request, and onCreateOptionsMenu acts on it.
            if (Audio620179_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Make the system volume controls control the music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The download cache serves this screen for as long as it lives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Content ad banner
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current rotation; lastRotation stays -1 if no display is returned.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyControlColors take its colours from the toolbar theme, not from a palette
        // swatch.
        applyControlColors(-1);
    }

    /**
     * Sets normalColor and activeColor and tints the controls with them. The main buttons and
     * texts get normalColor and the shuffle and repeat indicators get activeColor. -1 means "use
     * the toolbar theme". Because -1 is also the int value of opaque white (0xFFFFFFFF), a swatch
     * of exactly that colour also takes the theme path. If the theme attribute resolves to 0,
     * normalColor keeps its previous value.
     */
    private void applyControlColors(int swatchColor) {
        if (-1 == swatchColor) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, attr));
            }
        } else {
            normalColor = swatchColor;
        }
        // activeColor starts equal to normalColor and is only blended when the toolbar theme
        // attribute resolves, so without that theme the "on" and "off" indicator colours are the
        // same.
        activeColor = normalColor;
        final int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            activeColor = ThemeUtils.blend(ThemeUtils.themedContext(this, attr), normalColor);
        }

        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(normalColor);
        }
        final ImageView btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nBtn = (ImageView)findViewById(R.id.next);
        if (nBtn != null) {
            nBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are first tinted with activeColor, their "off" look.
        // updateShuffleIndicator and updateRepeatIndicator later choose per mode.
        nBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (nBtn != null) {
            nBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        nBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (nBtn != null) {
            nBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(normalColor);
        }
    }

    /**
     * Called with toolbar palette colours. A bgColor of -1 leaves the bar background unchanged,
     * and the text colour always goes through applyControlColors, where -1 again means the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int txtColor) {
        if (-1 != bgColor) {
            toolbarColor = bgColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(txtColor);
    }

    /**
     * Binds to the audio service and registers the receivers. updateSeekBar then shows whatever
     * state audioService currently reflects; before the first connection it is null and the
     * controls show the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if no bind is live or pending. The START action with PLAYER_TYPE 0 is part of
        // the bind intent, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev900778.app1067547.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receives the service's state, position, now-playing text, track-change and error
        // broadcasts. LocalBroadcastManager delivers them only within this process.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Set up the ringtone receiver
        if (ringtoneReceiver == null) {
            // Receives the result actions of SetRingtoneService, which setAsSystemSound starts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up the playlist receiver
        if (playlistReceiver == null) {
            // Receives the manager's load, not-loaded, save, expand and error broadcasts. The
            // requests behind them go out through loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the seek bar, times and buttons in line with the service as it is known at this
        // moment.
        updateSeekBar();
    }

    /**
     * Runs when the activity returns from stopped. For an expandable list it checks what the
     * manager last did: after an EXPANDED status the list is expanded again, and after SAVED it is
     * reloaded with a one-day max age. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio620179_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position before the screen leaves the foreground, so updatePlaylistView
     * can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it to true.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes what onStart did. It saves the expandable list, cancels the cache sync, unbinds the
     * audio service, unregisters the three receivers and stops the refresh progress. The cache
     * binding is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saves only when the manager is neither saving nor expanding, so this save does not
            // overlap with the manager's own work.
            if (!Audio620179_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with interruption lets doInBackground stop at its next isCancelled check, and
        // onPostExecute then skips the adapter refresh.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // We need to unbind from the service
        if (serviceBound || serviceBinding) {
            // A bind still pending, or one whose service disconnected, is unbound too.
            unbindService(audioConnection);
            // Both flags are cleared, so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }

        // We need to release the broadcast receiver
        if (audioReceiver != null) {
            // Unregistering in onStop keeps the register/unregister pairs balanced with onStart,
            // which only registers when the field is null.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Same for the ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // .. and playlist receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setStatusText and updateSeekBar look them up again. A
        // null trackTitleView also makes the next updateSeekBar refresh the status text from the
        // service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels any track-info loader so no result is delivered to a dead activity. It also unbinds
     * the cache service bound in onCreate and drops the audio service reference.
     */
    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        pendingItem = null;

        // cacheConnection was bound unconditionally in onCreate, so it is unbound unconditionally
        // here.
        unbindService(cacheConnection);
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. This includes the track-info dialog contents and
     * scroll offset, the in-flight info item, the refresh and expandable flags and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only while a load is in flight; when it is absent, onCreate reads
        // null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Written even when null, so a recreated instance does not keep a stale value.
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the list from the four array resources and save it afterwards.
     * The empty seed list carries the name, id and current shuffle and repeat modes. The result
     * arrives as PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING, and both stop the
     * progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620179_PlaylistManager.class);

        // Only the metadata is set here; the tracks come from the resource ids put on the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = DEFAULT_PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // The seed is handed over through the manager's static current playlist, because the
        // intent carries only resource ids and the file name.
        Audio620179_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620179_track_files);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620179_track_titles);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620179_track_descriptions);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620179_track_types);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        // The manager is asked to write the file after expanding, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The intent uses the application context, so it does not keep this activity referenced.
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the RecyclerView and may start auto-play. The adapter is
     * created once, and later calls only swap its playlist. If either the playlist or the service
     * is missing, the auto-play check waits; onServiceConnected repeats it.
     */
    private void updatePlaylistView() {
        if (trackList == null) {
            return;
        }
        // The adapter gets this activity as context and as both click listeners, plus the row
        // layout.
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio620179);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first fully visible row saved by saveListPosition, or to row 0 if nothing
        // was saved.
        restoreListPosition();

        // With no playlist or no service, any auto-play request stays pending.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        boolean samePlaylist;
        // A track is auto-played only if the service is stopped, or is paused on a different
        // playlist. A paused service on this same list is not restarted.
        if (autoPlayTrackIndex >= 0) {
            // Example: the intent asked for track 3 and the service is stopped, so track 3 plays.
            // If the service is paused on this same list, nothing starts. In both cases the index
            // is cleared, so it is applied at most once.
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else {
            // With no explicit index, track 0 is played only if auto-play was requested.
            if (!autoPlayPending) {
                return;
            }
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        // Cleared after the check whether or not playback started.
        autoPlayPending = false;
    }

    /**
     * Row tap from the adapter; negative indices, such as a position that no longer exists, are
     * ignored.
     */
    @Override
    public final void onItemClick(int index) {
        // Only non-negative indices reach playTrack.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Makes trackIndex the current track and asks the service to play it. The item is read from
     * the adapter, so a row that doesn't exist, or a missing service, leaves only the selection
     * changed. When the service is not bound yet, the same play intent is used to bind, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        // The selection changes even if the service call below is skipped, so the list shows the
        // chosen row.
        if (playlist != null) {
            // Select the track in the playlist
            playlist.setCurrentIndex(trackIndex);
        }
        // trackList is assumed to be set by onCreate, and only the adapter is checked for null.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            // Update in-use playlist to be whatever we're playing
            audioService.setPlaylist(playlist);
            // The service gets this playlist with startPosition 0 and auto start off. The track to
            // play is passed in the intent extra instead.
            audioService.startPosition = 0;
            // Auto start is turned off so the service does not start by itself; the explicit play
            // intent below decides which track starts.
            audioService.setAutoStart(false);

            // Tell the audio service to play this track
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The index travels in the intent extra, and the service reads the track from the
            // playlist it was just given.
            playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Forces the next updateSeekBar to take the status text from the service, because the
            // track has changed.
            trackTitleView = null;
            // Bind to service
            if (!serviceBound) {
                // Binding with the play intent connects the activity; onServiceConnected then runs
                // updateSeekBar and the playlist reconciliation.
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                //Update service with new data
                updateSeekBar();
            }
        }
    }

    /**
     * The shared-preferences file for the shuffle and repeat modes. It is separate from the
     * activity-private file behind getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere in turn: to the service, to this playlist, to the
     * indicator, to the preferences and finally as a toast. Menu selections pass a null message
     * and get no toast, while the repeat button passes the text of the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        //Update Player
        if (audioService != null) {
            // The service may be playing a different list; it receives the mode either way.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        //Update UI
        updateRepeatIndicator(repeatMode);
        //Update prefs
        SharedPreferences preferences = getPrefs();
        // commit writes synchronously, so the stored mode is already there when getRepeatMode
        // reads it right after.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        //Show toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * This tries to set the shuffle mode on both the _new_ and _old_ playlist.
     * It also updates the UI and the persisted shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Updates this screen's list first and reshuffles it when shuffling is turned on. Turning
        // shuffle off only changes the mode field and does not reorder the list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is handled separately because it may be a different object from this
        // screen's list.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if there is no screen list or if
                // isSameOrder says its order differs from the one just produced. When both lists
                // are in the same order, the second shuffle is skipped.
                if ((playlist == null) || !currentPlaylist.isSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Because getSavedRepeatMode supplies OFF as the default, it returns null only when getPrefs
     * returns null. Only then are the playlist, the service and the final OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // First, look in the prefs, which takes precedence.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // If it's not there, fall back to the playlist value.
        if (null == repeatMode) {
            // The screen's list comes before the service, then OFF.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the saved value, then this playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (null == shuffleMode) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name with OFF as the default. valueOf throws IllegalArgumentException
     * if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeString = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle name with SEQUENTIAL as the default; valueOf throws
     * IllegalArgumentException for a stored text that is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeString = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return shuffleMode;
    }

    /**
     * Uses the activity-private preferences, not PREFS; the key "listIndex" is written by
     * saveListPosition.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int trackIndex = preferences.getInt("listIndex", 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    /**
     * Records the scroll position, the player state and the current track index in the
     * activity-private preferences. It runs on each pause and before a refresh.
     */
    private void saveListPosition() {
        //Save the scroll position; we'll restore it later.
        if (listLayoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list or a row
            // taller than the screen, and it is stored as 0.
            int trackIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == trackIndex) {
                trackIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    // The player state is stored by enum name together with the current index;
                    // both are skipped when there is no playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and then removes or keeps the share and refresh actions according
     * to the flags. A refresh progress requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is always shown in the toolbar with a fixed icon.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured here, and startRefreshProgress and stopRefreshProgress need it.
        // If startRefreshProgress was called earlier, it now expands the action.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the superclass receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    /**
     * Checks the radio items for the current shuffle and repeat modes each time the menu opens.
     * The modes come from the preferences first, through getShuffleMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle mode needs updating first
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks "off", and every other shuffle mode checks "on".
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The repeat mode needs updating too
        MenuItem repeatMenuParent = menu.findItem(R.id.repeat_mode);
        if (repeatMenuParent != null) {
            SubMenu repeatModeMenu = repeatMenuParent.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Example: ONE_TRACK checks repeat_mode_single and ALL_TRACKS checks
                // repeat_mode_all; OFF and any other mode keep the default repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatModeMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow actions. It returns true for the handled items, and
     * otherwise, and also for the shuffle items, which leave result false, it passes the item on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The share text is built from the service first, then from the selected row, and
            // finally from the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri is appended even when no title text was used, in which case it
                    // stands alone.
                    if (audioItem != null && audioItem.isHttp()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    //Try using the selected playlist track
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                // Falls back to the app name when nothing else produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                result = true;
            }
            break;
            // Only shows a toast and does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                result = true;
                break;
            // The shuffle items set the mode without a toast and leave result false.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            // Each repeat choice applies only when a playlist exists; otherwise result stays false
            // and the superclass handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The scroll position is saved first so that the view can return to it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                result = true;
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * True when the service's list is the same list as this screen's, as Playlist.isSamePlaylist
     * decides. Many control updates depend on this test.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for row index. Every item's id is the track index, and its group
     * tells onContextItemSelected which action was picked. The track-info item is added only for
     * an existing item, and the ringtone item only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 opens the track info. Groups 1 to 4 below are ringtone, notification sound,
            // alarm sound and share.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // hasTelephony also returns true when there is no TelephonyManager at all.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The cache actions are added by PlaylistAdapter.addTrackActions. It is told whether this
        // row is the current track of the list the service plays, and whether the service is
        // playing.
        PlaylistAdapter.addTrackActions(menu, index, audioItem, cacheService,
                isCurrentPlaylist() && playlist.isCurrentIndex(index), audioService != null && audioService.isPlaying());
    }

    /**
     * Dispatches a context action by group, with the item id used as the track index. Groups 1 to
     * 3 go through the permission steps, 4 shares, 6 loads track info, and 11 to 19 are cache and
     * playback actions. Every group handled here returns true, even when its flag or a missing
     * playlist means nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 cannot be a track index, so the item is passed to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            // Without the write-settings grant, the system settings screen is opened first.
            // onActivityResult with code 50 then continues with requestSoundPermission using the
            // pending values.
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // Set notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // Set alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Shares the chosen row's text. A missing playlist or a missing item gives an error
            // toast and no share.
            case 4: // Share text
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The item is stored in pendingItem before showDialog(3), because onPrepareDialog
            // reads it from there to start the loader.
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a remote, non-live item and plays it when the download completes. The play
            // request goes into a PendingIntent that the cache service fires later. That intent
            // also carries a second PendingIntent that reloads the saved playlist file, so it
            // works even without this activity.
            case 11: // Download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.kind.isLiveStream()) {
                        // A new request code per PendingIntent keeps each one distinct, so an
                        // earlier pending play request is not matched and reused.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("com.mivorio.dev900778.app1067547.audio.action.PLAY",
                                null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", id);
                        play.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            play.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        play.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620179_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev900778.app1067547.extra.TITLE", title);
                        }
                        // The load intent is wrapped with its own new request code for the same
                        // reason.
                        Intent loadIntent = Audio620179_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILENAME);
                        play.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        // Flags 0 means an existing PendingIntent with the same identity is
                        // returned as it is.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, play, 0);
                        // When the cache service is bound it is called directly. Otherwise a
                        // DOWNLOAD intent with AUTOPLAY true and the PendingIntent is sent to the
                        // service instead.
                        if (pendingIntent != null) {
                            // See if we have a handle to the audio cache service
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Forward this as intent so it stays in background
                                intent = new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download path without a play intent. Live streams and items that are not remote
            // are ignored.
            case 12: // Download the item without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.kind.isLiveStream()) {
                        // See if we have a handle to the audio cache service
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            // Forward this as intent so it stays in background
                            intent = new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancels a running download; this does nothing when the cache service is not bound.
            case 13: // Forget cached copy
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups start the row the same way as a tap does.
            case 14: // Play the item
                playTrack(id);
                break;
            case 15: // Play the item
                playTrack(id);
                break;
            // Pauses only when this row is the current track of the list the service plays, so
            // pausing a row that isn't playing does nothing.
            case 16: // Pause the current track
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17: // Stop the current track
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            // For the current track, the service seeks to 0 and the cached progress is reset. For
            // any other row only the cached progress is reset, which needs the cache service. The
            // rows are redrawn only if something changed.
            case 18: // Rewind the track to the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                break;
            // Deletes the cached copy, either through the bound service or by a DELETE intent when
            // it is not bound.
            case 19: // Remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // See if we have a handle to the audio cache service
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            // Forward this as intent so it stays in background
                            intent = new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed.
        return true;
    }

    /**
     * requestType is the menu group (1 ringtone, 2 notification, 3 alarm) and id is the track
     * index. They are kept in pendingRequestCode and pendingTrackIndex, so they survive the
     * permission round trip.
     */
    private void requestSoundPermission(int requestType, int id) {
        // Stored first because both the rationale dialog and the system request finish
        // asynchronously, in onRequestPermissionsResult or the dialog listeners.
        pendingRequestCode = requestType;
        pendingTrackIndex = id;
        // See if we already have permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path explains why storage is needed before the system prompt; OK then
            // asks with pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // The same listener serves both buttons, so it switches on which button was
                // pressed.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620179.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio620179.this.pendingRequestCode);
                                break;
                            // The negative case falls through to default and clears the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelling the dialog
                            default:
                                Audio620179.this.pendingRequestCode = -1;
                                Audio620179.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio620179.this.pendingRequestCode = -1;
                        Audio620179.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // We can ask the system to show the permission dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // We have storage permission; make the desired ringtone change.
            switch (requestType) {
                // Permission already held: the sound is set at once and the pending values are
                // cleared, because no callback will follow.
                case 1:
                    setAsSystemSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset after acting, so onActivityResult cannot repeat the request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A two-button confirm dialog. Both buttons call the same click listener with different
     * `which` values, and a back press or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dlgAlert.create().show();
    }

    /**
     * The request code is the menu group passed to requestPermissions, so 1, 2 and 3 map to the
     * ringtone, notification and alarm types. The track comes from pendingTrackIndex. An empty
     * grantResults means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Uses the index stored by requestSoundPermission; the result carries no
                    // track.
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including the codes passed on to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the request and, on OK, opens the system write-settings screen for this package
     * with request code 50. The result comes back through onActivityResult, and a cancel clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int id) {
        pendingRequestCode = requestType;
        pendingTrackIndex = id;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
                        // write-settings toggle for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev900778.app1067547"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User cancelling the dialog
                    default:
                        Audio620179.this.pendingRequestCode = -1;
                        Audio620179.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio620179.this.pendingRequestCode = -1;
                Audio620179.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 (M) writing system settings needs no runtime grant, so the check counts as
        // passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Result callback of a track-info loader. It clears the load state at once, then on the
     * handler it removes the progress dialog, fills the dialog fields and shows dialog 2. A null
     * result, or the object that LoadResult.empty() returns, falls back to the item's own title
     * and shows no stream status.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared before posting, so a cancel coming in meanwhile finds no task to cancel.
        activeTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                              @Override
                              public void run() {
                                  removeDialog(3);
                                  // != compares references, so only the very object returned by
                                  // LoadResult.empty() counts as empty.
                                  if ((result != null) &&
                                          (result != LoadResult.empty())) {
                                      String lineBreak = System.getProperty("line.separator");
                                      // The result's song title is appended to the title after two
                                      // line separators.
                                      if (result.getSongTitle().length() > 0) {
                                          // Example: title "Radio" and song "Tune" give "Radio",
                                          // two line separators, then "Tune".
                                          trackInfoTitle = item.title +
                                                  lineBreak +
                                                  lineBreak +
                                                  result.getSongTitle();
                                      } else {
                                          trackInfoTitle = item.title;
                                      }
                                      // A non-zero streamStatus reads as online. Then come the
                                      // current and unique listeners, the peak, the maximum and
                                      // the bitrate, one per line.
                                      trackInfoShoutcast = getString(result.streamStatus != 0
                                              ? R.string.metadata_status_online
                                              : R.string.metadata_status_offline) +
                                              lineBreak +
                                              getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                              lineBreak +
                                              getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                              lineBreak +
                                              getString(R.string.metadata_max_listeners, result.maxListeners) +
                                              lineBreak +
                                              getString(R.string.metadata_bitrate, result.bitrate);
                                  } else {
                                      trackInfoTitle = item.title;
                                      trackInfoShoutcast = "";
                                  }
                                  // Artist, album and year are always cleared here, so their rows
                                  // are hidden in a dialog built from this callback.
                                  trackInfoArtist = "";
                                  trackInfoAlbum = "";
                                  trackInfoYear = "";
                                  trackInfoDescription = item.description;
                                  trackInfoScrollY = 0;
                                  // Set before showDialog(2) because onPrepareDialog fills the
                                  // fields only while this is true.
                                  showingTrackInfo = true;
                                  showDialog(2);
                              }
                          }
            );
        }
    }

    /**
     * False for a null uri. Otherwise true unless the uri equals the stored lastFailedStreamUri.
     */
    private boolean isNewTrackInfo(String uri) {
        return ((uri != null) && (!uri.equals(lastFailedStreamUri)));
    }

    /**
     * Creates the managed dialogs: 2 shows the track info and 3 is the indeterminate "getting
     * track info" spinner. Their contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2: // Track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the spinner cancels the loader and drops the dialog, but only if a task
            // is still active.
            case 3: // Loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // With no active task the cancel leaves pendingItem and the dialog as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the loader that fits the
     * pending item's kind. Every path of dialog 3 ends in showTrackInfo, an error runnable or an
     * error alert.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Without showingTrackInfo or the inflated view, the dialog is left as it is.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View fieldLabel;
                View fieldLine;
                // The artist, album, year, shoutcast and description blocks use the same rule:
                // heading, divider line and text are shown for a non-empty value and set to GONE
                // otherwise.
                fieldLabel = trackInfoView.findViewById(R.id.artist_heading);
                fieldLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.VISIBLE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.GONE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                fieldLabel = trackInfoView.findViewById(R.id.album_heading);
                fieldLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.VISIBLE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.GONE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                fieldLabel = trackInfoView.findViewById(R.id.year_heading);
                fieldLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.VISIBLE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.GONE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                fieldLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                fieldLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.VISIBLE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.GONE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                fieldLabel = trackInfoView.findViewById(R.id.description_heading);
                fieldLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.VISIBLE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would be limited to the old content height.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (fieldLabel != null) {
                        fieldLabel.setVisibility(View.GONE);
                    }
                    if (fieldLine != null) {
                        fieldLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            // Starts loading info for pendingItem. A null pendingItem shows an error alert whose
            // OK removes the spinner.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are fetched by download, while other items have their file
                    // metadata read.
                    if (item.kind.isLiveStream()) {
                        // A live stream whose uri equals lastFailedStreamUri skips the download and
                        // shows the empty result directly.
                        if (isNewTrackInfo(item.uri)) {
                            // The listener gets this activity and the item so it can deliver the
                            // result to showTrackInfo.
                            DownloadHelper loader = new DownloadHelper(new TrackDownloadListener(this, item));
                            activeTask = loader;
                            loader.execute(item.uri);
                        } else {
                            // The fallback runnable is posted instead of run at once, so it runs
                            // after onPrepareDialog returns.
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    } else {
                        // Non-stream items use one listener for both asset and file loaders.
                        TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader loader = new AssetInfoLoader(listener);
                            activeTask = loader;
                            try {
                                String uri = item.uri;
                                // Assets are looked up relative to the playlist folder: folder
                                // "music" with uri "a.mp3" opens "music/a.mp3". A null or empty
                                // folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                loader.execute(assetFd);
                            } catch (IOException e) {
                                // If the asset fails to open, the pending state is cleared and the
                                // error is posted. It removes the spinner.
                                e.printStackTrace();
                                // Clears the state before posting the error, so a cancel does not
                                // act on a loader that never started.
                                activeTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Non-asset items are read from their uri by FileMetadataTask.
                            FileMetadataTask loader = new FileMetadataTask(listener);
                            activeTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else {
                    // No item to load, for example after the pending item was cleared, so an error
                    // alert replaces the result.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              AlertDialog.Builder dlgAlert = new AlertDialog.Builder(Audio620179.this);
                                              dlgAlert.setMessage(getString(R.string.unknown_error_loading_track_info))
                                                      .setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              removeDialog(3);
                                                          }
                                                      });
                                              dlgAlert.create().show();
                                          }
                                      }
                        );
                    }
                }
                break;
        }
    }

    /**
     * Code 50 comes back from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues with the storage permission step; if writing is still not allowed,
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If we were asking for this permission, see if we have it now.
            if (canWriteSettings()) {
                // Both values must be set, because a cancelled dialog may already have cleared
                // them.
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the TelephonyManager reports any phone type other than PHONE_TYPE_NONE, and also
     * when no TelephonyManager is returned at all.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Starts SetRingtoneService for the item at index id. Before that it checks, in order, that
     * external storage is mounted, that a playlist exists, that the index is valid, that the item
     * is not a live stream and, for ringtones, that the device has telephony. Each failed check
     * shows its own toast instead.
     */
    private void setAsSystemSound(int id, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index is treated like a missing item.
                AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (audioItem != null) {
                    // Live streams cannot be used as system sounds; the toast names the requested
                    // type.
                    if (audioItem.kind.isLiveStream()) {
                        String type = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds don't need telephony; only the ringtone
                        // type is refused.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The service gets the item, the playlist folder for resolving asset
                        // paths, and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. The callers here pass only the three
     * handled types; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * MEDIA_MOUNTED means the primary external storage is readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useYear = (year != null) && (year.length() > 0);

                // The parentheses are added only if at least one of the three fields is present,
                // and commas go only between present fields.
                if (useArtist || useAlbum || useYear) {
                    text += " (";
                    if (useArtist) {
                        text += artist;
                        if (useAlbum) {
                            text += ", " + album;
                        }
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useAlbum) {
                        text += album;
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended only for http items, separated by a space.
                if (audioItem.isHttp()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
                listeningText = text;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                listeningText = audioItem.uri;
            }
        }
        // The result always goes through the listening_to format, even when the text is empty.
        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    /**
     * Handles the control buttons by view id. Play, pause and stop send intents to the bound
     * service. Previous and next go to the service when it plays this list, and otherwise only
     * move this list's selection. The shuffle button toggles its mode and the repeat button cycles
     * through three.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this list to the service, so the button always plays this
                    // screen's list at its current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    // getCurrentIndex is passed as it is, including -1 when nothing is selected.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                // Only when the service plays this list; isCurrentPlaylist has already checked
                // that audioService is not null.
                if (isCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    // When this list is not playing, only the local selection moves and the rows
                    // are redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next moves locally with AdvanceReason.MANUAL when the service plays another
                // list.
                if (isCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view as a progress indicator. Without the menu item, the request
     * is stored in startProgressOnReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the indicator if present and clears any deferred request, so a later menu build
     * does not start it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Brings the seek bar, the time texts, the status text and the play/pause buttons in line with
     * the service. When the service plays this list, the bar is enabled and filled, a per-second
     * updater is scheduled while playing, and a listener seeks on user drags. Otherwise the bar is
     * disabled and reset, and the status shows no_track.
     */
    private void updateSeekBar() {
        // Looked up again on every call because onStop set the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The controls follow the service only when it plays this screen's list; a list played
        // elsewhere shows the idle state.
        boolean sameAsCurrentPlaylist = ((audioService != null) &&
                isCurrentPlaylist());
        if (sameAsCurrentPlaylist) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The status text is replaced only when the title view was reset, when no text was
                // set yet or when it still reads no_track, so an error text or other message is
                // kept.
                if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                // -1 from the service is shown as 0 and "0:00", and a -1 duration is handled the
                // same way.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the seekUpdater loop, which keeps re-posting itself every 1000 ms while
                // the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags seek, and only while this
            // list is the current one, so programmatic progress updates never seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: disabled bar, play button, zero times, no_track status and a steady time
            // text. The rows are redrawn so none is marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved file. maxAge, in milliseconds, is passed on with the
     * request. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.action.LOAD",
                null, this, Audio620179_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to write this screen's list to the save file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.action.SAVE",
                null, this, Audio620179_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
        // The list goes through the manager's static current playlist, because the intent carries
        // only the file name.
        Audio620179_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows either the play button or the pause button, never both. It is looked up lazily in case
     * onCreate did not find it.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only if it plays this list; otherwise the play button is shown.
        isPlaying = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any other mode, shows the plain shuffle icon tinted with activeColor, the
     * "off" tint. SHUFFLE only switches the tint to normalColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Chooses the icon and tint for each repeat mode. ONE_TRACK uses the repeat-one icon. OFF and
     * any other mode use the plain icon with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this one, so ALL_TRACKS ends up tinted
                    // with normalColor.
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text. A single Toast is created once and reused, and each call
     * replaces its text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time views are found once and cached; a missing view is looked up again on the next
     * call.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // statusText is recorded even when the view is missing, so the text is still saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinking and makes the time text visible again, because the blink may have left it
     * INVISIBLE. It does nothing until currentTimeView has been looked up.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) &&
                (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to the audio service. On connect it takes the service object, refreshes the
     * controls, starts blinking if the service is paused on this list, and reconciles the two
     * playlists. It then plays any pending auto-play track and updates the indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() can return null, so audioService is null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding stays set; onStop clears both flags together.
            serviceBound = true;
            updateSeekBar();
            // If we're paused, start blinking the time now.
            if ((audioService != null) &&
                    isCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                switch (state) {
                    case Paused:
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
            }

            // An empty service is given this list with startPosition 0 and auto start off. If the
            // service already holds the same list, this screen adopts the service's object, so
            // both share one selection and state. A different list in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // After this, playlist and the service's list are the same object, and the
                        // adapter is switched to it too.
                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // See if we need to start playing a new selected track.
                if (autoPlayTrackIndex >= 0) {
                    // A pending explicit index wins over the track-0 auto-play, and both requests
                    // are cleared so they run once.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshes the indicators now that the service can serve as a fallback for the modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects and merges the cache data files and
     * starts a CacheSyncTask, which checks the playlist's cache entries against the disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Selects "audio_cache.dat" and then merges "Audio620179_cache.dat" into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio620179_cache.dat");

            // The cached entries of this playlist are checked against the files and the player.
            syncTask = new CacheSyncTask();
            // The task reads the activity's playlist, audioService and cacheService through this
            // reference.
            syncTask.activity = Audio620179.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheService is not cleared here; only the bound flag and cacheHolder are.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Sets the bar to 0 and the time to "0:00" without touching the maximum, the total time or the
     * enabled state.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Each tick flips the current-time text between visible and invisible, and timeBlinkOn records
     * the phase. It does nothing until currentTimeView has been looked up.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position into the bar and the time text, then re-posts itself on the bar
     * every 1000 ms while the service reports playing. The loop ends once playback stops or
     * pauses, or when audioService or seekBar is null.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        // A -1 position is passed to setProgress, which ProgressBar clamps to 0,
                        // and the time reads "0:00".
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The body is empty and does not call the superclass method.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions; its onReceive has an empty
     * body.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * screen's list, because broadcasts about another list would show the wrong track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applies = isCurrentPlaylist();
            if (!applies)  return;

            if ("com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state from intent
                String state = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.STATE");
                // The state extra holds an enum name; valueOf maps it back to PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new now-playing text and the pause button. The bar
                    // starts at zero and the time stops blinking.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and buttons. The status text is cleared, except when
                    // it reads no_track, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(Audio620179.this.getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing goes through updateSeekBar, which also schedules the seekUpdater
                    // loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so the playing marker follows the
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in milliseconds in the extra, 0 if missing, and is also shown
                // formatted as time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev900778.app1067547.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. When the service is stopped, the text is
                // blanked instead, unless the current status already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(Audio620179.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setStatusText(text);
            } else if ("com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev900778.app1067547.broadcast.ERROR".equals(action)) {
                // The error message replaces the status text; a missing message leaves it as it
                // is.
                String text = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the new list, keeping the current
     * modes, and pass it to the service. NOT_LOADED falls back to expanding, SAVED needs nothing,
     * and ERROR stops the progress only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We have to deal with the possibility that we have a new, different playlist
                boolean audioServiceAffected = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Make sure the new playlist retains the repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before playlist is replaced, so the old list or the
                // preferences decide them, and they are copied onto the loaded list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Play list has loaded; get it and refresh view
                Playlist loadedPlaylist = Audio620179_PlaylistManager.getCurrentPlaylist();
                // Computed earlier against the old list: the service counts as affected when it
                // has no list or plays the same list as this screen did.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points to the loaded list here, so applyLoadedPlaylist
                    // receives the same object as its argument and as the field.
                    applyLoadedPlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, with the modes applied, is written back to the save file.
                    savePlaylist();
                    // An affected service gets the list again, after applyLoadedPlaylist, with
                    // startPosition 0.
                    if (audioServiceAffected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Make sure the seek bar and related info reflects the new playlist
                    updateSeekBar();

                    // If we're paused, start blinking the time now.
                    if ((audioService != null) && isCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        switch (state) {
                            case Paused:
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if ("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist has not loaded; expand it instead
                expandPlaylist();
            } else if ("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We have to deal with the possibility that we have a new, different playlist
                boolean audioServiceAffected = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Make sure the new playlist retains the repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same steps as for a loaded list, minus the save, because expandPlaylist asked
                // the manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Play list has expanded; get the loaded version and refresh view
                Playlist loadedPlaylist = Audio620179_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServiceAffected) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress stops whether or not a list was returned.
                stopRefreshProgress();
            } else if ("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist has been saved
            } else if ("com.mivorio.dev900778.app1067547.Audio620179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name, and only ERROR_EXPANDING acts here.
                String status = intent.getStringExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        // Load and save errors are ignored here: the current list stays on
                        // screen.
                        case ERROR_EXPANDING:
                            // Just remove the spinner (progress bar)
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping the service's current track. The
     * callers shown assign the loaded list to playlist first, so the matches test compares the
     * service list with that same list. Unless the early return below applies, the service ends up
     * with the loaded list at startPosition 0.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // beginTransfer is called before any comparison whenever the service has a list.
                Playlist.beginTransfer();
                if (!servicePlaylist.matches(playlist)) {
                    // If the service plays a list that is neither the activity's list nor the same
                    // list as the loaded one, the method returns here. In that case the service
                    // keeps its own playlist and startPosition is not touched.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service list's index 4 no longer holds the service's current
                    // item. The item is then searched in the loaded list, first by identity and
                    // then by uri. If it is found at 2, the loaded list's current index becomes 2.
                    // If it is not found, the index stays -1 and the loaded selection is left
                    // unchanged.
                    int loadedTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((loadedTrackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(loadedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            loadedTrackIndex = loadedPlaylist.indexOf(currentAudioItem);
                            if (loadedTrackIndex == -1) {
                                loadedTrackIndex = loadedPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            loadedTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the loaded list's selection as
                    // it was.
                    if (loadedPlaylist.isValidIndex(loadedTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(loadedTrackIndex);
                    }
                }
                // The loaded list takes over the service's playback state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // In either case, we need to make sure it starts with track 0 until we know better.
            audioService.setPlaylist(loadedPlaylist);
            // The service always restarts at startPosition 0 after a playlist swap. Every other place
            // that hands the service a playlist does the same.
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles cache entries with the disk and with the player, off the main thread. A retained
     * entry whose file is gone is unretained. A downloaded entry is retained if its file exists
     * and reset to NONE if not. Queued entries are downloaded again, stale playing states become
     * STOPPED, and the playing item gets PLAYING, STREAMING or PAUSED. It returns true if anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's fields through it.
         */
        Audio620179 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean result = false;
            final Playlist playlist = activity.playlist;
            // Without a playlist or a cache service there is nothing to check, and the result
            // stays false.
            final boolean playlistValid = ((playlist != null) &&
                    (activity.cacheService != null));
            if (playlistValid) {
                // When the cache is off, keepFile is always false. Every retained entry is then
                // unretained, and every downloaded entry is reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // Example: with auto download off, a QUEUED entry is left queued.
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // Go through the list of tracks and make sure the cache status matches what's on the disk.
                if (activity.audioService != null) {
                    // The items are compared against the service's current item only when the
                    // service plays this list; otherwise the empty item matches nothing.
                    boolean applies = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = applies
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so a cancel from onStop stops the loop quickly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Whether this row is the item the service is on.
                            boolean matched = item.matches(playingItem);
                            // Look for an existing cache item
                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // Example: a retained entry whose file was deleted is unretained
                                // and result becomes true. A retained entry whose file still
                                // exists is left as it is.
                                if (cacheItem.retained) {
                                    boolean keepFile = cacheEnabled &&
                                            activity.isCachedFilePresent(cacheItem.filePath);
                                    if (!keepFile) {
                                        // The file went away; make it not retained.
                                        activity.cacheService.setRetained(fromUri, false);
                                        result = true;
                                    }
                                } else {
                                    // A downloaded entry that is not retained becomes retained if
                                    // its file exists, and is reset to NONE otherwise. Either way
                                    // it counts as a change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean keepFile = cacheEnabled &&
                                                activity.isCachedFilePresent(cacheItem.filePath);
                                        if (keepFile) {
                                            // File still exists; make it retained
                                            activity.cacheService.setRetained(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // Might have to remove from queue and/or mark as stopped.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With autoDownloadEnabled set, queued downloadable non-live items are
                                // passed to downloadFile again.
                                if (autoDownloadEnabled && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Only remote items that are not live streams are downloaded
                                    // again.
                                    if (item.isRemote() && !item.kind.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    // A PLAYING or STREAMING entry for an item the service isn't
                                    // on is marked STOPPED.
                                    if (!applies || !matched) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }

                                }
                            }
                            // If the item is the one playing, make sure it has a playing state -- PLAYING, PAUSED or STREAMING.
                            if (applies && matched) {
                                // The playing item's entry gets STREAMING or PLAYING while
                                // playing, or PAUSED while paused. In any other state it is left
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playing states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Look for an existing cache item
                            if (activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.retained) {
                                    boolean keepFile = cacheEnabled &&
                                            activity.isCachedFilePresent(cacheItem.filePath);
                                    if (!keepFile) {
                                        // The file went away; make it not retained.
                                        activity.cacheService.setRetained(fromUri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean keepFile = cacheEnabled &&
                                                activity.isCachedFilePresent(cacheItem.filePath);
                                        if (keepFile) {
                                            // File still exists; make it retained
                                            activity.cacheService.setRetained(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the list alone. Otherwise the rows are redrawn only when
            // something changed and the list still exists.
            if (!isCancelled()) {
                if (result && (activity.trackList != null)) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * True only for a non-empty path that the cache service resolves to an existing file. It is
     * false when the cache service is not bound.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.resolvePath(path)).exists();
    }
}
