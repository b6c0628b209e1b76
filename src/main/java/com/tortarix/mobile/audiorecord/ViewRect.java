/*
 * Holds a rectangle as floats and turns it into top-left-anchored FrameLayout params.
 */
package com.tortarix.mobile.audiorecord;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * A frame in the parent's pixels; it becomes a FrameLayout position by its top-left margins.
 */
public class ViewRect {
    private final float x;
    private final float y;
    private final float w;
    private final float h;

    public ViewRect(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public FrameLayout.LayoutParams getFrameLayoutParams() {
        // The casts truncate toward zero. A frame of (10.7, 5.2, 100.9, 50.5) becomes a 100×50
        // view at left margin 10 and top margin 5.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) w, (int) h, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        return params;
    }
}
