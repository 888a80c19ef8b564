/*
 * A RecyclerView that clears its adapter when it leaves the window, so the item views it holds are
 * dropped along with the detached view.
 */
package com.mivorio.dev241078.app571636;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; after reattaching, the view
        // has no adapter until one is set again.
        swapAdapter(null, true);
    }
}
