/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with transport buttons, a seek bar, shuffle and repeat indicators and a track info dialog. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio620205_PlaylistManager. That manager answers with local broadcasts handled by
 * PlaylistManagerReceiver and passes playlists through its static current-playlist slot. Playback
 * state flows back through the service connection and AudioServiceReceiver, while a bound
 * AudioCacheService and PlaylistCacheTask keep download cache entries in line with the files and
 * the player. onCreate binds the cache service and onDestroy unbinds it; onStart binds the audio
 * service and registers the receivers, and onStop undoes both.
 */
package com.mivorio.dev900778.app1067547;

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
 * The activity is its own click listener for every control button and its own item click and
 * long-click listener for the playlist rows, so taps arrive in onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio620205 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {

    /**
     * Ids for the managed dialogs. showDialog and removeDialog use them, and onCreateDialog and
     * onPrepareDialog switch on them to build and fill either the track info view or the
     * indeterminate progress shown while that info is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Name of the SharedPreferences file that getAudioPrefs opens. It stores the REPEAT_MODE and
     * PLAYLIST_MODE choices, apart from the activity-private preferences that hold the list scroll
     * index.
     */
    private static final String AUDIO_ACTIVITY = "com.mivorio.dev900778.app1067547" +
            ".AudioActivity";

    private static boolean autoLoadEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker =
            new MivorioActivity.ThemeChecker();

    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set only in onServiceConnected from the binder's serviceRef and cleared in onDestroy. It is
     * not cleared in onStop, so code running between a stop and the next connection sees the
     * reference from the last binding. Almost every method checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound from onCreate to onDestroy. While it is null, context actions 11, 12 and 19 send
     * intents to AudioCacheService instead, and cancel (13) does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running reconciliation of cache entries, started each time the cache service connects and
     * cancelled in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Root of the track info dialog's content, inflated in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them and onPrepareDialog renders
     * them, hiding any section whose text is null or empty. All of them travel through the saved
     * instance state, so a recreated activity shows the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is set from context
     * menu group 6, read in onPrepareDialog, and cleared when a loader reports back or the
     * progress dialog is cancelled. It is saved as a parcelable, and a restored non-null value
     * counts as track info pending in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader started by onPrepareDialog for the progress dialog; kept so that cancelling the
     * dialog or destroying the activity can cancel it.
     */
    LoadTask trackInfoTask;
    /**
     * Stream URL compared by isNewTrackInfo: a live stream with exactly this URL is not downloaded
     * again and gets the fallback path instead. Declared volatile, so a write made on any thread
     * is seen by the UI thread.
     */
    volatile String lastFailedStreamUri;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need the playlist
     * manager. It decides whether onCreate loads through the manager, whether onRestart reloads or
     * expands, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction ran while the options menu did not exist yet;
     * onCreateOptionsMenu replays the request once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it, and it is
     * saved so that onCreate knows a dialog is coming back.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistHolder cacheHolder;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate then takes the app accent colour, which is later passed
     * to AppUtils.getAppName for share texts.
     */
    int themeIconColor = -1;
    /**
     * Context action (1 ringtone, 2 notification sound, 3 alarm sound) and row position,
     * remembered while the write-settings screen, the rationale dialog or the system permission
     * prompt is in the way. -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated taps on shuffle or repeat replace the text shown
     * rather than queueing another toast each time.
     */
    private Toast feedbackToast = null;
    /**
     * Tint for play, pause, previous, next, the title and both time texts, and for shuffle and
     * repeat while they are active. applyToolbarColor replaces the initial value when a colour is
     * passed or when the toolbar theme attribute resolves.
     */
    private int toolbarColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyToolbarColor
     * derives it by blending the toolbar colour with the toolbar theme, or copies toolbarColor
     * when that theme does not resolve.
     */
    private int controlColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call
     * whose connection may not have arrived yet, so onStart does not bind twice. onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * All start true. They decide which of the ringtone, notification, alarm and share entries the
     * row context menu offers, and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item; otherwise the item is always
     * shown as an action with the share icon.
     */
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from showTrackInfo and onPrepareDialog touch dialogs and views on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, -1 when absent. onServiceConnected or
     * setupAdapter plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private final ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The binder carries a reference to the service object, so reading it here
                    // gives this activity direct calls into the same service instance.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    // The controls are refreshed first, so the seek bar, buttons and title reflect
                    // the service before the playlist is reconciled below.
                    updatePlaybackUi();

                    // A session already paused on this playlist restarts the blinking time text
                    // that signals a pause.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist newList = audioService.getPlaylist();

                        // There are three cases. If the service holds a non-empty copy of this
                        // same playlist, that copy and its current index are adopted and shown. If
                        // it holds a non-empty different playlist, that playlist is left alone. If
                        // it has none or an empty one, it is given this activity's playlist. Each
                        // hand-over resets the start position and turns auto start off.
                        if (newList != null && newList.size() != 0) {
                            if (playlist.isSamePlaylist(newList)) {
                                playlist = newList;

                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(newList);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                        }

                        // A requested AutoPlayTrack wins over autoPlayPending. Both are consumed
                        // here, so a later reconnect does not start playback again.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);

                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // The indicators follow the effective modes, which come from saved preferences
                    // when they exist rather than from the service.
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };

    private final ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // The cache service is told which cache file to use and is then given this
                    // screen's own cache file to merge, before any entries are checked.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.mergeCache("Audio620205_cache.dat");

                    // The cached entries of this playlist are checked against the files and the
                    // player.
                    playlistCacheTask = new PlaylistCacheTask();
                    // host must be set before execute, since doInBackground reads the playlist and
                    // both services through it.
                    playlistCacheTask.host = Audio620205.this;
                    playlistCacheTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheHolder = null;
                }
            };

    // Toggles the visibility of the current time text while playback is paused
    private final BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the current time and flips blinkVisible, so successive runs
            // alternate. stopTimeBlink forces the text visible again after stopping.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private final Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service for the position and updates the bar and the text. It reposts
            // itself one second later only while the service is playing, so the loop ends by
            // itself on pause or stop and is started again by updatePlaybackUi. A position of -1
            // is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached depends on the shared checker's answer for the
        // "material" key.
        return parentChecker.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620205_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list and restores dialog and refresh state. It then either asks
     * the playlist manager for the playlist or builds it at once from resource arrays. Finally it
     * binds the cache service, loads an ad and applies toolbar colours. The audio service is bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620205_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // NO_ID leaves the id of the inflated root as written in the music_controls layout
            // instead of replacing it. If inflation yields nothing, the stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The lookups are guarded because updatePlayPauseButtons also finds these two buttons
        // lazily and keeps them in the same fields.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        // setHasFixedSize declares that changes to the content never change the RecyclerView's own
        // size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeIconColor == -1) {
            themeIconColor = AppUtils.getAccentColor(this);
        }

        // True when a track info dialog is open or its data was still being fetched when state was
        // saved; it decides the max age passed to loadPlaylist below.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // LastBad7Html is the key under which onSaveInstanceState stores lastFailedStreamUri.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects and possibly
            // replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // Read on each creation. A value of 0 or more is played once the service and the playlist
        // are both ready.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the manager is not already expanding, expandable playlists are requested from the
        // manager and arrive later through PlaylistManagerReceiver. Other playlists are built here
        // from the four track arrays and shown at once. While an expansion is under way, a fresh
        // start only works out refreshPending, a restored one keeps its saved values, and the
        // refresh progress is shown until the manager reports back.
        if (!Audio620205_PlaylistManager.isExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio620205_track_types,
                            R.array.Audio620205_track_files);

            if (playlistExpandable) {
                refreshPending = true;

                // The max age is one day (86,400,000 ms) on a normal start. It is 0 when a track
                // info dialog is open or pending, for example after rotating with the dialog
                // shown.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Name, AUTOMATIC source, effective modes and this class name as playlistId are
                // set the same way expandPlaylist sets them before it hands a shell playlist to
                // the manager.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.name = "Audio620205/playlist_2";
                Playlist.PlaylistExpander tracks =
                        builder.addTracks(this, R.array.Audio620205_track_files,
                                R.array.Audio620205_track_titles,
                                R.array.Audio620205_track_descriptions,
                                R.array.Audio620205_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.playlistId = getClass().getName();

                this.playlist = tracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620205_track_types,
                        R.array.Audio620205_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio620205_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The download cache serves this screen for as long as it lives.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load runs again from onDelayedAdLoad.
        AdManager.loadAd(this, adLayout);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();

        // getDefaultDisplay may return null; the rotation is recorded only when a display is
        // present.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to resolve the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * -1 means no explicit colour: the text colour of the toolbar theme is used if that attribute
     * resolves, otherwise the previous toolbarColor stays. The transport buttons, title and times
     * are tinted with toolbarColor. The shuffle and repeat indicators get controlColor, which
     * updateShuffleIcon and updateRepeatIcon switch to toolbarColor when a mode is active.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, styleId));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        controlColor = this.toolbarColor;

        // The style is resolved again outside the branch, so controlColor is derived even when the
        // caller supplied the toolbar colour.
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            controlColor = ThemeUtils.blend(ThemeUtils.themedContext(this, styleId), this.toolbarColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch colour, and the controls bar background changes only for a real one.
        // The tints are always reapplied, and -1 for toolbarColor again means resolve it from the
        // theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Reads the player type preference, binds the audio service if no binding exists or is
     * pending, registers the three local receivers and refreshes the controls. onStop reverses
     * each step, so onStart may run many times over the life of the activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent =
                    new Intent("com.mivorio.dev900778.app1067547.audio.action.START",
                            null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, so a receiver is never registered twice. These are local broadcasts,
        // delivered only within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev900778.app1067547.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives. On the first start, with no service reference yet,
        // it shows the idle state; onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a one-day max age, and any other status changes
        // nothing. The ad resume call happens only on this path.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistState = Audio620205_PlaylistManager.readStatus(this);

            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (playlistState == PlaylistStatus.SAVED) {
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

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and the current track are written to activity-private preferences on
        // every pause; restoreListIndex reads the scroll index back.
        saveListState();
        activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only manager-backed playlists, and only when the manager reports neither a save
        // nor an expansion in progress.
        if (playlistExpandable && !Audio620205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled and dropped; a new one starts when the cache service
        // connects again.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinding while only serviceBinding is set also drops a connection request that is still
        // in flight. audioService itself is kept until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are cleared so that the next updatePlaybackUi and setTrackTitle look
        // them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears progressWhenReady, so a restarted activity
        // does not show it unless an expansion is requested again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info loader so it does not report into a destroyed activity,
        // then unbinds the cache service bound in onCreate.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        unbindService(cacheServiceConnection);
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // flag.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is saved only while a fetch is in progress; onCreate treats its
        // presence as track info pending.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastFailedStreamUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken only while the info dialog is open and inflated. Otherwise
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so the refresh item and its progress are rebuilt the same way after recreation.
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Starts the playlist manager's EXPAND action. The manager receives an empty shell playlist
     * carrying name, source, modes and id, plus the resource ids of the four track arrays and the
     * JSON file name, and is asked to save after expanding. The outcome comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which ends the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio620205_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.name = "Audio620205/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.playlistId = getClass().getName();

        // The shell playlist is handed over through a static slot on the manager rather than in
        // the intent; PlaylistManagerReceiver reads the result back from the same slot.
        Audio620205_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620205_track_files);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620205_track_titles);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620205_track_descriptions);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620205_track_types);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME",
                "Audio620205_playlist.json");
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress on the refresh item now, or at the next onCreateOptionsMenu if the menu
        // is not built yet.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as the click and long-click
     * listener and the row layout for this screen; later calls only swap in the playlist. The
     * saved scroll index is restored each time.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio620205);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // Auto play needs both a playlist and a service. A requested track plays only if the
        // service is stopped, or paused on a different playlist, so a session already playing or
        // paused on this list is not interrupted; the request is dropped either way.
        // autoPlayPending plays track 0 under the same test.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as -1 are ignored; every other position plays that row.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Marks the row as current, then starts playback through a service intent carrying the track
     * index. The service first gets this playlist, with start position 0 and auto start off.
     * Nothing happens without an adapter item or a service reference. If the service is not bound,
     * the same play intent is used to bind and onServiceConnected refreshes the controls;
     * otherwise they are refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", index);

            startService(intent);

            // Clear the title view, it is looked up again when needed
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Uses a named preferences file rather than getPreferences, so the shuffle and repeat choices
     * do not depend on which activity class reads them.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference. The preference is written with commit, so it is stored
     * before the method returns. A null or empty message shows no toast.
     */
    private void updateRepeat(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is
     * reshuffled only when there is no local playlist or the two orders differ, so a service
     * holding the list just shuffled does not shuffle it a second time. Choosing SEQUENTIAL
     * changes only the mode field, not the order. The choice is saved as PLAYLIST_MODE.
     */
    private void updateShuffle(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService == null ?
                null : audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist == null ||
                        !servicePlaylist.isSameOrder(playlist);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference comes first. Because getSavedRepeatMode returns OFF when the key was
     * never written, the playlist, service and OFF fallbacks are reached only when the preferences
     * object is null. For example, on a fresh install the result is OFF even if the loaded
     * playlist carries another mode.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode effectiveRepeatMode = getSavedRepeatMode();

        if (effectiveRepeatMode == null) {
            if (playlist != null) {
                effectiveRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                effectiveRepeatMode = audioService.getRepeatMode();
            } else {
                effectiveRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return effectiveRepeatMode;
    }

    /**
     * Same order as the repeat mode: the saved PLAYLIST_MODE comes first and defaults to
     * SEQUENTIAL when never written. The playlist, service and SEQUENTIAL fallbacks therefore
     * apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode effectiveShuffleMode = getSavedShuffleMode();

        if (effectiveShuffleMode == null) {
            if (playlist != null) {
                effectiveShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                effectiveShuffleMode = audioService.getShuffleMode();
            } else {
                effectiveShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return effectiveShuffleMode;
    }

    /**
     * valueOf needs an exact constant name. updateRepeat writes the value with name(); a stored
     * name that no longer matches a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();

        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same parsing as getSavedRepeatMode, for the PLAYLIST_MODE key written by updateShuffle.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();

        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListIndex() {
        // Uses activity-private preferences, keyed by this activity class; a missing listIndex
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        // Remember where we were in the list
        if (layoutManager != null) {
            // Only a fully visible first row is recorded. -1, returned when no item is completely
            // visible or the list is empty, is stored as 0.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state name and the current index are stored alongside when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays in the toolbar as an always-shown action; with sharing disabled the item is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping a reference to the refresh item lets showRefreshAction and hideRefreshAction
        // expand or collapse its action view later. A progress request made before the menu
        // existed is replayed here.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio item matching the effective mode is checked. Any
        // shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than
        // ALL_TRACKS and ONE_TRACK checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int shuffleModeItemId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }

                item = shuffleMenu.findItem(shuffleModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int repeatModeItemId;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }

                item = repeatMenu.findItem(repeatModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices apply the mode but leave handled false, so super.onOptionsItemSelected
        // still sees them. Repeat choices count as handled only when a playlist exists.
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            // This entry only shows the no current track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so restoreListIndex can bring it back when the
                // expanded playlist is set up.
                saveListState();
                expandPlaylist();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                updateShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                updateShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    updateRepeat(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    updateRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    updateRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The share text is chosen in order. First comes the service's now playing text,
            // unless it is the no-track placeholder, followed by the stream URI for http items.
            // Next comes a description of the local current track, and last a "listening to" line
            // with the app name. The text is sent as a plain-text ACTION_SEND.
            case R.id.share: {
                StringBuilder builder = new StringBuilder();

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            builder.append(getString(R.string.listening_to,
                                    title));
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isHttp()) {
                        if (builder.length() > 0) {
                            builder.append(" ");
                        }
                        builder.append(currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    builder.append(describeItem(playlist.getCurrentItem()));
                }

                if (builder.length() == 0) {
                    builder.append(getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeIconColor)));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                startActivity(sendIntent);

                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped. Most controls use it to decide between commanding the service and changing only
     * the local list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id as the action and the row position as its item id, which is
        // how onContextItemSelected gets the position back. Track info is offered only when the
        // row has an item, and the ringtone entry only on a device with telephony. The last call
        // adds further track actions, told whether this row is the service's current track and
        // whether the service is playing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            PlaylistAdapter.addTrackActions(menu, position, item, audioCacheService,
                    isPlayingPlaylist() && playlist.isCurrentIndex(position),
                    audioService != null && audioService.isPlaying());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Item ids here are row positions. -1 marks an entry that onCreateItemContextMenu did not
        // add and goes to the superclass, as does any unknown group.
        int position = aItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }

        int groupId = aItem.getGroupId();

        switch (groupId) {
            // Group 6 remembers the item and opens the progress dialog; onPrepareDialog starts the
            // matching loader.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Groups 1 to 3 need two grants in sequence. The first is permission to write system
            // settings, asked for through the settings screen when missing. The second is the
            // storage permission, after which setRingtoneOrSound runs.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            // Group 4 shares the row's describeItem text as plain text, or the app-name line if
            // that text is empty; a missing playlist or item shows an error toast instead.
            case 4: {
                if (shareAllowed) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String listeningTo = describeItem(item);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeIconColor));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // Group 11 applies to remote tracks that are not live streams: it buffers the file
            // through the cache service with a play intent attached as the autoplay intent. That
            // intent names the track, player type, playlist id, manager preference prefix and
            // title, plus a PendingIntent that loads this screen's playlist file. Fresh request
            // codes from IdGenerator keep each PendingIntent distinct instead of matching and
            // reusing an earlier one.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isRemote() && !item.kind.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = item.title;

                        Intent playIntent =
                                new Intent("com.mivorio.dev900778.app1067547.audio.action.PLAY", null,
                                        this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_ID",
                                    list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620205_PlaylistManager.preferenceKeyPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent =
                                Audio620205_PlaylistManager.newLoadIntent(this,
                                        "Audio620205_playlist.json");

                        playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        playlistLoadIntent, 0));

                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                // The cache service isn't bound, so send the request to it directly
                                Intent bufferRequest =
                                        new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);

                                bufferRequest.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                        item.uri);
                                bufferRequest.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", true);
                                bufferRequest.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(bufferRequest);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without autoplay, either directly or by intent when the cache
            // service is unbound.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null && item.isRemote() && !item.kind.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent downloadRequest =
                                    new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            downloadRequest.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                    item.uri);
                            downloadRequest.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", false);
                            startService(downloadRequest);
                        }
                    }
                }
                break;
            }
            // Group 13 needs the bound cache service; without it nothing is cancelled.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            // Groups 16 and 17 pause or stop only when the row is the service's current track on
            // this same playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Group 18 resets a track to its start. If this row is the current track, the service
            // seeks to 0, and the cache service's stored progress for the row becomes 0. The rows
            // redraw when anything changed, and nothing happens without a service reference.
            case 18: {
                boolean refreshList = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached copy, through the bound service or through a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.uri);
                        } else {
                            Intent clearRequest =
                                    new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);

                            clearRequest.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                    item.uri);
                            startService(clearRequest);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    /**
     * Continues a ringtone, notification or alarm action once storage can be written. Without the
     * permission, it either shows the rationale dialog, whose OK requests it with
     * pendingPermissionRequest as the request code, or requests it at once with actionId as the
     * code. The result arrives in onRequestPermissionsResult. Example: row 4, notification sound,
     * permission missing and no rationale needed: the request uses code 2, and on grant
     * setRingtoneOrSound(4, TYPE_NOTIFICATION) runs.
     */
    private void requestWritePermission(final int actionId, final int position) {
        pendingPermissionRequest = actionId;
        pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener and are told apart by which; any
                        // answer other than OK forgets the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio620205.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        };

                showPermissionDialog(message, onClickListener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    actionId);
            return;
        }

        switch (actionId) {
            case 1:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * One listener serves both buttons, while a cancel by back press or an outside touch goes to
     * cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request codes match the action ids 1 to 3 used by requestWritePermission. The action
        // runs with the remembered position only when the first result is granted, and the pending
        // values are cleared afterwards whatever the code.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Explains why system settings must be writable. OK opens the system screen that manages that
     * permission for this package, with request code 50 so that onActivityResult continues the
     * action; any other answer forgets it.
     */
    private void requestSettingsPermission(final int actionId, final int position) {
        pendingPermissionRequest = actionId;
        pendingPermissionPosition = position;

        String message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;

                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev900778.app1067547"));
                        startActivityForResult(intent, 50);

                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };

        showPermissionDialog(message, onClickListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists only from Build.VERSION_CODES.M, so earlier versions are
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Called with the outcome of a track info load. The task and pending item are cleared at once,
     * and the dialog work is posted to the UI handler, where the progress dialog is removed and
     * the info fields are rebuilt. A null or empty result gives just the item title and no
     * statistics. Otherwise the song title is placed two line separators below the item title;
     * "Radio" and "Tune" give "Radio\n\nTune" when the separator is "\n".
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator =
                                System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcast = new StringBuilder();
                        String current;

                        // A streamStatus of 0 reads as offline and any other value as online.
                        // Current and unique listeners, peak, maximum and bitrate follow, one per
                        // line, with no separator after the last.
                        if (result.streamStatus != 0) {
                            current = getString(R.string.metadata_status_online);
                        } else {
                            current = getString(R.string.metadata_status_offline);
                        }

                        shoutcast.append(current);
                        shoutcast.append(separator);

                        current =
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners);
                        shoutcast.append(current);
                        shoutcast.append(separator);

                        current =
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners);
                        shoutcast.append(current);
                        shoutcast.append(separator);

                        current =
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners);
                        shoutcast.append(current);
                        shoutcast.append(separator);

                        current = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        shoutcast.append(current);

                        trackInfoShoutcast = shoutcast.toString();
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top. showingTrackInfo is set before
                    // showDialog so that onPrepareDialog fills the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last failed one; a null URL returns false and so
     * takes the fallback path in onPrepareDialog.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastFailedStreamUri);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView. Closing it by OK or by
            // cancel clears showingTrackInfo, so saved state does not bring it back.
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                null);

                dialog = new AlertDialog.Builder(this)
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

            // Cancelling the progress dialog stops a running loader and removes the dialog, so the
            // next showDialog builds a fresh one; with no loader running, the cancel only
            // dismisses it.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs every time one of the managed dialogs is about to be shown. For the info dialog it
     * fills each section from the trackInfo fields; for the progress dialog it starts the loader
     * that fits pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Only update the view if dialog is currently being shown
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or missing title shows the track_has_no_title string rather than hiding
                // the section.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, statistics and description all follow one rule: heading,
                // divider and text are shown when the value is non-empty and set to GONE
                // otherwise, so they take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the view
                        // has taken the new text. The offset is restored only when there is a
                        // description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are read with DownloadHelper and a download listener for the item.
                // The loader is kept in trackInfoTask so that cancelling the progress dialog can
                // stop it.
                if (item.kind.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;

                        DownloadHelper loader = new DownloadHelper(new Audio620205TrackInfoDownloadListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }

                    // Stream info for this URL couldn't be read before, so don't fetch it again
                    uiHandler.post(new Audio620205TrackInfoFallbackRunnable(this, item));
                    return;
                }

                pendingTrackItem = item;

                TrackInfoListener listener = new Audio620205TrackInfoLoadedListener(this, item);

                // Assets are opened through the asset manager, prefixed by the playlist folder
                // when one is set. Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3",
                // while a null or empty folder opens "a.mp3". openFd also fails for assets stored
                // compressed, and any IOException clears the task and posts the error runnable.
                if (item.isAsset()) {
                    AssetInfoLoader loader =
                            new AssetInfoLoader(listener);
                    trackInfoTask = loader;

                    try {
                        String path = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String assetPath = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + path : path;

                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Audio620205TrackInfoErrorRunnable(this));
                        }

                        return;
                    }
                }

                // Anything else, neither a live stream nor an asset, is read by FileMetadataTask
                // from its URI string.
                FileMetadataTask task = new FileMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // No item to inspect, so just close the progress dialog
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
        // grant is now in place and an action is remembered, the flow moves on to the storage
        // permission step; otherwise the pending action is forgotten.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionPosition != -1) {
                    requestWritePermission(pendingPermissionRequest,
                            pendingPermissionPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; if the TelephonyManager
     * service is unavailable, the device is assumed to have it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs checks in order, each with its own toast: external storage mounted, a playlist present,
     * a valid position with an item, not a live stream, and a telephony device for ringtones. If
     * all pass, it starts SetRingtoneService with the item, the playlist folder and the type, and
     * the service reports through RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneOrSound(int position,
                                    int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.kind.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneWork = new Intent(this, SetRingtoneService.class);
        ringtoneWork.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneWork.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneWork.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(ringtoneWork);
    }

    /**
     * Maps the three RingtoneManager types used in this class to label strings; any other type
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a "listening to" line. An item without a title uses its URI, or an empty string if
     * that is empty too. A titled item gets whichever of album, artist and year are present, in
     * parentheses and comma separated, and http items add a space and the URI. Example: title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". A null item gives
     * the format with an empty title.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title == null || title.length() == 0) {
                String streamUri = item.uri;

                if (streamUri != null && streamUri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" ").append("(");

                    if (hasAlbum) {
                        builder.append(album);

                        if (hasArtist) {
                            builder.append(", ").append(artist);
                        }

                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        builder.append(artist);

                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");

                    title = builder.toString();
                }

                if (item.isHttp()) {
                    StringBuilder builder = new StringBuilder();

                    if (title.length() > 0) {
                        builder.append(title).append(" ");
                    }

                    builder.append(item.uri);

                    title = builder.toString();
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play starts the service on this playlist at its current index, or at 0 when there is
            // no playlist, with player type 0. Pause and stop only send the matching action.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    int index = 0;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist. Otherwise
                // only the local current index moves and the rows redraw, and without a playlist
                // an error toast is shown.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // effective mode.
                Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();

                if (effectiveShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String feedbackText = getString(R.string.audio_shuffle_is_on);

                    updateShuffle(Playlist.ShuffleMode.SHUFFLE, feedbackText);
                } else {
                    String feedbackText = getString(R.string.audio_shuffle_is_off);

                    updateShuffle(Playlist.ShuffleMode.SEQUENTIAL, feedbackText);
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode effectiveRepeatMode =
                        getEffectiveRepeatMode();

                // Each tap moves repeat one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, with a toast naming the new state.
                switch (effectiveRepeatMode) {
                    case OFF:
                        updateRepeat(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.
                                        repeating_current_song));
                        break;
                    case ONE_TRACK:
                        updateRepeat(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        updateRepeat(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise
     * progressWhenReady asks onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field. Nothing changes
        // when the layout has no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When the service holds this playlist, the bar is enabled and scaled to the track
            // duration. The title is refreshed only while no title view is cached, or the text is
            // unset or is the no-track placeholder. Position and duration fall back to 0:00 when
            // the service reports -1, and the once-a-second updater is posted only while playing.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only on this playlist; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Otherwise the controls return to idle: a disabled bar, the play button, zero
                // times, the no-track title, steady time text, and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load this screen's playlist JSON file, passing the max age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.action.LOAD", null,
                this, Audio620205_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", "Audio620205_playlist.json");
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, because
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.action.SAVE", null,
                this, Audio620205_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", "Audio620205_playlist.json");
        Audio620205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when the service is playing this
     * screen's playlist, and play in every other case. The buttons are looked up once and then
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with toolbarColor to look active; other
     * modes reset the drawable and use the inactive controlColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(controlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(controlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted with toolbarColor as active. OFF and any other value use the plain drawable tinted
     * with controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(controlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.
                                    ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(toolbarColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(controlColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text, and its text
     * is replaced each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (feedbackToast == null) {
                feedbackToast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (feedbackToast != null) {
                feedbackToast.setText(message);
                feedbackToast.show();
            }
        }
    }

    /**
     * The view is found once and cached; nothing is set if the layout lacks it.
     */
    private void setTotalTimeText(final String time) {
        if (timeTotalView == null) {
            timeTotalView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(final String message) {
        // The text is stored before the view lookup, so statusText is saved in instance state and
        // compared by updatePlaybackUi and the receivers even when the view is missing.
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void stopTimeBlink() {
        // The text is made visible again after the blinker stops, so a pause that ended while the
        // text was hidden does not leave it hidden.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newList) {
        // If the service holds a playlist that does not match this activity's playlist and is a
        // different playlist, the method returns and the service keeps its own. If it is the same
        // playlist, the service's current track is located in newList and set as current when
        // valid. The lookup uses the service's own index when that still points at the current
        // item, otherwise the item, then its URI. The service's playback state is then copied onto
        // newList, which the service receives with start position 0. A service without a playlist
        // gets newList directly.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();

            if (currentList != null) {
                Playlist.beginTransfer();

                if (!currentList.matches(playlist)) {
                    if (!currentList.isSamePlaylist(newList)) {
                        return;
                    }

                    int index = currentList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);

                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty and does not call super, so the superclass implementation is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
     * manager's current playlist with the effective modes, sync it into the service and rebuild
     * the list and indicators. PLAYLIST_NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old one. The service takes the new list when it has
                // none or had this same playlist.
                boolean serviceTakesPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio620205_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // A loaded playlist is saved straight back. The expanded case skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused session on this playlist restarts the time blinking, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceTakesPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio620205_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress ends whether or not the manager supplied a playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch. The STATUS extra is parsed with
                // valueOf, and only ERROR_EXPANDING has an effect: it ends the refresh progress.
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.STATE");
                    // The state extra is a PlaybackState constant name. Preparing shows the title
                    // and the pause button and zeroes progress. Playing refreshes everything, and
                    // Paused shows play and starts blinking. Stopped zeroes progress and blanks
                    // the title unless it already shows the no-track text. The rows redraw after
                    // any state.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }

                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts set the bar and the time directly; a missing extra
                        // counts as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev900778.app1067547.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no-track placeholder. While stopped, new text is
                    // blanked unless the title already shows the placeholder, matching the Stopped
                    // state branch.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if (!"com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev900778.app1067547.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; its message, when present, replaces the
                    // title.
                    String message = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * player, off the UI thread. host is set before execute. doInBackground returns whether any
     * entry changed, and onPostExecute redraws the rows on the UI thread if so and the task was
     * not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio620205 host;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;

            if (!isCancelled() && isChanged && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = host.playlist;
            boolean foundChange = false;

            // Nothing is checked without a playlist and a bound cache service; the cache settings
            // are read once per run.
            if (list != null && host.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item; isCurrent is acted on only together with
                    // samePlaylist.
                    AudioItem currentItem = samePlaylist ?
                            host.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = host.playlist.size();

                    // The loop checks isCancelled on each row, so onStop can end it early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (host.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        host.audioCacheService.getCacheItem(uri);

                                // A retained entry loses retention when caching is off or its file
                                // is gone. A downloaded, unretained entry becomes retained if
                                // caching is on and the file exists, and is reset to NONE
                                // otherwise. Both count as a change.
                                if (cacheItem.retained) {
                                    if (!(cacheEnabled && host.cacheFileExists(cacheItem.filePath))) {
                                        host.audioCacheService.setRetained(uri, false);
                                        foundChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && host.cacheFileExists(cacheItem.filePath)) {
                                        host.audioCacheService.setRetained(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    foundChange = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // With auto download on, queued remote tracks that are not live
                                // streams start downloading. An entry marked PLAYING or STREAMING
                                // that is not the service's current track on this playlist becomes
                                // STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.kind.isLiveStream()) {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!samePlaylist || !isCurrent)) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    foundChange = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // chosen by isStreaming, and PAUSED while paused. A stopped current
                            // track is skipped without counting as a change.
                            if (samePlaylist && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }

                                    host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }

                                foundChange = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only retention is reconciled: entries that are already
                    // consistent are skipped with continue, and every corrected entry counts as a
                    // change.
                    int playlistSize = host.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (host.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        host.audioCacheService.getCacheItem(uri);

                                if (cacheItem.retained) {
                                    if (cacheEnabled && host.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }

                                    host.audioCacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && host.cacheFileExists(cacheItem.filePath)) {
                                        host.audioCacheService.setRetained(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                foundChange = true;
                            }
                        }
                    }
                }
            }

            return foundChange;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the path is
     * resolved by the cache service and checked on disk. It is called from doInBackground, so the
     * file check runs off the UI thread.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.resolvePath(path)).exists();
    }
}
