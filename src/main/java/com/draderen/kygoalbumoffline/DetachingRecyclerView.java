/*
 * A RecyclerView that drops its adapter as soon as it leaves its window, so the adapter and its
 * item views are let go of while the view is off screen.
 */
package com.draderen.kygoalbumoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * DetachingRecyclerView is a RecyclerView which detaches the adapter when onDetachedFromWindow() event occurs.
 */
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
        // Called after the superclass has finished detaching; true removes and recycles the
        // current item views instead of keeping them for a new adapter.
        swapAdapter(null, true);
    }
}
