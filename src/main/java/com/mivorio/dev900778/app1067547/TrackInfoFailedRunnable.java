package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

class TrackInfoFailedRunnable implements Runnable
{
  final Audio620218 owner;

  TrackInfoFailedRunnable(Audio620218 owner)
  {
    this.owner = owner;
  }

  @Override
  public void run()
  {
    // Leaves every trackInfo field and showingTrackInfo untouched; only the progress dialog is removed.
    owner.removeDialog(Audio620218.ID_DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
