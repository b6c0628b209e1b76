/*
 * Loads an action from the server and runs it. A GET to the required "path" through the named or
 * current session returns a JSON object, which is handed to PageSupport.processAction. Before
 * that, a NativePages-CSRF response header replaces the session's token and cookies are applied.
 * Without a "message" argument the progress text comes from the app_loading string resource. A
 * null session skips everything after the progress display.
 */
package com.tortarix.mobile.pages.processor;

import android.util.Log;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.CookieHelper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetGetProcessor extends ActionProcessor {
    public NetGetProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {

        // getString throws JSONException when "path" is absent, unlike the optional arguments
        // below.
        String path = args.getString("path");
        AppSession session;
        String session_name = null;

        if (args.has("session_name")) {
            session_name = args.getString("session_name");
        }

        String message = null;

        if (args.has("message")) {
            message = args.getString("message");
        }

        if (message == null) {
            message = packageHelper.stringText("app_loading");
        }

        showProgress(message);

        if (session_name == null) {
            session = ApplicationStack.stack().currentAppSession();
        } else {
            session = AppSession.loadByName(session_name);
        }

        if (session != null) {
            HttpGet httpGet = session.getRequest(path);

            HttpResponse httpResponse = session.httpClient().execute(httpGet);

            int respCode = httpResponse.getStatusLine().getStatusCode();

            // 403 is accepted like 2xx, so a 403 body is parsed and run as an action too; a status
            // such as 404 throws instead.
            if ((respCode >= 300 || respCode < 200) && respCode != 403) {
                throw new Exception(String.format("Try to load http: %s, http resp code: %d", path, respCode));
            }

            String responseText = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
            JSONTokener jsonTokener = new JSONTokener(responseText);

            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

            Header csrf = httpResponse.getFirstHeader("NativePages-CSRF");

            if (csrf != null) {
                Log.e("Cookie", "SET CSRF");
                session.setNewCSRF(csrf.getValue());
            }
            CookieHelper.onResp(httpResponse, session);
            // toString has already read the entity fully, so this only releases it.
            httpResponse.getEntity().consumeContent();

            // The action runs after the CSRF and cookie updates, so any request it triggers uses
            // them.
            new PageSupport().processAction(jsonObject);
        }
    }
}
