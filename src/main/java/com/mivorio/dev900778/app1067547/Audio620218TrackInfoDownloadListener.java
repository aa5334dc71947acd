/*
 * Passes one Audio620218 download's callbacks back to the screen: a loaded result goes to
 * showTrackInfo together with the item it was requested for, and onStatus records the uri of a
 * stream whose lookup failed.
 */
package com.mivorio.dev900778.app1067547;

class Audio620218TrackInfoDownloadListener implements DownloadHelper.DownloadListener
{
  final Audio620218 owner;
  final AudioItem item;

  Audio620218TrackInfoDownloadListener(Audio620218 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onLoaded(LoadResult result)
  {
    owner.showTrackInfo(item, result);
  }

  @Override
  public void onStatus(String uri, int error)
  {
    // Only these two error codes keep the uri; other codes leave lastFailedStreamUri as it was.
    if ((error == DownloadHelper.STATUS_UNREACHABLE) || (error == DownloadHelper.STATUS_BAD_HTML))
    {
      owner.lastFailedStreamUri = uri;
    }
  }
}
