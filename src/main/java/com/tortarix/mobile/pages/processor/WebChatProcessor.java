/*
 * Shares text, an image, a web link, music or a video to WeChat through the SDK API object held by
 * the current progress dialog support. process() first checks that the API object exists and
 * resolves the target scene into a field. It then calls, by reflection, the public no-argument
 * method named "process" plus the "type" argument. Each share method checks its required arguments
 * in order and logs the first missing one instead of throwing. Otherwise it builds a media
 * message, adds a 150 by 150 thumbnail decoded from Base64 where one applies, and sends one
 * request with the stored scene.
 */
package com.tortarix.mobile.pages.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.WXHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 微信
 */
public class WebChatProcessor extends ActionProcessor{
    /**
     * Set by readSceneFromArgs on each process() call and read by every share method when it
     * builds its request.
     */
    int scene;
    /**
     * Edge length in pixels of the square thumbnail made for image, link, music and video shares.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Taken from the current progress dialog support at the start of process(); the share methods
     * rely on it already being set.
     */
    IWXAPI iwxapi;

    public WebChatProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        iwxapi = ApplicationStack.stack().getCurrentProgressDialogSupport().getIwxapi();
        // This check comes first, so when no API object is available the action throws before any
        // argument is read.
        if ( iwxapi == null )
        {
            throw new Exception("微信尚未初始化!");
        }

