/*
 * Loads the cache file named by the EXTRA_FILENAME extra into a new AudioCacheMap and registers
 * that map with AudioCacheService under the same name. It reports the outcome as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast also echoes the file name
 * and the request's merge-and-delete flag, so a receiver can tell which request it answers.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map from its file in the app's storage and registers it with AudioCacheService
 * under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev900778.app1067547.";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // If readFrom throws, putCache is never reached and nothing is registered for this
                // name.
                AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // A request that carried no flag is echoed as false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
