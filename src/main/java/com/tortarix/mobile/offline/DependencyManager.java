/*
 * Keeps a local cache of web source files (scripts and stylesheets) and serves them to a WebView
 * in place of network requests. updateByWebSources or updatePreloadsByResp turn a server list into
 * WebCode entries, writing each new source under rootPath with its MD5 in the file name.
 * saveToFile records both webCodes and preloads in data.json so that the constructor can restore
 * them through recoverFromFile. shouldInterceptRequest then maps "/assets/<name>" paths to those
 * files through the lazily built hashedCodes map, which any rebuild of webCodes must reset to
 * null.
 */
package com.tortarix.mobile.offline;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tortarix.mobile.util.MD5Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DependencyManager {

    static String TAG = "offline";
    /**
     * Directory "dependency_manager" under the offline root; every cached source file must resolve
     * inside it, which isInsideRoot checks.
     */
    private final String rootPath;
    private final String recoverFileName;
    /**
     * Current cached entries, one per source accepted in the last update; getWebCodes returns this
     * same list object, and it is filled in place.
     */
    private List<WebCode> webCodes;
    /**
     * Entries from webCodes named in the server's preload list, kept in that list's order.
     */
    private List<WebCode> preloads;
    /**
     * Cache of webCodes keyed by request path; null means it must be rebuilt from webCodes on next
     * use.
     */
    private HashMap<String, WebCode> hashedCodes = null;

    /**
     * The offline root must already be known, so OfflineAppManager sets rootDir before
     * constructing this. Creates the directory if needed, then loads any saved state into the new
     * empty lists.
     */
    public DependencyManager(OfflineAppManager offlineAppManager) {
        rootPath = offlineAppManager.getRootDir() + File.separator + "dependency_manager";
        File f = new File(rootPath);
        if(!f.exists()) {
            f.mkdirs();
        }
        recoverFileName = rootPath + File.separator + "data.json";
        webCodes = new ArrayList<WebCode>();
        preloads = new ArrayList<WebCode>(5);
        recoverFromFile();
    }

    public List<WebCode> getWebCodes() {
        return webCodes;
    }

    /**
     * Sources with a null md5 keep the previously stored entry of the same name unchanged; all
     * others are rewritten from their content. Names the server no longer lists are dropped from
     * the list, but their files stay on disk. For example, old [a.js, b.js] and sources [a.js with
     * no md5, c.js with a matching md5] give [old a.js, new c.js]. Nothing is persisted here;
     * updatePreloadsByResp does that.
     */
    public void updateByWebSources(List<WebSource> webSources) {
        // Snapshot by name before clearing, since clearing webCodes would otherwise lose the
        // entries to keep.
        HashMap<String, WebCode> backupCodes = new HashMap<String, WebCode>();
        for(WebCode code : webCodes) {
            backupCodes.put(code.getName(), code);
        }
        webCodes.clear();
        for(WebSource webSource: webSources) {
            if(webSource.getMd5() == null) {
                WebCode code = backupCodes.get(webSource.getName());
                if(code != null) {
                    webCodes.add(code);
                }
            }
            else {
                WebCode code = saveWebSource(webSource);
                if(code != null) {
                    webCodes.add(code);
                }
            }
        }
        // hashedCodes was built from the old list, so drop it to make the next lookup rebuild it.
        hashedCodes = null;
    }

    /**
     * Refreshes webCodes first so preload names are matched against the new entries, then writes
     * both lists to disk.
     */
    public void updatePreloadsByResp(PostResp resp) {
        updateByWebSources(resp.web_sources);
        preloads.clear();
        if(resp.preloads != null) {
            for(String name: resp.preloads) {
                for(WebCode webCode : getWebCodes()) {
                    // Names match without regard to case; a name repeated in resp.preloads, or one
                    // matching several entries, adds each match.
                    if(webCode.getName().equalsIgnoreCase(name)) {
                        preloads.add(webCode);
                    }
                }
            }
        }
        saveToFile();
    }

    /**
     * Returns null when the content's MD5 differs from the declared one, when the name would place
     * the file outside rootPath, or when writing fails.
     */
    public WebCode saveWebSource(WebSource webSource) {
        WebCode result = null;
        // Hashes the UTF-8 bytes, so the declared md5 must be computed over UTF-8 text; the
        // comparison below ignores hex case, and a null declared md5 counts as a mismatch.
        String md5 = MD5Helper.md5ForBytes(webSource.getSource().getBytes(Charset.forName("utf-8")));
        // For example, name "app.js" with hash h gives file "app.js.h", so different contents
        // under one name get different files.
        String pathName = webSource.getName() + "." + md5;

        String name = webSource.getName();
        if(!md5.equalsIgnoreCase(webSource.getMd5())) {
            Log.e(TAG, String.format("md5不匹配, 期望: %s, 得到的: %s", webSource.getMd5(), md5));
        }
        else {
            File f = new File(rootPath + File.separator + pathName);
            // The canonical check rejects names such as "../x" that would climb out of the root.
            if(!isInsideRoot(f)) {
                Log.e(TAG, String.format("路径无效: %s", name));
                return result;
            }
            // A name containing slashes needs its subdirectories created; an existing file with
            // the same name and hash is removed before it is written again.
            if(!f.exists()) {
                f.getParentFile().getAbsolutePath();
                f.getParentFile().mkdirs();
            }
            else {
                f.delete();
            }

            try (FileOutputStream fos = new FileOutputStream(f, false)) {
                FileUtils.writeStringToFile(f, webSource.getSource(), "utf-8");
                IOUtils.write(webSource.getSource(), fos, "utf-8");
                fos.flush();
                result = new WebCode(name, pathName, md5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public List<WebCode> getPreloads() {
        return preloads;
    }

    /**
     * If the file is missing or malformed, both lists stay as they are. A list absent from the JSON
     * also leaves the current list untouched.
     */
    public void recoverFromFile() {
        final File f = new File(recoverFileName);
        if(f.exists()) {
            try {
                String content = FileUtils.readFileToString(f, "utf-8");
                Gson gson = new Gson();
                DiskContent diskContent = gson.fromJson(content, DiskContent.class);
                if(diskContent != null) {
                    if(diskContent.webCodes != null) {
                        webCodes.clear();
                        webCodes.addAll(diskContent.webCodes);
                    }
                    if(diskContent.preloads != null) {
                        preloads.clear();
                        preloads.addAll(diskContent.preloads);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces data.json with the current lists; a write failure is only printed, so the in-memory
     * state and the file can then differ.
     */
    public void saveToFile() {
        final File f = new File(recoverFileName);
        try (FileOutputStream fos = new FileOutputStream(f, false)) {
            Gson gson = new Gson();
            IOUtils.write(gson.toJson(new DiskContent(webCodes, preloads)), fos, "utf-8");
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the entry resolves outside rootPath, its file is absent or reading fails, so
     * an empty result does not show which of these happened.
     */
    public String getSourceForWebCode(WebCode webCode) {
        String filePath = rootPath + File.separator + webCode.getPathName();
        File f = new File(filePath);
        if(isInsideRoot(f) && f.exists()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                return IOUtils.toString(fis, "utf-8");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns null, letting the WebView fetch normally, unless the path starts with "/assets/" and
     * exactly matches a cached name whose file exists. The stream is opened here and handed to the
     * response for the WebView to read.
     */
    public WebResourceResponse shouldInterceptRequest(URI url) {
        WebResourceResponse response = null;

        if(url.getPath() != null) {

            if (url.getPath().startsWith("/assets/")) {
                WebCode code = getHashedCodes().get(url.getPath());
                if (code != null) {
                    String filePath = rootPath + File.separator + code.getPathName();
                    File f = new File(filePath);
                    if (isInsideRoot(f) && f.exists()) {
                        try {
                            FileInputStream fis = new FileInputStream(f);
                            // Anything not ending in ".css" is served as JavaScript.
                            String contentType = "application/x-javascript";
                            if(code.getName().endsWith(".css")) {
                                contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("css");
                            }
                            response = new WebResourceResponse(contentType, "utf-8", fis);
                            Log.e(TAG, String.format("使用离线的WebCode: %s", code.getName()));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Appending the separator keeps a sibling such as "dependency_manager2" from passing the
     * prefix test; a path that cannot be resolved counts as outside.
     */
    private boolean isInsideRoot(File f) {
        try {
            String base = new File(rootPath).getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Built from webCodes on the first call and kept until updateByWebSources rebuilds webCodes.
     */
    HashMap<String, WebCode> getHashedCodes() {
        if(hashedCodes == null) {
            hashedCodes = new HashMap<String, WebCode>();
            for(WebCode webCode : webCodes) {
                // For example, name "lib/app.js" becomes key "/assets/lib/app.js", the exact,
                // case-sensitive form that shouldInterceptRequest looks up.
                hashedCodes.put(String.format("/assets/%s", webCode.getName()), webCode);
            }
        }
        return hashedCodes;
    }

    /**
     * Shape of data.json. Its field names are the JSON keys, so saveToFile and recoverFromFile
     * stay compatible only while these names are unchanged.
     */
    final class DiskContent {
        List<WebCode> webCodes;
        List<WebCode> preloads;

        DiskContent(List<WebCode> webCodes, List<WebCode> preloads) {
            this.webCodes = webCodes;
            this.preloads = preloads;
        }
    }
}
