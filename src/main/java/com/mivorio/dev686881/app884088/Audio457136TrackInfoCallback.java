/*
 * Handles track info that has arrived for one item: closes dialog 3, fills the activity's track
 * fields from the item and the info, enables the menu entries, and shows dialog 2.
 */
package com.mivorio.dev686881.app884088;

final class Audio457136TrackInfoCallback implements TrackInfoCallback {
    final Audio457136 audio;
    final AudioItem item;

    Audio457136TrackInfoCallback(Audio457136 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearInfoFields();
        this.audio.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.fillTrackInfoDialogFields();
        this.audio.showingTrackInfo = true;
        this.audio.setMenuEnablings();
        this.audio.showDialog(2);
    }
}
