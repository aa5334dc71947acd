/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar for play, pause, previous, next, shuffle, repeat and a seek
 * bar. onCreate builds the playlist in one of two ways: it reads resource arrays directly, or,
 * when the tracks are expandable, it asks Audio620214_PlaylistManager to load or expand them. The
 * manager answers through local broadcasts that PlaylistManagerReceiver turns into a new playlist.
 * onStart binds AudioService and registers the receivers, and onStop undoes both, saving an
 * expandable playlist first. A separate AudioCacheService binding lasts from onCreate to onDestroy
 * and runs CacheUpdateTask to match cache entries against files and playback. Row context menus
 * set ringtones through a WRITE_SETTINGS step and a storage-permission step, share tracks, show
 * track-info dialogs and control per-track caching.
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
 * The activity is the click listener for every control-bar button, through onClick, which
 * dispatches on view id. It also receives row clicks and long clicks from PlaylistAdapter, because
 * updatePlaylistView passes itself as the adapter's listeners.
 */
public class Audio620214 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    
    private static boolean enabled = true;
    private static final String ACTIVITY_NAME_PREFIX = "Audio";
    /**
     * Name of the SharedPreferences file that getActivityPreferences opens for the saved shuffle
     * and repeat modes. The list position is kept elsewhere, in the activity's own getPreferences
     * file.
     */
    private static final String PREF_ACTIVITY = "com.mivorio.dev900778.app1067547.AudioActivity";
    /**
     * These three keys are written together by saveListPosition into getPreferences. In the shown
     * code only the list index is read back, by restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each write must use the same key as
     * its read, or the value comes back as null, false or 0 after recreation. KEY_GETTING_INFO
     * carries pendingItem and KEY_LAST_HTML carries lastFailedStreamUri.
     */
    private static final String KEY_GETTING_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids for the managed dialogs. showDialog(DIALOG_GET_TRACK_INFO) opens a progress dialog whose
     * onPrepareDialog starts the metadata load. When the load finishes, showTrackInfo removes that
     * dialog and opens DIALOG_TRACK_INFO with the results.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * One static checker is shared by every instance. isParentReachable asks it whether the
     * "material" entry is enabled for this activity.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class receives the parent screen class names from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620214_activity_title);
    }


    @Override
    protected void setContentView() {
        // The layout must supply every id looked up later: the music_controls stub, recycler,
        // seekbar, the time and title text views and contentAdLayout. Missing views are mostly
        // skipped through null checks, but recycler is dereferenced directly.
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is taken here, before onStart registers the receivers with it and
        // before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620214_activity_title);
        ViewStub cStub = (ViewStub)findViewById(R.id.music_controls);
        if (cStub != null) {
            // The stub is replaced by the music_controls layout; the buttons and text views looked
            // up below live inside it.
            cStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather than
            // taking the stub's. onToolbarSwatchReady finds the controls by R.id.music_controls
            // only if that layout gives its root that id.
            cStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space. The button
            // lookups that follow then return null and are skipped.
            View inflated = cStub.inflate();
            if (inflated == null) {
                cStub.setVisibility(View.GONE);
            }
        }

        // Set play button in media controls
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Play and pause are cached in fields, so updatePlayButtons and applyToolbarColors can
        // toggle them later without another lookup.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, Next, Shuffle, Repeat buttons
        ImageButton pb = (ImageButton) findViewById(R.id.prev);
        // One local variable is reused for the four remaining buttons. Each one gets this activity
        // as its listener, and onClick tells them apart by id.
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        pb = (ImageButton) findViewById(R.id.next);
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        pb = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        pb = (ImageButton) findViewById(R.id.indicator_repeat);
        if (pb != null) {
            pb.setOnClickListener(this);
        }
        
        
        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize the view itself, so
        // notifyDataSetChanged calls elsewhere only rebind rows.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get saved state
        if (themeColor == -1) {
            // -1 marks themeColor as unset. It is filled with the accent colour once and later
            // passed to AppUtils.getAppName when building share text.
            themeColor = AppUtils.getAccentColor(this);
        }        
        // Becomes true when a track-info request was in flight at save time. Together with
        // trackInfoShowing, it forces the playlist load below to use a zero maximum age.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // These restores pair with onSaveInstanceState. Missing keys give false, null or 0,
            // which matches a fresh start.
            trackInfoShowing = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastFailedStreamUri = savedInstanceState.getString(KEY_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_INFO);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            // The "StatusText" literal must match the key written in onSaveInstanceState.
            // setTrackTitle writes the restored text back into statusText and the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // startProgressPending carries a refresh-spinner request made before the menu existed.
            // refreshPending decides whether onCreateOptionsMenu keeps the refresh item.
            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_PENDING);
            refreshPending = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check for auto-play track
        Intent intent = getIntent();
        // AutoPlayTrack is a track index, and -1 means none. The index is used by
        // updatePlaylistView or onServiceConnected, whichever first has both a playlist and a
        // service, and is then reset to -1.
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // reloadPending is cleared here. When set, it asks for playback from track 0 once the
        // service and the playlist are both present.
        reloadPending = false;

        // Load playlist
        if (!Audio620214_PlaylistManager.isExpanding(this)) {
            // The track-type and file arrays decide whether the playlist needs the manager's
            // expansion or can be built directly here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620214_track_types, R.array.Audio620214_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // The argument becomes MAX_AGE_MILLISECS for the manager. It is 0 when a
                // track-info dialog was open or pending, and DAY_IN_MILLIS (86,400,000 ms)
                // otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast.
                loadPlaylist(trackInfoShowing || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // Its name and playlistId match those used by expandPlaylist, so isSamePlaylist
                // comparisons behave the same either way.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.name = "Audio620214/playlist_4";
                Playlist.PlaylistExpander filled = pe.addTracks(
                        this,
                        R.array.Audio620214_track_files,
                        R.array.Audio620214_track_titles,
                        R.array.Audio620214_track_descriptions,
                        R.array.Audio620214_track_types
                );
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.playlistId = getClass().getName();
                // The built playlist is attached to the list at once. No broadcast is involved on
                // this path.
                playlist = filled.build();
                updatePlaylistView();
            }
        } else {
            // Here the manager is already expanding, for example because an earlier instance
            // started it. The flags are computed only on a fresh launch; after recreation they
            // were already restored from the bundle.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio620214_track_types, R.array.Audio620214_track_files);
            }
            // startRefreshProgress expands the refresh action view if the menu exists. Otherwise
            // it sets startProgressPending so that onCreateOptionsMenu starts the spinner later.
            if (Audio620214_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set ad layout
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The download cache serves this screen for as long as it lives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Volume keys on this screen control the music stream. The cache service binding made here
        // is undone only in onDestroy.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize rotation value
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once at creation. applyToolbarColors(-1) then takes its
        // colours from the toolbar theme rather than from a palette swatch.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors
        applyToolbarColors(-1);
    }

    /**
     * activeTint comes either from the argument or, for -1, from the toolbar theme's text colour.
     * inactiveTint is the toolbar theme's blend of activeTint. Play, pause, previous, next and the
     * three text views get activeTint; shuffle and repeat start with inactiveTint until
     * updateShuffleIcon and updateRepeatIcon recolour them.
     */
    private void applyToolbarColors(int activeColor) {
        // Apply theme colors
        if (activeColor == -1) {
            // When the argument is -1 and no toolbar theme attribute resolves (0), activeTint
            // keeps its earlier value, which starts as the field's initial colour.
            int toolbar_theme_resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme_resId != 0) {
                Context toolbarContext = ThemeUtils.themedContext(this, toolbar_theme_resId);
                activeTint = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            activeTint = activeColor;
        }
        // inactiveTint starts equal to activeTint, so without a toolbar theme both indicators
        // share the active colour.
        inactiveTint = activeTint;
        int toolbar_theme_resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme_resId != 0) {
            Context toolbarContext = ThemeUtils.themedContext(this, toolbar_theme_resId);
            inactiveTint = ThemeUtils.blend(toolbarContext, activeTint);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
        
        // Previous, Next, Shuffle, Repeat
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators are drawn muted here. Their final tint depends on the
        // mode and is set when updateModeIcons runs after the service binds.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeTint);
        }
    }


    /**
     * A backgroundColor of -1 means no swatch background, so the controls keep their layout
     * colour. primaryTextColor goes to applyToolbarColors, where -1 falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // Get toolbar swatch colors (background and title)
        if (backgroundColor != -1) {
            // controlsColor keeps the swatch colour and paints the music_controls container, which
            // is found by the id the inflated layout carries.
            controlsColor = backgroundColor;
            LinearLayout llc = (LinearLayout)findViewById(R.id.music_controls);
            if (llc != null) {
                llc.setBackgroundColor(controlsColor);
            }
        }
        // Called after the background change, so the icon and text tints are recomputed against
        // the new swatch text colour.
        applyToolbarColors(primaryTextColor);
    }
    
    
    /**
     * Each start binds the audio service and registers three local receivers. onStop undoes
     * exactly these steps, so the calls stay balanced across repeated start and stop cycles.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested covers the gap between bindService and onServiceConnected, so a second
            // start in that window does not bind twice. onStop unbinds when either flag is set.
            bindRequested = true;
            Intent si = new Intent("com.mivorio.dev900778.app1067547.audio.action.START", null, this, AudioService.class);
            // The bind intent names the START action and player type 0.
            // PodcastPreferences.getPlayerType only fills the playerType field.
            si.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
            bindService(si, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Create broadcast receivers
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field back to null, so each start registers it once.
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
        // Ringtone results from SetRingtoneService come back on these two actions, started by
        // setRingtone.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        // The manager reports load, save, expand and error results on these five actions, all
        // handled by PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter pmFilter = new IntentFilter("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, pmFilter);
            }
        }
        // Draws the controls from whatever audioService holds at this point. onServiceConnected
        // calls updateControls again once the binding completes.
        updateControls();
    }
    
    /**
     * A restart (coming back from stopped) matters only for expandable playlists. It resumes ads
     * and then follows the manager's recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // EXPANDED triggers a new expansion and SAVED reloads the saved file with a one-day
            // maximum age. Any other status leaves the current playlist as it is.
            PlaylistStatus status = Audio620214_PlaylistManager.getStatus(this);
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
     * Saving the scroll position here means a later creation can restore it through
     * restoreListPosition. configChanging is reset because onRetainCustomNonConfigurationInstance
     * sets it only for the config change in progress.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }
    
    
    /**
     * The ad container is filled again once the base class signals its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Delayed initialization of ad layout
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Undoes what onStart set up: it saves the playlist, cancels the cache task, unbinds the audio
     * service and unregisters the receivers. The cache service stays bound until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio620214_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is saving or expanding, so two writes of the
            // playlist file do not overlap. savePlaylist passes the playlist through the manager's
            // static setter.
            savePlaylist();
        }
        
        // Ensure any pending AsyncTasks are stopped
        if (cacheTask != null) {
            // cancel(true) interrupts the background pass; its loop also checks isCancelled on
            // every item and stops early. Clearing the field lets the next cache binding start a
            // fresh task.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // Unbinding when only bindRequested is set also covers a bind that has not connected yet.
        // Both flags are reset so that the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Close broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Delete view references
        titleView = null;
        // Clearing titleView makes the next updateControls treat the service as just bound and
        // rewrite the title. Clearing seekBar stops progressRunnable from rescheduling itself.
        seekBar = null;
        
        // Stop the refresh progress indicator
        stopRefreshProgress();
    }

    /**
     * The cache binding made in onCreate is released here, matching its lifetime to the
     * activity's. Any running metadata load is cancelled first, so it cannot post into a destroyed
     * screen.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        unbindService(cacheConnection);
        audioService = null;
        super.onDestroy();
    }
    
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This flags a configuration-change recreation. onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item whose info was being fetched is saved so that onCreate and onPrepareDialog can
        // restart the load after recreation.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_HTML, lastFailedStreamUri);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // key is written, and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshPending);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    /**
     * Builds an empty expander with the same name, source, modes and playlistId as the direct
     * build and hands it to the manager through its static setter. It then sends EXPAND with the
     * four resource array ids and the JSON file name. The expanded playlist returns through a
     * PLAYLIST_EXPANDED broadcast, and the manager is asked to save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio620214_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio620214/playlist_4";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();
        // setCurrentPlaylist must come before startService, because the manager reads the static
        // playlist when it handles the EXPAND action.
        Audio620214_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620214_track_files);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620214_track_titles);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620214_track_descriptions);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620214_track_types);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", "Audio620214_playlist.json");
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver, or in onStop.
        startRefreshProgress();
    }
    
    
    /**
     * The first call creates the adapter with this activity as the click, long-click and
     * context-menu source. Later calls only swap the playlist into the existing adapter. Either
     * way the saved scroll position is restored and any pending auto-play or reload is carried
     * out.
     */
    private void updatePlaylistView() {
        // Setup recyclerview if necessary
        if (recyclerView == null) {
            return;
        }
        // The adapter is created only once. Later playlists go through setPlaylist, so the view
        // and its layout manager stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio620214));
        } else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        // The list position comes from getPreferences and defaults to the top row, 0.
        restoreListPosition();
        
        // If there's an audio service and we have an auto-play track, auto-play the given track
        if (playlist != null && audioService != null) {
            // A pending auto-play index takes priority over reloadPending. Playback starts only
            // when the service is stopped, or paused on a different playlist. For example, if the
            // service is paused on this same playlist and autoPlayIndex is 3, nothing plays and
            // the index is just cleared.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A paused track from this playlist is left alone, so returning to the screen does
                // not restart what the user paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (reloadPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending there is nothing to do, and reloadPending is
                // already false.
                return;
            }
            // This line runs only when both the playlist and the service exist. Without the
            // service, the flags stay set and onServiceConnected handles them.
            reloadPending = false;
        }
    }
    
    
    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }
    
    
    private void playTrack(int position) {
        // The local playlist's current index moves even if the adapter has no item or the service
        // is missing, so the list shows the selection either way.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter. With no adapter or no item at the position,
        // no play request is sent.
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem ai = a != null ? (AudioItem) a.getItem(position) : null;
        if (ai != null) {
            if (audioService != null) {

                // Notify audio service of the current playlist
                audioService.setPlaylist(playlist);
                // Playback of the chosen track starts from position 0 with auto start off.
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                
                // Inform service of the new track index to play
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service is asked to play by index. It was given this playlist just above, so
                // the index refers to this list.
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", position);
                startService(intent);
                
                // Force the track title to be refreshed
                titleView = null;
                
                // Bind to the audio service if we're not already bound
                if (!serviceBound) {
                    // Binding with the play intent connects the service when this screen is not
                    // bound yet. onServiceConnected then refreshes the controls, and otherwise
                    // updateControls runs now.
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }
    
    
    /**
     * MODE_PRIVATE keeps the mode file readable only by this app.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(PREF_ACTIVITY, Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and stores
     * the enum name under REPEAT_MODE for getSavedRepeatMode. commit writes synchronously. The
     * toast appears only for a non-empty message, so menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        
        // Save the repeat mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        
        // Show repeat mode changes
        if (message != null && message.length() > 0) {
            // Button presses pass a message string, so only the button path shows a toast.
            showToast(message);
        }
    }
    
    /**
     * Choosing SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled only
     * when its order differs from the local one, or when there is no local playlist. If the
     * service holds a playlist in the same order as the one just shuffled, it is left as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) { 
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist there is nothing to compare, so the service's order counts as
            // out of date.
            boolean invalidateShuffleOrder = playlist != null ? !servicePlaylist.isSameOrder(playlist) : true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && invalidateShuffleOrder) {
            	servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
            	prefsEditor.commit();
            }
        }
        
        // Show shuffle mode changes
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * getSavedRepeatMode returns null only when the preferences object is null; otherwise the
     * stored name or its OFF default is used. The playlist and service fallbacks therefore apply
     * only in that null case. An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode savedMode = getSavedRepeatMode();
    	if (savedMode == null) {
    	    if (playlist != null) {
    	        savedMode = playlist.repeatMode;
    	    } else if (audioService != null) {
    			savedMode = audioService.getRepeatMode();
    		} else {
    			savedMode = Playlist.RepeatMode.OFF;
    		}
    	}
    	return savedMode;
    }
    
    /**
     * Same resolution as getRepeatMode: the saved PLAYLIST_MODE name first, with SEQUENTIAL as the
     * default in both the stored value and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode savedMode = getSavedShuffleMode();
    	if (savedMode == null) {
    	    if (playlist != null) {
    	        savedMode = playlist.shuffleMode;
    	    } else if (audioService != null) {
    	        savedMode = audioService.getShuffleMode();
    	    } else {
    	        savedMode = Playlist.ShuffleMode.SEQUENTIAL;
    	    }
    	}
    	return savedMode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getActivityPreferences();
        // The stored value is an enum name written by setRepeatMode, so the file and the enum must
        // agree or valueOf throws.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getActivityPreferences();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored index may be out of range if the playlist has shrunk. scrollToPosition is
            // given it unchanged.
            int idx = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }
    
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is -1 when no row is fully shown, for example with an
            // empty list or a row taller than the view. That case is stored as 0.
            int currentIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIdx == -1) {
                currentIdx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, currentIdx);
                    // The player state name and the current index are stored only when a playlist
                    // exists. The scroll index is written regardless.
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item always shows as an action icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists (refreshPending). A spinner
        // requested before the menu was built starts here, and startRefreshProgress then clears
        // the pending flag.
        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
    	if (mi != null) {
            SubMenu sub = mi.getSubMenu(); 
    		if (sub != null) {
    			// Marks the checked submenu item from the resolved mode. SEQUENTIAL maps to
    			// shuffle_mode_off and every other mode to shuffle_mode_on.
    			mi = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (mi != null) {
    				mi.setChecked(true);
    			}
    		}
    	}
        mi = menu.findItem(R.id.repeat_mode);
    	if (mi != null) {
            SubMenu sub = mi.getSubMenu(); 
    		if (sub != null) {
    			Playlist.RepeatMode mode = getRepeatMode();
    			int id = R.id.repeat_mode_off;
    			// OFF and any unlisted mode keep the repeat_mode_off default. ONE_TRACK maps to
    			// repeat_mode_single and ALL_TRACKS to repeat_mode_all.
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
    			mi = sub.findItem(id);
    			if (mi != null) {
    				mi.setChecked(true);
    			}
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share :
                String msg = "";
                // Share text is tried in order: the service's now-playing text (skipped when it
                // equals the no_track placeholder) plus the URI of an HTTP item; then the local
                // playlist's current item; then the app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String curTrackTitle = audioService.getNowPlayingText();
                    if (curTrackTitle != null && 
                            curTrackTitle.length() > 0 &&
                            !curTrackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, curTrackTitle);
                    }
                    // The URI is added after a space, or alone when there is no title. For
                    // example, title X with an HTTP URI U gives the listening_to text for X, then
                    // " U".
                    final AudioItem curTrackAudioItem = audioService.getCurrentItem();
                    if (curTrackAudioItem != null &&
                        curTrackAudioItem.isHttp()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += curTrackAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText already wraps its result in the listening_to string.
                    msg = buildShareText(playlist.getCurrentItem());
                }
                
                // If we don't have any text to share, share the app name
                if (msg.length() == 0) {
                    // The app-name fallback applies only when both earlier sources produced
                    // nothing.
                    final String appName = AppUtils.getAppName(this, themeColor);
                    msg = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                consumed = true;
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Stop goes to the service as an intent carrying its stop action; without a bound
            // service nothing is sent.
            case R.id.stop :
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                consumed = true;
                break;
            // The scroll position is saved before expanding, so updatePlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh :
                saveListPosition();
                expandPlaylist();
                consumed = true;
                break;
            // The shuffle cases leave consumed false, so the call falls through to the superclass
            // handler after changing the mode.
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are applied only when a playlist exists. Otherwise consumed stays
            // false and the superclass gets the item.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            default :
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }
    
    /**
     * True when the bound service holds a playlist that isSamePlaylist considers equal to this
     * screen's. It is false with no service or no local playlist.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null && 
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    

    // Context menu support for item long click events
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id as the action code and the track index as its item id, and
        // onContextItemSelected dispatches on the group. Group 6 is track info, 1 ringtone (only
        // with telephony), 2 notification sound, 3 alarm sound and 4 share.
        // PlaylistAdapter.addTrackActions adds the playback and cache entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Without an item, the header falls back to a generic title and no info entry is
                // added. The other entries are still offered.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, checked by hasTelephony; setRingtone checks
            // it again before acting.
            if (ringtoneEnabled) {
                boolean hasVoiceCapability = hasTelephony();
                if (hasVoiceCapability) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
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
            // The adapter is told whether this row is the service's current track and whether the
            // service is playing, so it can offer the fitting playback entries.
            PlaylistAdapter.addTrackActions(menu, index, item, cacheService,
                    isCurrentPlaylist() && playlist.isCurrentIndex(index), audioService != null && audioService.isPlaying());
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index the menu was built with. An id of -1 goes straight to the
        // superclass.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Group 18 rewinds. For the service's current track, it seeks to 0 and resets the
                // cached progress. For any other track with a cache service, only the cached
                // progress is reset. The list redraws when either happened.
                case 18 :
                    // Seek to beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        // A track counts as current only when the service holds this playlist and
                        // the index is its current index.
                        if (currentTrack) {
                            // Ensure track is the current one
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // Seek to beginning
                            audioService.seekTo(0);

                            // Update cache progress
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Update cache progress
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            changed = true;
                        }
                        
                        // Update list
                        if (changed) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 16 pauses, but only for the service's current track; other rows do
                // nothing.
                case 16 :
                    if (audioService != null) {
                        boolean currentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (currentTrack) {
                            // Ensure track is the current one
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // Tell the service to pause
            				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            				startService(intent);
                        }
                    }
                    break;
                // Group 17 stops, under the same current-track check as pause.
                case 17 :
                    if (audioService != null) {
                        boolean currentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (currentTrack) {
                            // Ensure track is the current one
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // Tell the service to stop
            				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            				startService(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 14 :
                    playTrack(trackIndex);
                    break;
                case 15 :
                    playTrack(trackIndex);
                    break;
                // Groups 1, 2 and 3 start the ringtone flow. The group number is also the
                // permission request code and picks the ringtone type. If settings are already
                // writable the flow goes straight to the storage-permission step; otherwise it
                // asks for WRITE_SETTINGS first and resumes in onActivityResult.
                case 1 :
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2 :
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3 :
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                // Group 4 shares one row's track. It shows an error toast when there is no
                // playlist or no item at that index.
                case 4 :
                    // Share the selected track
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String msg = buildShareText(item);
                                
                                // If we don't have any text to share, share the app name
                                if (msg.length() == 0) {
                                    final String appName = AppUtils.getAppName(this, themeColor);
                                    msg = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 13 cancels a download. It needs both the playlist and the bound cache
                // service.
                case 13 :
                    // Cancel caching of this track
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Group 11 downloads a remote, non-live track and plays it once cached. Local
                // items and live streams are skipped. The play request travels as a PendingIntent
                // to AudioService that carries the index, the player type, the playlist id, the
                // manager prefix, the title and a PendingIntent that reloads the playlist file.
                case 11 :
                    // Download this track and play it when cached
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote()) {
                                if (!item.kind.isLiveStream()) {
                                    // The platform treats PendingIntents with the same request
                                    // code and filter-equal intents as one, and extras are not
                                    // compared. Both PendingIntents here therefore take their
                                    // codes from IdGenerator.nextId().
                                    int requestCode = IdGenerator.nextId();
                                    Playlist pl = playlist;
                                    String title = item.title;
                                    Intent playIntent = new Intent("com.mivorio.dev900778.app1067547.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                                    if (pl != null) {
                                        playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_ID", pl.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_MANAGER_PREFIX", Audio620214_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.TITLE", title);
                                    }
                                    // The load intent lets the service rebuild this playlist from
                                    // the JSON file when playback starts after the download.
                                    Intent loadIntent = Audio620214_PlaylistManager.createLoadIntent(this, "Audio620214_playlist.json");
                                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                    playIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                    PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (startPendingIntent != null) {
                                        // A bound cache service is called directly. Without it,
                                        // the same download is requested with an intent whose
                                        // AUTOPLAY is true and which carries the play
                                        // PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.startDownload(item.uri, false, true, startPendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", item.uri);
                                            cacheIntent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT", startPendingIntent);
                                            startService(cacheIntent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Group 12 downloads only, with the same remote and not-live conditions as group
                // 11 but with no autoplay.
                case 12 :
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote()) {
                                if (!item.kind.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(item.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, either directly or through the DELETE intent
                // when the cache service is not bound.
                case 19 :
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev900778.app1067547.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Group 6 records the item and opens the progress dialog. The actual metadata load
                // starts in onPrepareDialog.
                case 6 :
                    // Show dialog to display additional information about this track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Any other group belongs to the superclass, which also skips the return true
                // below.
                default :
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
     }

     
     /**
      * The request code and index are stored first, because the rationale dialog and the
      * permission callback arrive later and read them from the fields. When the permission is
      * already granted, the ringtone is set at once and both fields are reset to -1.
      */
     private void requestStoragePermission(int requestCode, int trackIndex) {
         pendingRequestCode = requestCode;
         pendingTrackIndex = trackIndex;
         // Storage write permission is checked on every request. The explanation dialog appears
         // only when the platform says a rationale should be shown.
         if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED) {
             
             // Should we show an explanation?
             if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                 showConfirmDialog(
                         getString(R.string.file_save_permission_request),
                         new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                     case DialogInterface.BUTTON_POSITIVE :
                                         ActivityCompat.requestPermissions(
                                                 Audio620214.this,
                                                 new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                 pendingRequestCode);
                                         break;
                                     default :
                                         // The shared listener also receives the Cancel button, so
                                         // any button other than OK abandons the request.
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                         break;
                                 }
                             }
                         },
                         new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 pendingRequestCode = -1;
                                 pendingTrackIndex = -1;
                             }
                         }
                 );
                 
             } else {
                 // No explanation needed, we can request the permission.
                 ActivityCompat.requestPermissions(
                         this,
                         new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                         requestCode);
             }
         } else {
             // Permission has already been granted
             switch (requestCode) {
                 // The request code selects the RingtoneManager type: 1 ringtone, 2 notification,
                 // 3 alarm. Other codes do nothing.
                 case 1 :
                     setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                     break;
                 case 2 :
                     setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                     break;
                 case 3 :
                     setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                     break;
                 default :
                     break;
             }
             pendingRequestCode = -1;
             pendingTrackIndex = -1;
         }
     }
    
    
    /**
     * One listener serves both OK and Cancel, so callers must tell them apart by the which
     * argument (BUTTON_POSITIVE for OK). Dismissing by back or outside touch goes to onCancel
     * instead.
     */
    private void showConfirmDialog(
            String message, 
            final DialogInterface.OnClickListener onPos, 
            final DialogInterface.OnCancelListener onCancel) {
        final AlertDialog.Builder aBuilder =
                new AlertDialog.Builder(this);
        aBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onPos)
            .setNegativeButton(android.R.string.cancel, onPos)
            .setOnCancelListener(onCancel)
            .create().show();
    }
    

    /**
     * Codes 1 to 3 match the ones that requestStoragePermission passes on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1 : {
                // Only the first result is checked, because exactly one permission is requested. An
                // empty array, as for an interrupted request, does nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            // Unknown codes go to the superclass. The pending fields below are still cleared for
            // every code.
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing after any result means a later grant cannot reuse an old track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    
    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. Request code 50 brings control back to onActivityResult, which checks again
     * and then moves on to the storage-permission step.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // ACTION_MANAGE_WRITE_SETTINGS opens the per-app settings page
                                // named by the package URI set below.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev900778.app1067547"));
                                startActivityForResult(intent, 50);
                                break;
                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    

    /**
     * Below API 23 (M), WRITE_SETTINGS is granted at install time, so the check counts as passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
                ? Settings.System.canWrite(this) 
                : true;
    }

    
    /**
     * Clears the pending request, then on the handler's thread removes the progress dialog, fills
     * the track-info fields from the item and the result, and shows DIALOG_TRACK_INFO. Artist,
     * album and year are cleared, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Both fields are cleared before the post, so a recreation in between does not start the
        // same load again.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // handler belongs to the thread that created the activity, so the dialog work below
            // runs there and not on the loader's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // The empty result is compared by reference with LoadResult.empty(), and
                    // either null or that instance means there is no stream data.
                    if (result != null &&
                            result != LoadResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // A stream song title is placed after a blank line. For item title A and
                        // song title B the text is A, two line separators, then B.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section is five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackShoutcast = getString(result.streamStatus != 0 
                                ? R.string.metadata_status_online 
                                : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine + 
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    // trackInfoShowing makes onPrepareDialog fill the views and makes
                    // onSaveInstanceState keep the scroll offset.
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    
    /**
     * Only a non-null URI that differs from lastFailedStreamUri counts as new. A null
     * lastFailedStreamUri means every non-null URI is new.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder adb = null;
        switch (id) {
            case DIALOG_TRACK_INFO :
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                adb = new AlertDialog.Builder(this);
                dialog = adb
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the showing flag, so a later recreation
                            // does not reopen the dialog.
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GET_TRACK_INFO :
                // Indeterminate, because the loaders report no progress.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the load and removes the dialog, so the next showDialog
                        // builds a new one whose onPrepareDialog starts a fresh load.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default :
                break;
        }
        // Ids not handled here go to the superclass.
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
    
    
    /**
     * Runs every time a managed dialog is shown, including after recreation. For DIALOG_TRACK_INFO
     * it fills the saved fields into the view. For DIALOG_GET_TRACK_INFO it starts the load for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && trackInfoView != null) {
                // The title falls back to the track_has_no_title string when empty. Each section
                // below shows its heading, rule and text only when its value is non-empty, and
                // hides all three otherwise.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView tv1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoArtist);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoAlbum);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackInfoYear);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackShoutcast);
                        tv1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                tv1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (tv1 != null) {
                        tv1.setText(trackDescription);
                        tv1.setVisibility(View.VISIBLE);                    
        
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (tv1 != null) {
                        tv1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Also runs after recreation, because onCreate restored pendingItem from the bundle,
            // so the load restarts for the new activity.
            final AudioItem ai = pendingItem;
            if (ai != null) {
                if (ai.kind.isLiveStream()) {
                    // A live stream's status page is fetched only when its URI differs from the
                    // one remembered in lastFailedStreamUri. A remembered URI shows the dialog at once
                    // with an empty result.
                    if (isNewTrackInfo(ai.uri)) {
                        pendingItem = ai;
                        DownloadHelper task = new DownloadHelper(new TrackInfoDownloadListener(this, ai));
                        pendingTask = task;
                        task.execute(new String[] { ai.uri });
                    } else {
                        handler.post(new ShowTrackInfoRunnable(this, ai));
                    }
                } else {
                    // Non-stream items are loaded by a task that calls back through a
                    // ShowTrackInfoListener bound to this activity and the item.
                    pendingItem = ai;
                    TrackInfoListener delegate = new ShowTrackInfoListener(this, ai);
                    if (ai.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(delegate);
                        pendingTask = task;
                        try {
                            // An asset path is prefixed with the playlist folder when one is set;
                            // for example, folder music and uri a.mp3 give music/a.mp3.
                            String assetPath = ai.uri;
                            if (playlist != null) {
                                String playlistFolder = playlist.folder;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + ai.uri;
                                }
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // A missing asset clears the pending state and still posts the info
                            // dialog built from the item alone.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, ai));
                            }
                        }
                    } else {
                        // Items that are not assets are read from their URI by FileMetadataTask.
                        FileMetadataTask task = new FileMetadataTask(delegate);
                        pendingTask = task;
                        task.execute(new String[] { ai.uri });
                    }
                }
            } else {
                // Close the progress dialog as the task would have done
                if (handler != null) {
                    // No pending item means there is nothing to load, so a runnable is posted to
                    // clear the progress dialog in its place.
                    handler.post(new Audio620214TrackInfoErrorRunnable(this));
                }
            }
        }
    }
    
    
    /**
     * Left empty, so leaving the screen sends the audio service no command.
     */
    @Override
    protected void onUserLeaveHint() {
        // Leave the audio service playing
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. If writing is now allowed and a
            // request is still pending, the flow continues to the storage-permission step;
            // otherwise the request is dropped.
            case 50 : {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default :
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // rules it out.
        return phone == null || 
                phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and, for TYPE_RINGTONE only, that the
     * device has telephony. Each failed check shows its own toast. On success SetRingtoneService
     * is started, and its result comes back to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.kind.isLiveStream()) {
                        boolean hasVoiceCapability = hasTelephony();
                        // Notification and alarm sounds skip the telephony check, so devices
                        // without a phone radio can still set them.
                        if (hasVoiceCapability || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the type travel as extras, and the
                            // service resolves the file from item plus folder.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }        
    }
    
    /**
     * Maps the three RingtoneManager types to display strings used in the failure toasts. Any
     * other type throws IllegalArgumentException, but setRingtone only receives these three.
     */
    private String getSetTypeName(int type) {
        int typeId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                typeId = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }
    
    
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }
    
    
    /**
     * Builds the title with optional credits, appends the URI for HTTP items, and falls back to
     * the URI alone when there is no title. The result is always passed through the listening_to
     * format, even when the inner text is empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String year = audioItem.year;
                final String artist = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // Credits join whichever of album, year and artist are present, in that order,
                // inside parentheses. With all three missing, nothing is added. For example, title
                // T with album A and artist R but no year gives "T (A, R)".
                String credits = !hasAlbum && !hasYear && !hasArtist ? 
                        "" : " (" +
                            (hasAlbum ? 
                                (album + (hasYear ? ", " + year : "") +
                                    (hasArtist ? ", " + artist : "")) :
                                (hasYear ? 
                                    (year + (hasArtist ? ", " + artist : "")) :
                                    artist)) +
                            ")";
                msg = title + credits;
                // For HTTP items the link is added after a space, so the shared text points at the
                // stream.
                if (audioItem.isHttp()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;                                                
                }
            } else {
                // Without a title, the URI stands in for it, and it is added only when non-empty.
                final String itemFileName = audioItem.uri;
                if (itemFileName != null && itemFileName.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }
    
    
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        
        // Buttons are told apart by view id. Each branch returns after handling, so at most one
        // action runs per click.
        int vid = v.getId();
        // Play hands the service this playlist and starts at the playlist's current index, or at 0
        // without a playlist. startPosition 0 makes the track start from its beginning.
        if (vid == R.id.play) {
            if (audioService != null) {
                // Notify audio service of the current playlist
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.PLAYER_TYPE", 0);
                startService(intent);
                
            }
            return;
        }
        if (vid == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (vid == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        // When the service holds this playlist, previous goes to the service. Otherwise only the
        // local selection moves back and the list redraws, with no playback.
        if (vid == R.id.prev) {
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // previous() changes only the local current index, and the service is not involved
                // on this path.
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (vid == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        if (vid == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}            
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
        if (vid == R.id.indicator_repeat) {
			Playlist.RepeatMode current = getRepeatMode();
			switch (current) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
    }
    
    // Refresh progress indicator on the refresh menu item
    private void startRefreshProgress() {
        // Before the menu exists, refreshItem is null and the request is remembered in
        // startProgressPending. onCreateOptionsMenu applies it, and onSaveInstanceState keeps it
        // across recreation.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }
    
    /**
     * Collapsing the action view ends the spinner. The pending flag is cleared in either case, so
     * a later menu build does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }
    


    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, it sets the
     * seek range to the duration, the title, the times and the play/pause pair, and schedules
     * progress updates while playing. Otherwise it resets everything to the idle state with the
     * no_track title.
     */
    private void updateControls() {
        // Get references to viewable components
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar in the layout, nothing else is updated either.
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isCurrentPlaylist()) {
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack()) {
                // Setup the seekbar for the audio service state
                seekBar.setMax(audioService.getDuration());
                // A null titleView marks the first update since binding or since onStop, which
                // forces the title to be rewritten.
                final boolean justBound = titleView == null;
                // Otherwise the title is rewritten only if it is missing or still the no_track
                // placeholder, so text set by broadcasts is kept.
                if (justBound || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // Set the song title
                    String title = audioService.getNowPlayingText();
                	setTrackTitle(title);
                }

                // A position of -1 means the service has none, and the display shows 0 and 0:00.
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    // Set the position in the song
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    // Set the song position to 0
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int len = audioService.getDuration();
                if (len != -1) {
                    setTotalTime(TimeFormat.format(len));
                } else {
                    setTotalTime("0:00");
                }
                
                // Start a timer to update the progress if it is playing
                if (audioService.isPlaying()) {
                    // The first progress tick runs after 1000 ms; progressRunnable then
                    // reschedules itself while playback continues.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
                
            // The listener seeks only for user drags and only when the service holds this
            // playlist. Otherwise the time label still follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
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

            updatePlayButtons(audioService.isPlaying());
        } else {
            // No track. Reset the UI to its idle state.
            seekBar.setEnabled(false);
            // Idle state: the seek bar is disabled at 0, the play button shows, both times read
            // 0:00, the title is the placeholder and blinking stops.
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            // Update list
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    
    /**
     * The manager loads the JSON file if it is young enough for the given age. It answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.action.LOAD", null, this, Audio620214_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", "Audio620214_playlist.json");
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.action.SAVE", null, this, Audio620214_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", "Audio620214_playlist.json");
        // The static setter must run before startService, because the manager takes the playlist
        // to save from it.
        Audio620214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    
    /**
     * Exactly one of play and pause is shown when both exist. Pause shows only when playback has
     * started and the service holds this playlist.
     */
    private void updatePlayButtons(boolean isStarted) {
        boolean playing = isStarted && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
        	switch (shuffle) {
        		case SEQUENTIAL:
        		    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	        		break;
        		// SHUFFLE only recolours the button and keeps its current drawable, while the
        		// other cases also reset the drawable.
        		case SHUFFLE:
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	        		break;
        		default:
        		    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        			break;
        	}
        }
    }
	
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeat) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use
                // activeTint, and OFF and unknown modes use inactiveTint.
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing more toasts.
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    
    /**
     * The view is looked up lazily and cached. With no such view in the layout, the call does
     * nothing.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, because updateControls and the
        // receivers compare against it and onSaveInstanceState saves it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The blinker may have left the time hidden, so stopping it forces the time visible
            // again.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * cache service resolves.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.resolvePath(fileName)).exists();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Sync the newly loaded playlist with the service's current state by
    // setting its current track to the service's current track.
    private void syncServicePlaylist(Playlist pl) {
        // Nothing happens without a service or a playlist. Callers assign the field before
        // calling, so playlist and pl are the same object here.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginTransfer();
                // When the service's playlist matches, its index is kept and only the player state
                // is copied. A different playlist identity returns early and skips setPlaylist
                // below.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(pl)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one the service
                    // reports as current. Otherwise the item is looked up in pl, first by item and
                    // then by URI, and -1 means not found.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem pi = audioService.getCurrentItem();
                        if (pi != null) {
                            currentTrackIndex = pl.indexOf(pi);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = pl.indexOfUri(pi.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that is not found leaves pl's current index unchanged.
                    if (pl.isValidIndex(currentTrackIndex)) {
                        pl.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied so the list shows the correct state for
                // the current row.
                pl.playerState = audioService.getState();
            }
            // The service takes the synchronised playlist, and startPosition 0 makes the next
            // start begin at the top of the track.
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators are redrawn from the resolved modes, so they follow the saved preference
     * rather than the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * This value feeds setAutoStart in onServiceConnected, so auto start is off there.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Analytics group this screen under the "Audio" prefix.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME_PREFIX;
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
     * On connect, the service is taken from the binder and the controls are refreshed. The two
     * playlists are then reconciled: the service gets this one when its own is empty, and this
     * screen adopts the service's instance when they are the same playlist. Finally any pending
     * auto-play or reload is started.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to an explicit class and directly use it.
        	ServiceBinder baseServiceBinder = (ServiceBinder)service;
            // The binder's serviceRef is read with get(), and the null checks below cover a null
            // result.
            audioService = (AudioService)baseServiceBinder.serviceRef.get();
            // serviceBound stops playTrack from binding again and lets onStop know an unbind is
            // due.
            serviceBound = true;
            
            // Now that we're bound to the service, initialize the seekbar
            updateControls();

            // Blink the current time while paused
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track from this playlist starts the time display blinking at once.
                startBlinking();
            }
            
            // Update the playlist if necessary
            if (playlist != null && audioService != null) {
            	Playlist svcPlaylist = audioService.getPlaylist();
	            // An empty service receives this playlist without starting playback, because auto
	            // start follows isCacheEnabled.
	            if (svcPlaylist == null || svcPlaylist.size() == 0) {
	            	audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheEnabled());
	            } else if (playlist.isSamePlaylist(svcPlaylist)) {
	            	// After this assignment the screen and the service share one Playlist object,
	            	// so index and mode changes made by either are seen by both.
	            	playlist = svcPlaylist;
	            	audioService.startPosition = 0;
                    audioService.setAutoStart(isCacheEnabled());
        			PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                    if (a != null) {
                        a.setPlaylist(svcPlaylist);
                    }
	            }
	            
	            // Auto-play wins over reload, and both flags are cleared so the request runs only
	            // once.
	            if (autoPlayIndex >= 0) {
                    // If auto-play was requested, start playback
                    playTrack(autoPlayIndex);
	                autoPlayIndex = -1;
	                reloadPending = false;
	            } else if (reloadPending) {
                    // Start at the beginning
                    playTrack(0);
	                reloadPending = false;
	            }

            }
            
            // Update the shuffle and repeat indicators
            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Registered in onStart for the two SetRingtoneService actions. Neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev900778.app1067547.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when a ringtone was set
            } else if ("com.mivorio.dev900778.app1067547.SetRingtoneService.ERROR".equals(action)) {
                // Nothing is shown on a ringtone error
            }
        }   
    }
    
    /**
     * Receives the manager's results. LOADED and EXPANDED replace the playlist while keeping the
     * user's shuffle and repeat modes, sync it with the service and redraw the list. NOT_LOADED
     * starts an expansion. ERROR parses the status, and only ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist is replaced. A service with no playlist
                // counts as current and no service counts as not current; for example, a bound
                // service holding nothing gives true.
                boolean isCurrentPlaylist = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                // Get the current settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so the loaded playlist's stored modes do not
                // override the user's choice.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace the playlist with the loaded version
                Playlist pl = Audio620214_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Keep the current settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update UI
                    updatePlaylistView();
                    updateModeIcons();
                    // The loaded playlist is saved again straight away through savePlaylist.
                    savePlaylist();
                    // When the service was on the old version of this playlist, it is moved to the
                    // new instance at position 0.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    
                    // Blink the current time while paused
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that is missing or too old falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as on load. No save follows here, because expandPlaylist asked the
                // manager to save after expanding.
                boolean isCurrentPlaylist = audioService != null ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
                // Get the current settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace the playlist with the expanded version
                Playlist pl = Audio620214_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Keep the current settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update UI
                    updatePlaylistView();
                    updateModeIcons();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist was returned.
                stopRefreshProgress();
            } else if ("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.mivorio.dev900778.app1067547.Audio620214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String pms = intent.getStringExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS");
                if (pms != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(pms); 
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop progress indicator
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Bound from onCreate to onDestroy. On connect it selects the shared audio_cache.dat file,
     * merges this screen's own cache file into it and starts CacheUpdateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to an explicit class and directly use it.
        	ServiceBinder baseServiceBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)baseServiceBinder.serviceRef.get();
            cacheBound = true;
            // Selecting comes before merging, so the screen's entries are merged into the selected
            // shared cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio620214_cache.dat");

            // The cached entries of this playlist are checked against the files and the player.
            cacheTask = new CacheUpdateTask();
            // The task reads the activity's playlist and services from its background thread
            // through this reference.
            cacheTask.activity = Audio620214.this;
            cacheTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only the flag and the holder are cleared. cacheService keeps its reference.
            cacheHolder = null;
        }
    };
    
    /**
     * Reacts to AudioService broadcasts only when the service holds this playlist, so another
     * playlist's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Handles various broadcast intents. These are sent by the AudioService
        // and adjust the UI as necessary to reflect changes in state.
        public AudioServiceReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
            if (!isCurrentPlaylist()) return;
        	if ("com.mivorio.dev900778.app1067547.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.STATE");
                // valueOf throws IllegalArgumentException if the STATE extra names no
                // PlaybackState constant, and throws NullPointerException if the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
	                case Preparing:
	                    // Show the activity state
		                if (audioService != null) {
				            setTrackTitle(audioService.getNowPlayingText());
                		}
	                    updatePlayButtons(true);
	                    stopBlinking();
                        // Set the song position to 0
				        if (seekBar != null) {
				            seekBar.setProgress(0);
				        }
				        setCurrentTime("0:00");
	                    break;
	                // Stopped resets the seek bar and buttons. It blanks the title unless it shows
	                // the no_track placeholder.
	                case Stopped:
	                    resetSeekBar();
	                    updatePlayButtons(false);
	                    stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
	                    break;
	                case Playing:
	                    updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
	                    break;
	                // Paused shows the play button and blinks the time until playback resumes or
	                // stops.
	                case Paused:
	                    updatePlayButtons(false);
                        startBlinking();
	                    break;
	                default:
	                    break;
                }

                // Update list
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev900778.app1067547.broadcast.POSITION_CHANGED".equals(action)) {
		        // Position updates go straight to the seek bar and the time label. After onStop
		        // clears seekBar they are ignored.
		        if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev900778.app1067547.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
	            }
            }
        	else if ("com.mivorio.dev900778.app1067547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String buf = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, new text is blanked
                // unless the title currently shows the placeholder.
                if (buf == null || buf.length() == 0) {
                    buf = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        buf = "";
                    }
                }
                setTrackTitle(buf);
            }
        	else if ("com.mivorio.dev900778.app1067547.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on a track change
            }
            else if ("com.mivorio.dev900778.app1067547.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
	        }
        }
    }
    
    /**
     * Its onReceive is empty, so any broadcast it receives changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Handles broadcast intents sent by the AudioCacheService
        public AudioCacheServiceReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    
	/**
	 * Raw AsyncTask whose background pass matches this playlist's cache entries against the files
	 * on disk and the service's playback. It returns true when any entry changed, so that
	 * onPostExecute redraws the list. The activity field must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio620214 activity;

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean)obj;
			// No redraw happens after cancellation, or when the list is gone.
			if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
	        Playlist pl = activity.playlist;
			boolean changed = false;

			if (pl != null && activity.cacheService != null) {
				// Both settings are read once per pass, so a change during the loop takes effect
				// on the next pass.
				final boolean downloadEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
		        if (activity.audioService != null) {
					// With a service, entries are also matched against the service's current item
					// and state; without one, only retention is reconciled.
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the comparison uses
					// AudioItem.empty(). samePlaylist is false in that case, so the current-item
					// branch below is skipped.
					final AudioItem currentPlaylistItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					changed = false;
					// isCancelled is checked on each item, so onStop's cancel(true) ends the loop
					// early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem plItem = activity.playlist.getItem(i);
						if (plItem == null) {
							continue;
						}
						String uri = plItem.uri;
						final boolean inCurTrack = plItem.matches(currentPlaylistItem);
						if (activity.cacheService.hasEntry(uri)) {
							CacheItem item = activity.cacheService.getCacheItem(uri);
                            // A retained entry loses retention when downloads are off or its file
                            // is gone. A DOWNLOADED entry becomes retained if its file is present
                            // and enabled, and goes back to NONE otherwise.
                            if (item.retained) {
								if (!(downloadEnabled && activity.isCachedFilePresent(item.filePath))) {
									// Download not cached locally any more
									activity.cacheService.setRetained(uri, false);
									changed = true;
								}
							} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (downloadEnabled && activity.isCachedFilePresent(item.filePath)) {
									// Downloaded and still cached locally
									activity.cacheService.setRetained(uri, true);
								} else {
									// Downloaded but no longer cached locally
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
		     				// QUEUED remote tracks that are not live streams start downloading
		     				// when auto download is on. A PLAYING or STREAMING status left on a
		     				// track that is no longer current becomes STOPPED.
		     				CacheItem.CacheStatus status = item.status;
                            // With auto download on, queued remote tracks that are not live
                            // streams start downloading. An entry still marked as playing or
                            // streaming after the service has moved on is set to STOPPED.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
								if (plItem.isRemote() && !plItem.kind.isLiveStream()) {
									// Still queued, start download
									activity.cacheService.downloadFile(plItem.uri);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING ||
									   status == CacheItem.CacheStatus.STREAMING) &&
									   (!samePlaylist || !inCurTrack)) {
								// Marked as playing or streaming, but not playing any more
								activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (samePlaylist && inCurTrack) {
							// Update status of the currently playing item
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
							} else {
								// A current track that is neither playing nor paused keeps its
								// status and does not count as a change.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// The branch without a service: only retention and DOWNLOADED status are
					// corrected, by the same file-present rule as above.
					int n = activity.playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem plItem = activity.playlist.getItem(i);
						if (plItem == null) {
							continue;
						}
						String uri = plItem.uri;
						if (activity.cacheService.hasEntry(uri)) {
							CacheItem item = activity.cacheService.getCacheItem(uri);
							// A retained entry whose file is still present and enabled is left
							// unchanged.
							if (item.retained) {
								if (downloadEnabled && activity.isCachedFilePresent(item.filePath)) {
									continue;
								}
								activity.cacheService.setRetained(uri, false);
							} else {
								// Non-retained entries other than DOWNLOADED are skipped.
								if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (downloadEnabled && activity.isCachedFilePresent(item.filePath)) {
									activity.cacheService.setRetained(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
            // changed is returned as a Boolean; the cast in onPostExecute depends on that.
            return changed;
		}

		@Override
		protected final void onCancelled() {}
	}
	
	/**
	 * Cancelled and cleared in onStop and replaced on each cache-service connection.
	 */
	private CacheUpdateTask cacheTask = null;

    
    /**
     * Runs every 1000 ms while the service is playing and updates the seek bar and time. It stops
     * rescheduling once playback stops or seekBar is cleared in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update the seekbar
                if (seekBar != null) {
                    // With a position of -1 the label shows 0:00, and SeekBar clamps the negative
                    // progress to its minimum.
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
            }
        }    
    };
    
    
    // Seekbar and playlist items
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved only while the dialog shows and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts filled by showTrackInfo, shown by onPrepareDialog and kept across
     * recreation through the instance-state bundle.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackShoutcast,
            trackDescription;
    /**
     * A non-null value means an info load is requested or running for this item, and
     * onPrepareDialog starts a load for it.
     */
    AudioItem pendingItem = null;
    /**
     * The running metadata loader. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    LoadTask pendingTask = null;
    /**
     * volatile makes a write from a worker thread visible to the UI thread's isNewTrackInfo check.
     */
    volatile String lastFailedStreamUri = null;
    
    /**
     * True when the playlist comes from the manager. It controls saving in onStop and re-syncing
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * reloadPending asks for playback from track 0 once the service and playlist both exist.
     * startProgressPending remembers a spinner request made before the menu existed.
     * refreshPending keeps the refresh menu item.
     */
    private boolean reloadPending,
        startProgressPending,
        refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging = false;
    private Playlist playlist = null;
    private PlaylistHolder cacheHolder;

    /**
     * -1 means unset until onCreate fills it from the accent colour.
     */
    int themeColor = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null when the menu was built without the refresh item, which makes startRefreshProgress
     * defer its request.
     */
    private MenuItem refreshItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * -1 means no ringtone request is in progress. Both fields are set together and cleared
     * together.
     */
    private int pendingRequestCode = -1,
                pendingTrackIndex = -1;
    
    /**
     * Set when the info dialog is shown and cleared by its OK or cancel. It is saved so that
     * onPrepareDialog refills the views after recreation.
     */
    boolean trackInfoShowing;

    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Set by onServiceConnected and cleared only in onDestroy. Code that uses it checks for null
     * first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Toast toast = null;

    /**
     * activeTint colours the enabled controls and inactiveTint the muted indicators. Both are
     * recomputed in applyToolbarColors.
     */
    private int controlsColor, activeTint = 0xDFFFFFFF, inactiveTint = 0xDFFFFFFF;

    private boolean cacheBound;
    /**
     * The four feature flags gate the context-menu entries and their handlers. blinkOn is the
     * blinker's current phase.
     */
    private boolean serviceBound = false,
            bindRequested = false,
            ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true,
            shareMenuEnabled = true,
            blinkOn = false;
    
    
    /**
     * Non-null exactly while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    // Blinks the current time while playback is paused
    private BlinkController blinker
            = new BlinkController(new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the current-time label between visible and invisible,
                    // starting from the stored phase. stopBlinking makes it visible again.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });
    /**
     * Created on the thread that builds the activity, so posted runnables such as showTrackInfo's
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * -1 means no auto-play. The value comes from the AutoPlayTrack extra and is reset once used.
     */
    private int autoPlayIndex = -1;
    
    /**
     * The last title passed to setTrackTitle. Other code compares it against the no_track
     * placeholder, and it is saved as "StatusText".
     */
    private String statusText;


}
