/*
 * Holds the details fields that the Audio457042 helper classes fill before they show dialog 2,
 * plus the hooks those helpers call around it. updateAudioItemMetadata builds the details from
 * fetched metadata. lastBadHtml is volatile so that a write from another thread is seen here.
 */
package com.mivorio.dev686881.app884088;

import android.os.Handler;
import android.os.Looper;

/**
 * Only what the Audio457042 helpers call; the screen itself is not part of the app.
 */
public class Audio457042 extends MivorioActivity {
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    volatile String lastBadHtml;
    boolean showDetails;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * May be called from a background fetch, so dialog work is posted to the main thread.
     */
    void updateAudioItemMetadata(final AudioItem item, final TrackMetadata metadata) {
        // The work is posted to the main looper whatever thread calls, so dialog and field updates
        // happen there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String info = "";
                detailsTitle = item.title;
                // Both null and the instance from TrackMetadata.empty() leave the comment blank
                // and the title as the item's own.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // With item title "Radio One" and song "Song A", the title becomes "Radio
                        // One", a blank line, then "Song A".
                        detailsTitle = item.title + nl + nl + metadata.getSongTitle();
                    }
                    // The status text is joined with the same platform line separator used in the
                    // title.
                    info = metadata.getStatusText(Audio457042.this, nl);
                }
                detailsComment = info;
                detailsArtist = "";
                detailsAlbum = "";
                detailsGenre = "";
                detailsDescription = item.description;
                showDetails = true;
                showDialog(2);
            }
        });
    }

    void dismissDetailsDialog() {
    }

    void prepareContentView() {
    }

    void removeControllerDialog() {
        // Makes the options menu be rebuilt, so its items reflect the new state.
        supportInvalidateOptionsMenu();
    }
}
