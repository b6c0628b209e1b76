/*
 * Clips everything drawn by this view to a rectangle with 10-pixel rounded corners; the path is
 * rebuilt on each draw so it follows size changes.
 */
package com.tortarix.mobile.audiorecord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class MaskView extends View {

    private final Path path = new Path();
    private RectF recft = new RectF();

    public MaskView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        recft.set(0, 0, this.getWidth(), this.getHeight());
        path.reset();
        path.addRoundRect(recft, 10, 10, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
