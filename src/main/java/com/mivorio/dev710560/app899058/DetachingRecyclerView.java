/*
 * A RecyclerView that empties itself when taken off screen, so an adapter the view held is not
 * kept after detach; the three constructors only pass through to RecyclerView.
 */
package com.mivorio.dev710560.app899058;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{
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
        // RecyclerView's own detach work runs first; passing true to swapAdapter also removes and
        // recycles the child views still shown.
        super.onDetachedFromWindow();
        // Drop the adapter once the view leaves the window.
        swapAdapter(null, true);
    }
}
