package com.mivorio.dev900778.app1067547;

/**
 * Passes loaded results on to the owner and keeps the message of error codes -3 and -1.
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
    public void onStatus(String errorMessage, int errorCode) {
        // Any other code is dropped silently. lastBadHtml keeps only the latest matching message.
        if (errorCode == -3
                || errorCode == -1) {
            owner.lastBadHtml = errorMessage;
        }
    }
}
