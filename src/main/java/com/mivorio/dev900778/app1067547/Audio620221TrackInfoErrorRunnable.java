/*
 * Reports a failed track info lookup to the user by closing the owner's dialog 3 and showing the
 * unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

/**
 * Shows the error toast when track info can't be retrieved.
 */
final class Audio620221TrackInfoErrorRunnable implements Runnable {
    final Audio620221 owner;

    Audio620221TrackInfoErrorRunnable(Audio620221 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the toast shows. The track info fields stay unchanged.
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
