package com.mivorio.dev686881.app884088;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad source. While an ad shows, the paused receiver takes the item that
 * AudioService paused, so that it can be resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {

    /** The screen showing the ad; null when none shows. */
    Context interstitialContext;
    boolean audioServiceExists;
    AudioItem pausedAudioItem;
    boolean awaitingPausedBroadcast;
    LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver pausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (awaitingPausedBroadcast) {
                pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev686881.app884088.extra.AUDIO_ITEM");
                awaitingPausedBroadcast = false;
            }
        }
    };

    void registerPausedReceiver() {
        broadcastManager.registerReceiver(pausedReceiver, new IntentFilter("com.mivorio.dev686881.app884088.broadcast.PAUSED"));
    }

    void unregisterPausedReceiver() {
        broadcastManager.unregisterReceiver(pausedReceiver);
    }

    void onInterstitialFailedToLoad() {}

    void onInterstitialClosed() {}

    protected void resetAd() {}

    protected abstract boolean isEnabled();

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract int getType();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void release();
}
