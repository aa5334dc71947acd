/*
 * Fills the owner's track-info fields once a track-info lookup finishes, then replaces the
 * progress dialog with the track-info dialog. A null TrackInfo leaves artist, album and year
 * empty, while title and description always come from the audio item, and the pending item and
 * task are cleared.
 */
package com.mivorio.dev900778.app1067547;

final class ShowTrackInfoListener implements TrackInfoListener {
	private final Audio620214 owner;
	private final AudioItem item;

	ShowTrackInfoListener(Audio620214 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio620214.DIALOG_GET_TRACK_INFO);
		owner.pendingItem = null;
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
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoShowing = true;
		owner.pendingTask = null;
		// Shown last, after every field is set.
		owner.showDialog(Audio620214.DIALOG_TRACK_INFO);
	}
}
