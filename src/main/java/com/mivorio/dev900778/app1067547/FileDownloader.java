/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. Cancel intents are handled on the
 * main thread in onStartCommand. They set the volatile cancelled flags on the service and on the
 * current ProgressReporter. All other intents are queued to onHandleIntent, which calls
 * downloadFile and then broadcasts the outcome. downloadFile holds a Wi-Fi lock while
 * HttpDownloader transfers the data and reports progress through ProgressReporter.
 * broadcastManager is set in onCreate, before any intent is handled.
 */
package com.mivorio.dev900778.app1067547;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloads on a background thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Timestamp of the request being handled, or 0 when that request had none; cancel requests
     * carrying an older timestamp are ignored.
     */
    private volatile long timestamp;
    /**
     * URI of the current download, matched against the URI in cancel requests.
     */
    private volatile String sourceUri;
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // The reporter is null until the first download starts.
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side always matches. Otherwise a cancel stamped 100 stops a
                    // download stamped 90, but a cancel stamped 80 leaves it running.
                    final boolean goodTimestamp = ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp));
                    // A cancel without a URI stops whatever is running. An empty URI never
                    // matches, and any other URI must equal the current source URI.
                    if (fromUri == null || ((fromUri.length() > 0) && fromUri.equals(sourceUri) && goodTimestamp)) {
                        cancelled = true;

                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }

                        // Reports the running download's URI rather than the one in the cancel
                        // intent, which may be null; the cancel intent's extras ride along.
                        broadcastCancelled(sourceUri, intent);
                        stopSelf();
                    }
                    // A cancel is handled here alone: queued, it would be taken for a download.
                    return START_NOT_STICKY;
                }
            }
        }

        // Download requests reach IntentService, which queues them for onHandleIntent one at a
        // time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so that onStartCommand can match later cancel requests against this
        // download.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((sourceUri == null) || (toPath == null)) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File destinationFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
            // The cancel flag wins even if the transfer finished. A null file means downloadFile
            // already broadcast an error, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (destinationFile != null) {
                broadcastDownloaded(sourceUri, destinationFile.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null when
     * either argument is null, or after an IOException has been reported. A failed filename guess
     * throws IllegalArgumentException out to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target, URLUtil.guessFileName derives a file name from the URI and
            // the file is placed inside that directory.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, filename);
            }

            // When overwriting is off and the file exists, the network is skipped and the existing
            // file is returned as the result.
            if (overwriteExisting || !toFile.exists()) {
                final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                final WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (lock != null) {
                        // With reference counting off, the one release below undoes the acquire
                        // whatever happens.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                            //Unable to lock the WiFi, but we'll continue without it.
                        }
                    }

                    // Announces the resolved absolute path before any bytes move.
                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
                    // Each download gets a fresh reporter built on a copy of the request intent.
                    progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                    // Carries over a cancel that arrived before this reporter existed, when
                    // onStartCommand had no reporter to flag.
                    progressReporter.cancelled = cancelled;
                    HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                    // Reached only if HttpDownloader.download returns without throwing
                    // IOException.
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Checks isHeld because acquire may have failed above.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }

        return result;
    }

    /**
     * Copies every extra of the request, then overrides the URI and adds the message. In
     * onHandleIntent the URI may be null here.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Unlike the error and cancel broadcasts, this one copies the request's extras through
            // getExtras().
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names plus extra keys. They are shared by requests and by every
     * outgoing broadcast, all of which are sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev900778.app1067547.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev900778.app1067547.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev900778.app1067547.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev900778.app1067547.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev900778.app1067547.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev900778.app1067547.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev900778.app1067547.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev900778.app1067547.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev900778.app1067547.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev900778.app1067547.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev900778.app1067547.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev900778.app1067547.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev900778.app1067547.extra.ERROR_MESSAGE";
    /**
     * Progress values travel as longs.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev900778.app1067547.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev900778.app1067547.extra.TOTAL_BYTES";

    /**
     * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    volatile ProgressReporter progressReporter;

    /**
     * Callback handed to HttpDownloader. It holds the total size that the downloader supplies and
     * turns each progress call into a PROGRESS broadcast.
     */
    final class ProgressReporter implements HttpDownloader.DownloadCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Set from the main thread while the worker thread reads it in onProgress.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never below 2097152. A total of 100,000,000 gives
            // 5,000,000. A total of 10,000,000 gives 500,000, so 2097152 is returned, as it is
            // when the total is still 0.
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast once cancelled, and the flag itself is returned to the
            // downloader.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * The progress values override any same-named extras copied from the request.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
