/*
 * Shows the track dialog with only the item's title and URL, clearing artist, album, genre and
 * comment. Unlike the callback, updateDialogState runs here before trackInfoLoaded is set.
 */
package com.mivorio.dev686881.app884088;

final class Audio457128TrackInfoRunnable implements Runnable {
	final Audio457128 audio;
	final AudioItem item;

	Audio457128TrackInfoRunnable(Audio457128 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio457128.resetTrackView(audio);
		Audio457128.updateDialogState(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio457128.updateTrackHeader(audio);
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
