/*
 * Disabled interstitial helper: it never loads or shows an ad, isLoaded is always false, and
 * getType reports AdType.NONE.
 */
package com.mivorio.dev686881.app884088;

import android.app.Activity;

/**
 * An interstitial helper that does nothing.
 */
public final class NullInterstitialHelperA extends InterstitialHelperBase {

    @Override
    protected final boolean isEnabled() {return false;}

    @Override
    protected final boolean loadInterstitial(Activity activity) {return false;}

    @Override
    protected final int getType() {return AdType.NONE;}

    @Override
    protected final boolean showInterstitial(Activity activity) {return false;}
    
    @Override
    protected final boolean isLoaded() {return false;}
    
    /**
     * Nothing to free, since no ad object is ever held.
     */
    @Override
    protected final void release() {}
}
