/*
 * Streams a URL's body into a file through an 8 KB buffer. The callback sets the report interval
 * and can stop the transfer at each report. A complete flag, set only after the last report,
 * decides in the finally block whether the file is kept or deleted.
 */
package com.mivorio.dev900778.app1067547;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting progress, and stops when told to.
 */
final class HttpDownloader {
    interface DownloadCallback {
        /** How many bytes pass between progress reports. */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Fails on an HTTP error or a response of an unacceptable type. A failed or stopped download
     * leaves no file behind.
     */
    static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are dropped before the check, so "audio/mpeg; charset=UTF-8" is compared
            // as audio/mpeg. A response without a type always passes.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(url + ": not audio but " + type);
            }
            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that value as is.
            callback.setTotalBytes(connection.getContentLength());
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With a chunk size of 65536 and full 8192-byte reads, a report goes out every
                    // eighth read; the chunk size is asked for anew each time.
                    if (done - reported >= callback.getChunkSize()) {
                        reported = done;
                        if (callback.onProgress(done)) {
                            // Stopping here leaves complete false, so the finally block deletes
                            // the partial file.
                            return;
                        }
                    }
                }
            }
            // A final report always follows the last byte, and returning true here discards even
            // the finished file.
            complete = !callback.onProgress(done);
        } finally {
            connection.disconnect();
            if (!complete) {
                dest.delete();
            }
        }
    }
}
