/*
 * Runs the app's WeChat page action under Robolectric and checks what reaches the stubbed WeChat
 * SDK. Each test starts the app with AppHarness and sends one WeChat action through
 * PagePlugin.processAction. It then waits, with an idleUntil limit of 5000, for a log line or an
 * alert dialog. The stub WXAPIFactory logs every sendReq as one line under the tag WXAPI, so
 * searching that tag by substring is how the tests see the request.
 */
package com.tortarix.mobile.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tortarix.mobile.AppHarness;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * Returns a base64 PNG of a w by h image, all black because a new TYPE_INT_RGB BufferedImage
     * is zero-filled, for use as the action's image argument.
     */
    static String png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static void weChat(JSONObject args) throws Exception {
        CordovaWebView wv = AppHarness.topStageActivity().getWebView();
        // Builds the processAction argument [{"action":"WeChat","args":args}], which is passed on
        // as its JSON string.
        JSONArray a = new JSONArray().put(new JSONObject().put("action", "WeChat").put("args", args));
        AppHarness.exec(wv, "PagePlugin", "processAction", a.toString());
    }

    static String log(String tag, String part) {
        // Returns the first logged message under the tag that contains part, or null while there
        // is none; the idleUntil conditions poll for exactly this.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return item.msg;
            }
        }
        return null;
    }

    @Test
    public void imageShareHandsRequestWithThumbnailToWeChat() throws Exception {
        AppHarness.launch();
        weChat(new JSONObject().put("type", "Image").put("image", png(300, 200)).put("scene", "timeline"));
        AppHarness.idleUntil(() -> log("WXAPI", "sendReq") != null, 5000);
        String req = log("WXAPI", "sendReq");
        // The app id is whatever the stub logs, registered or given to createWXAPI; timeline must
        // become scene 1, and the 300x200 image must arrive with a 150x150 thumbnail decoded from
        // thumbData.
        assertTrue(req, req.contains("app=wx_tortarix_demo transaction=img:"));
        assertTrue(req, req.contains("scene=1 image("));
        assertTrue(req, req.contains("thumb=150x150"));
    }

    @Test
    public void sceneNamesMapToWeChatScenes() throws Exception {
        AppHarness.launch();
        // Scene names are expected to match regardless of case, so TimeLine gives 1, and the
        // unknown name nearby falls back to session, 0.
        String[][] cases = {{"session", "0"}, {"TimeLine", "1"}, {"favorite", "2"}, {"nearby", "0"}};
        for (int i = 0; i < cases.length; i++) {
            // Each case sends its own text, so case 1 waits for "text(t1)" and expects "scene=1
            // text(t1)", never matching an earlier case's line.
            String text = "text(t" + i + ")";
            weChat(new JSONObject().put("type", "Text").put("text", "t" + i).put("scene", cases[i][0]));
            AppHarness.idleUntil(() -> log("WXAPI", text) != null, 5000);
            assertTrue(log("WXAPI", text), log("WXAPI", text).contains("scene=" + cases[i][1] + " " + text));
        }
    }

    @Test
    public void missingArgumentIsOnlyLogged() throws Exception {
        AppHarness.launch();
        weChat(new JSONObject().put("type", "Link").put("title", "t").put("image", png(10, 10)));
        AppHarness.idleUntil(() -> log("WX", "参数url在参数中未发现") != null, 5000);
        assertNull(log("WXAPI", "sendReq"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutAppIdTheActionFails() throws Exception {
        AppHarness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                new JSONObject().put("weixin", JSONObject.NULL));
        weChat(new JSONObject().put("type", "Text").put("text", "t"));
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals("微信尚未初始化!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(log("WXAPI", "sendReq"));
    }
}
