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
  public void onStatus(String html, int error)
  {
    // Only error codes -3 and -1 keep the HTML; other codes leave lastBadHtml as it was.
    if ((error == -3) || (error == -1))
    {
      owner.lastBadHtml = html;
    }
  }
}