        // The scene must be stored before dispatch because the invoked share method reads it from
        // the field.
        readSceneFromArgs();
        String action = JSONReader.readString(this.args, "type", null);
        if ( action == null ) {
            throw new Exception("未知Action");
        } else
        {
            // For example, type "Music" selects processMusic. The type is used exactly as given,
            // so "music" would look for processmusic instead.
            String methodName = "process" + action;
            Log.e("WX", String.format("执行微信Action: %s", methodName));
            // getMethod finds only public methods, here with no parameters. An unknown type
            // therefore throws NoSuchMethodException out of process().
            Method m = this.getClass().getMethod(methodName);
            if ( m != null )
            {
                m.invoke(this);
            } else
            {
                Log.e("WX", String.format("微信Action: %s未找到", methodName));
            }
        }
    }
    /**
     * Logs a missing required argument together with the full arguments JSON. The share is then
     * skipped with no exception reaching the caller.
     */
    public void argumentNotFound(String name, String args )
    {
        Log.e("WX", String.format("参数%s在参数中未发现: %s", name, args ));
    }

    /**
     * Sends plain text and reuses the text as the message description. Its transaction ID is the
     * bare current time in milliseconds, without the prefix that buildTransaction adds.
     */
    public void processText() {
        String text = JSONReader.readString(this.args, "text", null);
        if ( text == null ) {
            argumentNotFound("text", this.args.toString() );
        } else {
            WXTextObject textObj = new WXTextObject();
            textObj.text = text;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = text;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.scene = scene;
            req.message = msg;

            iwxapi.sendReq(req);
        }
    }

    /**
     * Expects "image" as a Base64 string. The decoded bitmap is the shared image, and a scaled
     * copy becomes its thumbnail.
     */
    public void processImage() throws UnsupportedEncodingException {
        String image = JSONReader.readString(this.args, "image", null);
        if ( image == null ) {
            argumentNotFound("image", this.args.toString());
        } else {
            // Invalid Base64 makes Base64.decode throw IllegalArgumentException, and bytes that
            // are not an image make decodeByteArray return null.
            byte[] imageData = Base64.decode(image.getBytes("utf-8"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            WXImageObject imgObj = new WXImageObject(bitmap);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // The thumbnail is forced to exactly 150 by 150 without keeping the aspect ratio, so a
            // 300 by 600 image is squashed, not cropped.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            if (thumbBmp != bitmap) bitmap.recycle();
            msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.scene = scene;
            req.message = msg;

            iwxapi.sendReq(req);
        }
    }

    /**
     * Builds an ID from a prefix and the current time in milliseconds, e.g. "img:12345" at time
     * 12345. Two calls in the same millisecond produce the same ID.
     */
    private String buildTransaction(String prefix) {
        return prefix + ":" + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Shares a web page. title, image and url are required and checked in that order, while
     * description defaults to an empty string.
     */
    public void processLink() throws UnsupportedEncodingException {
        String title = JSONReader.readString(this.args, "title", null);
        String description = JSONReader.readString(this.args, "description", "");
        String image = JSONReader.readString(this.args, "image", null);
        String url = JSONReader.readString(this.args, "url", null);

        if ( title == null ) {
            argumentNotFound("title", this.args.toString() );
        } else if ( image == null )
        {
            argumentNotFound("thumb_image", this.args.toString());
        } else if ( url == null )
        {
            argumentNotFound("url", this.args.toString());
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = description;

            // Here the image serves only as the thumbnail; the full decode is recycled once a
            // scaled copy exists. A 150 by 150 image is its own copy and is recycled after use.
            byte[] imageData = Base64.decode(image.getBytes("utf-8"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            if (thumbBmp != bitmap) bitmap.recycle();
            msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.scene = scene;
            req.message = msg;

            iwxapi.sendReq(req);
        }
    }

    /**
     * Shares music by link. It requires title, thumb_image, music_url and music_data_url, checked
     * in that order, and only the first missing one is logged.
     */
    public void processMusic() throws UnsupportedEncodingException {
        String title = JSONReader.readString(this.args, "title", null);
        String description = JSONReader.readString(this.args, "description", "");
        String thumbImage = JSONReader.readString(this.args, "thumb_image", null);
        String musicURL = JSONReader.readString(this.args, "music_url", null);
        String musicDataURL = JSONReader.readString(this.args, "music_data_url", null);

        if ( title == null ) {
            argumentNotFound("title", this.args.toString() );
        } else if ( thumbImage == null )
        {
            argumentNotFound("thumb_image", this.args.toString());
        } else if ( musicURL == null )
        {
            argumentNotFound("music_url", this.args.toString());
        } else if ( musicDataURL == null )
        {
            argumentNotFound("music_data_url", this.args.toString());
        } else {
            WXMusicObject music = new WXMusicObject();
            music.musicDataUrl = musicDataURL;
            music.musicUrl = musicURL;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = music;
            msg.title = title;
            msg.description = description;

            // The thumbnail is built the same way as for link shares: the Base64 data is decoded,
            // squashed to 150 by 150, and the full decode is recycled once a scaled copy exists.
            byte[] imageData = Base64.decode(thumbImage.getBytes("utf-8"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            if (thumbBmp != bitmap) bitmap.recycle();
            msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.scene = scene;
            req.message = msg;

            iwxapi.sendReq(req);

        }
    }

    /**
     * Shares a video by URL. It requires title, thumb_image and video_url, checked in that order;
     * description defaults to an empty string.
     */
    public void processVideo() throws UnsupportedEncodingException {
        String title = JSONReader.readString(this.args, "title", null);
        String description = JSONReader.readString(this.args, "description", "");
        String thumbImage = JSONReader.readString(this.args, "thumb_image", null);
        String videoURL = JSONReader.readString(this.args, "video_url", null);

        if ( title == null ) {
            argumentNotFound("title", this.args.toString() );
        } else if ( thumbImage == null )
        {
            argumentNotFound("thumb_image", this.args.toString());
        } else if ( videoURL == null )
        {
            argumentNotFound("video_url", this.args.toString());
        } else {
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = videoURL;

            WXMediaMessage msg = new WXMediaMessage(video);
            msg.title = title;
            msg.description = description;

            byte[] imageData = Base64.decode(thumbImage.getBytes("utf-8"), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            if (thumbBmp != bitmap) bitmap.recycle();
            msg.thumbData = WXHelper.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.scene = scene;
            req.message = msg;

            iwxapi.sendReq(req);
        }
    }

    /**
     * Maps the scene text to the SDK scene constant, ignoring case, so "TimeLine" selects the
     * timeline. An absent or unrecognized value falls back to the session scene, so a typo still
     * sends to a chat instead of throwing.
     */
    private void readSceneFromArgs() {
        String strScene = JSONReader.readString(this.args, "scene", "session");
        if ( strScene.equalsIgnoreCase("session"))
        {
            scene = SendMessageToWX.Req.WXSceneSession;
        } else if ( strScene.equalsIgnoreCase("timeline"))
        {
            scene = SendMessageToWX.Req.WXSceneTimeline;
        } else if ( strScene.equalsIgnoreCase("favorite"))
        {
            // 收藏
            scene = SendMessageToWX.Req.WXSceneFavorite;
        } else {
            scene = SendMessageToWX.Req.WXSceneSession;
        }
    }
}
