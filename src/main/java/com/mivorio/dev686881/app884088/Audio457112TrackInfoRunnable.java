package com.mivorio.dev686881.app884088;

final class Audio457112TrackInfoRunnable implements Runnable {
	final Audio457112 this$0;
	final AudioItem val$item;

	Audio457112TrackInfoRunnable(Audio457112 paramAudio457112, AudioItem paramAudioItem) {
		this.this$0 = paramAudio457112;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the item's title and description, leaving artist,
		// album, year and shoutcast empty.
		this.this$0.removeDialog(3);
		this.this$0.clearInfoFields();
		this.this$0.setMenuEnablings();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.fillTrackInfoDialogFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
