/*
 * Shows an Audio620218 track's info from its AudioItem alone, with no lookup result: run() closes
 * the progress dialog, forgets the pending item and task, blanks the other fields and opens the
 * info dialog.
 */
package com.mivorio.dev900778.app1067547;

class Audio620218TrackInfoFallbackRunnable implements Runnable
{
  final Audio620218 owner;
  final AudioItem item;

  Audio620218TrackInfoFallbackRunnable(Audio620218 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public void run()
  {
    // Same result as Audio620218TrackInfoLoadedListener with a null TrackInfo. The difference is that
    // the running task is cleared before the fields are set rather than after.
    owner.removeDialog(Audio620218.ID_DIALOG_GETTING_TRACK_INFO);
    owner.pendingTrackInfoItem = null;
    owner.trackInfoTask = null;

    // Fallback using item data only
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio620218.ID_DIALOG_TRACK_INFO);
  }
}
