package com.mivorio.dev686881.app884088;

final class Audio457080TrackInfoCallback implements TrackInfoCallback {
	final Audio457080 this$0;
	final AudioItem val$item;

	Audio457080TrackInfoCallback(Audio457080 paramAudio457080, AudioItem paramAudioItem) {
		this.this$0 = paramAudio457080;
		this.val$item = paramAudioItem;
	}

	/**
	 * Fills the track info dialog from the item, plus artist, album and year when lookup
	 * succeeded; a null result leaves those fields empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown, so the two are never up together.
		this.this$0.removeDialog(3);
		this.this$0.clearInfoFields();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.fillTrackInfoDialogFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.setMenuEnablings();
		this.this$0.showDialog(2);
	}
}
