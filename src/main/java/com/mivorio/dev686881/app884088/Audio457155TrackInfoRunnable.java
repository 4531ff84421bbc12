package com.mivorio.dev686881.app884088;

final class Audio457155TrackInfoRunnable implements Runnable {
   final Audio457155 this$0;
   final AudioItem item;

   Audio457155TrackInfoRunnable(Audio457155 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearInfoFields();
      this.this$0.setMenuEnablings();
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.fillTrackInfoDialogFields();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
