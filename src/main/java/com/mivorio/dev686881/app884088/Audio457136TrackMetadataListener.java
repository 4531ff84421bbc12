/*
 * Receives fetch results for one item: metadata goes to the activity's showTrackInfo together with
 * that item, and URLs that fail with the listed codes are stored in lastBadHtml.
 */
package com.mivorio.dev686881.app884088;

final class Audio457136TrackMetadataListener implements HtmlFetchTask.StatusListener {
    final Audio457136 audio;
    final AudioItem item;

    Audio457136TrackMetadataListener(Audio457136 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onStatus(String url, int errorCode) {
        // Only the URLs for codes -3 and -1 are kept; other failures are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = url;
        }
    }
}
