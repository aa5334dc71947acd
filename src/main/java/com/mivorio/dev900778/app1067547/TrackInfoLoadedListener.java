package com.mivorio.dev900778.app1067547;

/**
 * Replaces dialog 3 with dialog 2 once track info arrives.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio620179 activity;

    final AudioItem audioItem;

    TrackInfoLoadedListener(Audio620179 _activity, AudioItem _audioItem) {
        activity = _activity;
        audioItem = _audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {

        // Dismisses the dialog if it was showing
        // If it didn't appear then this will do nothing
        activity.removeDialog(3);

        // Fill in the track info
        activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year. Title and description always come from
        // audioItem, and shoutcast is always cleared.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Flag that we are showing the track info
        activity.showingTrackInfo = true;
        activity.activeTask = null;

        // Display it
        activity.showDialog(2);
    }
}
