/*
 * A RecyclerView that drops its adapter whenever it is detached from its window; the three
 * constructors only forward to RecyclerView's matching ones.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView with adapter removal on detach
 */

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag removes and recycles the current item views as the adapter becomes null;
        // nothing restores it on reattach, so the owner must set an adapter again.
        swapAdapter(null, true);
    }
}
