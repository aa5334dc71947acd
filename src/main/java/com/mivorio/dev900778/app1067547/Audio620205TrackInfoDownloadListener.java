/*
 * Receives the result of a stream status-page download for one item. A loaded result goes to the
 * owner's showTrackInfo. An unreachable or bad-page status stores the uri in the owner's
 * lastFailedStreamUri, and every other status leaves it alone.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Passes a download result for this item on to showTrackInfo.
 */
final class Audio620205TrackInfoDownloadListener implements DownloadHelper.DownloadListener {

    final Audio620205 owner;
    final AudioItem item;

    Audio620205TrackInfoDownloadListener(Audio620205 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onStatus(String uri, int status) {
        // Only STATUS_UNREACHABLE and STATUS_BAD_HTML keep the uri in lastFailedStreamUri.
        if (status == DownloadHelper.STATUS_UNREACHABLE || status == DownloadHelper.STATUS_BAD_HTML)
            owner.lastFailedStreamUri = uri;
    }
}
