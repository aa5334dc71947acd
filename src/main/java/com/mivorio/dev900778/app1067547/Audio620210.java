/*
 * Plays a list of tracks, either fixed or expandable, and shows track info on request. onCreate
 * restores the info dialog's fields, then either builds the fixed list from resource arrays or
 * asks Audio620210_PlaylistManager for the saved one. The manager answers by broadcast, and the
 * receiver registered in onStart turns those broadcasts into showPlaylist calls. onStart binds
 * AudioService and onStop unbinds it and writes the list back, so the controls follow the service
 * only between those two calls. Track info moves through shared fields: pendingItem and
 * trackInfoTask while dialog 3 is up, then the six trackInfo strings and showingTrackInfo, all
 * carried across a restart through the saved bundle.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen whose tracks include a podcast feed: Audio620210_PlaylistManager loads the
 * list from its file, or expands the feed into its episodes and saves the result, and AudioService
 * plays it. A row's menu offers track info: dialog 3 shows while the lookup runs, and the nested
 * TrackInfo listeners and runnables show the result in dialog 2, or report the failure.
 */
public class Audio620210 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    /**
     * Starts the action, extra and broadcast names shared with AudioService, for example PREFIX +
     * "broadcast.ERROR" in both onStart's filter and the receiver.
     */
    private static final String PREFIX = "com.mivorio.dev900778.app1067547.";
    /**
     * Prefix for the extras the playlist manager reads: MANAGER_EXTRA + "FILENAME" gives
     * "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME".
     */
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Set as the name of every list newPlaylistBuilder produces, so lists that are built, expanded
     * and loaded all carry it.
     */
    private static final String DEFAULT_PLAYLIST_ID = "Audio620210/playlist_0";
    /**
     * One file for load, expand and save, so an expansion saved by the manager is the same file
     * the next load reads.
     */
    private static final String PLAYLIST_SAVE_FILENAME = "Audio620210_playlist.json";
    /** A saved list older than a day counts as stale when the screen opens: the feed is expanded anew. */
    private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Static, so every instance of this screen asks the same checker whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Created on the UI thread with the activity, so posted runnables run there later, after the
     * current onPrepareDialog call has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Obtained in onCreate; onStart registers the receiver with it and onStop unregisters it.
     */
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Decided once in onCreate. It chooses between loading or expanding and a fixed list, keeps or
     * removes the Refresh item, and controls whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only between onServiceConnected and onStop or a disconnect, so every use checks it,
     * directly or through isCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Holds what bindService returned, so onStart never binds twice and onStop unbinds only a
     * binding that exists.
     */
    private boolean serviceBound;
    private RecyclerView trackList;
    /**
     * Null until the options menu exists; until then a spinner request is held in
     * startProgressOnReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressOnReady;
    /**
     * Set when dialog 2 is first created and reused on each later showing; updateTrackInfoText
     * does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * True from the moment dialog 2 is requested until it is dismissed. onPrepareDialog fills
     * dialog 2 only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The six strings below are saved as one array in this order and read back by index in
     * onCreate, so any new field must be added at the same position in both.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The track whose info is being looked up, until the lookup ends. */
    AudioItem pendingItem;
    /** The lookup under way, cancelled with dialog 3. */
    LoadTask trackInfoTask;
    /** The live stream whose status page last failed; its info is then shown from the item alone. */
    volatile String lastFailedStreamUri;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isEnabled(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620210_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620210_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub here, so the button ids looked up below
        // only exist after inflate.
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps its own id, music_controls.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // All four transport buttons share onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // This screen has no shuffle or repeat modes, and no seeking: the seek bar's row goes too.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        ((View) findViewById(R.id.seekbar).getParent()).setVisibility(View.GONE);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without this screen's list; showPlaylist and onServiceConnected hand
        // it one later.
        trackList.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio620210));

        // The info dialog, and a lookup under way, come back with the screen: dialog 3, when it
        // is restored, starts the lookup of pendingItem again.
        if (savedInstanceState != null) {
            // Null when no lookup was pending at save time. Dialog 3 is then not expected back,
            // because its cancel and its results both clear pendingItem.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The keys here must match those written in onSaveInstanceState, "LastBad7Html"
            // included.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This screen's onSaveInstanceState always writes the array, so a bundle it saved
            // holds all six entries.
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
        }

        // Decided from the type and file arrays; the same answer holds for the life of this
        // instance.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio620210_track_types, R.array.Audio620210_track_files);
        // While the manager is still expanding from an earlier start, its broadcast brings the
        // list.
        if (!Audio620210_PlaylistManager.isExpanding(this)) {
            if (playlistExpandable) {
                // The saved list is shown; on a fresh start only if it is less than a day old.
                loadPlaylist(savedInstanceState == null ? MAX_AGE_MILLIS : 0);
            } else {
                // A fixed list is built from the four arrays on every create and is never saved or
                // reloaded.
                playlist = newPlaylistBuilder().addTracks(this,
                        R.array.Audio620210_track_files,
                        R.array.Audio620210_track_titles,
                        R.array.Audio620210_track_descriptions,
                        R.array.Audio620210_track_types).build();
                showPlaylist(playlist);
            }
        } else {
            // The expansion in progress will broadcast PLAYLIST_EXPANDED or ERROR, and either one
            // ends this spinner.
            startRefreshProgress();
        }

        // Make the system volume controls control the music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart binds and onStop unbinds, so the service is bound only while the screen is
        // visible.
        if (!serviceBound) {
            Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            // bindService returns false when the service cannot be bound, which leaves
            // serviceBound false and audioService null.
            serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Built the same way as in the receiver; the two strings must stay identical or broadcasts
        // are missed.
        String manager = Audio620210_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(manager + "PLAYLIST_LOADED");
        filter.addAction(manager + "PLAYLIST_NOT_LOADED");
        filter.addAction(manager + "PLAYLIST_EXPANDED");
        filter.addAction(manager + "PLAYLIST_SAVED");
        filter.addAction(manager + "ERROR");
        // The service's own broadcasts share this filter, so one receiver handles both the manager
        // and the player.
        filter.addAction(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists it; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // The service is not connected yet at this point, so this shows the play button and "No
        // track" until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back on screen, the list follows what the manager did last: an expansion is done again,
        // a saved list is loaded again.
        if (playlistExpandable) {
            // Only EXPANDED and SAVED lead to work; with any other status the list already on
            // screen stays.
            PlaylistStatus status = Audio620210_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is written back on leaving, unless the manager is still expanding or saving it.
        if (playlistExpandable && playlist != null && !Audio620210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (serviceBound) {
            // audioService is dropped with the binding, so no code touches the service while the
            // screen is stopped.
            unbindService(audioConnection);
            serviceBound = false;
            audioService = null;
        }
        // Paired with the registration in onStart; broadcasts sent while stopped are not received.
        broadcastManager.unregisterReceiver(receiver);
        // Also clears startProgressOnReady, so a menu built later shows no spinner for work this
        // screen no longer follows.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, so its result does not reach a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving pendingItem lets a restored dialog 3 start the lookup again through
        // onPrepareDialog.
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Order: title, artist, album, year, shoutcast, description, matching the indices read in
        // onCreate.
        outState.putStringArray("TrackInfo", new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription});
    }

    /** The identity of this screen's list, which the lists built, expanded and loaded share. */
    private Playlist.PlaylistExpander newPlaylistBuilder() {
        // A fresh builder each call, so nothing set on one list carries over to the next.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = DEFAULT_PLAYLIST_ID;
        // The class name, so every list from this screen gets the same id.
        builder.playlistId = getClass().getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        return builder;
    }

    /**
     * A fresh start passes MAX_AGE_MILLIS, that is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a file
     * saved 25 hours earlier is stale and the manager answers PLAYLIST_NOT_LOADED, which the
     * receiver turns into an expansion. A restored screen passes 0 and takes the file at any age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = Audio620210_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILENAME);
        // createLoadIntent accepts a file of any age (0); a positive age makes an older one stale.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager expands a template of this list: the tracks come from the four arrays named in
     * the intent, and the result is saved to the list's file.
     */
    private void expandPlaylist() {
        // The template goes to the manager through setCurrentPlaylist rather than the intent, so
        // it is set before the service starts.
        Audio620210_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Audio620210_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audio620210_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio620210_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio620210_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio620210_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio620210_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_SAVE_FILENAME);
        // Saving after the expansion means the next loadPlaylist finds the expanded list and does
        // not expand again.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays on until the list is expanded or the manager reports an error.
        startRefreshProgress();
    }

    private void savePlaylist() {
        // The list to save is handed over through the manager's static slot, like the template in
        // expandPlaylist.
        Audio620210_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audio620210_PlaylistManager.getActionPrefix() + "action.SAVE",
                null, this, Audio620210_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_SAVE_FILENAME);
        startService(intent);
    }

    /**
     * Shows a list that was built, loaded or expanded. A service that has no list, or plays this
     * one, goes on with the new list, at the track it plays.
     */
    private void showPlaylist(Playlist newPlaylist) {
        // The manager may have no list to give; the screen then keeps whatever it already shows.
        if (newPlaylist == null) {
            return;
        }
        playlist = newPlaylist;
        if (audioService != null) {
            Playlist.beginTransfer();
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service playing some other list is left untouched. Only an idle service, or one
            // playing this list, is switched to the new list.
            if (servicePlaylist == null || servicePlaylist.isSamePlaylist(newPlaylist)) {
                AudioItem current = audioService.getCurrentItem();
                if (current != null) {
                    // The playing track stays current under its uri. For example, if the service
                    // plays a uri that moved from position 4 to position 2 in the new list, the
                    // new current index is 2.
                    newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(current.uri));
                }
                audioService.setPlaylist(newPlaylist);
                // The new list starts its current track from position 0.
                audioService.startPosition = 0;
            }
        }
        ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(newPlaylist);
        // Called last, so the buttons and title reflect the list and service as they now are.
        updateControls();
    }

    private boolean isCurrentPlaylist() {
        // Also false while the service is unbound or no list is loaded, so callers may then use
        // audioService without a null check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** The controls show the service's track and state while it plays this list, "No track" otherwise. */
    private void updateControls() {
        // For example, when the service plays another screen's list, current is false: play shows,
        // pause hides, and the title reads "No track".
        boolean current = isCurrentPlaylist();
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // An empty now-playing text falls back to the no_track string on the next line.
        String text = current && audioService.hasTrack() ? audioService.getNowPlayingText() : "";
        setTrackTitle(text.length() > 0 ? text : getString(R.string.no_track));
        // Every row is rebound, so rows that depend on the service's state redraw.
        trackList.getAdapter().notifyDataSetChanged();
    }

    private void setTrackTitle(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION (-1), is ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /** The service is given this list and plays its track at index (-1: the current one, or resumes). */
    private void playTrack(int index) {
        if (audioService == null || playlist == null) {
            return;
        }
        // The list is set first, so TRACK_INDEX in the play intent refers to this list's tracks.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        // Only play, pause, prev and next are registered, so any id that is not play or pause is
        // treated as next.
        int id = view.getId();
        if (id == R.id.play) {
            // With no list, -1 is passed, but playTrack returns at its null check, so nothing is
            // sent to the service.
            playTrack(playlist != null ? playlist.getCurrentIndex() : -1);
        } else if (isCurrentPlaylist()) {
            // Pause, previous and next act on the service only while it plays this list.
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu is offered only for a row whose item exists in the current list.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info; the item id is the track's index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row index stored by onCreateItemContextMenu, so the track is looked
        // up again from the same list; group 6 keeps other menus' items out.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() == 6 && item != null) {
            // Dialog 3 shows while the lookup runs; onPrepareDialog starts it for pendingItem.
            pendingItem = item;
            // The first showDialog(3) creates the spinner through onCreateDialog. Every
            // showDialog(3) then runs onPrepareDialog, which starts the lookup.
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // This screen offers Stop, and Refresh for an expandable list.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        if (playlistExpandable) {
            // Kept so startRefreshProgress and stopRefreshProgress can expand and collapse its
            // action view later.
            refreshItem = menu.findItem(R.id.refresh);
            // An expansion asked for before the menu existed starts its spinner now.
            if (startProgressOnReady) {
                startRefreshProgress();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always expands, whatever the age of the saved file.
            expandPlaylist();
            return true;
        } else if (item.getItemId() == R.id.stop && audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startRefreshProgress() {
        // Without a menu yet, onCreateOptionsMenu starts the spinner.
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows progress; collapseActionView in
            // stopRefreshProgress ends it.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            // Deferred: onCreateOptionsMenu sees the flag and starts the spinner once refreshItem
            // exists.
            startProgressOnReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu, so a menu built later shows no spinner for finished work.
        startProgressOnReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Track info; onPrepareDialog fills trackInfoView.
                // Inflated once per created dialog and kept in trackInfoView, so later showings
                // refill the same views rather than inflating again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Any dismissal, by OK or by cancelling, clears the flag, so
                                // onPrepareDialog no longer refills the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the lookups report no progress.
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the lookup, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        // Clearing pendingItem stops a saved bundle from restarting a lookup the
                        // user cancelled.
                        pendingItem = null;
                        // removeDialog, not just dismiss: the managed dialog is dropped, so it is
                        // not restored with the screen and the next showDialog(3) builds it anew.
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
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true; the fields were set by whichever
        // listener or runnable asked for it.
        if (id == 2 && showingTrackInfo) {
            updateTrackInfoText(this);
        } else if (id == 3) {
            // Every showing of dialog 3 starts a lookup, including the one restored after a
            // restart, so pendingItem must be set whenever dialog 3 is shown.
            lookUpTrackInfo();
        }
    }

    /**
     * Starts the lookup of pendingItem's info: a live stream's status page, an asset's or a
     * file's tags. A stream whose page failed before, and a failure to start, are posted.
     */
    private void lookUpTrackInfo() {
        AudioItem item = pendingItem;
        if (item == null) {
            // Posted rather than run here, so removeDialog(3) is not called while dialog 3 is
            // still being prepared.
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.kind.isLiveStream()) {
            // A missing uri, or the uri whose page failed last, skips the download and shows the
            // item's own text through the fallback.
            if (item.uri != null && !item.uri.equals(lastFailedStreamUri)) {
                DownloadHelper loader = new DownloadHelper(new TrackInfoDownloadListener(this, item));
                // Stored before execute so that cancelling dialog 3, or onDestroy, can cancel the
                // download.
                trackInfoTask = loader;
                loader.execute(item.uri);
            } else {
                handler.post(new TrackInfoFallbackRunnable(this, item));
            }
        } else if (item.isAsset()) {
            // Asset uris are relative to the playlist's folder, when it has one.
            String folder = playlist != null ? playlist.folder : null;
            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; with a null or
            // empty folder it is just "a.mp3".
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
            try {
                // openFd throws when the asset is missing or cannot be opened as a plain
                // descriptor, and that lands in the catch below.
                AssetFileDescriptor assetFd = getAssets().openFd(path);
                AssetInfoLoader loader = new AssetInfoLoader(new TrackInfoLoadedListener(this, item));
                trackInfoTask = loader;
                // AssetInfoLoader closes the descriptor itself once the tags are read.
                loader.execute(assetFd);
            } catch (IOException e) {
                e.printStackTrace();
                // No task was started, so the pending item is cleared before the failure is
                // posted.
                pendingItem = null;
                handler.post(new TrackInfoErrorRunnable(this));
            }
        } else {
            // Any other track is handed to FileMetadataTask by its uri.
            FileMetadataTask loader = new FileMetadataTask(new TrackInfoLoadedListener(this, item));
            trackInfoTask = loader;
            loader.execute(item.uri);
        }
    }

    /**
     * A live stream's status page has been read, or LoadResult.empty() when it could not be: the
     * title gets the song playing, and the stream's figures fill the Shoutcast field.
     */
    static void showTrackInfo(Audio620210 activity, AudioItem item, LoadResult result) {
        // Static and given the screen, so the download listener can call it with the screen it was
        // made for.
        activity.removeDialog(3);
        clearPendingItem(activity);
        clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoShoutcast = "";
        // Compared by identity, so only the very object LoadResult.empty() returns counts as
        // empty; that case leaves title and Shoutcast at the item's title and "".
        if (result != LoadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            // With a song title the dialog shows the item's title, a blank line and then the song,
            // for example a station name above the song now playing.
            if (result.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
            }
            // Five lines: online or offline from streamStatus (any non-zero value counts as
            // online), then current and unique listeners, peak, maximum and bitrate.
            activity.trackInfoShoutcast = activity.getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineBreak
                    + activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak
                    + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak
                    + activity.getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak
                    + activity.getString(R.string.metadata_bitrate, result.bitrate);
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
        // Fills dialog 2 now if it already exists. On a first showing trackInfoView is still null,
        // and onPrepareDialog fills the dialog once it has been created.
        updateTrackInfoText(activity);
        // Set before showDialog, because onPrepareDialog fills dialog 2 only while this is true.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    /** The lookup has ended: no item is pending any more. */
    static void clearPendingItem(Audio620210 activity) {
        // Clearing it also means a save after this point restarts no lookup.
        activity.pendingItem = null;
    }

    /** The lookup task has ended, so closing dialog 3 has nothing left to cancel. */
    static void clearTrackInfoTask(Audio620210 activity) {
        // Cleared once the task has delivered, so a later cancel or onDestroy does not cancel a
        // finished task.
        activity.trackInfoTask = null;
    }

    /** Puts the track info fields in dialog 2's view, once the dialog has been made. */
    static void updateTrackInfoText(Audio620210 activity) {
        // Null until dialog 2 has been created for the first time.
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        // A null or empty title shows the track_has_no_title string instead.
        String title = activity.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
                ? title : activity.getString(R.string.track_has_no_title));
        showField(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showField(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showField(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showField(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showField(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.trackInfoDescription);
    }

    /** A field shows with its heading and line when it has text; all three are hidden otherwise. */
    private static void showField(View view, int headingId, int lineId, int textId, String text) {
        // For example, a year of "" hides the year heading, line and text together, while "1999"
        // shows all three.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be this app's ServiceBinder, and the service is reached
            // through its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service already plays this list, the screen switches to the service's copy,
            // whose current track and state are live.
            if (playlist != null && playlist.isSamePlaylist(servicePlaylist)) {
                // The service already plays this list: the screen shows the service's copy, with
                // its current track and state.
                playlist = servicePlaylist;
                ((PlaylistAdapter) trackList.getAdapter()).setPlaylist(servicePlaylist);
            } else if (playlist != null && (servicePlaylist == null || servicePlaylist.size() == 0)) {
                // Binding alone never starts playback.
                audioService.setPlaylist(playlist);
                // An idle service, with no list or an empty one, is given this list so that play
                // works at once.
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
            }
            // Runs after the list choice above, so the controls match the state the service is now
            // in.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBound stays true, so onStop still calls unbindService, which the binding
            // needs even after a disconnect.
            audioService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Must be built exactly as in onStart's filter.
            String manager = Audio620210_PlaylistManager.getActionPrefix() + "broadcast.";
            if ((manager + "PLAYLIST_LOADED").equals(action)) {
                // The manager's static current list holds what it loaded; a null list is ignored
                // by showPlaylist.
                showPlaylist(Audio620210_PlaylistManager.getCurrentPlaylist());
            } else if ((manager + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio620210_PlaylistManager.getCurrentPlaylist());
                // The list is shown first, then the spinner that expandPlaylist started is
                // stopped.
                stopRefreshProgress();
            } else if ((manager + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or a stale one: the feed is expanded anew.
                expandPlaylist();
            } else if ((manager + "ERROR").equals(action)) {
                // The list on screen stays; an expansion that failed stops its spinner.
                stopRefreshProgress();
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                // A service error is shown in the title only while the service plays this list.
                if (isCurrentPlaylist()) {
                    setTrackTitle(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                }
            } else if (!(manager + "PLAYLIST_SAVED").equals(action)) {
                // The service's state or track changed.
                updateControls();
            }
        }
    };

    /**
     * Made by lookUpTrackInfo for one live-stream download. It holds the screen and the item so
     * that the result can be shown for that item.
     */
    static final class TrackInfoDownloadListener implements DownloadHelper.DownloadListener {
        final Audio620210 activity;
        final AudioItem item;

        TrackInfoDownloadListener(Audio620210 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            // The load result is handed on together with the activity and item this listener was created
            // for.
            Audio620210.showTrackInfo(this.activity, this.item, result);
        }

        @Override
        public final void onStatus(String uri, int status) {
            // The uri is kept only for STATUS_UNREACHABLE and STATUS_BAD_HTML. Failures with any other
            // code leave lastFailedStreamUri unchanged.
            if(status == DownloadHelper.STATUS_UNREACHABLE || status == DownloadHelper.STATUS_BAD_HTML) {
                // The field is volatile, so this write is seen by the next lookUpTrackInfo on the
                // main thread, which then uses the fallback for the same uri.
                this.activity.lastFailedStreamUri = uri;
            }

        }
    }

    /**
     * Used for both asset and file lookups, which report through the same TrackInfoListener.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio620210 activity;
        final AudioItem item;

        TrackInfoLoadedListener(Audio620210 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
            this.activity.removeDialog(3);
            // Clearing the pending item means a save after this point does not start the lookup
            // again.
            Audio620210.clearPendingItem(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            // A null info still shows the dialog, with blank artist, album and year.
            if(info != null) {
                this.activity.trackInfoArtist = info.artist;
                this.activity.trackInfoAlbum = info.album;
                this.activity.trackInfoYear = info.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }

            // The Shoutcast field is always blanked here, whatever the track info holds.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            // The text is rebuilt only after every field has been assigned.
            Audio620210.updateTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            // The task is cleared just before the dialog opens, after all fields are set.
            Audio620210.clearTrackInfoTask(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted by lookUpTrackInfo for a live stream with no uri, or one whose status page failed
     * last time.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        final Audio620210 activity;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio620210 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // This shows the dialog with only the item's title and description, with every other field
            // blank.
            this.activity.removeDialog(3);
            // No lookup runs on this path, so clearing both fields only drops what an earlier
            // lookup may have left.
            Audio620210.clearPendingItem(this.activity);
            // Unlike the TrackInfoListener path, the task is cleared before the fields are assigned.
            Audio620210.clearTrackInfoTask(this.activity);
            // The title is the item's own, with no song appended, unlike showTrackInfo.
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio620210.updateTrackInfoText(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Holds only the screen; lookUpTrackInfo posts it only after pendingItem is already null, so
     * this runnable leaves the lookup fields alone.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio620210 activity;

        TrackInfoErrorRunnable(Audio620210 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is dismissed before the failure toast, so it does not stay open.
            this.activity.removeDialog(3);
            // A long toast, and no info dialog follows.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
