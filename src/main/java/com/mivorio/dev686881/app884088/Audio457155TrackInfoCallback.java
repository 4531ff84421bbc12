package com.mivorio.dev686881.app884088;

final class Audio457155TrackInfoCallback implements TrackInfoCallback {
   final Audio457155 this$0;
   final AudioItem item;

   Audio457155TrackInfoCallback(Audio457155 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is dismissed before dialog 2 shows the collected track details.
      this.this$0.removeDialog(3);
      this.this$0.clearInfoFields();
      this.this$0.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Always cleared; this path never fills the shoutcast field.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.fillTrackInfoDialogFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.setMenuEnablings();
      this.this$0.showDialog(2);
   }
}
