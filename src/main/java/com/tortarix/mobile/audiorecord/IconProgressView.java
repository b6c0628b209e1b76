/*
 * Draws a progress bar behind an icon: the whole view is filled with the track colour, a
 * left-aligned bar in the progress colour covers the progress fraction, then the icon is stretched
 * over the full view. setCurrent stores the fraction and calls postInvalidate, so it can be called
 * off the UI thread.
 */
package com.tortarix.mobile.audiorecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class IconProgressView extends View {

    private final int progressColor;
    private final int trackColor;
    private final Bitmap icon;
    private float progress;

    private final RectF dstRect;
    private final Rect srcRect;

    private final Paint paint;

    public IconProgressView(Context context, int progressColor, int trackColor, Bitmap icon) {
        super(context);

        this.progressColor = progressColor;
        this.trackColor = trackColor;
        this.icon = icon;

        progress = 0;
        dstRect = new RectF();
        // Source rectangle spans the whole bitmap, so the icon must not be null.
        srcRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());

        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        dstRect.set(0, 0, this.getWidth(), this.getHeight());
        paint.setColor(trackColor);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        paint.setColor(progressColor);
        // Bar width is the canvas width times progress: 200 px at 0.25 draws 50 px.
        canvas.drawRect(0, 0, canvas.getWidth() * progress, canvas.getHeight(), paint);
        canvas.drawBitmap(icon, srcRect, dstRect, paint);
    }

    public void setCurrent(float current) {
        this.progress = current;
        postInvalidate();
    }

}
