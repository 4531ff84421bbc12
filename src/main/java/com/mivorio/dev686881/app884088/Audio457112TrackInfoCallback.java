/*
 * Fills the Audio457112 activity's track-info fields for an AudioItem from its title and
 * description plus any TrackInfo, then closes dialog 3, refreshes the menu and shows dialog 2.
 */
package com.mivorio.dev686881.app884088;

final class Audio457112TrackInfoCallback implements TrackInfoCallback {
	final Audio457112 audio;
	final AudioItem item;

	Audio457112TrackInfoCallback(Audio457112 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearInfoFields();
		audio.trackInfoTitle = item.title;
		// With no TrackInfo the dialog still opens, and artist, album and year become empty
		// strings, not null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoDialogFields();
		audio.showingTrackInfo = true;
		audio.setMenuEnablings();
		audio.showDialog(2);
	}
}
