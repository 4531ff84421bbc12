package com.mivorio.dev686881.app884088;

// Receives the fetched metadata and the fetch status for an audio item
final class Audio457042TrackMetadataListener implements HtmlFetchTask.StatusListener {
	/**
	 * Status values -3 and -1 record the URL as the last bad page; all other statuses are ignored.
	 */
	final Audio457042 audio;
	final AudioItem item;
	Audio457042TrackMetadataListener(Audio457042 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata data) {
		audio.updateAudioItemMetadata(item, data);
	}

	@Override
	public final void onStatus(String url, int status) {
		switch (status) {
		// These two statuses share the error path.
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		}
	}

}
