/*
 * Fetches a JSON object by GET from the given path through a session and stores it in the
 * session's memo under "info", then runs an optional "done" action. The session is the named one
 * from "session_name", or else the current one. A null session skips the request without error.
 * Cookies from the response are applied to the session before the body is parsed.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.CookieHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoadInfoProcessor extends ActionProcessor {
    public LoadInfoProcessor(JSONObject args) {
        super(args);
    }

    @Override
    public void process() throws Exception {

        String path = readStringFromArgs("path", null);
        JSONObject done = readJSONObjectFromArgs("done", null);

        AppSession session;
        String session_name = null;

        if (args.has("session_name")) {
            session_name = args.getString("session_name");
        }

        String message = null;

        if (args.has("message")) {
            message = args.getString("message");
        }

        // Falls back to a fixed default progress text when no "message" argument is given.
        if (message == null) {
            message = "初始化";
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

            // Status 403 is let through like 2xx, so its body must still parse as a JSON object.
            // Any other non-2xx status throws, e.g. 404 or 302.
            if ((respCode >= 300 || respCode < 200) && respCode != 403) {
                throw new Exception(String.format("Try to load http: %s, http resp code: %d", path, respCode));
            }

            String responseText = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

            CookieHelper.onResp(httpResponse, session);

            JSONTokener jsonTokener = new JSONTokener(responseText);
            // The cast throws if the body is not a JSON object.
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

            session.memo.put("info", jsonObject);

            if (done != null) {
                new PageSupport().processAction(done);
            }

        }
    }
}
