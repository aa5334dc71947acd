/*
 * Relays download callbacks for one audio item to the Audio620179 activity: failing statuses
 * record the stream URI there, and a finished load hands the item and result to showTrackInfo.
 */
package com.mivorio.dev900778.app1067547;

final class TrackDownloadListener implements DownloadHelper.DownloadListener {

    final Audio620179 activity;

    final AudioItem audioItem;

    /**
     * Create a new download listener
     */
    TrackDownloadListener(Audio620179 _activity, AudioItem _audioItem) {
        activity = _activity;
        audioItem = _audioItem;
    }

    @Override
    public void onStatus(String uri,
            int status) {

        // Remember the stream reported with these codes
        if (status == DownloadHelper.STATUS_UNREACHABLE ||
            status == DownloadHelper.STATUS_BAD_HTML) {
            // Only the latest failing URI is kept; each new failure overwrites it.
            activity.lastFailedStreamUri = uri;
        }
    }

    @Override
    public void onLoaded(LoadResult loadResult) {

        activity.showTrackInfo(audioItem, loadResult);
    }
}
