package com.mivorio.dev686881.app884088;

/**
 * An empty class.
 */
public final class EmptyHolder {
}
