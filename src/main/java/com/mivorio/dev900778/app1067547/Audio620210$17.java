package com.mivorio.dev900778.app1067547;

final class Audio620210$17 implements TrackInfoListener {
   final Audio620210 activity;
   final AudioItem item;

   Audio620210$17(Audio620210 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
      this.activity.removeDialog(3);
      Audio620210.clearTrackInfo(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with blank artist, album and year.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is always blanked here, whatever the track info holds.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The text is rebuilt only after every field has been assigned.
      Audio620210.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      Audio620210.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
