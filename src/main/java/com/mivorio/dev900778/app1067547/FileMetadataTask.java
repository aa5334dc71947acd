/*
 * Opens the source with MediaMetadataRetriever in the background, copies artist, album and year
 * into a TrackInfo and always releases the retriever. The listener gets the info, or null when the
 * source can't be opened.
 */
package com.mivorio.dev900778.app1067547;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the device or on a web server.
 */
class FileMetadataTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https go through the header overload, here with no headers; anything
            // else is treated as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Each field is null when its tag is absent.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Release failures are swallowed so they can't replace the result already returned.
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
