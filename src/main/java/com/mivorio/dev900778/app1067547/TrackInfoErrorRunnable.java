/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio620179 activity;

    TrackInfoErrorRunnable(Audio620179 _activity) {
        activity = _activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
