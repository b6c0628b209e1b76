/*
 * Holds a key string and a value string, both set at construction and read through getters.
 */
package com.tortarix.mobile.offline;

public class WebAppMeta {
    String key;
    String value;

    public WebAppMeta(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
