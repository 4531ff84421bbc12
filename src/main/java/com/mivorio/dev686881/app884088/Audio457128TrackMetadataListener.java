package com.mivorio.dev686881.app884088;

final class Audio457128TrackMetadataListener implements HtmlFetchTask.StatusListener {
	final Audio457128 this$0;
	final AudioItem val$item;

	Audio457128TrackMetadataListener(Audio457128 paramAudio457128, AudioItem paramAudioItem) {
		this.this$0 = paramAudio457128;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrack) {
		Audio457128.applyTrackItem(this.this$0, this.val$item, paramTrack);
	}

	@Override
	public final void onStatus(String folder, int sepOffset) {
		// Only -1 and -3 record the folder; -2 and every other code are ignored.
		switch (sepOffset) {
		case -3:
		case -1:
			this.this$0.trackFolder = folder;
			break;
		case -2:
		default:
		}
	}
}
