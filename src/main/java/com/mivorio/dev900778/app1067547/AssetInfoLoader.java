/*
 * Reads a packaged asset's tags in the background and gives them to a listener. doInBackground
 * points a MediaMetadataRetriever at the asset and reads the tags through
 * FileMetadataTask.readTags. onPostExecute then passes the result, or null after a runtime
 * failure, to the listener.
 */
package com.mivorio.dev900778.app1067547;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset.
 */
class AssetInfoLoader extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor opens the whole package
            // file; only the bytes in that range belong to this asset.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileMetadataTask.release(retriever);
            try {
                fds[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
