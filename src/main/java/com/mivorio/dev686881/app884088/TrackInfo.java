package com.mivorio.dev686881.app884088;

/**
 * Tags read from a track.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;
}
