/*
 * Decodes six bitmaps from drawable resources looked up by name through the application's package
 * helper, and hands them out through getters. Decoding happens once, in the constructor, and the
 * bitmaps are held for the lifetime of the instance. RecordView reads the record, play and pause
 * images while it is being built, so AudioRecordManager.initImageCollection must have created this
 * collection first.
 */
package com.tortarix.mobile.audiorecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.util.PackageHelper;

public class RecordImageCollection {

    Bitmap record;
    Bitmap recordPlay;
    private final Bitmap recordLabel;
    private final Bitmap recordPause;
    private final Bitmap audioLeft;
    private final Bitmap audioWright;

    /**
     * Resource ids are resolved by name at runtime, so each name must match a drawable in the
     * package.
     */
    public RecordImageCollection(Context context) {
        PackageHelper packageHelper = Application.app.getPackageHelper();
        record = BitmapFactory.decodeResource(context.getResources(), packageHelper.drawable("record"));
        recordPlay = BitmapFactory.decodeResource(context.getResources(), packageHelper.drawable("record_play"));
        recordLabel = BitmapFactory.decodeResource(context.getResources(), packageHelper.drawable("record_label"));
        recordPause = BitmapFactory.decodeResource(context.getResources(), packageHelper.drawable("record_pause"));
        audioLeft = BitmapFactory.decodeResource(context.getResources(), packageHelper.drawable("audio_left"));
        audioWright = BitmapFactory.decodeResource(context.getResources(), packageHelper.drawable("audio_right"));
    }

    public Bitmap getRecord() {
        return record;
    }

    public Bitmap getRecordPlay() {
        return recordPlay;
    }

    public Bitmap getRecordPause() {
        return recordPause;
    }

    public Bitmap getRecordLabel() {
        return recordLabel;
    }

    public Bitmap getAudioLeft() {
        return audioLeft;
    }

    public Bitmap getAudioWright() {
        return audioWright;
    }
}
