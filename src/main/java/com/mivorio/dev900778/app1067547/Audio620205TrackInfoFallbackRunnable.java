/*
 * Used for a track whose info is not looked up. run closes the progress dialog and clears the
 * owner's pending item and lookup task, so nothing is left to cancel. It then fills the owner's
 * info fields from the item alone and sets showingTrackInfo before asking for the info dialog.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are blanked.
 */
final class Audio620205TrackInfoFallbackRunnable implements Runnable {

    final Audio620205 owner;
    final AudioItem item;

    Audio620205TrackInfoFallbackRunnable(Audio620205 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio620205.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTrackItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio620205.DIALOG_TRACK_INFO);
    }
}
