/*
 * Refreshes the session's asset list from the server. It posts each known asset name with its MD5,
 * plus fixed "ua" and "cordova_version" fields, wrapped in "native_pages". The server replies with
 * a JSON array of asset descriptions, which replace session.assets after decoding with the old
 * name-to-source map. The session is then flushed and the "done" action runs. Both "path" and
 * "done" are required; a missing one throws JSONException.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.asset_cache.Asset;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.CookieHelper;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PreloadJSProcessor extends ActionProcessor {
    public PreloadJSProcessor(JSONObject args) {
        super(args);
    }

    @Override
    public void process() throws Exception {
        String path = args.getString("path");
        JSONObject done = args.getJSONObject("done");
        String message = readStringFromArgs("message", "初始化");
        String session_name = readStringFromArgs("session_name", null);

        showProgress(message);

        AppSession session;

        if (session_name == null) {
            session = ApplicationStack.stack().currentAppSession();
        } else {
            session = AppSession.loadByName(session_name);
        }

        // Holds each old asset's source by name. It must be built before session.assets is
        // cleared, because it is the only copy of those sources passed to the decoder.
        HashMap<String, String> nameAndsource = new HashMap<String, String>();

        JSONObject params = new JSONObject();
        params.put("ua", "android");
        params.put("cordova_version", "3_1_0");

        // For example, one asset named app.js sends
        // {"native_pages":{"ua":"android","cordova_version":"3_1_0","app.js":<its md5>}}. An asset
        // named ua or cordova_version would overwrite the fixed field.
        for (Asset asset : session.assets) {
            nameAndsource.put(asset.getName(), asset.getSource());
            params.put(asset.getName(), asset.getMd5());
        }

        JSONObject realParams = new JSONObject();
        realParams.put("native_pages", params);

        StringEntity httpEntity = new StringEntity(realParams.toString());
        httpEntity.setContentType("application/json");

        HttpPost httpPost = session.postRequest(path, httpEntity);

        HttpResponse httpResponse = session.httpClient().execute(httpPost);

        int respCode = httpResponse.getStatusLine().getStatusCode();

        if (respCode >= 300 || respCode < 200) {
            EntityUtils.consume(httpResponse.getEntity());
            throw new Exception(String.format("Try to load http: %s, http resp code: %d", path, respCode));
        }

        String responseText = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
        JSONTokener jsonTokener = new JSONTokener(responseText);
        JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
        Header pageCSRF = httpResponse.getFirstHeader("NativePages-CSRF");

        if (pageCSRF != null) {
            session.setNewCSRF(pageCSRF.getValue());
        }

        CookieHelper.onResp(httpResponse, session);

        // A failed status or a reply that is not an array throws before this point and leaves the
        // old list unchanged.
        session.assets.clear();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            session.assets.add(Asset.decodeFromJSON(jsonObject, nameAndsource));
        }

        session.flush();
        httpResponse.getEntity().consumeContent();
        new PageSupport().processAction(done);
    }
}
