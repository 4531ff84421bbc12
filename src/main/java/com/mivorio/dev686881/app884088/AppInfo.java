/*
 * Reads the app's display name from its string resources and its accent colour from the current
 * theme through ThemeUtils.
 */
package com.mivorio.dev686881.app884088;

import android.content.Context;

final class AppInfo {
    static String getName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }

    /**
     * The theme's accent colour; -1 when unset.
     */
    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }
}
