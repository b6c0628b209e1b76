/*
 * Describes one held web code by its name, path name and md5, all set at construction and read
 * back through getters.
 */
package com.tortarix.mobile.offline;

public class WebCode {
    String name;
    String pathName;
    String md5;

    public WebCode(String name, String pathName, String md5) {
        this.name = name;
        this.pathName = pathName;
        this.md5 = md5;
    }

    public String getName() {
        return name;
    }

    public String getPathName() {
        return pathName;
    }

    public String getMd5() {
        return md5;
    }
}
