/*
 * Base AsyncTask for looking up track details; readTags copies four tags from a retriever whose
 * data source is already set.
 */
package com.mivorio.dev686881.app884088;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of track details.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a tag that is missing, so any of these fields may be
        // null.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }
}
