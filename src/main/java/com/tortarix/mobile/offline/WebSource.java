/*
 * Holds name, md5 and source strings that are read through getters; nothing here sets them,
 * because the class has only the default constructor.
 */
package com.tortarix.mobile.offline;

/**
 * One entry of web_sources in PostResp. md5 is null when the held WebCode of that name is current.
 */
public class WebSource {
    String name;
    String md5;
    String source;

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public String getSource() {
        return source;
    }
}
