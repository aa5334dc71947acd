/*
 * Keeps only the owning screen, because reporting a failure needs no item. run touches dialogs and
 * shows a toast, so it has to run on the UI thread, as it does when posted through a Handler.
 */
package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast. No track info dialog is shown.
 */
final class Audio620205TrackInfoErrorRunnable implements Runnable {

    final Audio620205 owner;

    Audio620205TrackInfoErrorRunnable(Audio620205 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio620205.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
