package com.mivorio.dev900778.app1067547;

final class Audio620219$18 implements Runnable {
  final Audio620219 activity;
  final AudioItem item;

  Audio620219$18(Audio620219 paramAudio620219, AudioItem paramAudioItem) {
	activity = paramAudio620219;
	item = paramAudioItem;
  }
  
  @Override
  public final void run() {
	// This mirrors the no-track-info path in Audio620219$17, except that controls are disabled
	// before setData here.
	this.activity.removeDialog(3);
	this.activity.enterLandscapeIfPhone();
	this.activity.disableAllControlsDuringAutoHide();
	this.activity.lastTrackTitle = this.item.title;
	// The fields are cleared so setData shows nothing from an earlier track.
	this.activity.lastTrackArtist = "";
	this.activity.lastTrackAlbum = "";
	this.activity.lastTrackYear = "";
	this.activity.lastTrackShoutcast = "";
	this.activity.lastTrackDescription = this.item.description;
	this.activity.setData();
	this.activity.isShowingTrackInfo = true;
	this.activity.showDialog(2);
  }
}
