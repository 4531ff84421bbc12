package com.mivorio.dev686881.app884088;

final class Audio457128TrackInfoCallback implements TrackInfoCallback {
	final Audio457128 this$0;
	final AudioItem val$item;

	Audio457128TrackInfoCallback(Audio457128 paramAudio457128, AudioItem paramAudioItem) {
		this.this$0 = paramAudio457128;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown, so both are never up together.
		this.this$0.removeDialog(3);
		Audio457128.resetTrackView(this.this$0);
		this.this$0.trackTitle = this.val$item.title;
		if (paramTrackInfo != null) {
			this.this$0.trackArtist = paramTrackInfo.artist;
			this.this$0.trackAlbum = paramTrackInfo.album;
			this.this$0.trackGenre = paramTrackInfo.genre;
		} else {
			// Missing info clears the fields so details from an earlier track are not shown.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.val$item.url;
		Audio457128.updateTrackHeader(this.this$0);
		this.this$0.trackInfoLoaded = true;
		Audio457128.updateDialogState(this.this$0);
		this.this$0.showDialog(2);
	}
}
