/*
 * Opens the track info dialog using only the item's own title and description, leaving artist,
 * album, year and shoutcast empty; unlike the callback, it updates menu enablings before setting
 * the fields rather than after.
 */
package com.mivorio.dev686881.app884088;

final class Audio457155TrackInfoRunnable implements Runnable {
   final Audio457155 audio;
   final AudioItem item;

   Audio457155TrackInfoRunnable(Audio457155 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearInfoFields();
      this.audio.setMenuEnablings();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.fillTrackInfoDialogFields();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
