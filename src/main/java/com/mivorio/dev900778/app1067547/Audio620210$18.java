package com.mivorio.dev900778.app1067547;

final class Audio620210$18 implements Runnable {
   final Audio620210 activity;
   final AudioItem item;

   Audio620210$18(Audio620210 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // This shows the dialog with only the item's title and description, with every other field
      // blank.
      this.activity.removeDialog(3);
      Audio620210.clearTrackInfo(this.activity);
      // Unlike the TrackInfoListener path, the dialog is prepared before the fields are assigned.
      Audio620210.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio620210.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
