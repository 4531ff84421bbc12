/*
 * Opens dialog 2 on Audio457112 for an AudioItem with only its title and description filled in,
 * after dialog 3 is closed and the info fields are cleared; the remaining fields are set to empty
 * strings.
 */
package com.mivorio.dev686881.app884088;

final class Audio457112TrackInfoRunnable implements Runnable {
	final Audio457112 audio;
	final AudioItem item;

	Audio457112TrackInfoRunnable(Audio457112 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearInfoFields();
		audio.setMenuEnablings();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoDialogFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
