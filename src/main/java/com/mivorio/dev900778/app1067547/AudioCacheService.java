/*
 * Keeps one audio cache map as the current one, downloads files into it, and has helper services
 * save, load and merge cache files, reporting every outcome as an in-process broadcast. Requests
 * come in through onStartCommand or through public methods on the bound instance. Work is handed
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their result
 * broadcasts come back to the four nested receivers registered in onCreate. The shared state is
 * currentCache and currentFilename, the savingFilename and loadingFilename markers that stop a
 * duplicate save or load, pendingLoadFilename for a load waiting on a save, and pendingDownloads
 * with activeDownloads, which keep the service in the foreground. Status changes move
 * lastChangeTime, and saves are skipped unless it is later than lastSaveTime.
 */
package com.mivorio.dev900778.app1067547;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistHolder {
    /**
     * Name of the cache file whose plain load is running, or empty when none is running; startLoad
     * refuses a second load of the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Name of the cache file whose save is running, or empty when none is running; startSave
     * refuses a duplicate, and LOAD_CACHE for this name is deferred through pendingLoadFilename.
     */
    private String savingFilename;
    /**
     * Wall-clock milliseconds of the last change to the current map, set by cacheListener and
     * after a load or merge; compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save was started; copied into lastSaveTime when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * The receiver fields are non-null only while registered; onCreate checks them so a receiver
     * is not registered twice, and onDestroy nulls them.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the saver's outcomes for the save named in savingFilename. Each outcome clears that
     * marker and then starts any load that LOAD_CACHE deferred because it targeted the file being
     * saved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev900778.app1067547.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
                // Only the most recently started save is tracked, so a result for a save whose
                // marker was replaced by a save of another name is ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save counts from when it started, so a change made while it ran is still
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    sendSaved(filename);
                    // Clearing the marker lets a later save of the same name start; it must happen
                    // before the deferred load so the two markers are consistent.
                    savingFilename = "";
                    // A load deferred by LOAD_CACHE runs now that the file it reads has been
                    // written.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        // startLoad clears this only when it actually starts a load; clearing here
                        // also covers the case where the same load was already running.
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev900778.app1067547.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev900778.app1067547.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes for two kinds of load: a merge load started by mergeCache
     * with MERGE_AND_DELETE set, and a plain load started by startLoad. The flag in each result
     * decides which bookkeeping applies.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.MERGE_AND_DELETE", false);
                    // For a merge, mergeLoaded folds the current map into the loaded one and
                    // adopts it; the change time moves only on success, so the next save writes
                    // the merged result.
                    if (merge) {
                        if (mergeLoaded(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // If the loader registered no map under this name, switchCache makes a
                        // fresh one; its own startLoad call is then skipped, because
                        // loadingFilename still holds this name until the next lines clear it.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // Mark it as not-found so it does not get re-queued.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.equals(loadingFilename) && !merge) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished under a cache file other than the current one. Keys are source URIs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev900778.app1067547.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before the bookkeeping; a cancelled
                    // PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }

                    // When the current map held an entry for the URI, FileDownloaderReceiver
                    // already removed the key and counted the download off; isPending is then
                    // false here and only the broadcast goes out, so each download is counted off
                    // once.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when empty, matching markPending, which creates
                            // it lazily.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        // The count is clamped at zero. When the last active download ends,
                        // pending changes are saved and the foreground notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev900778.app1067547.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev900778.app1067547.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress and results from FileDownloader. belongsToCurrent is true when the download
     * was started under the current cache file, because startDownload puts currentFilename into
     * the AUDIO_CACHE_FILENAME extra.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.AUDIO_CACHE_FILENAME");
            boolean belongsToCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI");
                // Events for a download from another cache file still update the current map when
                // it holds an entry for the same URI; otherwise they are ignored.
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent || currentCache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adds the URI to the pending set in case it is not there yet; the set ignores
                    // duplicates, so a download started by startDownload is not counted twice.
                    markPending(fromUri);
                    sendDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrent || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH");

                        // A finished download is marked retained and DOWNLOADED; the status change
                        // reaches cacheListener, which moves lastChangeTime, so the entry is saved
                        // later.
                        currentCache.setRetained(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }

                        // Whether to decrement is decided before the key leaves pendingDownloads,
                        // because isPending returns false once it is removed.
                        boolean decreaseActiveDownloads = belongsToCurrent;
                        if (!decreaseActiveDownloads) {
                            decreaseActiveDownloads = isPending(fromUri);
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Clients get the DOWNLOADED broadcast only after the map status has been
                        // set, so a client reading the cache on receipt sees the new state.
                        sendDownloaded(fromUri, toPath);

                        if (decreaseActiveDownloads)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is also recorded in that file
                    // by starting AudioCacheUpdater as a foreground service; this runs whether or
                    // not the current map held the entry.
                    if (!belongsToCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH");
                        String audioCacheFilename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.AUDIO_CACHE_FILENAME");

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev900778.app1067547.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // All extras of the result, including AUTOPLAY and AUTOPLAY_INTENT,
                            // are copied first and the three required ones are then set explicitly
                            // under the updater's keys.
                            updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.mivorio.dev900778.app1067547.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.mivorio.dev900778.app1067547.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev900778.app1067547.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the shared notification; it does not touch the map's
                // status.
                String fromUri = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (belongsToCurrent || currentCache.hasEntry(fromUri))) {
                    long current = intent.getLongExtra("com.mivorio.dev900778.app1067547.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev900778.app1067547.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH");
                    // The notification text is the last path segment: "/cache/a/b.mp3" gives
                    // "b.mp3", "c:\\x\\b.mp3" with no forward slash gives "b.mp3", and "b.mp3"
                    // stays as it is.
                    String name = "";
                    if (path != null) {
                        int sep = path.lastIndexOf('/');
                        if (sep < 0) {
                            sep = path.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            name = path.substring(sep + 1);
                        }
                        else {
                            name = path;
                        }
                    }

                    // The one shared builder is reused, so each update overwrites the previous
                    // text and progress, and notifying under the foreground id replaces the
                    // foreground notification in place.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) current, false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download begun under another cache file still comes off the count.
                    if (belongsToCurrent || currentCache.hasEntry(fromUri) || isPending(fromUri)) {
                        if (belongsToCurrent || currentCache.hasEntry(fromUri)) {
                            // The map status is set only when the download belongs to the current
                            // file or the map has the entry; a pending download from another file
                            // only leaves the count.
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        }

                        boolean decreaseActiveDownloads = belongsToCurrent;
                        if (!decreaseActiveDownloads) {
                            decreaseActiveDownloads = isPending(fromUri);
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decreaseActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // When the downloader supplies a message, it is broadcast in the ERROR_MESSAGE
                    // extra. Otherwise a generic error is sent.
                    if (belongsToCurrent || currentCache.hasEntry(fromUri) || isPending(fromUri)) {
                        if (belongsToCurrent || currentCache.hasEntry(fromUri)) {
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        }

                        // The decrement and pending cleanup below are the same as for CANCELLED
                        // and DOWNLOADED, decided before the key is removed.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev900778.app1067547.extra.FILE", fromUri);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            sendError();
                        }

                        boolean decreaseActiveDownloads = belongsToCurrent;
                        if (!decreaseActiveDownloads) {
                            decreaseActiveDownloads = isPending(fromUri);
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (decreaseActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * LocalBroadcastManager obtained in onCreate; every send method and receiver registration goes
     * through it, so broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Empty means no cache file has been selected; selectCache treats that case specially by
     * merging instead of saving first.
     */
    private String currentFilename = "";
    /**
     * A LOAD_CACHE request that waits for a save of the same file; empty when nothing is waiting.
     */
    private String pendingLoadFilename = "";
    /**
     * Given to each map this service adopts, so deletions the map performs are reported as DELETED
     * or as an error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteFinished(String fromUri, String path, boolean success) {
            if (success) {
                sendDeleted(fromUri, path);
            }
            else {
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The working map. It is replaced by switchCache and mergeLoaded and set to null in onDestroy,
     * which is why the public methods check it for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs of downloads started and not yet finished; created by markPending and reset to
     * null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the service in the foreground: raised by showForeground, lowered
     * by the receivers and never left below zero.
     */
    private int activeDownloads;

    public AudioCacheService() {
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind; it holds this service so clients can call the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; the id "audio_cache" must match the one
        // used by getNotificationBuilder. The channel is low importance and hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map that is missing or the EMPTY instance is replaced, so the receivers and public
        // methods have a real map to write into.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Connects the map's status changes to lastChangeTime, the STATUS_CHANGE broadcast and the
        // optional listener.
        currentCache.statusListener = cacheListener;

        // Each receiver is created and registered only once per instance; its filter lists exactly
        // the actions its onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev900778.app1067547.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev900778.app1067547.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev900778.app1067547.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev900778.app1067547.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // The save and load markers are reset whenever their receiver is registered, since a
            // result for an older operation could not be matched anyway.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev900778.app1067547.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev900778.app1067547.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev900778.app1067547.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev900778.app1067547.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing here beyond starting the
        // service; the other actions map to the save, load, download and delete methods.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev900778.app1067547.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev900778.app1067547.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if none is selected
            // either, startSave ignores the empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges reports a change
            // after the last completed save.
            boolean changesOnly = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.ONLY_IF_CHANGED", false);
            if (!changesOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev900778.app1067547.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // A load of the file being saved waits for the save to end.
            if (filename != null && filename.equals(savingFilename)) {
                pendingLoadFilename = filename;
            } else {
                startLoad(filename);
            }
        }
        else if (action.equals("com.mivorio.dev900778.app1067547.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev900778.app1067547.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE only decides whether an existing cached file is reused; AUTOPLAY and the
            // optional PendingIntent travel with the download.
            String uri = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, pi);
        }
        else if (action.equals("com.mivorio.dev900778.app1067547.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI");

            deleteCached(uri);
        }

        // START_NOT_STICKY: if the process is killed, Android does not recreate the service unless
        // start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each started download raises the count; startForeground with the same id replaces the
     * notification when one is already showing.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the current map to the current file only when a change came after the last completed
     * save; used when the last download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, currentCache);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Publishes the map in the static table under the filename, then starts the saver with only
     * the name. Nothing happens for an empty name or a null map; a request for a file already
     * being saved is dropped, not queued.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCache(filename, cache);

                    intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILENAME", filename);
                    savingFilename = filename;
                    // The start time is taken here and used as lastSaveTime on SAVED, so any
                    // change made during the save remains unsaved.
                    saveStartTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts a plain load; the loader's result comes back to AudioCacheLoaderReceiver. A second
     * request for the name already loading does nothing.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILENAME", filename);
                loadingFilename = filename;

                startService(intent);

                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Static table from cache filename to map, shared with the saver and loader; created lazily as
     * a ConcurrentHashMap because other components read and write it.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * For every status change in the adopted map: records the time, broadcasts STATUS_CHANGE with
     * the status name, then forwards to listener if one is set.
     */
    private StatusCallback cacheListener =
            new StatusCallback() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            sendChanged(fromUri, status);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * A null map removes the name's entry; a null or empty name is ignored before the table is
     * even created.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been published.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }

        return cache;
    }

    /**
     * Asks the loader to read another cache file and merge it into the current one. The filename
     * must be non-null; the current file and names marked not-found are skipped.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Runs when a merge load finishes. The loaded map from the static table becomes the current
     * map with the old current entries merged into it, is republished under currentFilename, and
     * the source file is deleted, marked not-found and dropped from the table. Returns false if no
     * map was loaded or the name is the current file.
     */
    private boolean mergeLoaded(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusListener = cacheListener;
                // Merging is skipped when the loaded map is already the current one, so a map is
                // never merged into itself.
                if (cache != currentCache && currentCache != null) {
                    cache.merge(currentCache);
                }
                currentCache = cache;
                // The merged map now stands under the current file's name, so the next save writes
                // it there rather than to the merged source.
                putCache(currentFilename, currentCache);

                File file = getFileStreamPath(filename);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            // The result of deleting the merged file is ignored.
                        }
                    }).execute(absolutePath);
                }
                // Marked even before the delete finishes, so mergeCache never loads this source
                // again.
                markNotFound(this, filename);
                if (caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Publishes and saves the current map under its own name before selectCache replaces it.
     */
    private void persistCurrent() {
        putCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Makes filename the current file. With no map for it in the table, a fresh empty map is
     * registered and a load is started to fill it; otherwise the existing map is adopted, merging
     * the current entries into it only when merge is true.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {

            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheListener;
            putCache(filename, currentCache);

            startLoad(filename);
        }
        else {
            // We should make sure the listeners are added back to this cache.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheListener;

            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }

            currentCache = cache;
        }
        // Set in both branches; the loader's result arrives later through a broadcast, by which
        // time this name matches and AudioCacheLoaderReceiver accepts it.
        currentFilename = filename;
    }

    /**
     * Selecting the current file does nothing. When no file was selected yet, the entries gathered
     * so far are merged into the new file's map; otherwise the current map is saved first and the
     * new map replaces it without merging. filename must be non-null.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                persistCurrent();
            }

            switchCache(filename, false);
        }
    }

    /**
     * Reads the not-found flag from the "AudioCacheService" preferences; for file "lists.dat" the
     * key is "notfound_lists.dat". An empty name gives false.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Stores the flag under the same key; apply writes it in the background, so a read right after
     * already sees it in memory.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * For example, a save started at 4000 that completes sets lastSaveTime to 4000; a change at
     * 4500 made during the save gives 4500 > 4000, so the map is still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; adding an existing key leaves it unchanged.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * A null key or a missing set gives false.
     */
    final boolean isPending(String key) {
        boolean result = false;

        if (pendingDownloads != null && key != null) {
            result = pendingDownloads.contains(key);
        }

        return result;
    }

    /**
     * Downloads with no overwrite and no autoplay; returns the same result as startDownload.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * One builder is created on first use and then mutated by each caller, so callers set their
     * own content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started; returns false when there is no map, the URI is empty, or caching is disabled.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file exists is reported as READY and
            // ALREADY_IN_CACHE and fires autoplay at once; an entry whose file is gone falls
            // through and downloads again.
            if (!overwrite && currentCache.contains(fromUri)) {
                String path = currentCache.getFilePath(fromUri);

                File alreadyCachedFile = new File(path);
                if (alreadyCachedFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    sendAlreadyCached(fromUri, path);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException exc) {
                        }
                    }
                    return true;
                }
            }

            if (CacheSettings.isCacheEnabled()) {
                // The QUEUED status goes through cacheListener, so clients see the entry before
                // the download starts.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                new File(currentCache.getDirectory()).mkdirs();
                // The temporary path is stored as the entry's path, and TO_PATH is read back from
                // the map after that.
                String tempPath = currentCache.createTempPath(fromUri);
                currentCache.setPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY", autoplay);
                // The download carries the current file's name, which FileDownloaderReceiver
                // compares against the current file when results arrive.
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev900778.app1067547.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets OVERWRITE false; the caller's overwrite flag only
                // decides whether the existing-file check above is made.
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable, so the downloader can
                // refuse them.
                ArrayList<String> errorTypes = new ArrayList<>();
                errorTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev900778.app1067547.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);

                // Only a download really started counts as active; the receivers take it off
                // again when it ends.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForeground(notification);

                startService(intent);

                // The URI joins the pending set, so a repeated request for it returns true at the
                // top without starting another download.
                markPending(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a cancel request; the outcome comes back as the
     * downloader's CANCELLED broadcast, which settles the count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            boolean queuedOrDownloading = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
            if (queuedOrDownloading) {
                Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev900778.app1067547.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * The return value says whether the map contains the URI, not whether the file was deleted;
     * the outcome comes later as DELETED or as an error message. Caching must be enabled.
     */
    public final boolean deleteCached(final String fromUri) {
        boolean result = false;

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                result = currentCache.contains(fromUri);
                if (result) {
                    final String path = currentCache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    // On success the entry is no longer retained and goes back to
                                    // READY, after which DELETED is broadcast with the path.
                                    if (result) {
                                        currentCache.setRetained(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        sendDeleted(fromUri, path);
                                    }
                                    else {
                                        sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        }
                        else {
                            // When the file is already gone, the entry is reset the same way, but
                            // only the status change is broadcast, not DELETED.
                            currentCache.setRetained(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * This and the accessors below fall back to an empty value ("", CacheItem.empty(), false) or
     * do nothing when there is no map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if (currentCache != null) {
            dir = currentCache.getDirectory();
        }
        return dir;
    }

    public final CacheItem getCacheItem(String fromUri) {
        CacheItem item = CacheItem.empty();
        if (currentCache != null) {
            item = currentCache.getItem(fromUri);
        }
        return item;
    }

    public final boolean hasEntry(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasEntry(fromUri);
        }
        return result;
    }

    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.contains(fromUri);
        }
        return result;
    }

    public final void setRetained(String fromUri, boolean retain) {
        if (currentCache != null) {
            currentCache.setRetained(fromUri, retain);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getFilePath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getFilePath(fromUri);
        }
        return path;
    }

    /**
     * A cache entry's stored file path as a file that can be checked; a path relative to the
     * cache folder is resolved against it.
     */
    public final String resolvePath(String path) {
        File file = new File(path);
        // For example, a cache folder of "/data/app/cache" and the path "a.mp3" give
        // "/data/app/cache/a.mp3"; an absolute path is returned unchanged.
        return file.isAbsolute() ? path : new File(getCacheDirectory(), path).getPath();
    }

    public final String getTempPath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getTempPath(fromUri);
        }
        return path;
    }

    /**
     * Unregisters all receivers, saves pending changes, then detaches and drops the map. The save
     * must come before the map is cleared, because saveIfChanged reads currentCache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver's result receiver is already unregistered at this point, so this instance
        // never sees the result of this save.
        saveIfChanged();

        if (currentCache != null) {
            // The map may live on in the static table, so its listeners are detached to stop it
            // calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sent for each finished download, from either the downloader result or the updater result.
     */
    final void sendDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void sendAlreadyCached(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name and the URI under FILE.
     */
    private void sendChanged(String fromUri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file or a successful merge.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads; listeners tell them apart only by the
     * filename.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, unlike sendErrorMessage, which names the URI and
     * carries a message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void sendErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev900778.app1067547.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev900778.app1067547.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Optional second receiver of status changes; cacheListener forwards each change to it when it
     * is set.
     */
    private StatusCallback listener;
}
