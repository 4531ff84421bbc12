package com.mivorio.dev686881.app884088;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad source that AdManager can load into a screen's ad layout.
 */
public abstract class BannerHelperBase {

    protected abstract boolean isEnabled();

    protected abstract boolean showBanner(Activity activity, View adView);

    public abstract boolean loadBanner(Activity activity, ViewGroup adViewLayout, int adViewVisibility);

    protected abstract int getType();
}
