/*
 * Draws a round record button: a grey disc, an orange progress arc starting at the top, a white
 * inner disc, and an icon chosen by status. Its bitmaps come from the manager's image collection
 * when the view is constructed. setCurrent and setStatus store their value and call
 * postInvalidate, so they can be called off the UI thread.
 */
package com.tortarix.mobile.audiorecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class RecordView extends View {

    /**
     * 0 shows the record icon, 1 play and 2 pause; any other value draws no icon.
     */
    int status = 0;
    int roundBackGroundColor = Color.rgb(233 - 10, 233 - 10, 233 - 10);
    int roundForeGroundColor = Color.WHITE;
    int borderColor = Color.rgb(242, 149, 0);
    int borderSize = 5;
    Paint paint = new Paint();
    RectF oval = new RectF();
    Bitmap record = AudioRecordManager.manager().getRecordImageCollection().getRecord();
    Bitmap recordPlay = AudioRecordManager.manager().getRecordImageCollection().getRecordPlay();
    private final Bitmap recordPause = AudioRecordManager.manager().getRecordImageCollection().getRecordPause();
    /**
     * Fraction of a full turn shown by the arc, so 0.5 sweeps 180 degrees.
     */
    float current = 0;
    float max;
    private final Rect imageRect;
    private final Rect targetRect;
    private final Rect realTargetRect;

    public RecordView(Context context) {
        super(context);
        imageRect = new Rect(0, 0, record.getWidth(), record.getHeight());
        targetRect = new Rect(81, 81, 81 + 47, 81 + 47);
        realTargetRect = new Rect(81, 81, 81 + 47, 81 + 47);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Scale against a layout sized for a 290-pixel width: a 580-pixel canvas gives s = 2 and
        // an icon box from 162 to 418.
        double s = canvas.getWidth() / 290d;
        realTargetRect.set((int) (81 * s), (int) (81 * s), (int) (81 * s) + (int) (128 * s), (int) (81 * s) + (int) (128 * s));

        int centre_y = this.getHeight() / 2;
        int centre_x = this.getWidth() / 2;
        // Radius comes from the height, so on a wider view the disc is centred with the height as
        // its diameter.
        int radius = this.getHeight() / 2;
        int inner_radius = radius - borderSize;

        paint.setColor(roundBackGroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        oval.left = centre_x - radius;
        oval.top = centre_y - radius;
        oval.right = centre_x + radius;
        oval.bottom = centre_y + radius;
        canvas.drawArc(oval, 0, 360, true, paint);


        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderSize);
        // Stroked sweep from -90 degrees, clockwise from the top; the int cast truncates, so 0.333
        // gives 119 degrees. The white inner disc drawn next covers the radius lines and the inner
        // part, leaving only the border ring.
        canvas.drawArc(oval, -90, (int) (360 * current), true, paint);

        oval.left = centre_x - inner_radius;
        oval.top = centre_y - inner_radius;
        oval.right = centre_x + inner_radius;
        oval.bottom = centre_y + inner_radius;
        paint.setColor(roundForeGroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(oval, 0, 360, true, paint);

        switch (status) {
            case 0:
                canvas.drawBitmap(record, imageRect, realTargetRect, paint);
                break;
            case 1:
                canvas.drawBitmap(recordPlay, imageRect, realTargetRect, paint);
                break;
            case 2:
                canvas.drawBitmap(recordPause, imageRect, realTargetRect, paint);
                break;
        }
    }

    public void setCurrent(float current) {
        this.current = current;
        postInvalidate();
    }

    public void setStatus(int status) {
        this.status = status;
        postInvalidate();
    }
}
