/*
 * Pairs a list of WebCode entries with a ua value that the constructor always sets to "android";
 * ua has no setter.
 */
package com.tortarix.mobile.offline;

import java.util.List;

public class PostBody {
    String ua;
    List<WebCode> webCodes;

    public PostBody(List<WebCode> webCodes) {
        this.webCodes = webCodes;
        this.ua = "android";
    }

    public List<WebCode> getWebCodes() {
        return webCodes;
    }

    public void setWebCodes(List<WebCode> webCodes) {
        this.webCodes = webCodes;
    }

    public String getUa() {
        return ua;
    }
}
