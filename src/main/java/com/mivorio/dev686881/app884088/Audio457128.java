/*
 * Holds the track fields that the Audio457128 helpers fill before showing dialog 2, with static
 * hooks that take the activity as an argument. applyTrackItem turns fetched metadata into those
 * fields. lastBadHtml is volatile so a write from another thread is seen here.
 */
package com.mivorio.dev686881.app884088;

import android.os.Handler;
import android.os.Looper;

/**
 * Only what the Audio457128 helpers call; the screen itself is not part of the app.
 */
public class Audio457128 extends MivorioActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    volatile String lastBadHtml;
    boolean trackInfoLoaded;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * May be called from a background fetch, so dialog work is posted to the main thread.
     */
    static void applyTrackItem(final Audio457128 activity, final AudioItem item, final TrackMetadata metadata) {
        // The update is posted to the main looper, so the dialog calls run on the main thread
        // whichever thread the fetch calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(3);
                String info = "";
                activity.trackTitle = item.title;
                // Null and the TrackMetadata.empty() instance, matched by identity, both keep the
                // item's title and leave the comment empty.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // For item "News 24" and song "Headlines", the title is "News 24", an
                        // empty line, then "Headlines".
                        activity.trackTitle = item.title + nl + nl + metadata.getSongTitle();
                    }
                    info = metadata.getStatusText(activity, nl);
                }
                activity.trackComment = info;
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
                // This screen keeps the item's URL, where the other screens keep its description.
                activity.trackUrl = item.url;
                activity.trackInfoLoaded = true;
                activity.showDialog(2);
            }
        });
    }

    static void resetTrackView(Audio457128 activity) {
    }

    static void updateTrackHeader(Audio457128 activity) {
    }

    static void updateDialogState(Audio457128 activity) {
        // Makes the activity's options menu be rebuilt.
        activity.supportInvalidateOptionsMenu();
    }
}
