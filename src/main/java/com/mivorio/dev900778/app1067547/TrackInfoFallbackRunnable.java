package com.mivorio.dev900778.app1067547;

/**
 * Shows track info from the audio item alone, with artist, album, year and shoutcast blank.
 * The pending lookup is cleared here before the fields and the flag are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio620179 activity;

    final AudioItem audioItem;

    TrackInfoFallbackRunnable(Audio620179 _activity, AudioItem _audioItem) {
        activity = _activity;
        audioItem = _audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        activity.pendingItem = null;
        activity.activeTask = null;

        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
