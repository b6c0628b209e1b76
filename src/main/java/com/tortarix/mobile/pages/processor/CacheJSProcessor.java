/*
 * Synchronizes a session's cache with the server. It posts the cache manager's local report as
 * JSON to the given path, expects a JSON array back, applies that array to the cache and saves the
 * cache to disk. It then runs an optional "done" action. The session is the named one when
 * "session_name" is given, otherwise the application stack's current one. A NativePages-CSRF
 * response header replaces the session's token before the cache is updated.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CacheJSProcessor extends ActionProcessor {
    public CacheJSProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        AppSession session;
        String session_name = readStringFromArgs("session_name", null);
        if (session_name == null) {
            session = ApplicationStack.stack().currentAppSession();
        } else {
            session = AppSession.loadByName(session_name);
        }

        String path = readStringFromArgs("path", null);
        String message = readStringFromArgs("message", "刷新缓存");
        JSONObject done = readJSONObjectFromArgs("done", null);

        showProgress(message);

        StringEntity httpEntity = new StringEntity(session.cacheManager.generateLocalReport().toString());
        httpEntity.setContentType("application/json");

        HttpPost httpPost = session.postRequest(path, httpEntity);

        HttpResponse httpResponse = session.httpClient().execute(httpPost);

        int respCode = httpResponse.getStatusLine().getStatusCode();

        // Only 2xx counts as success, e.g. 304 or 500 both throw. The body is consumed before
        // throwing so the connection is released.
        if (respCode >= 300 || respCode < 200) {
            EntityUtils.consume(httpResponse.getEntity());
            throw new Exception(String.format("Try to load http: %s, http resp code: %d", path, respCode));
        }

        String responseText = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
        JSONTokener jsonTokener = new JSONTokener(responseText);
        // The cast throws ClassCastException if the server returns an object or scalar instead of
        // an array.
        JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
        Header pageCSRF = httpResponse.getFirstHeader("NativePages-CSRF");

        if (pageCSRF != null) {
            session.setNewCSRF(pageCSRF.getValue());
        }

        // The cache is updated in memory first and then written to disk, so the saved copy
        // reflects the server response.
        session.cacheManager.updateByResp(jsonArray);
        session.saveCacheToDisk();

        if (done != null) {
            new PageSupport().processAction(done);
        }
    }
}
