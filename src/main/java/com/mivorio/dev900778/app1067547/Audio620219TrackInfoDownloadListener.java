/*
 * Forwards one Audio620219 download's callbacks to the activity: onLoaded hands the result to
 * showTrackInfo, and onStatus stores the uri of a failed stream in lastFailedStreamUri; other
 * statuses are ignored.
 */
package com.mivorio.dev900778.app1067547;

final class Audio620219TrackInfoDownloadListener implements DownloadHelper.DownloadListener {
  final Audio620219 activity;
  /**
   * The item requested, kept so the result reaches showTrackInfo with it.
   */
  final AudioItem item;

  Audio620219TrackInfoDownloadListener(Audio620219 activity, AudioItem item) {
	this.activity = activity;
	this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result) {
	// The load result goes back to the activity together with the item it was requested for.
	this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onStatus(String uri, int status) {
	// Only an unreachable server or a bad 7.html keeps the uri in lastFailedStreamUri.
	if (status == DownloadHelper.STATUS_UNREACHABLE || status == DownloadHelper.STATUS_BAD_HTML)
	  this.activity.lastFailedStreamUri = uri; 
  }
}
