/*
 * Shows dialog 2 after closing dialog 3, using only the item's title and description. Artist,
 * album, year and shoutcast are left blank, with no fetched info involved.
 */
package com.mivorio.dev686881.app884088;

final class Audio457136TrackInfoRunnable implements Runnable {
    final Audio457136 audio;
    final AudioItem item;

    Audio457136TrackInfoRunnable(Audio457136 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearInfoFields();
        this.audio.setMenuEnablings();
        // The fields are set before fillTrackInfoDialogFields runs, so the dialog shows these
        // values.
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.fillTrackInfoDialogFields();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
