/*
 * Copies a finished lookup into the owner's track fields and swaps dialog 3 for dialog 2. Title
 * and description always come from the AudioItem, while artist, album and year come from the
 * result. The shoutcast field is cleared on every call.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Shows the track info dialog once track info has been looked up.
 */
final class Audio620221TrackInfoLoadedListener implements TrackInfoListener {
    final Audio620221 owner;
    final AudioItem item;

    Audio620221TrackInfoLoadedListener(Audio620221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingItem();
        // The title is taken from the item, not from the lookup, so it is set even when trackInfo
        // is null.
        owner.trackTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The lookup is cancelled only after the fields and views are updated.
        // TrackInfoShowRunnable does this first instead.
        owner.cancelTrackInfoLoad();
        owner.showDialog(2);
    }
}
