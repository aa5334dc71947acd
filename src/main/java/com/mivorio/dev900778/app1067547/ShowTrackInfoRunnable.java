package com.mivorio.dev900778.app1067547;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio620214 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio620214 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same sequence as ShowTrackInfoListener without track info, except that
		// the running task is cleared before the fields are filled.
		owner.removeDialog(Audio620214.DIALOG_GET_TRACK_INFO);
		owner.pendingItem = null;
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoShowing = true;
		owner.showDialog(Audio620214.DIALOG_TRACK_INFO);
	}
}
