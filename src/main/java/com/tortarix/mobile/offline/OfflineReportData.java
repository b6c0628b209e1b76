/*
 * Holds a snapshot for reporting the offline state: the loader's version and last check time, the
 * cached web codes, the known web apps and the preloaded codes. The constructor stores the given
 * lists as they are, and the setters replace them; lastChecked has no setter.
 */
package com.tortarix.mobile.offline;

import java.util.List;

public class OfflineReportData {

    long version;
    long lastChecked;
    List<WebCode> webCodes;
    List<WebApp> webApps;
    List<WebCode> preloads;


    public OfflineReportData(long version, long lastChecked, List<WebCode> webCodes, List<WebApp> webApps, List<WebCode> preloads) {
        this.version = version;
        this.webCodes = webCodes;
        this.webApps = webApps;
        this.preloads = preloads;
        this.lastChecked = lastChecked;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<WebCode> getWebCodes() {
        return webCodes;
    }

    public void setWebCodes(List<WebCode> webCodes) {
        this.webCodes = webCodes;
    }

    public List<WebApp> getWebApps() {
        return webApps;
    }

    public void setWebApps(List<WebApp> webApps) {
        this.webApps = webApps;
    }

    public List<WebCode> getPreloads() {
        return preloads;
    }

    public void setPreloads(List<WebCode> preloads) {
        this.preloads = preloads;
    }
}
