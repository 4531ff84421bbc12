package com.mivorio.dev686881.app884088;

/**
 * Singleton created on demand through a holder class.
 */

public final class LazySingleton {

    private LazySingleton(){}

    /**
     * The JVM initializes this nested class on first access to INSTANCE, giving lazy, thread-safe
     * creation without locking.
     */
    static final class InstanceHolder {
        public static final LazySingleton INSTANCE = new LazySingleton();
    }
}
