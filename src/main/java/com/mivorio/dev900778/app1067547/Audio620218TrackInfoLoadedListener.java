/*
 * Takes one Audio620218 track-info result and fills the owner's display fields: title and
 * description from the item, artist, album and year from the TrackInfo, then swaps the progress
 * dialog for the info dialog.
 */
package com.mivorio.dev900778.app1067547;

class Audio620218TrackInfoLoadedListener implements TrackInfoListener
{
  final Audio620218 owner;
  final AudioItem item;

  Audio620218TrackInfoLoadedListener(Audio620218 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(Audio620218.ID_DIALOG_GETTING_TRACK_INFO);
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // With no TrackInfo the fields are blanked, so values from an earlier track do not show.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    // The finished task is forgotten only after the fields are set, just before the dialog opens.
    owner.trackInfoTask = null;
    owner.showDialog(Audio620218.ID_DIALOG_TRACK_INFO);
  }
}
