package com.mivorio.dev686881.app884088;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Drives the ad helpers: the first enabled helper of each kind serves the ads.
 */
public final class AdManager {

    static final BannerHelperBase[] bannerHelpers = { new NullAdViewHelperA(), new NullAdViewHelperB(), new NullAdViewHelperC(), new NullAdViewHelperD() };

    // Google's public test ad unit for interstitials
    static final InterstitialHelperBase[] interstitialHelpers = { new AdMobInterstitialHelper("ca-app-pub-3940256099942544/1033173712"), new NullInterstitialHelperA(), new NullInterstitialHelperB(), new NullInterstitialHelperC(), new NullInterstitialHelperD(), new NullInterstitialHelperE() };

    /** The screen the interstitial was loaded for; refresh shows it there. */
    private static WeakReference<Activity> activityRef = new WeakReference<>(null);

    private AdManager() {}

    /** No consent is ever asked for, so ads are non-personalized. */
    static boolean hasPersonalizedAdsConsent() {
        return false;
    }

    /** With no enabled helper, or a banner that does not load, the layout stays hidden. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        for (BannerHelperBase helper : bannerHelpers) {
            if (helper.isEnabled()) {
                if (helper.loadBanner(activity, adLayout, View.VISIBLE)) {
                    return;
                }
                break;
            }
        }
        adLayout.setVisibility(View.GONE);
    }

    private static InterstitialHelperBase getInterstitialHelper() {
        for (InterstitialHelperBase helper : interstitialHelpers) {
            if (helper.isEnabled()) {
                return helper;
            }
        }
        return null;
    }

    /** Loads an interstitial for the screen; refresh shows it when the screen comes back. */
    public static void loadInterstitial(Activity activity) {
        activityRef = new WeakReference<>(activity);
        InterstitialHelperBase helper = getInterstitialHelper();
        if (helper != null) {
            helper.loadInterstitial(activity);
        }
    }

    public static void refresh() {
        Activity activity = activityRef.get();
        InterstitialHelperBase helper = getInterstitialHelper();
        if (activity != null && helper != null) {
            helper.showInterstitial(activity);
        }
    }
}
