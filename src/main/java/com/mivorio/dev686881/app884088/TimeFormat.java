/*
 * Formats a millisecond count as a clock-style duration.
 */
package com.mivorio.dev686881.app884088;

import java.util.Locale;

final class TimeFormat {
    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(int ms) {
        int s = ms / 1000;
        // Example: 3,725,000 ms is 3725 s, shown as 1:02:05.
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
