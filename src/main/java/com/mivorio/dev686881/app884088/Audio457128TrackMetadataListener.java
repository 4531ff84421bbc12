/*
 * Passes an HtmlFetchTask's results to an Audio457128: metadata goes to applyTrackItem with the
 * stored item, and a status of -1 or -3 stores the URL in lastBadHtml, replacing any earlier one.
 */
package com.mivorio.dev686881.app884088;

final class Audio457128TrackMetadataListener implements HtmlFetchTask.StatusListener {
	final Audio457128 audio;
	final AudioItem item;

	Audio457128TrackMetadataListener(Audio457128 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio457128.applyTrackItem(audio, item, metadata);
	}

	@Override
	public final void onStatus(String url, int status) {
		// Only -1 and -3 record the URL; -2 and every other code are ignored.
		switch (status) {
		case -3:
		case -1:
			audio.lastBadHtml = url;
			break;
		case -2:
		default:
		}
	}
}
