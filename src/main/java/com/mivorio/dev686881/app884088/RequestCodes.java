package com.mivorio.dev686881.app884088;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    /**
     * A fresh PendingIntent request code on each call.
     */
    static int next() {
        return last.incrementAndGet();
    }
}
