/*
 * Shows dialog 2 for an item with only its title and description set. Artist, album, genre and
 * comment are cleared first, after dialog 3, the details dialog and the controller dialog are
 * removed.
 */
package com.mivorio.dev686881.app884088;

final class Audio457042TrackInfoRunnable implements Runnable {
	final Audio457042 audio;
	final AudioItem item;
	Audio457042TrackInfoRunnable(Audio457042 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissDetailsDialog();
		audio.removeControllerDialog();
		audio.detailsTitle = item.title;
		audio.detailsArtist = "";
		audio.detailsAlbum = "";
		audio.detailsGenre = "";
		audio.detailsComment = "";
		audio.detailsDescription = item.description;
		audio.prepareContentView();
		audio.showDetails = true;
		audio.showDialog(2);
	}
}
