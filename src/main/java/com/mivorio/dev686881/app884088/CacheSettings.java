package com.mivorio.dev686881.app884088;

/**
 * Cache switches: the cache is always usable, downloaded files are kept and queued downloads are
 * resumed.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    static boolean keepCachedFiles() {
        return true;
    }

    static boolean autoDownloadEnabled() {
        return true;
    }

    static boolean isAvailable() {
        return true;
    }
}
