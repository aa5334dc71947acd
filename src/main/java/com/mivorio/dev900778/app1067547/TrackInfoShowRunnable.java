/*
 * Shows the owner's track info from the item alone, blanking artist, album, year and shoutcast,
 * then refreshes the views and opens the dialog.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoShowRunnable implements Runnable {
    final Audio620221 owner;
    final AudioItem item;

    TrackInfoShowRunnable(Audio620221 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // The pending item and track-info load are cleared before the fields are written.
        owner.removeDialog(3);
        owner.clearPendingItem();
        owner.cancelTrackInfoLoad();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
