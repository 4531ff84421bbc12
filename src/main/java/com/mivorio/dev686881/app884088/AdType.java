package com.mivorio.dev686881.app884088;

/**
 * The ad networks a helper can serve.
 */
public final class AdType {
    public static final int NONE = 0, ADMOB = 1;
}
