package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

final class Audio620214TrackInfoErrorRunnable implements Runnable {
	private final Audio620214 owner;

	Audio620214TrackInfoErrorRunnable(Audio620214 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog id 3 is removed before the toast, matching the success paths.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
