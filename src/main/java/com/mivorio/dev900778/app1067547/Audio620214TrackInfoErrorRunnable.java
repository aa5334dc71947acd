/*
 * Reports a failed track-info lookup on Audio620214: run() first removes the track-info progress
 * dialog, then shows a long toast with the unable-to-get-track-info text.
 */
package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

final class Audio620214TrackInfoErrorRunnable implements Runnable {
	private final Audio620214 owner;

	Audio620214TrackInfoErrorRunnable(Audio620214 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The progress dialog is removed before the toast, matching the success paths.
		owner.removeDialog(Audio620214.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
