package com.mivorio.dev686881.app884088;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation later without keeping the view alive; a view that has been collected or set
 * to GONE is skipped.
 */
final class StartAnimationTask implements Runnable {

    /**
     * A weak reference so a queued task does not keep a detached view in memory.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public StartAnimationTask(View view, Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        final Animation anim = this.animation;

        // The view may have been collected in the meantime
        if (null != view && null != anim) {

            // Don't animate a view that is gone
            if (view.getVisibility() == View.GONE) {
                return;
            }

            view.startAnimation(anim);
        }
    }
}
