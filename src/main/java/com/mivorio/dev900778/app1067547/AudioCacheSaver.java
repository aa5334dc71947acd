/*
 * Saves one request at a time. It looks up the map that AudioCacheService holds under the
 * EXTRA_FILENAME name and writes it with writeTo to the same-named file in private storage. The
 * result is broadcast as SAVED, CANCELLED or ERROR along with the file name. onCreate's
 * startForeground and onDestroy's stopForeground bracket the whole queue of requests, not each
 * one.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's storage. Started in the foreground, so it shows the cache's notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev900778.app1067547.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null) {
            // With no registered map there is nothing to write, so the file on disk is left as it
            // was.
            result = "CANCELLED";
        } else {
            try {
                cache.writeTo(getFileStreamPath(filename));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification shown in onCreate.
        stopForeground(true);
        super.onDestroy();
    }

    /** The notification that the cache's helper services show in the foreground. */
    static android.app.Notification notification(Context context) {
        // AudioCacheUpdater shows this notification under the same id, so the two services share
        // one notification rather than stacking two.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }
}
