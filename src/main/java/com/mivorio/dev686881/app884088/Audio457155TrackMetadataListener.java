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
   public final void onStatus(String html, int status) {
      // Only statuses -3 and -1 keep the fetched HTML on the activity.
      if(status == -3 || status == -1) {
         this.audio.lastHtml = html;
      }

   }
}
