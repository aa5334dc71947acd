/*
 * Shows an Audio620219 track's info from its item alone: run() removes dialog 3, clears the
 * pending item and task, fills title and description from the item and shows dialog 2.
 */
package com.mivorio.dev900778.app1067547;

final class Audio620219TrackInfoFallbackRunnable implements Runnable {
  final Audio620219 activity;
  final AudioItem item;

  Audio620219TrackInfoFallbackRunnable(Audio620219 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
  }
  
  @Override
  public final void run() {
	// This mirrors the no-track-info path in Audio620219TrackInfoLoadedListener, except that the
	// running task is cleared before the fields here.
	this.activity.removeDialog(3);
	this.activity.pendingItem = null;
	this.activity.pendingTask = null;
	this.activity.trackTitle = this.item.title;
	// The fields are cleared so dialog 2 shows nothing from an earlier track.
	this.activity.trackArtist = "";
	this.activity.trackAlbum = "";
	this.activity.trackYear = "";
	this.activity.trackShoutcast = "";
	this.activity.trackDescription = this.item.description;
	// The flag is raised before dialog 2 is shown, as on the other result paths.
	this.activity.showingTrackInfo = true;
	this.activity.showDialog(2);
  }
}
