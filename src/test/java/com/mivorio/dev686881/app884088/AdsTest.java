/*
 * Drives AdManager and AdMobInterstitialHelper on a bare Robolectric Activity. It checks that
 * using a loaded interstitial asks AudioService to pause, that a failed load leaves nothing to
 * show, and that a banner with no enabled helper stays empty. The first test reads the helper from
 * AdManager's static interstitialHelpers array, so that helper's state carries from call to call
 * within the test.
 */
package com.mivorio.dev686881.app884088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String P = "com.mivorio.dev686881.app884088.";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void interstitialShownWithNoAudioServiceRunningStopsListeningWhenClosed() {
        AdManager.loadInterstitial(activity);
        AdMobInterstitialHelper helper = (AdMobInterstitialHelper) AdManager.interstitialHelpers[0];
        assertTrue(helper.isLoaded());
        // refresh is expected to use the loaded ad: it starts AudioService with the
        // pause-if-playing action and leaves the helper no longer loaded.
        AdManager.refresh();
        Intent pause = shadowOf(activity).getNextStartedService();
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());
        assertFalse(helper.isLoaded());
        // After five seconds of main-looper time the helper is expected to hold no context and to
        // no longer await a paused broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(helper.interstitialContext);
        assertFalse(helper.awaitingPausedBroadcast);
        // A paused broadcast that arrives this late must be ignored: the helper stores no item and
        // starts no further service.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(P + "broadcast.PAUSED").putExtra(P + "extra.AUDIO_ITEM", AudioItem.empty()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(helper.pausedAudioItem);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void failedLoadClearsTheAdAndNothingShows() {
        // With an empty ad unit id, loadInterstitial still returns true, but interstitialAd stays
        // null, so showInterstitial returns false and starts no service.
        AdMobInterstitialHelper helper = new AdMobInterstitialHelper("");
        assertTrue(helper.loadInterstitial(activity));
        assertNull(helper.interstitialAd);
        assertFalse(helper.showInterstitial(activity));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void bannerWithOnlyDisabledHelpersLeavesLayoutEmptyAndHidden() {
        LinearLayout layout = new LinearLayout(activity);
        AdManager.loadBanner(activity, layout);
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(0, layout.getChildCount());
        // This call has no assertion; the test only needs a null layout not to throw.
        AdManager.loadBanner(activity, null);
    }
}
