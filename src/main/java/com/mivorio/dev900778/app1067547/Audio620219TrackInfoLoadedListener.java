/*
 * Takes one Audio620219 track-info result and fills the activity's track fields: title and
 * description from the item, artist, album and year from the TrackInfo when there is one, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev900778.app1067547;

final class Audio620219TrackInfoLoadedListener implements TrackInfoListener {
  final Audio620219 activity;
  final AudioItem item;

  Audio620219TrackInfoLoadedListener(Audio620219 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	// Dialog 3 is removed before dialog 2 is shown with the collected track data.
	this.activity.removeDialog(3);
	this.activity.pendingItem = null;
	this.activity.trackTitle = this.item.title;
	// Without track info, artist, album and year are set to empty strings, so dialog 2 shows no
	// values left over from an earlier track.
	if (trackInfo != null) {
	  this.activity.trackArtist = trackInfo.artist;
	  this.activity.trackAlbum = trackInfo.album;
	  this.activity.trackYear = trackInfo.year;
	} else {
	  this.activity.trackArtist = "";
	  this.activity.trackAlbum = "";
	  this.activity.trackYear = "";
	} 
	// Shoutcast is always blanked on this path, whatever the TrackInfo holds.
	this.activity.trackShoutcast = "";
	this.activity.trackDescription = this.item.description;
	// This flag is set before showDialog(2) is called.
	this.activity.showingTrackInfo = true;
	// The task is forgotten only once its result has been used.
	this.activity.pendingTask = null;
	this.activity.showDialog(2);
  }
}
