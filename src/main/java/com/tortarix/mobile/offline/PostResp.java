/*
 * Holds response data: web apps, web sources and preload names, in fields named in snake case.
 * DependencyManager.updatePreloadsByResp reads web_sources and preloads directly from the fields,
 * and web_sources must not be null there. version starts at 0 unless set.
 */
package com.tortarix.mobile.offline;

import java.util.List;

public class PostResp {
    List<WebApp> web_apps;
    List<WebSource> web_sources;
    List<String> preloads;
    long version;

    public PostResp(List<WebApp> web_apps, List<WebSource> web_sources, List<String> preloads) {
        this.web_apps = web_apps;
        this.web_sources = web_sources;
        this.preloads = preloads;
        this.version = 0;
    }

    public List<WebApp> getWeb_apps() {
        return web_apps;
    }

    public void setWeb_apps(List<WebApp> web_apps) {
        this.web_apps = web_apps;
    }

    public List<WebSource> getWeb_sources() {
        return web_sources;
    }

    public void setWeb_sources(List<WebSource> web_sources) {
        this.web_sources = web_sources;
    }

    public List<String> getPreloads() {
        return preloads;
    }

    public void setPreloads(List<String> preloads) {
        this.preloads = preloads;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
