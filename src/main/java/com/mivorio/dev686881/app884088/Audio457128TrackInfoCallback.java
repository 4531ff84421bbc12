/*
 * Fills an Audio457128's track fields from fetched track info and reopens its track dialog; with
 * null info, artist, album and genre are empty, so only the item's title and URL show.
 */
package com.mivorio.dev686881.app884088;

final class Audio457128TrackInfoCallback implements TrackInfoCallback {
	final Audio457128 audio;
	final AudioItem item;

	Audio457128TrackInfoCallback(Audio457128 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio457128.resetTrackView(audio);
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio457128.updateTrackHeader(audio);
		// Set before updateDialogState so the dialog state reflects the loaded info.
		audio.trackInfoLoaded = true;
		Audio457128.updateDialogState(audio);
		audio.showDialog(2);
	}
}
