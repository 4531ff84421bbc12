package com.mivorio.dev686881.app884088;

final class Audio457136TrackInfoCallback implements TrackInfoCallback {
    final Audio457136 this$0;
    final AudioItem val$current;

    Audio457136TrackInfoCallback(Audio457136 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$current = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 opens with the new track details.
        this.this$0.removeDialog(3);
        this.this$0.clearInfoFields();
        this.this$0.trackTitle = this.val$current.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$current.description;
        // Album art lookup runs after the track fields are set, then the art is supplied to the
        // dialog.
        this.this$0.fillTrackInfoDialogFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.setMenuEnablings();
        this.this$0.showDialog(2);
    }
}
