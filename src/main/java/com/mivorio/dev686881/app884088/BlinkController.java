/*
 * Repeats a tick on the main looper. start posts the loop 500 ms out, the loop runs the tick and
 * reposts itself, and stop removes any pending post.
 */
package com.mivorio.dev686881.app884088;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop().
 */
final class BlinkController {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500L);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The flag keeps a second start() from posting a second loop, which would double the tick
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, 500L);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
