package com.mivorio.dev686881.app884088;

import android.os.Parcel;
import android.os.Parcelable;

// PLACEHOLDER on branch ads only, so that the ad helpers compile: the real AudioItem replaces it.
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem();

    static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
