package com.mivorio.dev686881.app884088;

final class Audio457112TrackMetadataListener implements HtmlFetchTask.StatusListener {
	final Audio457112 audio;
	final AudioItem item;

	Audio457112TrackMetadataListener(Audio457112 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		audio.handleOnAudioUpdate(item, trackMetadata);
	}

	@Override
	public final void onStatus(String url, int statusCode) {
		// Only status codes -3 and -1 keep the page's URL on the activity; every other status
		// leaves the last saved URL unchanged.
		if ((statusCode == -3) || (statusCode == -1))
			audio.lastBadHtml = url;
	}
}
