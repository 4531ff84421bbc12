/*
 * Fills the Audio457042 details fields for one item from a fetched TrackInfo and then shows dialog
 * 2, after removing dialog 3, the details dialog and the controller dialog.
 */
package com.mivorio.dev686881.app884088;

final class Audio457042TrackInfoCallback implements TrackInfoCallback {
	final Audio457042 audio;
	final AudioItem item;
	Audio457042TrackInfoCallback(Audio457042 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.dismissDetailsDialog();
		audio.detailsTitle = item.title;
		// A null result blanks artist, album and genre, so values from an earlier item do not
		// remain.
		if (trackInfo != null) {
			audio.detailsArtist = trackInfo.artist;
			audio.detailsAlbum = trackInfo.album;
			audio.detailsGenre = trackInfo.genre;
		} else {
			audio.detailsArtist = "";
			audio.detailsAlbum = "";
			audio.detailsGenre = "";
		}
		audio.detailsComment = "";
		audio.detailsDescription = item.description;
		audio.prepareContentView();
		audio.showDetails = true;
		audio.removeControllerDialog();
		audio.showDialog(2);
	}
}
