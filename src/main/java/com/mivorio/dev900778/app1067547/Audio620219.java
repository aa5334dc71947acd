/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls, a seek bar and
 * menus. Playback runs by sending intents to a bound AudioService, while a bound AudioCacheService
 * tracks downloads. The playlist is either built at once from resource arrays or, when those
 * arrays are expandable, loaded, expanded and saved through the Audio620219_PlaylistManager
 * service, whose replies return as local broadcasts. The playlist, audioService and cacheService
 * fields are shared by the lifecycle methods, the receivers, the dialogs and a background
 * CacheSyncTask. onStart binds the player and registers the receivers, onStop undoes both, and the
 * cache binding spans onCreate to onDestroy.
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
 * Acts as the click listener for the control buttons and as the adapter's item and long-click
 * listener: onItemClick plays a row and onCreateItemContextMenu builds that row's context menu.
 */
public class Audio620219 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each pair must use the
     * same constant or the restored value quietly falls back to null, false or 0.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" option is enabled.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static boolean enabledFlag = true;
    /**
     * Track info dialog state: showTrackInfo fills these fields, onPrepareDialog copies them into
     * dialog 2, and onSaveInstanceState stores them so a recreated activity can show the same
     * dialog, including trackInfoScrollY, the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    private PlaylistHolder cacheHolder;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Item whose track info is being loaded behind progress dialog 3. onContextItemSelected sets
     * it, showTrackInfo and a cancelled dialog clear it, and it is saved as a parcelable so
     * onCreate can tell that a load was in progress.
     */
    AudioItem pendingItem;
    private CacheSyncTask syncTask;
    /**
     * Loader started by onPrepareDialog for dialog 3; it is cancelled when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    LoadTask pendingTask;
    /**
     * Restored from the bundle and compared by isNewTrackInfo: a live stream whose URL equals it
     * gets no metadata download. Being volatile, a write on one thread is seen by reads on
     * another.
     */
    volatile String lastFailedStreamUri;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the bundle and checked against R.string.no_track to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays; then the playlist
     * comes from the manager service (load, expand, save) instead of being built in onCreate, and
     * onRestart and onStop take their manager branches.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayIndex is set, the next service connection or refreshAdapter call
     * starts track 0; both places clear it afterwards.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is created or when the refresh entry was
     * removed; expandRefreshAction and collapseRefreshAction act on it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was requested while refreshItem was still null;
     * onCreateOptionsMenu expands the action once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Set from playlistExpandable in onCreate or restored from the bundle; decides whether
     * onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * True while track info dialog 2 is up; the dialog's OK and cancel handlers reset it, and
     * onSaveInstanceState reads the dialog's scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * 0xffffffff is the unset marker: onCreate replaces it with the theme accent color, which is
     * later passed to AppUtils.getAppName when building fallback share text.
     */
    int accentColor = 0xffffffff;
    /**
     * Pending ringtone request across permission prompts: permRequestCode is the context menu
     * group (1 ringtone, 2 notification, 3 alarm) and permItemId the playlist index; -1 in either
     * means nothing is pending.
     */
    private int permRequestCode = -1;
    private int permItemId = -1;
    /**
     * Read again from PodcastPreferences on each onStart, so a changed preference takes effect
     * when the screen returns.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text tints set by applyThemeColors; primaryColor marks active states and
     * secondaryColor the inactive shuffle and repeat icons.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Last non-white toolbar swatch, used as the controls' background.
     */
    private int toolbarColor;
    /**
     * serviceBound is set on connection; bindingInProgress covers the time between bindService and
     * onServiceConnected, so onStart does not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected; the
     * ringtone entry also needs a telephony device.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * Visibility the blinker applies on its next run; each run flips it, so successive runs
     * alternate between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * used to defer dialog changes out of onPrepareDialog and loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when there is no display.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none;
     * onServiceConnected or refreshAdapter consumes it once and resets it to -1.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // The binder carries a reference to the service; its get() may give null, so
            // audioService is checked before each use below.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshing first puts the seek bar, times and buttons into the state matching the
            // service before the playlist is reconciled.
            refreshPlaybackUi();
            // A paused track of this same playlist starts the blinking current time, as a Paused
            // broadcast would.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles lists: an empty service list takes this one, and an equal list is adopted
            // from the service so both sides share one instance and its current index. A different
            // non-empty service list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // initial playlist contains no items, so replace it with this one

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Using the service's instance keeps the adapter's current row in step with
                    // the track the service advances to.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play index wins over playFirstPending; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the service's values, which are only reachable once connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Runs on every reconnection, so the cache is selected and merged again before each
            // new CacheSyncTask starts.
            AudioCacheService service = cacheService;
            service.selectCache("audio_cache.dat");
            service.mergeCache("Audio620219_cache.dat");

            // The cached entries of this playlist are checked against the files and the player.
            syncTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService through this reference from
            // its background thread; onStop cancels it.
            syncTask.activity = Audio620219.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheHolder is dropped along with the cache binding.
            cacheHolder = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; started when playback
     * pauses and stopped, with the view forced visible, by stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing by reposting itself on the seek bar;
     * once playback stops it is not rescheduled, and refreshPlaybackUi posts it again when it
     * finds playback running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            SeekBar sb = seekBar;
            if (sb != null) {
                int t = audioService.getCurrentPosition();
                // -1 means the position is unknown; the progress bar clamps -1 to its minimum and
                // the label shows 0:00.
                if (t != -1) {
                    sb.setProgress(t);
                    setCurrentTime(TimeFormat.format(t));
                } else {
                    sb.setProgress(t);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    sb.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the shared theme checker reports the "material"
        // option enabled.
        return themeChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body without calling super, so the superclass's reaction to the
     * user leaving is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order: views and listeners first, then saved state, then the playlist (built here or
     * requested from the manager service), then the cache binding, ad, rotation and colors. The
     * player service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620219_activity_title);

        // The controls are inflated from a stub; NO_ID as the inflated id keeps whatever id the
        // controls layout declares on its root.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons found here are cached in fields and reused by updatePlayButtons; a missing
        // button stays null and is looked up again there.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevTrackButton = (ImageButton) findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }
        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the result is used without a null check here and
        // in later methods.
        recycler =(RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == 0xffffffff) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // set when the track info dialog or its loading was active before the restart
        boolean hadPendingTask = false;
        if (savedInstanceState != null) {

            // Restoring reverses onSaveInstanceState key by key; statusText is pushed into the
            // title view at once so the text survives rotation.
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_KEY);
            hadPendingTask = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                hadPendingTask = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Starts false on every creation; the saved state does not carry it.
        playFirstPending = false;

        // When the manager is not already expanding this playlist, the list is either requested
        // (expandable arrays) or built here; otherwise only the progress indicator is shown and
        // the running expansion's broadcast delivers the list.
        if (!Audio620219_PlaylistManager.isExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio620219_track_types,
                    R.array.Audio620219_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean needInitialLoad = !showingTrackInfo
                        && !hadPendingTask;
                // A fresh start asks for a cached playlist up to 24 hours old: 24 * 60 * 60 * 1000
                // = 86,400,000 ms. When restoring with the track info dialog or its loading
                // active, 0 is passed instead.
                long maxAge = needInitialLoad ? 24 * 60 * 60 * 1000L : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable arrays become a playlist synchronously; the name and playlistId
                // match those requestPlaylistExpand uses, and the shuffle and repeat modes come
                // from preferences when available.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio620219/playlist_6";
                expander = expander.addTracks(this,
                        R.array.Audio620219_track_files,
                        R.array.Audio620219_track_titles,
                        R.array.Audio620219_track_descriptions,
                        R.array.Audio620219_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; a restore keeps the values read from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620219_track_types,
                        R.array.Audio620219_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio620219_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The download cache serves this screen for as long as it lives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // 0xffffffff tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    /**
     * The primary color comes from the toolbar theme, or from textColor when it is not opaque
     * white; if there is no toolbar theme it keeps its initial value. The secondary color is
     * derived from the primary through the theme and is used only for the shuffle and repeat
     * icons.
     */
    private void applyThemeColors(int textColor) {

        // 0xffffffff doubles as the marker for an uncolored toolbar, so a plain opaque white text
        // color is never applied directly.
        if (textColor == 0xffffffff) {

            // toolbar is not colored, so use theme colors

            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }

        // Without a toolbar theme the secondary color equals the primary, so the shuffle and
        // repeat icons look the same whether active or not.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.blend(
                    ThemeUtils.themedContext(this, toolbarTheme), primaryColor);
        }

        // SRC_IN replaces each icon pixel's color with the tint while keeping the icon's alpha, so
        // only the shape's color changes.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // A white swatch counts as no swatch: the controls keep their background and only the text
        // colors are applied.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A white bodyTextColor makes applyThemeColors fall back to the toolbar theme colors.
        applyThemeColors(bodyTextColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when playTrackAt or an earlier onStart already started a bind that onStop
        // has not undone.
        if (!serviceBound && !bindingInProgress) {

            bindingInProgress = true;

            // The START action and PLAYER_TYPE 0 go with the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent service = new Intent("com.mivorio.dev900778.app1067547.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);

            bindService(service, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Receivers use LocalBroadcastManager, so only broadcasts sent within this process reach
        // them; each is registered once per start and removed in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection audioService is null, so this shows the stopped state;
        // onServiceConnected refreshes again once the player is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only the expandable path reacts: an EXPANDED status requests expansion again, a SAVED
        // status reloads a file up to 24 hours old, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio620219_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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

    @Override
    public void onPause() {
        super.onPause();
        // Saves the visible row and playback index before the screen can be killed in the
        // background.
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so a
        // running job does not get a second request on top.
        if (playlistExpandable) {
            if (!Audio620219_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the background sync; clearing the field lets the next cache
        // connection start a new one.
        CacheSyncTask task = syncTask;
        if (task != null) {
            task.cancel(true);
            syncTask = null;
        }

        // Unbinding when only bindingInProgress is set also releases a bind that has not connected
        // yet.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle look the title up again and lets
        // refreshPlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress so a stopped screen does not keep it expanded;
        // startProgressWhenReady is cleared too.
        collapseRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info load and drops its item, since no dialog of this instance
        // will show the result.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Pairs with the bindService call in onCreate; the player binding was already released in
        // onStop.
        unbindService(cacheConnection);
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a load is pending, so its presence alone tells onCreate
        // that dialog 3 was active.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastFailedStreamUri);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY,
                startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist with name, source, modes and id but no tracks, stores it as the manager's
     * current playlist, and sends EXPAND with the resource array ids and the JSON file name. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620219_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio620219/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Playlist expandablePlaylist = expander.build();
        Audio620219_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620219_track_files);
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620219_track_titles);
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620219_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620219_track_types);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME",
                "Audio620219_playlist.json");
        // Asks the manager to write the expanded list to the file, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh progress now, or on menu creation when the menu does not exist yet.
        expandRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and consumes any pending auto-play.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }

        // Set up the RecyclerView adapter
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio620219));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another playlist; a
                // track paused on this same list stays paused. Example: autoPlayIndex 2 with the
                // service paused on this list plays nothing, and the index is still cleared.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to auto-play the method ends here, leaving playFirstPending as it
                // was.
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

    }

    /**
     * Marks the row current in the local playlist, then, when the adapter has an item there and
     * the service exists, hands the playlist to the service and sends the play action with the
     * index. A missing service or item leaves only the local index changed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter clickAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = clickAdapter != null ? (AudioItem) clickAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());

            playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
            // text.
            trackTitleView = null;

            // When not yet bound, binds with the play intent so onServiceConnected refreshes the
            // controls; when bound, they are refreshed at once.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll position and
     * player state go through getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev900778.app1067547.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name;
     * commit writes synchronously before returning. A non-empty feedbackText is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Both lists get the mode; the local list is shuffled whenever SHUFFLE is chosen, and the
     * service's list only when it is not already in the local list's order, so a shared order is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Preferences win; the playlist, then the service, then OFF are used only when no preferences
     * object is available. Because loadRepeatMode defaults a missing key to OFF, the result is
     * non-null whenever preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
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
     * Same precedence as getRepeatMode: preferences, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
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
     * Stored as the enum constant's name; Enum.valueOf throws IllegalArgumentException for a
     * stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlayerState, or to the top when nothing
     * was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its player state name and current
     * index in this activity's own preferences; NO_POSITION (-1) is stored as 0.
     */
    private void savePlayerState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences store = getPreferences(MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the list menu, pins share as an always-shown icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set; a pending startProgressWhenReady is applied
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                /* put an icon on the menu button */

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current modes each time the menu opens, so the check
     * follows changes made through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu submenu = shuffleSubmenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu submenu = repeatSubmenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF stays selected when the switch matches no case.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; unhandled ones, including the shuffle entries and repeat
     * entries without a playlist, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Answers with the no-current-track toast; the list is not scrolled.
            case R.id.goto_current_track: {
                handled = true;

                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                handled = true;
                // The scroll position is saved before expansion replaces the playlist.
                savePlayerState();
                requestPlaylistExpand();
            }
            break;
            case R.id.shuffle_mode_off: {
                handled = false; // setting stays as a checkable toggle
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                handled = false; // setting stays as a checkable toggle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat choice is not applied and the item falls through
                // to the superclass.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case R.id.share: {
                handled = true;

                // Share text priority: the service's now-playing text, skipped when it is the
                // no-track placeholder, plus the URI of an HTTP track; else the local current
                // item; else the app name. Example: now playing "Song" from an http URI gives the
                // listening_to text for "Song", a space, then the URI.
                String shareText = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isHttp()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Active means this screen's playlist is the one the service plays; controls, seek bar and
     * receivers reflect the service only in that case.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the row index, so onContextItemSelected reads the index from
     * getItemId and the action from the group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone needs a telephony device; notification and alarm sounds do not.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The remaining track actions come from PlaylistAdapter, given the cache service and
        // whether this row is the active track and whether the service is playing.
        PlaylistAdapter.addTrackActions(menu, index, item, cacheService,
                isPlaybackActive() && playlist.isCurrentIndex(index), audioService != null && audioService.isPlaying());
    }

    /**
     * Dispatches on the group id chosen when the menu was built, with the item id as the playlist
     * index. Ringtone-type entries first need write-settings access, then storage permission,
     * before setAsRingtone runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = false;
        // An id of -1 is not a row entry, so it goes straight to the superclass.
        if (id != -1) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // With settings access already granted only storage permission is checked;
                        // otherwise the settings screen is requested first and onActivityResult
                        // continues with the stored codes.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }
                }
                break;
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Showing dialog 3 makes onPrepareDialog start the loader for this
                            // item.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String shareText = describeItem(item);
                                // Falls back to the app name when the item yields no text.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // Download with auto-play, for remote non-live items: builds a PendingIntent for
                // the PLAY action on this index, carrying the playlist id, manager prefix, title
                // and a second PendingIntent that reloads the playlist file, and gives it to the
                // cache service directly or through a DOWNLOAD intent when not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isRemote() && !item.kind.isLiveStream()) {
                            // Request codes from IdGenerator keep the two PendingIntents apart;
                            // the system reuses a PendingIntent whose intent is equal and whose
                            // request code is the same.
                            int requestCode = IdGenerator.nextId();

                            Playlist nowPlayingPlaylist = playlist;
                            String nowPlayingTitle = item.title;

                            Intent intent = new Intent(
                                    "com.mivorio.dev900778.app1067547.audio.action.PLAY", null, this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", id);
                            intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                            if (nowPlayingPlaylist != null) {
                                intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_ID",
                                        nowPlayingPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio620219_PlaylistManager
                                            .getActionPrefix());
                            if (nowPlayingTitle != null && !nowPlayingTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev900778.app1067547.extra.TITLE",
                                        nowPlayingTitle);
                            }
                            Intent loadIntent = Audio620219_PlaylistManager
                                    .createLoadIntent(this,
                                            "Audio620219_playlist.json");
                            intent.putExtra(
                                    "com.mivorio.dev900778.app1067547.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.nextId(),
                                            loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(
                                    this, requestCode,
                                    intent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri,
                                            false,
                                            true, autoplayIntent);
                                } else {
                                    Intent queueIntent = new Intent(
                                            "com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    queueIntent
                                            .putExtra(
                                                    "com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                                    item.uri);
                                    queueIntent
                                            .putExtra(
                                                    "com.mivorio.dev900778.app1067547.extra.AUTOPLAY",
                                                    true);
                                    queueIntent
                                            .putExtra(
                                                    "com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                    startService(queueIntent);
                                }

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Both groups play the chosen row through playTrackAt.
                case 15:
                    playTrackAt(id);
                    break;

                case 14:
                    playTrackAt(id);
                    break;

                // Plain download without auto-play, for remote non-live items; the intent form is
                // used while the cache service is not bound.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isRemote() && !item.kind.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            }
                            else {
                                Intent queueIntent = new Intent(
                                        "com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent
                                        .putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                                item.uri);
                                queueIntent
                                        .putExtra(
                                                "com.mivorio.dev900778.app1067547.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Pause applies only to the row the service is playing from this playlist; other
                // rows are ignored.
                case 16: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                // Restart from the beginning: the active track seeks to 0, and the cached progress
                // of any track is reset to 0; the list is redrawn when anything changed.
                case 18: {
                    if (audioService != null
                            && playlist != null) {
                        boolean needNotify = false;
                        boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (isActive) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            needNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                            needNotify = true;
                        }
                        if (needNotify) {
                            RecyclerView.Adapter adapter = recycler
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Stop applies only to the active row of this playlist.
                case 17: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

                // Removes the cached copy, directly or through a DELETE intent to the cache
                // service when not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev900778.app1067547.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent
                                        .putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                                item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;

                // Unknown groups fall through to the superclass below.
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Remembers the request, then sets the sound at once and clears the request when storage
     * permission is already granted; otherwise asks, showing a rationale dialog first when the
     * system suggests one. The request code equals which, so onRequestPermissionsResult maps 1, 2
     * and 3 back to the sound type.
     */
    private void requestStoragePermission(int which, int id) {
        permRequestCode = which;
        permItemId = id;
        int permCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),

                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button proceeds to the system prompt; any other choice
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620219.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permRequestCode = -1;
                                permItemId = -1;
                                break;
                            default:
                                permRequestCode = -1;
                                permItemId = -1;
                                break;
                        }
                    }
                },
                 new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        permItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        which);
            }
        }
        else {
            switch (which) {
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permRequestCode = -1;
            permItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing by
     * back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String permissionRequest,
                                             DialogInterface
                                             .OnClickListener listener,
                                             DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Granted results for codes 1 to 3 apply the sound to the stored item index; the pending
     * request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        permRequestCode = -1;
        permItemId = -1;
    }


    /**
     * Explains the need for system settings access; OK opens the write-settings screen for this
     * package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int which, int id) {
        permRequestCode = which;
        permItemId = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev900778.app1067547"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permRequestCode = -1;
                        permItemId = -1;
                        break;
                    default:
                        permRequestCode = -1;
                        permItemId = -1;
                        break;
                }
            }
        },
            new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permRequestCode = -1;
                permItemId = -1;
            }
        });
    }

    /**
     * Below VERSION_CODES.M there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A cached file counts as present only when the service is bound, the path is non-empty and
     * the resolved file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.resolvePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist's cache entries that brings their retained flag and status
     * in line with the files on disk and the player's state, returning true when any entry changed
     * so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio620219 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean foundUpdate = false;

            Playlist plist = activity.playlist;

            if (plist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a player connected, play statuses are reconciled too; without one, only
                // retention and downloaded files are checked.
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this is not the service's playlist, isNowPlaying does not matter: both
                    // later uses combine it with isCurrentList.
                    AudioItem nowPlaying = isCurrentList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // isCancelled is checked on each step, so onStop's cancel ends the loop early.
                    for (int j = 0, n = activity.playlist.size(); j < n && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.matches(nowPlaying);

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A retained entry stays retained only if caching is enabled and
                                // its file exists; a downloaded entry that is not retained becomes
                                // retained when its file exists, and otherwise drops back to NONE.
                                if (cacheItem.retained) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setRetained(uri, false);
                                        foundUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    foundUpdate = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when auto-download is on and
                                // the item is remote and not live; PLAYING or STREAMING marks on
                                // anything but the current track are reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.kind.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentList || !isNowPlaying)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);
                                    foundUpdate = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state continue
                            // skips the update and leaves foundUpdate as it was.
                            if (isCurrentList
                                    && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            uri,
                                            CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                foundUpdate = true;
                            }
                        }
                    }
                } else {
                    // No player connected: only retention is reconciled, with the same rules as
                    // above.
                    for (int j = 0, n = activity.playlist.size(); j < n && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setRetained(uri, false);
                                        foundUpdate = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setRetained(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    foundUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return foundUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or a false result leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed Boolean, so the cast holds.
            Boolean needNotify = (Boolean) result;

            if (!isCancelled() && needNotify && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the pending load, then posts to the handler the removal of progress dialog 3, the
     * filling of the info fields from the item and result, and the showing of dialog 2. Example:
     * item title "Radio" and song title "Tune" give "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result != null && result != LoadResult.empty()) {
                        String br = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title
                                    + br + br
                                    + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Stream statistics form one block split by line separators: online or
                        // offline, current and unique listeners, peak, maximum and bitrate.
                        trackShoutcast =
                                getString(result.streamStatus != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + br +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + br +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + br +
                                        getString(R.string.metadata_max_listeners, result.maxListeners)
                                + br +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // only title, stream stats and description can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh dialog starts scrolled to the top, unlike one restored from the
                    // bundle.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }

    }

    /**
     * True for a non-null URL that differs from lastFailedStreamUri. A null URL never counts as
     * new.
     */
    private boolean isNewTrackInfo(String urlString) {
        return urlString != null
                && !urlString.equals(lastFailedStreamUri);
    }

    /**
     * Dialogs are managed by id: onCreateDialog builds each one until removeDialog discards it,
     * and onPrepareDialog runs before every showing. 3 is the loading progress, 2 the track info
     * view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels its loader and removes the dialog so the
                // next request builds a new one; without a loader the cancel only closes it.
                progress.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each optional section shows its heading, divider and text only when its value is
            // non-empty and hides all three otherwise; an empty title shows the no-title
            // placeholder instead.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout; before layout the
                                // content has no height yet and the scroll would be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (dividerView != null) dividerView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3: {
                // Starts the loader matching the item: a stream download for live streams, an
                // asset descriptor reader for bundled assets, and a file metadata task otherwise;
                // with no item, an error runnable is posted instead.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.kind.isLiveStream()) {
                        // A live stream is queried only when its URL differs from
                        // lastFailedStreamUri. Otherwise the dialog opens at once with empty
                        // metadata.
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;

                            DownloadHelper task = new DownloadHelper(new Audio620219TrackInfoDownloadListener(this, item));
                            pendingTask = task;

                            task.execute(item.uri);
                        }
                         else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoListener listener = new Audio620219TrackInfoLoadedListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoLoader task = new AssetInfoLoader(listener);
                            pendingTask = task;
                            try {
                                String filename = item.uri;
                                // Assets live under the playlist's folder when one is set; for
                                // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws for missing assets and for ones stored compressed;
                                // the catch clears the pending load and posts a fallback.
                                AssetFileDescriptor afd = getAssets().openFd(
                                        filename);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio620219TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // There is no item to load. Removal and the error toast are posted so the
                    // dialog is not removed while it is still being prepared.
                    if (handler != null) {
                        handler.post(new Audio620219TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Code 50 returns from the write-settings screen: if access is now granted the stored request
     * continues to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permRequestCode != -1 && permItemId != -1) {
                        requestStoragePermission(permRequestCode, permItemId);
                    }
                }
                else {
                    permRequestCode = -1;
                    permItemId = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A missing telephony manager counts as having telephony; only a reported PHONE_TYPE_NONE
     * counts as a device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for the ringtone type a telephony device; each failure shows a toast. Then
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int id, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.kind.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Builds the share line: title plus a parenthesized list of the non-empty album, artist and
     * year, then the URI for HTTP items; without a title, the URI alone. Example: title "Song",
     * album "A", no artist, year "2001" gives "Song (A, 2001)". The text, possibly empty, is
     * formatted into R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isHttp()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Transport buttons send the service's own action intents through startService; prev and next
     * only move the local index when this playlist is not the active one.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.pause: {

                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

            case R.id.play: {
                if (audioService != null) {

                    // Play hands the playlist to the service and asks for the playlist's current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);

                    startService(playIntent);


                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            case R.id.prev: {
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Without active playback only the local selection moves, and the list is
                    // redrawn to show it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                // Returns instead of breaking; nothing follows the switch, so both end the method.
                return;
            }

            case R.id.next: {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                Playlist.ShuffleMode nextShuffleMode;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(nextShuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode nextRepeatMode;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                switch (repeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextRepeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
            break;
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists;
     * otherwise records the request for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when the menu item does not exist.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            }
            else if ("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while this screen's playlist is the
     * one being played; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    // Stopped resets the seek bar and time, shows play, stops blinking, and blanks
                    // the title unless it already shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }

                // Every state change redraws the list so its rows are bound again with the new
                // state.
                RecyclerView.Adapter adapter = recycler
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev900778.app1067547.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder; while the service is stopped, a
                // non-empty text blanks the title when the title currently holds something other
                // than no-track.
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev900778.app1067547.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looks up the seek bar each time; without it the screen is not in player mode and nothing
     * changes. With active playback it sets range, position, times and title, schedules
     * progressUpdater while playing and installs a seek listener; otherwise it resets everything
     * to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            // not in player mode
            return;
        }

        if (audioService != null && isPlaybackActive()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the view was dropped or the current text is
                // null or the placeholder, so error text and other messages stay.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int milliSecs = audioService.getCurrentPosition();
                if (milliSecs != -1) {
                    seekBar.setProgress(milliSecs);
                    setCurrentTime(TimeFormat.format(milliSecs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                milliSecs = audioService.getDuration();
                if (milliSecs != -1) {
                    setTotalTime(TimeFormat.format(milliSecs));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar
                            .postDelayed(progressUpdater,
                                    1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist is active; setProgress calls from
            // the updater and receivers arrive with userInitiated false.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean userInitiated) {
                    if (userInitiated && audioService != null) {
                        if (isPlaybackActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Not used, but required
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Not used, but required
                }
            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler
                    .getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist, passing the accepted age in milliseconds;
     * PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylist(long desiredAgeMilliSecs) {
        Intent intent = new Intent(
                "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.action.LOAD", null,
                this, Audio620219_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME",
                "Audio620219_playlist.json");
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS",
                desiredAgeMilliSecs);

        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before SAVE is sent, with the same file
     * name loadPlaylist passes.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.action.SAVE", null,
                this, Audio620219_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME",
                "Audio620219_playlist.json");
        Audio620219_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // hands the new playlist to the service, keeping the current track where possible
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist just before calling this method. So here the
        // field playlist and newPlaylist are the same object, and matches compares the service's
        // list with the incoming one.
        if (audioService != null && newPlaylist != null) {
            // Without a service list the new list is simply handed over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // beginTransfer is called before matches; keep that order if the comparison
                // is moved.
                Playlist.beginTransfer();
                // When the lists do not match, a playlist of another identity is left alone and
                // the method returns without handing over; one of the same identity gets its
                // current index recovered from the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is trusted only if its item is the one playing; otherwise
                    // the playing item is searched in the new list, first as an item, then by URI.
                    // Example: service index 4 but the playing item now at 2 in the new list sets
                    // index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem
                            .areSame(servicePlaylist
                                    .getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist
                                    .indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist
                                        .indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the playlist's saved player state matches the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            // The start position is reset whenever a list is handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the manager service's replies: LOADED and EXPANDED replace the playlist,
     * NOT_LOADED falls back to expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list.
                boolean attachPlayerAfterLoadingFile =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadingPlaylist = Audio620219_PlaylistManager.getCurrentPlaylist();
                if (loadingPlaylist != null) {
                    playlist = loadingPlaylist;

                    // Modes from preferences override any stored with the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once through the manager's SAVE action.
                    savePlaylist();
                    // When the service had no list or the old one, the new instance is set again
                    // after attachPlaylistToService.
                    if (attachPlayerAfterLoadingFile) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file: the playlist is built by expansion instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean attachPlayerAfterLoadingFile =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio620219_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachPlayerAfterLoadingFile) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion has finished, so the refresh progress is collapsed whether or not a
                // playlist came back.
                collapseRefreshAction();
            } else if ("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev900778.app1067547.Audio620219.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING ends the progress display; load and save errors change
                // nothing on screen. Enum.valueOf throws for an unknown status name.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing and this playlist is active.
     * Buttons missing from the fields are looked up and cached here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        ImageButton button;
        boolean isShowing = isPlaying && isPlaybackActive();
        button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            if (isShowing) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            if (isShowing) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the primary tint; SEQUENTIAL and anything else reset
     * the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
            // primary tint, OFF and the default with the secondary tint.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Empty messages are ignored; the shared toast is created lazily with empty text and then
     * given each message.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Caches the view on first use; a missing view makes the call do nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        TextView view = totalTimeView;
        if (view != null) {
            view.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        TextView view = currentTimeView;
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept even when the view is
     * absent.
     */
    private void setTrackTitle(String text) {
        statusText = text; // save for restoreInstanceState
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        TextView view = trackTitleView;
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Blinking stops only when the time view exists, and the view is then forced visible so a stop
     * during a hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if (blinker != null) {
            TextView ct = currentTimeView;
            if (ct != null) {
                blinker.stop();
                ct.setVisibility(View.VISIBLE);
            }
        }
    }
}
