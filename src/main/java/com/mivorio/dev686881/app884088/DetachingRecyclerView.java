/*
 * A RecyclerView, built through the three standard view constructors, that gives up its adapter
 * whenever it is detached from its window.
 */
package com.mivorio.dev686881.app884088;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in null with true removes and recycles the existing item views, so a detached
        // view holds neither adapter nor items.
        swapAdapter(null, true);
    }

}
