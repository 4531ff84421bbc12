/*
 * Holds the track info fields that the Audio457112 helpers fill before they show dialog 2, plus
 * the hooks they call around it. handleOnAudioUpdate turns fetched metadata into those fields.
 * lastBadHtml is volatile so that a write made on another thread is seen by this activity.
 */
package com.mivorio.dev686881.app884088;

import android.os.Handler;
import android.os.Looper;

/**
 * Only what the Audio457112 helpers call; the screen itself is not part of the app.
 */
public class Audio457112 extends MivorioActivity {
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * May be called from a background fetch, so dialog work is posted to the main thread.
     */
    void handleOnAudioUpdate(final AudioItem item, final TrackMetadata metadata) {
        // A new Handler on the main looper means the update runs on the main thread even when a
        // fetch thread calls.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String info = "";
                trackInfoTitle = item.title;
                // The comparison is by identity with the shared empty instance, so a null or empty
                // result keeps the plain title and a blank shoutcast field.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // For item "Jazz FM" and song "Blue", the title is "Jazz FM", an empty
                        // line, then "Blue".
                        trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                    }
                    info = metadata.getStatusText(Audio457112.this, nl);
                }
                // Metadata fills only the title and this field; artist, album and year are cleared
                // below.
                trackInfoShoutcast = info;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    void clearInfoFields() {
    }

    void fillTrackInfoDialogFields() {
    }

    void setMenuEnablings() {
        // Makes the options menu be rebuilt so enablings follow the new state.
        supportInvalidateOptionsMenu();
    }
}
