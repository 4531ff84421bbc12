package com.mivorio.dev686881.app884088;

interface TrackInfoCallback {
    /**
     * Called on the UI thread; info is null when the track could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
