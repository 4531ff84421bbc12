package com.mivorio.dev686881.app884088;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    /**
     * The colour the attribute names in the context's theme; -1 when unset.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The style the attribute names in the context's theme; 0 when unset.
     */
    static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style applied over it.
     */
    static Resources.Theme loadThemeStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    static int getContrastColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour mixed half and half with the theme's background, for things that are off.
     */
    static int blendColor(Resources.Theme theme, int color) {
        int back = color(theme, android.R.attr.colorBackground);
        return Color.argb((Color.alpha(color) + Color.alpha(back)) / 2, (Color.red(color) + Color.red(back)) / 2,
                (Color.green(color) + Color.green(back)) / 2, (Color.blue(color) + Color.blue(back)) / 2);
    }

    private static int color(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
