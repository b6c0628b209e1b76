/*
 * Builds the web app info path; for example, name "nm" gives "/v1/mobile/web_apps/nm.json".
 */
package com.tortarix.mobile.offline;

public class Protocal {
    public static String WEB_APP_INFO = "/v1/mobile/web_apps/%s.json";

    public static String generateWebAppInfoPath(String name) {
        return String.format(Protocal.WEB_APP_INFO, name);
    }
}
