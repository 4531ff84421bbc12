/*
 * A playlist track: its address, its display text and a Source kind. The kind decides whether the
 * track is played from assets and whether it can be cached, while isRemote looks only at the URL's
 * scheme. Two items count as the same track when their URLs match, but the shared EMPTY item never
 * matches anything, not even itself. Parceling writes seven strings in a fixed order, and
 * createFromParcel reads them back in that same order.
 */
package com.mivorio.dev686881.app884088;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. {@link #url} is an http(s) address, or for an asset a path relative to
 * the playlist's folder in assets.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, parsed from the screen's track types array. */
    enum Source {
        ASSET, REMOTE, LIVE, PLAYLIST;

        boolean isLive() {
            return this == LIVE;
        }

        /** An unknown or missing type falls back to REMOTE for an address with a scheme, else ASSET. */
        static Source of(String type, String url) {
            try {
                return valueOf(type.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return (url != null && url.contains("://")) ? REMOTE : ASSET;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    String title;
    String description;
    String url;
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isCacheable() {
        // Only REMOTE tracks can be cached, so a LIVE stream with an http URL is not cacheable
        // even though isRemote returns true for it.
        return source == Source.REMOTE;
    }

    boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isSameTrack(AudioItem other) {
        // Needs a non-null URL on this item; if the other item's URL is null, equals returns
        // false.
        return other != null && this != EMPTY && other != EMPTY && url != null && url.equals(other.url);
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The source must not be null. createFromParcel rebuilds it with valueOf, which needs this
        // exact name.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads take url, title, description
            // and source in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
