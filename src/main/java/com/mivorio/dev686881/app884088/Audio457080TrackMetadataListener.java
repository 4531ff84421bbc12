package com.mivorio.dev686881.app884088;

final class Audio457080TrackMetadataListener implements HtmlFetchTask.StatusListener {
	final Audio457080 this$0;
	final AudioItem val$item;

	Audio457080TrackMetadataListener(Audio457080 paramAudio457080, AudioItem paramAudioItem) {
		this.this$0 = paramAudio457080;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		this.this$0.showTrackInfo(this.val$item, trackMetadata);
	}

	@Override
	public final void onStatus(String badResultHtml, int statusCode) {
		// Only status codes -3 and -1 keep the returned HTML on the activity; every other status
		// leaves the last saved HTML unchanged.
		if ((statusCode == -3) || (statusCode == -1))
			this.this$0.lastBadHtml = badResultHtml;
	}
}
