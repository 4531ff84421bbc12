/*
 * Disabled banner helper that never loads or shows a banner and reports AdType.NONE as its type.
 */
package com.mivorio.dev686881.app884088;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner helper that does nothing.
 */
public final class NullAdViewHelperC extends BannerHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean showBanner(Activity activity, View adView) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup adViewLayout, int adViewVisibility) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdType.NONE;
    }
}
