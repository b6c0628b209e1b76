/*
 * Reads the bundled info.json and html.template assets once and pushes the parsed settings into
 * other subsystems. The single instance is created lazily by infoLoader(). Its constructor reads
 * assets from Application.app when that is set, and otherwise from BackendService.globalService.
 * If neither exists, info stays an empty object and the template stays empty. setToApp then copies
 * selected keys into static configuration elsewhere, so it has to run after construction and
 * before those settings are used. Read or parse failures are printed and leave the defaults in
 * place.
 */
package com.tortarix.mobile.pages;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.debug.WeinreConnector;
import com.tortarix.mobile.notification.Config;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.util.DeviceReporter;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.LanguageSupport;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InfoLoader {

    /**
     * Starts as an empty object so that getInfo and setToApp still work when no asset source
     * exists or parsing fails.
     */
    JSONObject info = new JSONObject();
    String htmlTemplate = "";

    /**
     * Public and non-final, so other code can read or replace the shared instance directly.
     */
    public static InfoLoader _infoLoader;

    /**
     * Creates the instance on the first call and returns the same one afterwards, so the assets
     * are read only once unless _infoLoader is reset.
     */
    public static InfoLoader infoLoader(){
        if(_infoLoader == null){
            _infoLoader = new InfoLoader();
        }
        return _infoLoader;
    }

    public InfoLoader(){
        try{
            // "{}" parses to an empty object, so the tokenizer below still yields a JSONObject
            // when no asset source is available.
            String tortarixJSON = "{}";
            if (Application.app != null){
                tortarixJSON = IOUtils.toString(Application.app.getAssets().open("info.json"));
                htmlTemplate = IOUtils.toString(Application.app.getAssets().open("html.template"));
            }else if (BackendService.globalService != null){
                tortarixJSON = IOUtils.toString(BackendService.globalService.getAssets().open("info.json"));
                htmlTemplate = IOUtils.toString(BackendService.globalService.getAssets().open("html.template"));
            }
            JSONTokener jsonParser = new JSONTokener(tortarixJSON);
            // nextValue returns whatever JSON value the text starts with, and the cast expects the
            // top level of info.json to be an object.
            info = (JSONObject)jsonParser.nextValue();
        }catch(IOException ex){
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getInfo(){
        return info;
    }

    public String getHtmlTemplate(){
        return htmlTemplate;
    }

    /**
     * Every key is optional, and an absent key leaves its target setting untouched; for example
     * {"im":{"host":"h"}} only results in Config.setBaseURL("h").
     */
    public void setToApp(){
        if(info.has("im")){
            String host = JSONReader.readString(JSONReader.readJSONObject(info,"im",new JSONObject()),"host",null);
            if(host !=null){
                Config.setBaseURL(host);
            }
        }
        String contentSite = JSONReader.readString(info,"content",null);
        if(contentSite !=null){
            ContentNode.setSite(contentSite);
        }
        if(info.has("weixin")){
            String appID = JSONReader.readString(JSONReader.readJSONObject(info,"weixin",new JSONObject()),"app_id",null);
            if(appID!=null){
                Application.app.setWxAppID(appID);
            }
        }
        // Only the presence of the key matters and its value is ignored, so "force_debug": false
        // still enables forced debug; "development" below behaves the same way.
        if(info.has("force_debug")){
            WeinreConnector.setForceDebug(true);
        }
        if(info.has("dm")){
            try {
                DeviceReporter.setDm(info.getString("dm"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(info.has("offline")){
            try {
                OfflineAppManager.manager().setConfig(info.getJSONObject("offline"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(info.has("language")){
            try {
                LanguageSupport.setCurrentLanguage(info.getString("language"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(info.has("development")){
            OfflineAppManager.manager().setDevelopment(true);
        }
    }
}
