/*
 * Receives the end of a tag lookup for one item: onTrackInfo closes the owner's progress dialog,
 * fills the owner's info fields from the item and the tags, and opens the info dialog. A null
 * TrackInfo, such as AssetInfoLoader returns after a failure, blanks artist, album and year, and
 * the dialog is still shown. The Shoutcast field is always blanked, because tags carry no stream
 * figures.
 */
package com.mivorio.dev900778.app1067547;

final class Audio620205TrackInfoLoadedListener implements TrackInfoListener {

    final Audio620205 owner;
    final AudioItem item;

    Audio620205TrackInfoLoadedListener(Audio620205 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        owner.removeDialog(Audio620205.DIALOG_GETTING_TRACK_INFO);
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // showingTrackInfo is set before showDialog, so the flag is already true when the dialog
        // is prepared.
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(Audio620205.DIALOG_TRACK_INFO);
    }
}
