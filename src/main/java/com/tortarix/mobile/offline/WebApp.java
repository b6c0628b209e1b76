/*
 * Describes one web app page served offline: its name, the request path that selects it, and the
 * list of assets it loads. initializeFromJSON builds it from server JSON. generateWebResponse
 * renders the shared HTML template with the session's CSRF token, the language, and script and
 * stylesheet lists, so OfflineAppManager can return the page without fetching it. Relative asset
 * names become "/assets/..." paths, which DependencyManager then serves from its cache.
 */
package com.tortarix.mobile.offline;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.LanguageSupport;
import com.x5.template.Chunk;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApp {
    String name;
    /**
     * Request path compared, ignoring case, against the path of each WebView request.
     */
    String url;

    /**
     * Entries are either absolute http or https URLs or names relative to "/assets/".
     */
    ArrayList<String> assets;
    /**
     * Rendered into the template as WebAppMeta entries; HashMap order is not fixed, so the order
     * of these entries may vary.
     */
    HashMap<String, String> meta;

    public WebApp(String name, String url) {
        this.name = name;
        this.url = url;
        this.assets = new ArrayList<String>();
        this.meta = new HashMap<String, String>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null when "name" or "url" is missing. A missing "assets" array leaves the list
     * empty, and an entry that cannot be read as a string is skipped. meta is not read from the
     * JSON.
     */
    public static WebApp initializeFromJSON(JSONObject jsonObject) {
        WebApp result = null;
        String name = JSONReader.readString(jsonObject, "name", null);
        String url = JSONReader.readString(jsonObject, "url", null);
        if(name != null && url != null) {
            result = new WebApp(name, url);
            ArrayList<String> assets = result.assets;
            JSONArray assetsJson = JSONReader.readJSONArray(jsonObject, "assets", null);
            if(assetsJson != null) {
                for(int i = 0; i < assetsJson.length(); i++) {
                    try {
                        String asset = assetsJson.getString(i);
                        assets.add(asset);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null, so the WebView loads the page itself, unless the view is a CordovaWebView
     * whose stage has an app session.
     */
    public WebResourceResponse generateWebResponse(WebView view) {
        WebResourceResponse response = null;
       if(view instanceof CordovaWebView) {
           CordovaWebView cordovaWebView = (CordovaWebView) view;
           AppSession appSession = cordovaWebView.getStage().getAppSession();
           if(appSession != null) {
               Chunk chunk = new Chunk();
               chunk.append(InfoLoader.infoLoader().getHtmlTemplate());
               chunk.set("csrf", appSession.getCsrf());
               // Falls back to "zh-cn" when no current language is set.
               String lang = LanguageSupport.currentLanguage();
               if(lang == null) {
                   lang = "zh-cn";
               }
               chunk.set("lang", lang);
               Log.e("Cookie", "Template CSRF set");
               // The template receives a fixed "title" value, while "js" and "css" below are lists
               // of paths and "metas" is a list of objects.
               chunk.set("title", "title");

               List<String> css = new ArrayList<String>();
               List<String> js = new ArrayList<String>();
               for(String assetName : assets) {
                   // Entries starting with "http:" or "https:" are used as given and always
                   // counted as scripts. All other entries are made site-relative, so "app.css"
                   // becomes "/assets/app.css", the form DependencyManager looks up.
                   if(assetName.startsWith("http:") || assetName.startsWith("https:")) {
                       js.add(assetName);
                   }
                   else {
                       assetName = String.format("/%s/%s", "assets", assetName);

                       if (assetName.endsWith(".css")) {
                           css.add(assetName);
                       } else {
                           js.add(assetName);
                       }
                   }
               }

               // Each key and value pair becomes one WebAppMeta for the "metas" template list.
               List<WebAppMeta> metas = new ArrayList<WebAppMeta>(meta.size());
               for(String key : meta.keySet()) {
                   metas.add(new WebAppMeta(key,meta.get(key)));
               }

               chunk.set("js", js);
               chunk.set("css", css);
               chunk.set("metas", metas);

               String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("html");
               InputStream inputStream = null;
               // UTF-8 is a standard charset on every Java platform, so the catch below is not
               // expected to run.
               try {
                   String html = chunk.toString();
                   inputStream = new ByteArrayInputStream(html.getBytes("utf-8"));
                   response = new WebResourceResponse(contentType, "utf-8", inputStream);
               } catch (UnsupportedEncodingException e) {
                   e.printStackTrace();
                   return null;
               }
           }
       }
        return response;
    }
}
