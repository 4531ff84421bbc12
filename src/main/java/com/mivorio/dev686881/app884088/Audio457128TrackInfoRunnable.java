package com.mivorio.dev686881.app884088;

final class Audio457128TrackInfoRunnable implements Runnable {
	final Audio457128 this$0;
	final AudioItem val$item;

	Audio457128TrackInfoRunnable(Audio457128 paramAudio457128, AudioItem paramAudioItem) {
		this.this$0 = paramAudio457128;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Fallback with no track info: shows the same dialog using only the item's title and url.
		this.this$0.removeDialog(3);
		Audio457128.resetTrackView(this.this$0);
		Audio457128.updateDialogState(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.val$item.url;
		Audio457128.updateTrackHeader(this.this$0);
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
