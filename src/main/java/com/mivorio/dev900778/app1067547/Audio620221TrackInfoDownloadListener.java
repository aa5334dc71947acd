/*
 * Relays a download helper's two callbacks for one track to its Audio620221 owner. A finished load
 * goes to showTrackInfo together with the item this listener was built for. An unreachable or
 * bad-page status is stored on the owner as its last failed stream uri.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Passes loaded results on to the owner and keeps the uri of a stream whose status page is bad or
 * unreachable.
 */
final class Audio620221TrackInfoDownloadListener implements DownloadHelper.DownloadListener {
    final Audio620221 owner;
    final AudioItem item;

    Audio620221TrackInfoDownloadListener(Audio620221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onStatus(String uri, int status) {
        // Any other code is dropped silently. lastFailedStreamUri keeps only the latest matching
        // uri.
        if (status == DownloadHelper.STATUS_UNREACHABLE
                || status == DownloadHelper.STATUS_BAD_HTML) {
            owner.lastFailedStreamUri = uri;
        }
    }
}
