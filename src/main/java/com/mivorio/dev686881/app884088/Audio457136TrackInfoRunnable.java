package com.mivorio.dev686881.app884088;

final class Audio457136TrackInfoRunnable implements Runnable {
    final Audio457136 this$0;
    final AudioItem val$current;

    Audio457136TrackInfoRunnable(Audio457136 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$current = audioItem;
    }

    /**
     * Opens the track dialog from the item's own title and description alone, with all fetched
     * fields empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearInfoFields();
        // Here the art is supplied before the fields are reset and the album art lookup runs.
        this.this$0.setMenuEnablings();
        this.this$0.trackTitle = this.val$current.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$current.description;
        this.this$0.fillTrackInfoDialogFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
