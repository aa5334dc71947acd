package com.mivorio.dev900778.app1067547;

/**
 * Passes a download result for this item on to showTrackInfo.
 */
final class Audio620205TrackInfoDownloadListener implements DownloadHelper.DownloadListener {

    final Audio620205 owner;
    final AudioItem item;

    Audio620205TrackInfoDownloadListener(Audio620205 audio620205, AudioItem audioItem) {
        owner = audio620205;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
