package com.mivorio.dev686881.app884088;

final class Audio457128TrackMetadataListener implements HtmlFetchTask.StatusListener {
	final Audio457128 audio;
	final AudioItem item;

	Audio457128TrackMetadataListener(Audio457128 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrack) {
		Audio457128.applyTrackItem(audio, item, paramTrack);
	}

	@Override
	public final void onStatus(String folder, int sepOffset) {
		// Only -1 and -3 record the folder; -2 and every other code are ignored.
		switch (sepOffset) {
		case -3:
		case -1:
			audio.trackFolder = folder;
			break;
		case -2:
		default:
		}
	}
}
