package com.mivorio.dev900778.app1067547;

import android.widget.Toast;

final class Audio620210$19 implements Runnable {
   final Audio620210 activity;

   Audio620210$19(Audio620210 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is dismissed before the failure toast, so it does not stay open.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
