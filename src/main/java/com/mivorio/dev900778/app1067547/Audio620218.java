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
 * Audio list
 */
public class Audio620218 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" theme feature is enabled for this context.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class gets its list of parent activity class names from the string array
        // resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620218_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates audio_main. The lookups in onCreate and the update helpers expect that layout to
     * hold ids such as music_controls, recycler, seekbar and contentAdLayout; most lookups are
     * null-checked, but recycler is used without a check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body and no call to super, so leaving the screen through Home runs
     * no extra code here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Last palette swatch given to onToolbarSwatchReady; it is used as the background of the
     * music-controls strip.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and it is later
     * passed to AppUtils.getAppName when share text needs a fallback.
     */
    int themeAccentColor = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Together with pendingPermissionItem, it carries a ringtone request (type 1, 2 or 3 and the
     * playlist position) across the permission dialogs, the system settings screen and the
     * permission callback; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Created each time the cache service connects and cancelled and cleared in onStop; its
     * background pass reads this activity's playlist and services.
     */
    private PlaylistCacheTask playlistCacheTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three local receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620218_activity_title);

        // Add the music player controls if any
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by music_controls; after inflation the play, pause and other
            // controls can be found from the activity by id.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the ids it declares, and the controls
            // below are found by their own ids.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize controls
        if (playButton == null) {
            // Cached in fields because updatePlayPauseButtons toggles these two buttons often;
            // that method also looks them up lazily if they are still null.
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
        // Each of these controls sends its click to onClick, which dispatches on the view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when adapter contents
        // change; changes here come through setPlaylist and notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local flag differs from the field: it also becomes true when a track-info fetch was
        // pending at save time, and it picks a zero max age for loadPlaylist further down.
        boolean showingTrackInfo = false;
        // Resolved only once; a value other than -1 is kept.
        if (themeAccentColor == -1) {
            themeAccentColor = AppUtils.getAccentColor(this);
        }

        // Restore state if necessary.
        if (savedInstanceState != null) {
            // Restores the dialog and toolbar state written by onSaveInstanceState, under the same
            // keys.
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastFailedStreamUri = savedInstanceState.getString(LAST_BAD7_HTML);
            // A non-null item means a track-info fetch was under way when the state was saved;
            // onPrepareDialog starts the fetch again for it when the progress dialog is prepared.
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y,
                    0);
            // The saved title text is put back in the title view at once; setTrackTitle also
            // stores it back into statusText.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // True when a refresh animation was asked for before the menu existed;
            // onCreateOptionsMenu starts it once refreshMenuItem is available.
            startProgressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS);
            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Get any intent info
        final Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start at once, or -1 when the launching intent has no
            // AUTOPLAY_TRACK extra; refreshPlaylistAdapter or onServiceConnected uses it and then
            // resets it to -1.
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
        }

        // Cleared on each creation; the auto-play checks in refreshPlaylistAdapter and
        // onServiceConnected read it.
        autoPlayPending = false;
        // While the manager is already expanding, no second request is sent; its broadcast will
        // deliver the playlist. Expandability is only recomputed on a fresh start, because saved
        // state already carries it.
        if (Audio620218_PlaylistManager.isExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620218_track_types,
                        R.array.Audio620218_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            // showRefreshAnimation only sets startProgressWhenReady while there is no menu yet, so
            // the animation actually starts when onCreateOptionsMenu runs.
            if (Audio620218_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        } else {
            // No expansion is in progress, so the activity decides the source now: a saved or
            // expanded playlist from the manager, or a list built directly from resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio620218_track_types,
                    R.array.Audio620218_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu, which lets the
                // user ask for a fresh expansion.
                needRefreshAction = true;
                final boolean trackInfoOpen = this.showingTrackInfo
                        || showingTrackInfo;
                // With the track-info dialog open or pending, a max age of 0 is sent; otherwise 24
                // * 60 * 60 * 1000 = 86,400,000 ms. The result arrives later as a PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(trackInfoOpen ? 0
                        : 24 * 60 * 60 * 1000); // Default to 1 day expiry
            } else {
                // Set up the playlist and update the list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio620218/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio620218_track_files,
                        R.array.Audio620218_track_titles,
                        R.array.Audio620218_track_descriptions,
                        R.array.Audio620218_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Both getters read the saved preferences first; playlist is still null here, so a
                // missing preference falls back to the service or to SEQUENTIAL and OFF.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();

                // Installs the adapter for the new playlist and scrolls to the saved row; with no
                // service bound yet, the auto-play step is skipped.
                refreshPlaylistAdapter();
            }
        }

        // Volume controls adjust music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The download cache serves this screen for as long as it lives.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Load ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme instead of a
        // palette color.
        applyToolbarColors(-1);

    }

    /**
     * The track whose info is being fetched; it is set by the context menu, read by
     * onPrepareDialog, cleared by showTrackInfo or on cancel, and saved across recreation under
     * GETTING_TRACK_INFO.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata loader of type DownloadHelper, AssetInfoLoader or FileMetadataTask; the
     * progress dialog's cancel and onDestroy cancel it.
     */
    LoadTask trackInfoTask;
    /**
     * Content view of the track-info dialog, set each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * The trackInfo* fields hold the text for the dialog's sections. showTrackInfo fills them,
     * onPrepareDialog shows only the non-empty ones, and they survive recreation through the
     * bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * isNewTrackInfo compares stream URLs against this value. It is read back from the saved state
     * and written back by onSaveInstanceState.
     */
    volatile String lastFailedStreamUri;
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * True when the playlist comes from Audio620218_PlaylistManager instead of being built
     * directly; it gates the manager calls in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int lastRotation = -1;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Holds a refresh animation request made while refreshMenuItem was null, so the menu can start
     * it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; the dialog's OK and cancel listeners
     * reset it, and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder cacheHolder;
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so that quick taps replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start, so a preference changed on another screen
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while one is pending; playTrack uses the same
        // flag when it has to bind. onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            // Bind to service
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev900778.app1067547.audio.action.START", null, this,
                    AudioService.class);
            // The start intent carries player type 0, and so do the play and download intents
            // built elsewhere in this class.
            intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The receivers are registered only when their field is null; onStop unregisters them and
        // nulls the fields, so each start registers a new set exactly once.
        if (audioServiceReceiver == null) {
            // Set up receivers for the player's events
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receives the results of the SetRingtoneService requests that setRingtone sends.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // results, which are handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls straight away. Until serviceConnection fires, a null audioService
        // puts the bar in its disabled no-track state.
        updateSeekBarAndTitle();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return; the status the manager last
        // recorded decides whether to expand again or load the saved file with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio620218_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // Default to 1 day expiry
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

        // Saves the first fully visible row together with the player state and current track
        // index, so restoreListPosition can bring the list back to the same row.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is requested only when the manager is neither saving nor expanding, so an
        // expansion under way is not followed by a second, competing request.
        if (playlistExpandable
                && !Audio620218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache reconciliation reads activity state from a background thread, so it is stopped
        // before the services are released.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds if bound or still binding, and clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so that onStart's null checks register it again
        // on the next start.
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

        // Nulling these references makes the next update look the views up again with
        // findViewById.
        trackTitleText = null;
        seekBar = null;

        // Collapses the refresh action view and clears the deferred-start flag, so no animation
        // request outlives the stop.
        hideRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A track-info loader still running is cancelled so it does not call back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Pairs with the bindService call in onCreate.
        unbindService(cacheServiceConnection);
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Retain stuff for a rotate
        if (pendingTrackInfoItem != null) {
            // Only a pending fetch is saved; on recreation onCreate reads it back and treats the
            // track info as showing.
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        // lastFailedStreamUri is saved so isNewTrackInfo keeps skipping the same url after
        // recreation.
        outState.putString(LAST_BAD7_HTML, lastFailedStreamUri);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored trackInfoScrollY is written.
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All saved values are already read back in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to build the playlist in the background; the result
        // comes back as a PLAYLIST_EXPANDED broadcast handled by PlaylistManagerReceiver.
        final Intent intent = new Intent(
                "com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio620218_PlaylistManager.class);
        // The shared playlist is given its name, source, modes and id but no tracks; the manager
        // gets the track data as the resource ids in the extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio620218/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();

        // Set before startService so the manager can find the playlist object when it handles the
        // intent.
        Audio620218_PlaylistManager.setSharedPlaylist(expander.build());

        // Send resource IDs to the playlist expander
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620218_track_files);
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620218_track_titles);
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620218_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620218_track_types);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME",
                "Audio620218_playlist.json");
        // Asks the manager to save the file after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist itself.
        intent.putExtra(
                "com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        showRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Called from onCreate and the manager broadcasts; with no RecyclerView there is nothing
        // to update.
        if (recyclerView == null) {
            return;
        }

        // The adapter was not preserved so set it up fresh
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio620218));
        } else {
            final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            // An existing adapter gets the new playlist instead of being replaced.
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service. An explicit index plays only when
        // the service is stopped, or paused on a different playlist; for example, AutoPlayTrack =
        // 3 with the service paused on this same playlist leaves playback alone, but the index is
        // still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                final boolean newTracks = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && newTracks)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without an explicit index or a pending request there is nothing to do;
                // autoPlayPending is left unchanged.
                if (!autoPlayPending) {
                    return;
                }
                final boolean newTracks = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && newTracks)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // PlaylistAdapter.ItemClickListener override
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Moves the shown cursor and, when both the adapter item and the service exist, hands the
     * playlist to the service and sends its play action with TRACK_INDEX set to the position.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        final AudioItem item = (listAdapter != null) ? (AudioItem) listAdapter
                .getItem(position) : null;
        if (item != null && audioService != null) {
            // Send a play intent with the selected index
            audioService.setPlaylist(playlist);
            // Playback starts from the beginning of the track, and auto-start is turned off before
            // the play intent is sent.
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view reference makes updateSeekBarAndTitle write the new track's
            // title, because it rewrites the title whenever trackTitleText is null.
            trackTitleText = null;

            // If the service is not yet bound, binding starts and the method returns;
            // onServiceConnected updates the seek bar and title once the connection exists.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndTitle();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes; the list position
        // lives in the activity's own preferences, reached through getPreferences.
        return getSharedPreferences("com.mivorio.dev900778.app1067547.AudioActivity", MODE_PRIVATE);
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Applies the repeat mode to the service, the shown playlist and the indicator, and stores it
     * by enum name so that getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_MODE, repeatMode.name());
                // commit writes at once, so the next getRepeatMode read already sees the new mode.
                edit.commit();
            }
        }

        // Toasts only for a non-empty message; the options menu passes null and so stays silent.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffles the shown playlist, passes the mode to the service's playlist and stores it by enum
     * name.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no shown list, or when isSameOrder
            // says its order differs from the shown one. Otherwise its order is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist
                    .isSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saved preference first; the playlist, the service and finally OFF are used only when
     * loadSavedRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored text matches no constant;
            // a missing key gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // NOTE: Shuffle mode defaults to SEQUENTIAL!!
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Reads "listIndex" from the activity preferences, 0 if never saved, and scrolls to that row.
     */
    private void restoreListPosition() {
        int index = 0;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list
            // or a row taller than the view, so the top row is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // We found nothing, so default to top of list
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state is stored by enum name next to the current track index,
                        // both read from the shown playlist.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();

                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is visible it is always shown as an action with a share icon; otherwise the
        // item is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Add a share icon to the share menu item (or action)
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for manager-backed playlists; its reference is kept for
        // showRefreshAnimation, and an animation asked for before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                // SEQUENTIAL checks the "off" entry and any other mode checks "on".
                final MenuItem selected = shuffleMode
                        .findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        // Check repeat mode
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                // ONE_TRACK maps to repeat_mode_single and ALL_TRACKS to repeat_mode_all; OFF and
                // any other value keep the repeat_mode_off default.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = repeatMode.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result passes the item on to super; the shuffle cases leave it false, so super
        // also sees them.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries change the mode only when a playlist exists and report the item
            // as handled only then.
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

            case R.id.share: {
                // Text is built in this order: the service's now-playing text as listening_to,
                // plus the URI for http items; otherwise the description of the shown current
                // item; otherwise listening_to with the app name.
                String itemText = "";
                // Describe the current track, if any
                if (audioService != null && audioService.hasTrack()) {
                    String playingTrackText = "";
                    String trackName = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not shared, so the
                    // placeholder title is never sent as a track name.
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        playingTrackText = getString(
                                R.string.listening_to, trackName);
                    }
                    itemText = playingTrackText;

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        String urlText = "";
                        // Only http items have their URI appended, separated from any title by one
                        // space; for example, listening_to("Song A") followed by " " and the
                        // stream URL.
                        if (currentItem.isHttp()) {
                            urlText = currentItem.uri;
                            if (itemText.length() > 0) {
                                itemText += " ";
                            }
                            itemText += urlText;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    itemText = describeItem(playlist.getCurrentItem());
                }

                // An empty result falls back to a listening_to text with the app name, so the
                // share intent always carries text.
                if (itemText.length() == 0) {
                    itemText = getString(
                            R.string.listening_to,
                            AppUtils.getAppName(this, themeAccentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(sendIntent);
                result = true;
                break;
            }

            // Sends the service's stop action; the menu item counts as handled even with no
            // service bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;

            case R.id.refresh:
                // The position is saved first so that refreshPlaylistAdapter can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                result = true;
                break;

            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a service whose list is the same playlist as the shown one. Playback controls and broadcast
     * handling depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        final Playlist displayedList = playlist;
        final Playlist audioServiceList = (audioService != null) ? audioService
                .getPlaylist() : null;

        // A null service playlist is passed straight to isSamePlaylist.
        if (audioService != null && displayedList != null
                && displayedList.isSamePlaylist(audioServiceList)) {
            result = true;
        }
        return result;
    }

    /**
     * Menu group ids. onContextItemSelected switches on the group and reads the playlist position
     * from the item id, so the values must stay distinct.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int SET_RINGTONE_MENU_GROUP = 1;
    private static final int SET_NOTIFICATION_MENU_GROUP = 2;
    private static final int SET_ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;

    private static final int DOWNLOAD_MENU_GROUP = 11;
    private static final int REDOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_IT_MENU_GROUP = 14;
    private static final int CHANGE_TO_STREAM_MENU_GROUP = 15;
    private static final int PAUSE_IT_MENU_GROUP = 16;
    private static final int STOP_IT_MENU_GROUP = 17;
    private static final int DELETE_FROM_CACHE_MENU_GROUP = 19;
    private static final int RESTART_MENU_GROUP = 18;

    // PlaylistAdapter.ItemLongClickListener override
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // The track-info entry needs an item; without one only the generic header is set.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices with telephony; notification and alarm
            // sounds depend only on their flags.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(SET_RINGTONE_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(SET_NOTIFICATION_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(SET_ALARM_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }

            // Adds the cache and playback actions for the row, passing whether it is the current
            // track of the service's playlist and whether the service is playing.
            PlaylistAdapter.addTrackActions(menu, position, item, audioCacheService,
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(position), audioService != null && audioService.isPlaying());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every handled group returns true even when its own checks do nothing; only unknown
        // groups and id -1 reach the base class.
        boolean result = true;
        Intent shareIntent = null;

        // The item id is the playlist position set in onCreateItemContextMenu; -1 goes straight to the
        // base class.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            // Stores the item and shows the progress dialog; onPrepareDialog then
                            // starts the fetch for pendingTrackInfoItem.
                            pendingTrackInfoItem = currentItem;
                            showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case SET_RINGTONE_MENU_GROUP:
                    if (ringtoneAllowed) {
                        // Writing system settings comes first; without that right,
                        // requestWriteSettings opens the settings screen and onActivityResult
                        // resumes here through handleWritePermission.
                        if (canWriteSettings()) {
                            handleWritePermission(WRITE_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(WRITE_REQUEST_RINGTONE, index);
                        }
                    }
                    break;

                case SET_NOTIFICATION_MENU_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleWritePermission(WRITE_REQUEST_NOTIFICATION,
                                    index);
                        } else {
                            requestWriteSettings(WRITE_REQUEST_NOTIFICATION,
                                    index);
                        }
                    }
                    break;

                case SET_ALARM_MENU_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleWritePermission(WRITE_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettings(WRITE_REQUEST_ALARM, index);
                        }
                    }
                    break;

                case SHARE_MENU_GROUP:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String itemText;
                                // describeItem already wraps the text in listening_to, so the
                                // app-name fallback covers only an empty result.
                                itemText = describeItem(currentItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(this, themeAccentColor));
                                }
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        itemText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        // Only remote, non-live-stream items can be downloaded.
                        if (currentItem != null && currentItem.isRemote()
                                && !currentItem.kind.isLiveStream()) {
                            // Distinct request codes from IdGenerator keep these PendingIntents
                            // from matching earlier ones; with flags 0, a match would reuse the
                            // old one along with its old extras.
                            final int requestCode = IdGenerator.nextId();

                            // Play the cached file when it is downloaded
                            final Playlist cachePlaylist = playlist;
                            final String cacheTrackName = currentItem.title;

                            // This PLAY intent is what should run once the file is cached: it
                            // holds the index, player type, playlist id, manager prefix and title,
                            // and a PendingIntent that reloads Audio620218_playlist.json.
                            final Intent startAudioServiceIntent = new Intent(
                                    "com.mivorio.dev900778.app1067547.audio.action.PLAY",
                                    null, this, AudioService.class);
                            startAudioServiceIntent.putExtra(
                                    "com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", index);
                            startAudioServiceIntent.putExtra(
                                    "com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE",
                                    0);
                            if (cachePlaylist != null) {
                                startAudioServiceIntent.putExtra(
                                        "com.mivorio.dev900778.app1067547.extra.PLAYLIST_ID",
                                        cachePlaylist.id);
                            }
                            startAudioServiceIntent
                                    .putExtra(
                                            "com.mivorio.dev900778.app1067547.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio620218_PlaylistManager
                                                    .getActionPrefix());
                            if (cacheTrackName != null
                                    && !cacheTrackName.isEmpty()) {
                                startAudioServiceIntent.putExtra(
                                        "com.mivorio.dev900778.app1067547.extra.TITLE",
                                        cacheTrackName);
                            }
                            // PendingIntent that loads the playlist file
                            final Intent loadIntent = Audio620218_PlaylistManager
                                    .createLoadIntent(this, "Audio620218_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            startAudioServiceIntent.putExtra(
                                    "com.mivorio.dev900778.app1067547.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            // The play intent is wrapped in a PendingIntent and handed to the
                            // cache service as the callback for a download with auto-play.
                            final PendingIntent callback = PendingIntent
                                    .getService(this, requestCode,
                                            startAudioServiceIntent, 0);
                            if (callback != null) {
                                // Start the download
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            currentItem.uri, false,
                                            true, callback);
                                } else {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent(
                                            "com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                            currentItem.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev900778.app1067547.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT",
                                            callback);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case REDOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null && currentItem.isRemote()
                                && !currentItem.kind.isLiveStream()) {
                            // Re-downloads without auto-play, by a direct call or by a DOWNLOAD
                            // intent with AUTOPLAY set to false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(currentItem.uri);
                            } else {
                                Intent intent;
                                intent = new Intent(
                                        "com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                        currentItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev900778.app1067547.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD_MENU_GROUP:
                    // Cancelling needs a bound cache service; unlike download and delete there is
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;

                case PLAY_IT_MENU_GROUP:
                    playTrack(index);
                    break;

                case CHANGE_TO_STREAM_MENU_GROUP:
                    playTrack(index);
                    break;

                // Pause and stop act only when the row is the current track of the service's
                // playlist, so they never act on another list.
                case PAUSE_IT_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case STOP_IT_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case RESTART_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // For the row being played, the service seeks to 0 and the saved progress
                        // is cleared; for any other row only the cache's stored progress is reset,
                        // which needs the cache service. The rows are redrawn only if something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getItemUri(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getItemUri(index), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_FROM_CACHE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(currentItem.uri);
                            } else {
                                Intent intent;
                                intent = new Intent(
                                        "com.mivorio.dev900778.app1067547.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev900778.app1067547.extra.FROM_URI",
                                        currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    private String statusText;
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private static final int WRITE_REQUEST_RINGTONE = 1;
    private static final int WRITE_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_REQUEST_ALARM = 3;

    /**
     * Stores the pending request, then makes sure external storage may be written. If it may, the
     * RingtoneManager type matching the code is applied at once; otherwise the code (1, 2 or 3)
     * becomes the permission request code that onRequestPermissionsResult switches on.
     */
    private void handleWritePermission(int code, int index) {
        pendingPermissionType = code;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is
                // requested once the user accepts it.
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        permissionRationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio620218.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            switch (code) {
                case WRITE_REQUEST_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_REQUEST_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_REQUEST_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showPermissionRationale(String permissionRationale, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionRationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_REQUEST_RINGTONE: {
                // An empty grantResults array means the request was interrupted, and that counts
                // as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case WRITE_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    // write Setting types
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Explains the need, then on OK opens the system screen that controls this package's right to
     * write settings; the outcome is checked in onActivityResult.
     */
    private void requestWriteSettings(int code, int index) {
        pendingPermissionType = code;
        pendingPermissionItem = index;
        String permissionRationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(permissionRationale,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev900778.app1067547"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) the right is treated as granted; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called with the loaded result by the track-info listeners. The fetch state is cleared at
     * once, and the dialog work is posted to the handler so the fields and dialogs change on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item,
                               final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);

                    // A null result, or the LoadResult.empty() instance compared by reference,
                    // uses only the item's title and no stream status.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        final String eol = System
                                .getProperty("line.separator");
                        // A song title is placed two line breaks below the item title, for example
                        // "Station" + eol + eol + "Artist - Song".
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol
                                    + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when streamStatus is non-zero, otherwise offline,
                        // then current and unique listeners, peak, maximum and bitrate. For
                        // example status 1, 5 and 3 listeners, peak 9, max 100 and bitrate 128
                        // give the online line plus those four values.
                        trackInfoShoutcast = getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + eol
                                + getString(
                                R.string.metadata_current_listeners,
                                loadResult.currentListeners,
                                loadResult.uniqueListeners)
                                + eol
                                + getString(
                                R.string.metadata_peak_listeners,
                                loadResult.peakListeners)
                                + eol
                                + getString(
                                R.string.metadata_max_listeners,
                                loadResult.maxListeners)
                                + eol
                                + getString(
                                R.string.metadata_bitrate,
                                loadResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A new info dialog opens at the top; only a recreated dialog uses a restored
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                }
            });
        }

    }

    /**
     * False for a null url, or for the url recorded in lastFailedStreamUri; in both cases no stream
     * fetch is started.
     */
    private boolean isNewTrackInfo(String theUrl) {
        return theUrl != null && !theUrl.equals(lastFailedStreamUri);
    }

    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its parts.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear the flag, so a later
                                // onSaveInstanceState no longer records the dialog as open.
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

            case ID_DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the managed dialog, so the next
                // showDialog builds a new progress dialog and a new fetch starts from
                // onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:

                // Delegate to base class for other dialog ids
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == ID_DIALOG_TRACK_INFO) {
            // Each of the five sections is shown only when its text is non-empty; otherwise its
            // heading, divider and text are all set to GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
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

                final View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                final View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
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

                final View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                final View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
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

                final View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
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

                final View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll to saved scroll position, if any
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text; before layout, scrollTo could not reach the saved
                            // offset.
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
        } else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts when the progress dialog is prepared, and its kind depends on the
            // item: a stream URL, an asset file or a file URI.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.kind.isLiveStream()) {
                    // A live stream is fetched only when its URL is non-null and differs from
                    // lastFailedStreamUri; otherwise the info opens at once with the empty result.
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        DownloadHelper lt = new DownloadHelper(new Audio620218TrackInfoDownloadListener(this, item));
                        trackInfoTask = lt;
                        lt.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new Audio620218TrackInfoLoadedListener(this, item);
                    // For an asset, AssetInfoLoader gets a file descriptor opened through
                    // AssetManager; anything else goes to FileMetadataTask with the item's URI.
                    if (item.isAsset()) {
                        // The item is a local asset; pass its file descriptor
                        // to the metadata loader
                        AssetInfoLoader lt = new AssetInfoLoader(listener);
                        trackInfoTask = lt;

                        try {
                            String pathName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist's folder prefixes the asset name, for example folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
                            // leaves the name unchanged.
                            if (folder != null && !"".equals(folder)) {
                                // Prefix the playlist's assets subfolder
                                pathName = folder + "/" + pathName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(
                                    pathName);
                            lt.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Posted so the fields change on the main thread; the fallback then
                            // closes the progress dialog and opens the info.
                            if (handler != null) {
                                handler.post(new Audio620218TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Otherwise load the metadata from the item's URL
                        FileMetadataTask lt = new FileMetadataTask(listener);
                        trackInfoTask = lt;
                        lt.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // Nothing is left to fetch, so the progress dialog gives way to an error toast.
                    handler.post(new TrackInfoFailedRunnable(this));
                    // Runs after the failure runnable because the handler runs posts in order; it
                    // then clears the task and the pending item.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {
        // The result code is ignored; canWriteSettings is checked again because the settings
        // screen reports the right itself, not through the result.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    // Resumes the stored request; handleWritePermission may next ask for storage
                    // permission before the ringtone is set.
                    handleWritePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type. Each failure shows its own toast; on success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            // Handle the selection
            if (playlist != null) {
                boolean selected = playlist.isValidIndex(index);

                AudioItem item = null;
                if (selected) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.kind.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = isPhoneDevice();
                        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the ringtone menu are mapped; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; a read-only mount or removed storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Builds share text for an item, always wrapped in listening_to. Title "Song", artist "A" and
     * year "1999" with no album give "Song (A, 1999)"; an http URI is appended after a space; an
     * item without a title falls back to its URI; a null item gives listening_to with an empty
     * string.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String titleText = "";
            String nameText = "";
            String linkText = "";
            if (audioItem != null) {
                titleText = audioItem.title != null ? audioItem.title : "";
                nameText = audioItem.uri != null ? audioItem.uri : "";
                if (titleText != null && titleText.length() > 0) {
                    String artistText = audioItem.artist;
                    String albumText = audioItem.album;
                    String yearText = audioItem.year;

                    final boolean hasArtistText = artistText != null
                            && artistText.length() > 0;
                    final boolean hasAlbumText = albumText != null
                            && albumText.length() > 0;
                    final boolean hasYearText = yearText != null
                            && yearText.length() > 0;

                    if (hasArtistText || hasAlbumText || hasYearText) {
                        String infoText = "";

                        // Format artist album year text
                        infoText = titleText + " (";
                        // Artist, album and year are joined with ", " in that order, skipping the
                        // missing ones, for example album "B" and year "2001" alone give "(B,
                        // 2001)".
                        if (hasArtistText) {
                            infoText += artistText;
                            if (hasAlbumText) {
                                infoText += ", " + albumText;
                            }
                            if (hasYearText) {
                                infoText += ", " + yearText;
                            }
                        } else if (hasAlbumText) {
                            infoText += albumText;
                            if (hasYearText) {
                                infoText += ", " + yearText;
                            }
                        } else {
                            if (hasYearText) {
                                infoText += yearText;
                            }
                        }
                        infoText += ")";
                        titleText = infoText;
                    }

                    if (audioItem.isHttp()) {
                        linkText = audioItem.uri;
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += linkText;
                    }

                } else {
                    if (nameText != null && nameText.length() > 0) {
                        titleText = audioItem.uri;
                    }
                }
            }
            result = titleText;
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    // Toolbar color swatch update callback
    @Override
    protected void onToolbarSwatchReady(int swatch, int newColor) {
        // -1 means no swatch, and then the strip's background is left alone.
        if (swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(newColor);
    }

    private void applyToolbarColors(int newColor) {
        // -1 takes the primary color from the text color of the toolbar theme; without that theme
        // attribute the default 0xDFFFFFFF stays.
        if (newColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context style = ThemeUtils.themedContext(this, toolbarThemeId);
                primaryColor = ThemeUtils.getTextColor(style);
            }
        } else {
            primaryColor = newColor;
        }
        // The accent color starts equal to primary and is replaced by ThemeUtils.blend of the
        // toolbar theme when that attribute resolves.
        accentColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context style = ThemeUtils.themedContext(this, toolbarThemeId);
            accentColor = ThemeUtils.blend(style, primaryColor);
        }

        // Play, pause, previous, next and the two time and title texts use primaryColor; the
        // shuffle and repeat indicators use accentColor.
        final ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(primaryColor);
        }
        final TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }
        final ImageView buttonPrevious = (ImageView) findViewById(R.id.prev);
        if (buttonPrevious != null) {
            buttonPrevious.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonNext = (ImageView) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }

    // Whether the cache file at the given path exists
    private boolean isCachedFilePresent(String filePath) {
        // False without a bound cache service or with an empty path; otherwise the path is
        // resolved by the cache service and checked on disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.resolvePath(filePath)).exists();
    }

    // Moves the given playlist's current track to the item the service is playing
    // and hands the playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; a service with no playlist of its
        // own is simply given the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();
                // When matches reports that the service's list matches the shown playlist,
                // the cursor is left as it is. Otherwise the new list must be the same playlist as the service's
                // list. If it is not, the method returns before setPlaylist, and the service keeps
                // playing its own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own cursor is kept if it still points at the item the service
                    // is playing; otherwise the item is looked up in the new list, first by item
                    // and then by URI, and the cursor moves only to a valid index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows can show play or
                // pause for the current track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Update the shuffle and repeat button appearance
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the Audio620218_PlaylistManager results; the loaded and expanded playlists are read
     * from the manager's static shared playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Does the service play this playlist, or none at all?
                boolean playingSamePlaylistAsService = true;
                // Worked out before the swap: false without a service or when the service holds a
                // different playlist, and true when the service holds no playlist or this one.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingSamePlaylistAsService = false;
                }

                // Update playlist's saved ShuffleMode and RepeatMode from any
                // previously saved values
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                // Playlist was loaded by the Playlist Manager so get it from
                // there
                Playlist newPlaylist = Audio620218_PlaylistManager
                        .getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // And set playlist's saved ShuffleMode and RepeatMode to
                    // any previously saved values
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Syncs the service's cursor first, so that the adapter and the auto-play
                    // checks in refreshPlaylistAdapter see the aligned list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Save the playlist
                    savePlaylist();

                    // Only reached with a non-null service, because playingSamePlaylistAsService
                    // is false whenever audioService is null.
                    if (playingSamePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndTitle();

                    // If the service is paused on this playlist, the time text starts blinking
                    // again.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist - expand it
                expandPlaylist();
            } else if ("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Does the service play this playlist, or none at all?
                boolean playingSamePlaylistAsService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingSamePlaylistAsService = false;
                }

                // Update playlist's saved ShuffleMode and RepeatMode from any
                // previously saved values
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                // Playlist was expanded by the Playlist Manager, so get it from
                // there
                Playlist newPlaylist = Audio620218_PlaylistManager
                        .getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // And restore playlist's saved ShuffleMode and RepeatMode
                    // from any previously saved values
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (playingSamePlaylistAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner started by expandPlaylist stops once the expanded list arrives, even
                // if the shared playlist was null.
                hideRefreshAnimation();
            } else if ("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusText = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status arrives as the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here, by stopping the refresh spinner.
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioService audioService;

    /**
     * Binding state of AudioService: serviceBinding is true between bindService and
     * onServiceConnected, and serviceBound from then until disconnect or onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries the context menu offers, and shareMenuVisible decides
     * whether the toolbar share item stays.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Blink phase of the current-time text, flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events are ignored unless the service plays the playlist shown here, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED".equals(action)) {
                // Update the play/pause buttons and the status text
                String stateText = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.extra.STATE");

                // The extra holds a PlaybackState name; valueOf would throw for any other text.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBarAndTitle();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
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
                        stopBlinking();
                        // Stopped clears the title, unless the title already shows no_track.
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Synchronize the UI list items with the current play state
                final RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    String text;
                    // The position is applied to the bar and formatted with TimeFormat for the
                    // elapsed-time text; it is 0 if the extra is missing.
                    int progress = intent.getIntExtra(
                            "com.mivorio.dev900778.app1067547.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    text = TimeFormat.format(progress);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A stopped service with a real title shows a blank
                // title, matching the Stopped branch of STATE_CHANGED.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev900778.app1067547.broadcast.ERROR".equals(action)) {
                String text;
                text = intent
                        .getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE");
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Defined with an empty onReceive; the code shown here never registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Created with the activity on the main thread, so the runnables posted to it by showTrackInfo
     * and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Index from the launching intent, or -1; it is used once and then reset.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service comes from the ServiceBinder's serviceRef; the calls below check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, title and buttons match the service before the lists are
            // reconciled.
            updateSeekBarAndTitle();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If there's a playlist, reconcile it with the play service's one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets the shown playlist. If it already holds this same
                // playlist, the activity adopts the service's object, so both sides and the
                // adapter share one list. Any other playlist is left as it is.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    servicePlaylist = playlist;
                    audioService.setPlaylist(servicePlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replace the activity's copy of the playlist
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index plays first and cancels any pending auto-play; otherwise a
                // pending request plays track 0.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are redrawn last, after the service may have supplied the modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The service instance is read from the binder in the same way as for AudioService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's cache file is then merged
            // into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio620218_cache.dat");

            // The cached entries of this playlist are checked against the files and the player.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio620218.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible; stopBlinking stops the
     * timer and leaves the text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and elapsed time once, then reposts itself every 1000 ms through seekBar
     * while the service is playing; it stops when playback stops or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String timeStr;

                    // Update the seek bar
                    int position = audioService.getCurrentPosition();

                    // A position of -1 shows "0:00", and -1 is still passed to setProgress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormat.format(position);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(position);
                        timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio620218_playlist.json if it is younger than maxAgeMillisecs;
     * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        final Intent intent = new Intent(
                "com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.action.LOAD", null, this,
                Audio620218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME",
                "Audio620218_playlist.json");
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev900778.app1067547.Audio620218.PlaylistManager.action.SAVE", null, this,
                Audio620218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME",
                "Audio620218_playlist.json");
        // The shared playlist must be set before startService, because the save request carries
        // only the file name.
        Audio620218_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play gives the shown playlist to the service and starts at its current index, or at
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the shown cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Expands the refresh action view if the menu exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time and rebuilds its listener, then shows either the live
     * track or the idle state.
     */
    private void updateSeekBarAndTitle() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // elapsed time follows the drag even when no seek is made.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormat.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so positions from getCurrentPosition
                // and from the POSITION_CHANGED broadcasts are on the same scale.
                if (audioService.hasTrack()) {
                    // Set max to total time
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service only when no title view is cached or
                    // the title is unset or no_track, so an error text set earlier stays.
                    if (trackTitleText == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    String timeStr;

                    // Set initial position
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormat.format(position);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        timeStr = TimeFormat.format(duration);
                        setTotalTimeText(timeStr);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress updater starts only while playing and then keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // With no service, or a service on another playlist, the controls show the idle
                // state: bar disabled, times at zero, no_track title, no blinking and rows
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing this playlist; in every other case the play
        // button shows, so exactly one of the two is visible.
        boolean playing = (isPlaying && isPlayingThisPlaylist());

        // Play/pause/stop buttons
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and tints it with primaryColor; every other
                // mode sets the shuffle drawable with accentColor.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
                // primaryColor and OFF with accentColor.
                case ONE_TRACK:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The setColorFilter call on the next line replaces this filter, so
                    // primaryColor with SRC_IN is the tint that shows.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so each message replaces the
            // one showing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so onSaveInstanceState and the
        // no_track checks see the latest text.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void stopBlinking() {
        // Does nothing until currentTimeText has been looked up, because forcing the text visible
        // needs the view.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs off the main thread and reads the activity's playlist and services through the activity
     * field; the caller must set that field before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Audio620218, Void, Boolean> {
        Audio620218 activity;

        @Override
        protected final Boolean doInBackground(Audio620218... caller) {
            boolean anyUpdated = false;

            // Without a playlist or a bound cache service there is nothing to check and the result
            // is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean sameAsService = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item, so no row matches it.
                    AudioItem serviceItem = sameAsService ? activity.audioService
                            .getCurrentItem() : AudioItem
                            .empty();
                    final int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist
                                .getItem(index);
                        if (item != null) {
                            final String itemKey = item.uri;
                            final boolean sameAsCurrentServiceItem = item
                                    .matches(serviceItem);
                            if (activity.audioCacheService.hasEntry(itemKey)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(itemKey);
                                // A retained entry stays retained only while caching is on and its
                                // file still exists. A downloaded entry becomes retained under the
                                // same conditions; otherwise its status drops to NONE.
                                if (cacheItem.retained) {
                                    // Release the item unless its file is still in cache
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService
                                                .setRetained(itemKey, false);
                                        anyUpdated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        // Retain the item
                                        activity.audioCacheService
                                                .setRetained(itemKey, true);
                                    } else {
                                        // Mark the item as not cached
                                        activity.audioCacheService
                                                .setStatus(itemKey,
                                                        CacheItem.CacheStatus.NONE);
                                    }
                                    anyUpdated = true;
                                }
                                // The status is read from the cache item fetched before any
                                // setRetained or setStatus call above.
                                final CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With auto download on, queued remote non-stream items are
                                // queued for download again. Rows marked PLAYING or STREAMING that
                                // are not the service's current item are set to STOPPED.
                                if (autoDownloadEnabled && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.kind.isLiveStream()) {
                                        // Re-queue the download
                                        activity.audioCacheService
                                                .downloadFile(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!sameAsService || !sameAsCurrentServiceItem)) {
                                    activity.audioCacheService.setStatus(itemKey,
                                            CacheItem.CacheStatus.STOPPED);
                                    anyUpdated = true;
                                }
                            }

                            // Report the playing or paused service item
                            if (sameAsService && sameAsCurrentServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(itemKey,
                                                        CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(itemKey,
                                                        CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setStatus(itemKey,
                                                    CacheItem.CacheStatus.PAUSED);
                                }
                                anyUpdated = true;
                            }
                        }
                    }
                } else {
                    // Audio service doesn't have the playlist at this time
                    final int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist
                                .getItem(index);
                        if (item != null) {
                            final String itemKey = item.uri;
                            if (activity.audioCacheService.hasEntry(itemKey)) {
                                final CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(itemKey);
                                // A retained entry with its file still present under caching is
                                // left alone; one whose file is gone, or with caching off, is
                                // released.
                                if (cacheItem.retained) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        // Leave the item retained
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setRetained(itemKey, false);
                                } else {
                                    // Non-retained entries matter only when DOWNLOADED: they
                                    // become retained if the file is present, otherwise NONE.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        // Retain the item
                                        activity.audioCacheService
                                                .setRetained(itemKey, true);
                                    } else {
                                        // Mark the item as not cached
                                        activity.audioCacheService
                                                .setStatus(itemKey,
                                                        CacheItem.CacheStatus.NONE);
                                    }
                                }
                                anyUpdated = true;
                            }
                        }
                    }
                }
            }
            return anyUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updatedAny) {
            // The rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && updatedAny && activity.recyclerView != null) {
                // Tell the list adapter to refresh
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
