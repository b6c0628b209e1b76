/*
 * Copies every cookie in the session client's store into the WebView cookie manager after a
 * response.
 */
package com.tortarix.mobile.util;

import android.webkit.CookieManager;

import com.tortarix.mobile.auth.AppSession;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;

/**
 * The session's http client has kept the answer's cookies in its store; the web views get the
 * store's cookies too, for the session's host, so pages and native requests share one login.
 */
public class CookieHelper {

    public static void onResp(HttpResponse response, AppSession session) {
        CookieManager cookieManager = CookieManager.getInstance();
        // The response is not read; each stored cookie goes under the session host as a bare
        // name=value pair, without domain, path or expiry.
        for (Cookie cookie : session.httpClient().getCookieStore().getCookies()) {
            cookieManager.setCookie(session.getHost(), cookie.getName() + "=" + cookie.getValue());
        }
        // flush writes the cookies to storage at once.
        cookieManager.flush();
    }
}
