/*
 * An empty marker interface that declares no methods for implementers.
 */
package com.mivorio.dev686881.app884088;

public interface AudioCacheListener {
}
