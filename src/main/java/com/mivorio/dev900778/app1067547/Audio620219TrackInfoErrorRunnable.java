/*
 * Reports a failed Audio620219 track-info lookup: run() removes the activity's dialog 3 and shows
 * a long toast saying the info could not be got.
 */
package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

final class Audio620219TrackInfoErrorRunnable implements Runnable {
  final Audio620219 activity;

  Audio620219TrackInfoErrorRunnable(Audio620219 activity) {
	this.activity = activity;
  }
  
  @Override
  public final void run() {
	// Dialog 3 is removed before the toast is shown.
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
