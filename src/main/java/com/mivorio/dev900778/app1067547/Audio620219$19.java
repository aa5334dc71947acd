package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

final class Audio620219$19 implements Runnable {
  final Audio620219 activity;

  Audio620219$19(Audio620219 paramAudio620219) {
	activity = paramAudio620219;
  }
  
  @Override
  public final void run() {
	// Dialog 3 is removed before the toast is shown. Duration 1 is Toast.LENGTH_LONG.
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
