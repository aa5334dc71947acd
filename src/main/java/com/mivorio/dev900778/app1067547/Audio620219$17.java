package com.mivorio.dev900778.app1067547;

final class Audio620219$17 implements TrackInfoListener {
  final Audio620219 activity;
  final AudioItem item;

  Audio620219$17(Audio620219 paramAudio620219, AudioItem paramAudioItem) {
	activity = paramAudio620219;
	item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
	// Dialog 3 is removed before dialog 2 is shown with the collected track data.
	this.activity.removeDialog(3);
	this.activity.pendingItem = null;
	this.activity.trackTitle = this.item.title;
	// Without track info, artist, album and year are set to empty strings, so dialog 2 shows no
	// values left over from an earlier track.
	if (paramTrackInfo != null) {
	  this.activity.trackArtist = paramTrackInfo.artist;
	  this.activity.trackAlbum = paramTrackInfo.album;
	  this.activity.trackYear = paramTrackInfo.year;
	} else {
	  this.activity.trackArtist = "";
	  this.activity.trackAlbum = "";
	  this.activity.trackYear = "";
	} 
	this.activity.trackShoutcast = "";
	this.activity.trackDescription = this.item.description;
	// This flag is set before showDialog(2) is called.
	this.activity.showingTrackInfo = true;
	this.activity.pendingTask = null;
	this.activity.showDialog(2);
  }
}
