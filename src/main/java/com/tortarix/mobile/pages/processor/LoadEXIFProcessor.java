/*
 * Reads the EXIF metadata of a stored content item's file and copies it into the processor's
 * result. The item is looked up by the "urid" argument. The action throws when the ID is missing,
 * when no content or file exists for it, or when the content is still downloading.
 */
package com.tortarix.mobile.pages.processor;

import android.media.ExifInterface;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.ContentStorage;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.util.ExifHelper;
import com.tortarix.mobile.util.JSONReader;

import org.json.JSONObject;

public class LoadEXIFProcessor extends ActionProcessor {
    public LoadEXIFProcessor(JSONObject args) {
        super(args);
    }

    @Override
    public void process() throws Exception {
        String urid = JSONReader.readString(args, "urid", null);
        if (urid == null) {
            throw new Exception(String.format("参数中未发现内容ID"));
        }

        Content c = ContentNode.app().load(urid);

        if (c == null) {
            throw new Exception(String.format("URID为%s的内容ID是不存在", urid));
        }

        ContentStorage.ContentFile cf = ContentNode.app().contentFileFromContent(c);

        if (cf == null) {
            throw new Exception(String.format("URID为%s的FILE是不存在", urid));
        }

        // Content that is still downloading is rejected, even though its file object already
        // exists.
        if (c.isDownloading()) {
            throw new Exception(String.format("URID为%s的内容正在下载", urid));
        }

        ExifInterface exifInterface = new ExifInterface(cf.getFullPath());

        ExifHelper.copyExifTo(exifInterface, result);
    }
}
