package com.mivorio.dev686881.app884088;

final class Audio457136TrackMetadataListener implements HtmlFetchTask.StatusListener {
    final Audio457136 this$0;
    final AudioItem val$current;

    Audio457136TrackMetadataListener(Audio457136 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$current = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$current, trackMetadata);
    }

    @Override
    public final void onStatus(String response, int errorCode) {
        // Only the response bodies for codes -3 and -1 are kept; other failures are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
