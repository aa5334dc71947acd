/*
 * Runs in the background: resolves the status page against the stream URI, reads it whole and
 * parses it with LoadResult.parse. A failure records one of the STATUS codes in a field.
 * onPostExecute then runs on the main thread, reports that code through onStatus and hands
 * onLoaded a result, which is the shared empty one when nothing was read.
 */
package com.mivorio.dev900778.app1067547;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, the 7.html at the root of its server, and reads it into a
 * LoadResult.
 */
class DownloadHelper extends LoadTask<String, LoadResult> {
    /** The status page was not a 7.html. */
    static final int STATUS_BAD_HTML = -1;
    /** The server answered with an HTTP error. */
    static final int STATUS_HTTP_ERROR = -2;
    /** The server could not be reached. */
    static final int STATUS_UNREACHABLE = -3;

    /** Receives the result on the main thread, after any status of a failure. */
    interface DownloadListener {
        void onLoaded(LoadResult result);

        /** The lookup of the stream at uri failed with one of the STATUS codes. */
        void onStatus(String uri, int status);
    }

    private final DownloadListener listener;
    private String uri;
    private int status;

    DownloadHelper(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        // uri and status are written here and read in onPostExecute, which AsyncTask runs after
        // this method returns.
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Shoutcast servers answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = STATUS_HTTP_ERROR;
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        body.write(buffer, 0, n);
                    }
                }
                LoadResult result = LoadResult.parse(body.toString("UTF-8"));
                if (result == null) {
                    status = STATUS_BAD_HTML;
                }
                return result;
            } finally {
                // Disconnect runs on every path, including the early return for a non-200 answer.
                connection.disconnect();
            }
        } catch (IOException e) {
            status = STATUS_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            // Status comes first, so the listener knows the lookup failed before it receives the
            // empty result; onLoaded is always called.
            listener.onStatus(uri, status);
            result = LoadResult.empty();
        }
        listener.onLoaded(result);
    }
}
