/*
 * Fills and opens the track info dialog once track details arrive: removes dialog 3, resets the
 * activity's info fields, copies the item's title and description, and clears the shoutcast field
 * before showing dialog 2.
 */
package com.mivorio.dev686881.app884088;

final class Audio457155TrackInfoCallback implements TrackInfoCallback {
   final Audio457155 audio;
   final AudioItem item;

   Audio457155TrackInfoCallback(Audio457155 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.clearInfoFields();
      this.audio.trackInfoTitle = this.item.title;
      // A null trackInfo still opens the dialog, with artist, album and year left empty.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.fillTrackInfoDialogFields();
      this.audio.showingTrackInfo = true;
      this.audio.setMenuEnablings();
      this.audio.showDialog(2);
   }
}
