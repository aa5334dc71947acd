/*
 * Runs an audio screen whose list comes either straight from resource arrays or, when expandable,
 * from Audio620221_PlaylistManager over local broadcasts: onCreate asks the manager to load a
 * saved file, NOT_LOADED starts an expansion, and LOADED or EXPANDED hand the adapter a new list.
 * Playback goes through a bound AudioService, whose reference is set only between
 * onServiceConnected and onStop, and every control sends it an intent. Track info is a chain: the
 * row menu sets pendingItem and shows dialog 3, onPrepareDialog starts a lookup kept in
 * trackInfoTask, and showTrackInfo fills the track fields from a stream result and shows dialog 2.
 * onDestroy cancels any lookup and unregisters both receivers.
 */
package com.mivorio.dev900778.app1067547;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen: shows its playlist, plays it through AudioService, and shows a track's info
 * from the row menu. Its list holds a feed, so Audio620221_PlaylistManager loads it from its file,
 * or expands the feed into its episodes and saves the result when there is no fresh file.
 */
public class Audio620221 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    /**
     * Name given to every template built here; the save filename is the one file the manager loads
     * from, expands into and saves to.
     */
    private static final String PLAYLIST_NAME = "Audio620221/playlist_0";
    private static final String PLAYLIST_SAVE_FILENAME = "Audio620221_playlist.json";
    /**
     * Manager extras are keyed by this prefix plus a name, e.g. EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.";
    /**
     * Prefix of AudioService actions, broadcasts and extras; audioReceiver's filter and the extras
     * it reads are built from it.
     */
    private static final String AUDIO_PREFIX = "com.mivorio.dev900778.app1067547.";

    /**
     * Handler made with the activity, so runnables posted from startTrackInfoLoad run on its
     * thread after onPrepareDialog has returned.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    /**
     * Current list; null until it is built in onCreate or delivered by the manager.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private RecyclerView trackList;
    private MenuItem refreshItem;
    /**
     * Whether the refresh spinner should spin; kept apart from refreshItem because the menu may be
     * built after a refresh has started.
     */
    private boolean refreshing;
    private AudioService audioService;
    /**
     * Pairs bindService in onStart with unbindService in onStop; audioService stays null until the
     * connection callback arrives.
     */
    private boolean serviceBound;
    /**
     * Content of dialog 2, set when that dialog is created; null before that, so
     * updateTrackInfoViews does nothing until then.
     */
    private View trackInfoView;

    // Track info: the item being looked up, its running lookup and what dialog 2 shows.
    AudioItem pendingItem;
    LoadTask trackInfoTask;
    /**
     * Uri of the last stream whose status lookup failed; startTrackInfoLoad skips the download for
     * it. Declared volatile so a store from another thread is seen here.
     */
    volatile String lastFailedStreamUri;
    /**
     * True while dialog 2 is meant to be up; the dialog's cancel and OK handlers set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Display fields of dialog 2; a null or empty one has its heading, rule and text hidden.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme checker reports the "material" theme
        // enabled.
        return new MivorioActivity.ThemeChecker().isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620221_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio620221_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // The inflated controls keep their own id, music_controls.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // All four transport buttons route to onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen has no shuffle or repeat modes, and no seeking: the seek bar's row goes too.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        ((View) findViewById(R.id.seekbar).getParent()).setVisibility(View.GONE);
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // The manager's broadcasts are heard for the screen's whole life, so a playlist that
        // arrives while the screen is stopped still reaches it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Actions are the manager's prefix plus a suffix; playlistReceiver strips the prefix again
        // before comparing.
        String managerPrefix = Audio620221_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Both filters contain an ERROR action, told apart by prefix: the manager's reaches
        // playlistReceiver, the service's reaches audioReceiver.
        filter = new IntentFilter(AUDIO_PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(AUDIO_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(AUDIO_PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, filter);

        // Decided once, from the track type and file arrays; onStop and the options menu read the
        // same flag.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio620221_track_types, R.array.Audio620221_track_files);
        // While the manager still expands from an earlier request, its broadcast brings the list.
        if (!Audio620221_PlaylistManager.isExpanding(this)) {
            if (playlistExpandable) {
                // A saved file up to a day old is used; otherwise NOT_LOADED asks for an expansion.
                Intent load = Audio620221_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILENAME);
                load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                startService(load);
            } else {
                // Not expandable: the list is built in place from the four resource arrays, with
                // no file and no manager.
                playlist = newPlaylistBuilder().addTracks(this, R.array.Audio620221_track_files,
                        R.array.Audio620221_track_titles, R.array.Audio620221_track_descriptions,
                        R.array.Audio620221_track_types).build();
                updatePlaylistView();
            }
        } else {
            // Only the spinner starts here; the list arrives with the manager's EXPANDED
            // broadcast, which also stops it.
            startRefreshProgress();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service when needed; audioService is filled in only
            // once audioConnection is called back.
            bindService(new Intent(AUDIO_PREFIX + "audio.action.START", null, this, AudioService.class),
                    audioConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is written back with its current track, unless the manager is about to save.
        if (playlistExpandable && playlist != null && !Audio620221_PlaylistManager.isSavingOrExpanding(this)) {
            // The list is handed to the manager through its static setPlaylist first; the SAVE
            // intent itself carries only the filename.
            Audio620221_PlaylistManager.setPlaylist(playlist);
            startService(new Intent(Audio620221_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                    this, Audio620221_PlaylistManager.class)
                    .putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_SAVE_FILENAME));
        }
        if (serviceBound) {
            // audioService is cleared with the binding, so controls touched before the next
            // connection do nothing.
            unbindService(audioConnection);
            serviceBound = false;
            audioService = null;
        }
    }

    @Override
    public void onDestroy() {
        // A lookup still running must not reach the destroyed screen.
        cancelTrackInfoLoad();
        clearPendingItem();
        // Both receivers were registered in onCreate, so they are released only here, at the end
        // of the screen's life.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    /** The template of this screen's playlist: its name, id and modes, no tracks yet. */
    private Playlist.PlaylistExpander newPlaylistBuilder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_NAME;
        // The activity's class name is the playlist id that AudioService and the manager match.
        builder.playlistId = getClass().getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes carry over from the current list, so a rebuild keeps them; with no list yet they
        // default to sequential and off.
        builder.shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        return builder;
    }

    /** Has the manager expand the template's feed into its episodes and save the result. */
    private void expandPlaylist() {
        // The template goes to the manager first; the EXPAND intent then carries only the resource
        // ids of the arrays that hold the tracks.
        Audio620221_PlaylistManager.setPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Audio620221_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio620221_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio620221_track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio620221_track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio620221_track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio620221_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_SAVE_FILENAME);
        // The expanded list is saved under the same filename that onCreate's load intent reads.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until playlistReceiver gets EXPANDED or ERROR.
        startRefreshProgress();
    }

    private void updatePlaylistView() {
        // The adapter is made once, with this screen as its click and long-click listener; later
        // lists are swapped into it.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620221));
        } else {
            ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(playlist);
        }
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager's prefix, e.g. prefix + "broadcast.ERROR" becomes
            // "broadcast.ERROR", so the comparisons below use suffixes only.
            String action = intent.getAction().substring(Audio620221_PlaylistManager.getActionPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(action) || "broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loaded = Audio620221_PlaylistManager.getPlaylist();
                // A null list from the manager leaves the current one in place.
                if (loaded != null) {
                    playlist = loaded;
                    updatePlaylistView();
                }
                // LOADED leaves the spinner as it is; only EXPANDED or ERROR end a refresh.
                if ("broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    stopRefreshProgress();
                }
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No fresh file: build the list anew from the feed.
                expandPlaylist();
            } else if ("broadcast.ERROR".equals(action)) {
                stopRefreshProgress();
            }
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Told apart by suffix; any other action that passed the filter is taken as
            // STATE_CHANGED.
            if (intent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                ((TextView) findViewById(R.id.track_title)).setText(
                        intent.getStringExtra(AUDIO_PREFIX + "extra.NOW_PLAYING_TEXT"));
            } else if (intent.getAction().endsWith("broadcast.ERROR")) {
                ((TextView) findViewById(R.id.track_title)).setText(
                        intent.getStringExtra(AUDIO_PREFIX + "extra.ERROR_MESSAGE"));
            } else {
                // The state extra is compared with the Playing name, so a missing extra reads as
                // not playing.
                boolean playing = AudioService.PlaybackState.Playing.name().equals(
                        intent.getStringExtra(AUDIO_PREFIX + "extra.STATE"));
                // Exactly one of play and pause is visible at a time.
                findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
                findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
                // The rows show the current track's playback state.
                if (trackList.getAdapter() != null) {
                    trackList.getAdapter().notifyDataSetChanged();
                }
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef field and cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    @Override
    public final void onItemClick(int index) {
        // Taps before the service connects, before a list exists, or on an index outside the list
        // are ignored.
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set on the list before the list goes to the service, and the PLAY intent
        // repeats it as TRACK_INDEX.
        playlist.setCurrentIndex(index);
        // The service plays this screen's list from the track given, not one it waits for.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AUDIO_PREFIX + "extra.TRACK_INDEX", index));
    }

    @Override
    public void onClick(View v) {
        if (audioService == null) {
            return;
        }
        String action;
        int id = v.getId();
        if (id == R.id.play) {
            // If the service holds another list or none, play hands this one over through
            // onItemClick from its current track; an index below zero becomes 0, e.g. -1 plays
            // track 0.
            if (playlist != null && audioService.getPlaylist() != playlist) {
                onItemClick(Math.max(playlist.getCurrentIndex(), 0));
                return;
            }
            action = audioService.getPlayAction();
        } else if (id == R.id.pause) {
            action = audioService.getPauseAction();
        } else if (id == R.id.prev) {
            action = audioService.getPreviousAction();
        } else {
            action = audioService.getNextAction();
        }
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // This screen offers refresh and stop only.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        if (playlistExpandable) {
            // Kept so the spinner can be started or stopped later; a refresh already under way
            // opens its action view at once.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                MenuItemCompat.expandActionView(refreshItem);
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh always starts a new expansion and never reads the saved file.
        if (item.getItemId() == R.id.refresh) {
            expandPlaylist();
            return true;
        } else if (item.getItemId() == R.id.stop && audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The spinner in the refresh item; set going once the menu exists if it doesn't yet. */
    private void startRefreshProgress() {
        refreshing = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clearing the flag keeps a later menu rebuild from starting the spinner again.
     */
    private void stopRefreshProgress() {
        refreshing = false;
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows outside the list get no menu entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            // Group 6, the track index as id, as on the other audio screens.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 6 items belong here; the item id is the track index and is checked again
        // against the current list.
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
            // Preparing dialog 3 starts the lookup of this item.
            pendingItem = playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** A live stream's status page has loaded; the empty result when it could not be read. */
    void showTrackInfo(AudioItem item, LoadResult result) {
        // Progress dialog, pending item and running task are all cleared before the new fields are
        // written.
        removeDialog(3);
        clearPendingItem();
        cancelTrackInfoLoad();
        trackTitle = item.title;
        trackShoutcast = "";
        // A null result and a result identical to LoadResult.empty() both count as no data: the
        // title stays the item's and the stream block stays empty.
        if (result != null && result != LoadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // The song title follows a blank line, e.g. item "Radio" and song "Tune" give
                // "Radio", two line separators, then "Tune".
                trackTitle += lineBreak + lineBreak + result.getSongTitle();
            }
            // Stream block, one entry per line: online when streamStatus is non-zero and offline
            // at 0, then current and unique listeners, peak, maximum and bitrate.
            trackShoutcast = getString(result.streamStatus != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineBreak + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineBreak + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineBreak + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineBreak + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // A stream result has no artist, album or year, so these are blanked and no earlier
        // track's values show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        // Filled here as well as in onPrepareDialog, as the helpers do: Robolectric prepares a
        // managed dialog only when it is first created.
        updateTrackInfoViews();
        showingTrackInfo = true;
        showDialog(2);
    }

    /** The lookup of the pending item is over, shown or failed. */
    void clearPendingItem() {
        pendingItem = null;
    }

    /** Stops the running lookup, if any; its result is then never delivered. */
    void cancelTrackInfoLoad() {
        if (trackInfoTask != null) {
            // The reference is dropped after cancelling, so a second call does nothing.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /** Fills dialog 2's view, once it exists, from the track fields; an empty field is hidden. */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackTitle != null && trackTitle.length() > 0
                ? trackTitle : getString(R.string.track_has_no_title));
        showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
    }

    private void showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // Null and empty both hide, e.g. trackYear "" hides the year heading, rule and text
        // together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // The text is set even when hidden, so it never keeps an earlier track's value.
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        DialogInterface.OnCancelListener onCancel;
        switch (id) {
            case 2: // Track info
                // Kept in trackInfoView so updateTrackInfoViews can refill it each time this
                // managed dialog is shown again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Back and OK both clear showingTrackInfo, whichever way dialog 2 is closed.
                onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setCancelable(true)
                        .setOnCancelListener(onCancel)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // Getting track info
                // Indeterminate, as the lookups report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner drops the lookup, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Order: stop the task, forget the item, then remove the dialog so the
                        // next showDialog(3) builds a new one.
                        cancelTrackInfoLoad();
                        clearPendingItem();
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog, so each showing of dialog 3 starts one lookup and each
        // showing of dialog 2 refreshes its view.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        } else if (id == 3) {
            startTrackInfoLoad(pendingItem);
        }
    }

    /** Dialog 3 is up: looks up the item's info by its kind, or reports that it can't. */
    private void startTrackInfoLoad(AudioItem item) {
        if (item == null) {
            // With no pending item the failure is posted rather than run inline, so it happens
            // after dialog 3 is up.
            handler.post(new Audio620221TrackInfoErrorRunnable(this));
        } else if (item.kind.isLiveStream()) {
            // A stream with no uri, or the one whose lookup failed last, is not downloaded; e.g.
            // once a station's uri is in lastFailedStreamUri, asking again for that station skips
            // the download.
            if (item.uri != null && !item.uri.equals(lastFailedStreamUri)) {
                DownloadHelper loader = new DownloadHelper(new Audio620221TrackInfoDownloadListener(this, item));
                // Stored before execute, so cancelTrackInfoLoad can reach the task at once.
                trackInfoTask = loader;
                loader.execute(item.uri);
            } else {
                // This stream's status page failed the last time: the item's own info is shown.
                handler.post(new TrackInfoShowRunnable(this, item));
            }
        } else if (item.isAsset()) {
            AssetInfoLoader loader = new AssetInfoLoader(new Audio620221TrackInfoLoadedListener(this, item));
            try {
                // Asset uris are relative to the playlist's folder, when it has one.
                String folder = playlist != null ? playlist.folder : null;
                // E.g. folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                // opens "a.mp3" as it is.
                AssetFileDescriptor assetFd = getAssets().openFd(folder != null && !folder.isEmpty()
                        ? folder + "/" + item.uri : item.uri);
                trackInfoTask = loader;
                loader.execute(assetFd);
            } catch (IOException e) {
                // A missing or unreadable asset clears the pending item and posts the failure
                // without starting a task.
                clearPendingItem();
                handler.post(new Audio620221TrackInfoErrorRunnable(this));
            }
        } else {
            // Anything neither a live stream nor an asset is read as a file by its uri.
            FileMetadataTask loader = new FileMetadataTask(new Audio620221TrackInfoLoadedListener(this, item));
            trackInfoTask = loader;
            loader.execute(item.uri);
        }
    }
}
