/*
 * Receives a key together with its new CacheItem cache state.
 */
package com.mivorio.dev686881.app884088;

interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
