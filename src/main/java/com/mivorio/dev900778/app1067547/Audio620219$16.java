package com.mivorio.dev900778.app1067547;

final class Audio620219$16 implements DownloadHelper.DownloadListener {
  final Audio620219 activity;
  final AudioItem item;

  Audio620219$16(Audio620219 paramAudio620219, AudioItem paramAudioItem) {
	activity = paramAudio620219;
	item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(LoadResult paramLoadResult) {
	// The load result goes back to the activity together with the item it was requested for.
	this.activity.showTrackInfo(this.item, paramLoadResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt) {
	// Only codes -3 and -1 keep the string in lastBadHtml. All other codes are ignored.
	if (paramInt == -3 || paramInt == -1)
	  this.activity.lastBadHtml = paramString; 
  }
}
