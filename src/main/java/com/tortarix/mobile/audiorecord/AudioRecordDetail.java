/*
 * Computes every size, position and color of the recording panel once, from the root view's size
 * at construction. Design values are written for a 1080-wide screen and multiplied by scale = root
 * width / 1080, so the layout keeps its proportions on any width. The controller reads the results
 * through the getters.
 */
package com.tortarix.mobile.audiorecord;

import android.graphics.Color;

public class AudioRecordDetail {
    /**
     * Screen width that the design numbers assume.
     */
    private static final float base_screen_width = 1080;

    /**
     * Cleared at the end of the constructor, so getContext returns null afterwards.
     */
    private IAudioableActivity context;
    private final float scale;
    private final int currentViewHeight;
    private final float recordViewHeight;
    private final float recrodViewWidth;
    private final int recordBackgroudColor;
    private final float currentViewWidth;

    public float getCurrentViewWidth() {
        return currentViewWidth;
    }

    public ViewRect getMaskViewRect() {
        return maskViewRect;
    }

    private final ViewRect maskViewRect;

    public ViewRect getRecrodViewRect() {
        return recrodViewRect;
    }

    private final ViewRect recrodViewRect;

    private final ViewRect labelTextViewRect;
    private final ViewRect labelBGViewRect;
    private final ViewRect labelContainerViewRect;


    public ViewRect getRecordDetailViewRect() {
        return recordDetailViewRect;
    }

    private final ViewRect recordDetailViewRect;
    private final ViewRect cancelBtnViewRect;
    private final ViewRect confirmBtnViewRect;
    private final ViewRect leftAudioProgressRect;
    private final ViewRect rightAudioProgressRect;

    private final int goldenColor;
    private final int grayColor;
    private final int darkGrayColor;

    public ViewRect getCancelBtnViewRect() {
        return cancelBtnViewRect;
    }

    public ViewRect getConfirmBtnViewRect() {
        return confirmBtnViewRect;
    }

    public ViewRect getLabelContainerViewRect() {
        return labelContainerViewRect;
    }

    public static float getBase_screen_width() {
        return base_screen_width;
    }

    public float getScale() {
        return scale;
    }

    public int getDarkGrayColor() {
        return darkGrayColor;
    }

    public ViewRect getLabelTextViewRect() {
        return labelTextViewRect;
    }

    public int getGoldenColor() {
        return goldenColor;
    }

    public int getGrayColor() {
        return grayColor;
    }

    public ViewRect getLabelBGViewRect() {
        return labelBGViewRect;
    }

    public IAudioableActivity getContext() {
        return context;
    }

    public ViewRect getLeftAudioProgressRect() {
        return leftAudioProgressRect;
    }

    public ViewRect getRightAudioProgressRect() {
        return rightAudioProgressRect;
    }

    public float getRecordViewHeight() {
        return recordViewHeight;
    }

    public int getIntRecordViewHeight(){
        return (int) recordViewHeight;
    }

    public float getRecrodViewWidth() {
        return recrodViewWidth;
    }

    public int getRecordBackgroudColor() {
        return recordBackgroudColor;
    }

    public int getCurrentViewHeight() {
        return currentViewHeight;
    }

    public AudioRecordDetail(IAudioableActivity activity){
        context = activity;

        currentViewWidth = context.getRootViewGroup().getWidth();
        // Example: a 720-wide root gives scale 0.667, so the panel is 640 × 0.667 ≈ 427 high.
        scale = currentViewWidth / base_screen_width;
        currentViewHeight = context.getRootViewGroup().getHeight();

        recordViewHeight = 640 * scale;
        recrodViewWidth = currentViewWidth;

        recordBackgroudColor = Color.rgb(0xEE, 0xEE, 0xEE);

        // The mask covers the root from its own position down to where the panel begins.
        maskViewRect = new ViewRect( context.getRootViewGroup().getX(),
                                        context.getRootViewGroup().getY(),
                                        context.getRootViewGroup().getWidth(),
                                        context.getRootViewGroup().getHeight() - this.recordViewHeight );
        // The panel sits at the bottom of the root and spans its full width.
        recrodViewRect = new ViewRect(0, currentViewHeight - recordViewHeight, recrodViewWidth, recordViewHeight);

        labelTextViewRect = new ViewRect(0, 0, 340 * scale, 63 * scale);
        labelBGViewRect = new ViewRect(0, 0, 340 * scale, 77 * scale);
        // Centered as (width - 340 × scale) / 2; a 720-wide root gives (720 - 227) / 2 ≈ 247.
        labelContainerViewRect = new ViewRect( (float) (currentViewWidth - 340.0 * scale) / 2, 50 * scale, 340 * scale, 77 * scale);

        // Centered the same way: a 720-wide root gives (720 - 193) / 2 ≈ 263.
        recordDetailViewRect = new ViewRect( (float) (currentViewWidth - 290.0 * scale) / 2, 150 * scale, 290 * scale, 290 * scale);

        // Cancel and confirm split the bottom 170 design units of the panel into halves, with
        // cancel on the left.
        cancelBtnViewRect = new ViewRect(0, (float) (recordViewHeight - 170.0 * scale), currentViewWidth / 2, 170 * scale);
        confirmBtnViewRect = new ViewRect(currentViewWidth / 2, (float) (recordViewHeight - 170.0 * scale), currentViewWidth / 2, 170 * scale);


        // The left level view ends 162 design units left of the center and the right one starts
        // 160 units right of it; each is 160 units wide.
        float leftX = (recrodViewWidth / 2) - 162 * scale - 160 * scale;
        leftAudioProgressRect = new ViewRect(leftX, 245 * scale, 160 * scale, 90 * scale);
        rightAudioProgressRect = new ViewRect((recrodViewWidth / 2) + 160 * scale, 245 * scale, 160 * scale, 90 * scale);

        goldenColor = Color.rgb(0xf2, 0x95, 0x00);
        grayColor = Color.rgb(0xdf, 0xdf, 0xdf);
        darkGrayColor = Color.rgb(0xa6, 0xa6, 0xa6);
        context = null;
    }
}
