/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, then
 * reports each outcome to in-process listeners as a local broadcast. Callers start the service
 * with an action intent. It keeps the current playlist in a static field that is shared with other
 * classes and passed from one action to the next: a load replaces it, an expansion reads it and
 * replaces it, and a save writes it out. Each status change is also written to shared preferences,
 * so static helpers such as readStatus can check progress without binding to the service.
 */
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

public class Audio620221_PlaylistManager extends IntentService {
    private final String PREFS_NAME = "com.mivorio.dev900778.app1067547.Audio620221.PlaylistManager";
    private final String PLAYLIST_MANAGER_KEY = "com.mivorio.dev900778.app1067547.PlaylistManager.";
    private final String ACTION_PREFIX = "com.mivorio.dev900778.app1067547.Audio620221.PlaylistManager.";

    private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private final String KEY_FILENAME = PLAYLIST_MANAGER_KEY + "extra.FILENAME";
    private final String KEY_PLAYLIST_ID = PLAYLIST_MANAGER_KEY +"extra.PLAYLIST_ID";

    private final String KEY_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_KEY + "extra.MAX_AGE_MILLISECS";

    private final String KEY_FILES_RES_ID = PLAYLIST_MANAGER_KEY + "extra.FILES_RES_ID";
    private final String KEY_TITLES_RES_ID = PLAYLIST_MANAGER_KEY + "extra.TITLES_RES_ID";
    private final String KEY_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_KEY + "extra.DESCRIPTIONS_RES_ID";
    private final String KEY_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_KEY + "extra.TRACK_TYPES_RES_ID";
    private final String KEY_STATUS = PLAYLIST_MANAGER_KEY + "extra.STATUS";
    private final String KEY_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_KEY + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist playlist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these objects on the worker thread; both sides must see the current loader and
     * expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel request and checked by the worker between steps of LOAD
     * and EXPAND; nothing shown here sets it back to false.
     */
    private volatile boolean cancelled;

    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    public Audio620221_PlaylistManager() {
        super(Audio620221_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left running when status is SAVING, so only loads are marked
        // cancelled; any running or pending expansion is cancelled either way.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread rather than in the worker queue, because a
            // queued cancel would only run after the current load or expansion had finished; the
            // intent is still passed to super, and the worker then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Passing every intent, including cancel, to super is what queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(KEY_FILENAME);
                // With no max-age extra, one day applies; createLoadIntent passes 0, which turns
                // the staleness check off.
                final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading returns, because cancelling only sets a state on the
                // loader; a cancel that arrives mid-load turns the result into CANCELLED_LOADING
                // even if a playlist came back.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = loadedPlaylist;
                        response.putExtra(KEY_FILENAME, filename);
                        response.putExtra(KEY_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                }
                else {
                    Intent response = new Intent();
                    response.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(KEY_STATUS, status.name());
                    response.putExtra(KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion takes the current shared playlist as its input, so a LOAD or
                // setPlaylist must come before EXPAND.
                final Playlist sourcePlaylist = playlist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist resultPlaylist = null;
                // Kept so error broadcasts still name the playlist the request started from.
                String originalPlaylistId = sourcePlaylist.id;

                // The resource ids default to 0 when the extra is missing; the four arrays are
                // passed to the expander together.
                final int filesId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                final int typesId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // An empty filename turns saving off, while a null filename passes this check;
                // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if(this.expander != null) {
                            final String[] fileResources = resources.getStringArray(filesId);
                            final String[] titleResources = resources.getStringArray(titlesId);
                            final String[] descriptionResources = resources.getStringArray(descriptionsId);
                            final String[] typeResources = resources.getStringArray(typesId);

                            this.expander.title = sourcePlaylist.title;
                            this.expander.link = sourcePlaylist.link;
                            this.expander.source = sourcePlaylist.source;
                            this.expander.description = sourcePlaylist.description;
                            this.expander.author = sourcePlaylist.author;
                            this.expander.imageUrl = sourcePlaylist.imageUrl;
                            resultPlaylist = this.expander.expand(fileResources, titleResources, descriptionResources, typeResources).build();
                        }
                    }
                }

                // Also catches a cancel from onStartCommand or onDestroy that arrives while
                // expand() is running, so a late result is dropped instead of replacing the
                // playlist.
                if(this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before listeners get the broadcast, and the shared
                    // playlist is replaced only on success.
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    if (resultPlaylist != null) {
                        Intent response = new Intent();
                        response.setAction(ACTION_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = resultPlaylist;
                        response.putExtra(KEY_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(KEY_FILENAME);

                // Saves whatever the shared playlist holds; savePlaylist reports ERROR_SAVING if
                // it is null.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without error, is not cancelled and is fresh
     * enough; in every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // A new loader replaces any earlier one, so cancel and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasError()) {
                    final long ageMillis = currentTimeMillis - loader.timestamp;
                    // A positive limit makes a file stale if it is older than the limit or its
                    // timestamp lies in the future. Example: a limit of 86,400,000 ms and a
                    // timestamp 90,000,000 ms ago gives an age above the limit, so STALE and null.
                    // A limit of 0 or less accepts any age.
                    if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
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

        return loadedPlaylist;
    }

    /**
     * Reports ERROR_SAVING without touching the file when there is no playlist or no filename;
     * otherwise a new loader built around the playlist writes it out.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy and cancel see that a save is in progress.
            loader = new Playlist.PlaylistLoader(toSave);
        }

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every change is written through at once, so the stored value follows the field.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        putStatusPreference("STATUS", status);
    }

    private void putStatusPreference(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after a change on this
                // process already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The preference name and key must match
     * PREFS_NAME and the "STATUS" key used by putStatusPreference, and valueOf throws if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String status = "";
        PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev900778.app1067547.Audio620221.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusEnum = PlaylistStatus.valueOf(status);
        }

        return statusEnum;
    }

    /**
     * These checks read the stored status, so they report what the last running service instance
     * wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and extra keys are written out here and must stay equal to ACTION_LOAD,
     * KEY_FILENAME and KEY_MAX_AGE_MILLISECS; max age 0 means any cached file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent("com.mivorio.dev900778.app1067547.Audio620221.PlaylistManager.action.LOAD", null, context, Audio620221_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev900778.app1067547.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent response = new Intent();
        response.setAction(ACTION_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(response);
    }

    /**
     * Always carries the current status name, and adds the filename and playlist id only when they
     * are non-null, so listeners must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(KEY_STATUS, status.name());

        if(filename != null) {
            response.putExtra(KEY_FILENAME, filename);
        }

        if(playlistId != null) {
            response.putExtra(KEY_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(response);
    }

    /**
     * Must equal ACTION_PREFIX so callers can build matching action and broadcast names without an
     * instance.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev900778.app1067547.Audio620221.PlaylistManager.";
    }
}
