/*
 * Loads and shows an AdMob interstitial for one ad unit, and pauses app audio while it is on
 * screen. loadInterstitial creates a fresh InterstitialAd on the application context, attaches a
 * listener and requests an ad from buildAdRequest. showInterstitial acts only once the ad reports
 * loaded: it registers the base class's paused receiver, asks AudioService to pause, then shows
 * the ad. On close, the listener resumes any recorded paused item and clears the shared base-class
 * fields (interstitialContext, pausedAudioItem, awaitingPausedBroadcast). Failure, close, release
 * and resetAd all null the ad, so isLoaded then returns false.
 */
package com.mivorio.dev686881.app884088;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A helper that loads AdMob interstitial ads.
 */
public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    /**
     * Ad unit id applied to every InterstitialAd that loadInterstitial creates.
     */
    private String adUnitId;

    /**
     * Current ad, or null when none exists; nulling it is what makes isLoaded and showInterstitial
     * return false.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in list order and returns the builder; a null builder or empty list returns it
     * unchanged, but a null list with a non-null builder throws NullPointerException.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder = builder.addTestDevice(testDevices.get(i));
            }
        }
        return builder;
    }

    /**
     * Builds a new request on each call, marking the emulator and the fixed id list as test
     * devices, which then receive AdMob test ads.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder = builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        String[] defaultTestDevices = new String[] { "C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B" };
        builder = addTestDevices(builder, Arrays.asList(defaultTestDevices));
        if (!"".isEmpty()) {
            List<String> testDevices = new ArrayList<>();
            if (!"".isEmpty()) {
                testDevices = Arrays.asList("".split("\\s*,\\s*"));
            }
            builder = addTestDevices(builder, testDevices);
        }
        // Consent is read every time a request is built, so a change in consent applies from the
        // next load.
        if (!AdManager.hasPersonalizedAdsConsent()) {
            // Request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Always enabled, unlike the null helpers.
     */
    @Override
    protected final boolean isEnabled() {
        return true;
    }

    /**
     * Returns true for any non-null activity, before the ad has actually loaded; success or
     * failure arrives later through the listener. Each call replaces the previous ad object, and
     * the application context keeps the ad from holding the activity.
     */
    @Override
    protected final boolean loadInterstitial(Activity activity) {
        if (null != activity && activity != null) {
            this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
            this.interstitialAd.setAdUnitId(this.adUnitId);
            if (this.interstitialAd != null) {
                if (!this.interstitialAd.isLoaded()) {
                    AdRequest adRequest = buildAdRequest();
                    this.interstitialAd.setAdListener(new AdListener() {
                        // Dropping the ad keeps isLoaded false, then the base class is notified.
                        public final void onAdFailedToLoad(int errorCode) {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)){}
                            interstitialAd = null;
                            onInterstitialFailedToLoad();
                        }

                        public final void onAdLoaded() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)){}
                        }

                        public final void onAdOpened() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId)){}
                        }

                        // If showInterstitial recorded a context and the audio service exists,
                        // unregisters the receiver, then either restarts the recorded paused item
                        // or, when none was recorded, stops waiting for the paused broadcast.
                        public final void onAdClosed() {
                            interstitialAd = null;
                            Context context = interstitialContext;
                            if (context != null && audioServiceExists) {
                                unregisterPausedReceiver();
                                // Resume the audio that was paused for the interstitial
                                if (pausedAudioItem != null) {
                                    Intent startIntent = new Intent("com.mivorio.dev686881.app884088.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    startIntent.putExtra("com.mivorio.dev686881.app884088.extra.AUDIO_ITEM", pausedAudioItem);
                                    context.startService(startIntent);
                                    // Cleared so a later close cannot restart the same item again.
                                    pausedAudioItem = null;
                                } else {
                                    awaitingPausedBroadcast = false;
                                }
                            }
                            // Cleared on every close so no activity reference outlives the ad.
                            interstitialContext = null;
                            onInterstitialClosed();
                        }
                    });
                    this.interstitialAd.loadAd(adRequest);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected final int getType() {
        return AdType.ADMOB;
    }

    /**
     * The receiver is registered and the waiting flag set before the pause request is sent, so a
     * PAUSED broadcast coming back is not missed.
     */
    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            interstitialContext = activity;
            registerPausedReceiver();
            awaitingPausedBroadcast = true;
            // startService returns null when no matching service exists; then the receiver setup
            // is undone and the context cleared, so onAdClosed skips the resume step. The ad is
            // shown either way.
            audioServiceExists = activity.startService(new Intent("com.mivorio.dev686881.app884088.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                interstitialContext = null;
                awaitingPausedBroadcast = false;
                unregisterPausedReceiver();
            }
            this.interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }

    /**
     * Only drops the reference; nothing else is done to the SDK object.
     */
    @Override
    protected final void release() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    /**
     * Same as release: the next loadInterstitial builds a new ad.
     */
    @Override
    protected final void resetAd() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
