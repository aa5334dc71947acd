package com.mivorio.dev900778.app1067547;

final class Audio620210$16 implements DownloadHelper.DownloadListener {
   final Audio620210 activity;
   final AudioItem item;

   Audio620210$16(Audio620210 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      // The load result is handed on together with the activity and item this listener was created
      // for.
      Audio620210.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // The message is kept only for codes -3 and -1. Failures with any other code leave lastError
      // unchanged.
      if(code == -3 || code == -1) {
         this.activity.lastError = message;
      }

   }
}
