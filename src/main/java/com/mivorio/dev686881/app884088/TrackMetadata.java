/*
 * Turns the body of a stream server's status page into listener counts, bitrate, an online flag
 * and the song title, and formats the counts as localized lines. parse strips tags from the body,
 * splits it into at most seven fields and returns null on any mismatch. empty() gives one shared
 * instance with zero counts and an empty title.
 */
package com.mivorio.dev686881.app884088;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a SHOUTcast-style stream, read from its 7.html page.
 */
final class TrackMetadata {
    /**
     * Shared by every caller of empty(); its fields can be changed, so a change would reach all of
     * them.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** The stream status lines of the track-info dialog. */
    String getStatusText(Context context, String nl) {
        // Any nonzero status counts as online.
        return context.getString(online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                + context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + nl
                + context.getString(R.string.metadata_peak_listeners, peakListeners) + nl
                + context.getString(R.string.metadata_max_listeners, maxListeners) + nl
                + context.getString(R.string.metadata_bitrate, bitrate);
    }

    /**
     * Reads the body CSV "current,status,peak,max,unique,bitrate,title" (the title may hold commas);
     * null when the page is not in that form.
     */
    static TrackMetadata parse(String page) {
        Matcher m = BODY.matcher(page);
        if (!m.find()) {
            return null;
        }
        // Example: a body of "12,1,40,100,9,128,Artist, Song" gives f[6] = "Artist, Song", because
        // the limit of 7 keeps later commas in the title.
        String[] f = m.group(1).replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (f.length < 7) {
            return null;
        }
        TrackMetadata meta = new TrackMetadata();
        try {
            // The values come in a different order from the fields: status is the second value and
            // unique listeners the fifth.
            meta.currentListeners = Integer.parseInt(f[0].trim());
            meta.online = Integer.parseInt(f[1].trim());
            meta.peakListeners = Integer.parseInt(f[2].trim());
            meta.maxListeners = Integer.parseInt(f[3].trim());
            meta.uniqueListeners = Integer.parseInt(f[4].trim());
            meta.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        meta.songTitle = f[6].trim();
        return meta;
    }
}
