package com.mivorio.dev686881.app884088;

final class Audio457155TrackMetadataListener implements HtmlFetchTask.StatusListener {
   final Audio457155 this$0;
   final AudioItem item;

   Audio457155TrackMetadataListener(Audio457155 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.item = audioItem;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.this$0.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onStatus(String html, int status) {
      // Only statuses -3 and -1 keep the fetched HTML on the activity.
      if(status == -3 || status == -1) {
         this.this$0.lastHtml = html;
      }

   }
}
