/*
 * Extends RecyclerView only to drop its adapter when the view leaves the window. The three
 * constructors pass straight to the matching superclass constructors, so it works when built in
 * code or inflated from XML.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
     RecyclerView that releases its adapter when detached from the window.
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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With null and true, swapAdapter removes and recycles the current item views, so no view
        // stays bound to the old adapter after detach.
        swapAdapter(null, true);
    }
}
