// A stand-in for the Google Mobile Ads SDK (only the members the app calls).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}
}
