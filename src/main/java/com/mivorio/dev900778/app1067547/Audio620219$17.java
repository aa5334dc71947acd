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
	this.activity.enterLandscapeIfPhone();
	this.activity.lastTrackTitle = this.item.title;
	// Without track info, artist, album and year are set to empty strings, so setData shows no
	// values left over from an earlier track.
	if (paramTrackInfo != null) {
	  this.activity.lastTrackArtist = paramTrackInfo.artist;
	  this.activity.lastTrackAlbum = paramTrackInfo.album;
	  this.activity.lastTrackYear = paramTrackInfo.year;
	} else {
	  this.activity.lastTrackArtist = "";
	  this.activity.lastTrackAlbum = "";
	  this.activity.lastTrackYear = "";
	} 
	this.activity.lastTrackShoutcast = "";
	this.activity.lastTrackDescription = this.item.description;
	this.activity.setData();
	// This flag is set before showDialog(2) is called.
	this.activity.isShowingTrackInfo = true;
	this.activity.disableAllControlsDuringAutoHide();
	this.activity.showDialog(2);
  }
}
