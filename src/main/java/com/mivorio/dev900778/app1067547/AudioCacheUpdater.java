/*
 * Handles only SET_DOWNLOADED requests, taking the cache file name, track key and file path from
 * the extras. It uses the map registered under that name, or else reads the file, or else starts
 * an empty map. It then marks the entry retained and DOWNLOADED at that path and writes the whole
 * map back to the file. The outcome is broadcast as SAVED or ERROR with all of the request's
 * extras.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the track at KEY is
 * marked downloaded and kept at PATH, in the map registered under that name or else in the file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev900778.app1067547.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A new empty map is used when no file exists yet, so the first recorded download
                // creates the file.
                cache = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            cache.setPath(key, path);
            cache.setRetained(key, true);
            // setStatus runs last because it also trims. The key was just touched and sits at the
            // recent end, so it is never the entry evicted.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Written even when the map is the one AudioCacheService holds, so that map's file
            // ends up matching it.
            cache.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including key and path, so a receiver can see which
        // download was recorded.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
