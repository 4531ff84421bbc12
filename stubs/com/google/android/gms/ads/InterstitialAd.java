// A stand-in for the Google Mobile Ads SDK (only the members the app calls).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Any ad unit id gets an ad; a request without one is invalid.
    public void loadAd(AdRequest request) {
        loaded = adUnitId != null && !adUnitId.isEmpty();
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }

    // An ad is shown once; it stays on screen five seconds and then closes.
    public void show() {
        loaded = false;
        listener.onAdOpened();
        new Handler(Looper.getMainLooper()).postDelayed(listener::onAdClosed, 5000);
    }
}
