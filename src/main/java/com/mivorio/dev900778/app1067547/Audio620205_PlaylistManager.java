package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a background thread,
 * reporting the outcome through local broadcasts and a persisted status.
 */

public class Audio620205_PlaylistManager extends IntentService {

    /** Loads or saves the playlist file of the current operation. */
    private volatile Playlist.PlaylistLoader loader;
    /** The playlist most recently loaded or expanded, also read by AudioService. */
    private static Playlist currentPlaylist;
    /**
     * Helper for broadcasting the PlaylistManager's results, eg whether loading or expanding succeeded.
     **/
    private LocalBroadcastManager broadcastManager;
    /** The expander of the current expand operation. */
    private volatile Playlist.PlaylistExpander expander;
    /** Set once a cancel request has been received. */
    private volatile boolean cancelled;
    /**
     * The status of the current operation, ie:
     * loading, expanding, saving, etc. Typically used to report the outcome of the operation.
     * It is persisted in SharedPreferences so that other components can query it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*package*/static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*package*/static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name is given to the worker thread that runs onHandleIntent; all queued intents run on
     * it one at a time.
     */
    public Audio620205_PlaylistManager() {
        super("Audio620205_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before any intent is handled; every broadcast method reads it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled even when it has not started yet, not only while it is
        // running.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles a cancel request immediately, before it reaches the background queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here on the main thread because onHandleIntent would only reach it
        // after the running operation. This is why loader, expander and cancelled are volatile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, but onHandleIntent has no
                // branch for ACTION_CANCEL, so it does nothing there.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

     /**
     * Runs on the background thread and performs the requested load, expand or save operation.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Each branch sets its status before broadcasting, because broadcastError and the
                // not-loaded broadcast copy the current status name into EXTRA_STATUS.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is rejected as ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand or from the loader or expander wins over any
                    // loaded result, and currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result reports why through the status name: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once so that the whole expansion works on one
                // instance, even if setCurrentPlaylist replaces it meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving is asked for only with a non-empty filename. A null filename still
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
	                    // The tracks' files, titles, descriptions and types come from the given resource arrays.
                        if (playlistToExpand != null) {
	                        final Resources resources = getResources();
	                        if (resources != null) {
	                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
		                        if (expander != null) {
		                            String[] tracks_url = resources.getStringArray(fileResId);
		                            String[] titles = resources.getStringArray(titlesResId);
		                            String[] descriptions = resources.getStringArray(descriptionsResId);
		                            String[] trackTypes = resources.getStringArray(trackTypesResId);
		
		                            // The new expander takes its sources from the playlist being
		                            // expanded.
		                            expander.link = playlistToExpand.link;
		                            expander.title = playlistToExpand.title;
		                            expander.description = playlistToExpand.description;
		                            expander.imageUrl = playlistToExpand.imageUrl;
		                            expandedPlaylist = expander.expand(tracks_url, titles, descriptions, trackTypes).build();
		                        }
	                        }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
	                    }
		                // savePlaylist overwrites the EXPANDED status, so the persisted status
		                // ends as SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
		                    savePlaylist(expandedPlaylist, filename);
		                }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader field is replaced so that onDestroy and a cancel act on this operation's
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before fetch, so the fetch duration does not count toward the
                // file's age.
                long nowMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                // Only when fetch leaves the loader neither cancelled nor failed is the age
                // checked. Otherwise null is returned, with ERROR_LOADING for a failed read.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMilliSecs = nowMilliSecs - loader.timestamp;
                    // With maxAge 86400000 and a file modified 25 hours ago, the age is 90000000,
                    // which makes it STALE. A modification time in the future (negative age) is
                    // also STALE. A maxAge of zero or less skips the check.
                    if (maxAgeMillis > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A missing playlist or a null or empty filename fails before any loader is created.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so a cancel during the save targets this loader.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio620205_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // A successful save returns here. Only an IOException reaches the error path below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Assigns the {@link #status} to the given value and calls {@link #persistStatus} to store the value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted on every change so that other components can see progress
        // through readStatus.
        persistStatus(STATUS, status);
    }

    /**
     * This assigns to SharedPreferences so that the status can be read by other components.
     * @param value The value to store, which is converted to a String value (using its enumeration name).
     */
    private void persistStatus(final String propertyName, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                edit.putString(propertyName, value.name());
                // commit writes before returning, so the new status is stored before the next step
                // of the operation.
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted status of the PlaylistManager from the shared preferences.
     * @param context A context suitable for use with {@link android.content.Context#getSharedPreferences}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

	/**
	 * Returns true if the background Service is expanding the tracks.
	 */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted value, so it reports the last status that was set, not whether
        // the service is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the background Service is loading or expanding.
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the background Service is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620205_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so any cached file is parsed.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This is the action used to load the playlist file passed via the EXTRA_FILENAME parameter.
     * When loaded, the {@link AudioService} is notified via {@link AudioService#onPlaylistLoaded(Playlist)}.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.action.LOAD";
	/**
	 * Broadcast once the current playlist has been expanded.
	 */

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast once a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when no playlist could be loaded, eg because the cached file is stale.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast once a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * This broadcast is sent when a problem occurs.
	 */
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.broadcast.ERROR";

    /**
     * Action used to expand the current playlist.
     * When complete, the {@link AudioService} is notified via {@link AudioService#onPlaylistExpanded(Playlist)}.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.action.EXPAND";

    /**
     * Action used to save the current playlist with the passed EXTRA_FILENAME as the destination file.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.action.SAVE";

    /**
     * Action used to cancel any current operation.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.action.CANCEL";

	/**
	 * The playlist file to load or save; also returned with the broadcast intents.
	 * @see #BROADCAST_PLAYLIST_SAVED
	 */
    public static final String EXTRA_FILENAME = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME";

    /**
     * The id of the playlist, returned with the broadcast intents.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The name of the PlaylistManager's status, returned with the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.STATUS";

    /**
     * The maximum age, in milliseconds, of a cached playlist file before it is considered stale.
     * This only applies to {@link #ACTION_LOAD}; zero or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This is passed with an {@link #ACTION_EXPAND} intent and indicates the intent is to additionally save
     * the playlist after it has been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*package*/static final String EXTRA_FILES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILES_RES_ID";
    /*package*/static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TITLES_RES_ID";
    /*package*/static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /*package*/static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev900778.app1067547.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Returns the prefix shared by this service's action and broadcast names.
	 */
    public static String preferenceKeyPrefix() {
        // This equals PREFERENCES_NAME plus a dot. For example, ACTION_LOAD is this prefix
        // followed by "action.LOAD". The EXTRA_ keys use a different prefix.
        return "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager.";
    }

    private static final String PREFERENCES_NAME = "com.mivorio.dev900778.app1067547.Audio620205.PlaylistManager";

    /**
     * This is the single key under which the status enum name is stored.
     */
    private static final String STATUS = "STATUS";

    /**
     * Notifies that a playlist has been saved to local storage.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Notifies that a problem has occurred, along with the current status.
     * @param filename When the problem concerned loading or saving a file, this is the filename otherwise null.
     * @param playlistId The id of the playlist concerned, otherwise null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
