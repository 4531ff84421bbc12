package com.mivorio.dev686881.app884088;

final class Audio457155TrackMetadataListener implements HtmlFetchTask.StatusListener {
   final Audio457155 audio;
   final AudioItem item;

   Audio457155TrackMetadataListener(Audio457155 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onStatus(String url, int status) {
      // Only statuses -3 and -1 record the url on the activity as the last bad page.
      if(status == -3 || status == -1) {
         this.audio.lastBadHtml = url;
      }

   }
}
