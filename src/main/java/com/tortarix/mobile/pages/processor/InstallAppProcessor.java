/*
 * Handles an app-update action in two stages. process() queues a confirmation message; when the
 * user confirms, processUpdate() reads the "url" argument and hands it to the running
 * BackendService's installApk. The nested InstallApkDownloadAndInstall Runnable downloads a URL
 * into j.apk in the backend service's cache directory. It updates a progress notification at most
 * about once per second, then cancels the notification and launches the system package installer
 * on the file. I/O failures during the download are reported with a toast rather than rethrown.
 */
package com.tortarix.mobile.pages.processor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.util.ConfirmNotificationManager;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.PackageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

public class InstallAppProcessor extends ActionProcessor {

    private final PackageHelper mPackageHelper;
    private final NotificationManager mNotificationManager;
    private final NotificationCompat.Builder mBuilder;

    /**
     * One fixed ID is shared by every notify call and the final cancel, so progress updates
     * replace the same notification instead of stacking.
     */
    private static final int NotificationID = 6024;

    public InstallAppProcessor(JSONObject argsValue) {
        super(argsValue);
        mPackageHelper = Application.app.getPackageHelper();
        mNotificationManager = (NotificationManager)Application.app.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(Application.app);
        mBuilder.setContentTitle("下载新版本的应用");
        mBuilder.setContentText("下载中...");
        mBuilder.setSmallIcon(Application.app.getPackageHelper().drawable("icon"));
        mBuilder.setProgress(100, 0, false);
    }

    @Override
    public void process() throws Exception {
        // The update runs only from the confirmation callback. Exceptions there are logged because
        // Runnable.run cannot throw checked exceptions.
        ConfirmNotificationManager.manager().enqueueMsg("更新", Application.app.getString(mPackageHelper.getString("tortarix_update_msg")), new Runnable() {
            @Override
            public void run() {
                try {
                    processUpdate();
                } catch (Exception e) {
                    Log.e("AppInstall", "升级异常", e);
                }
            }
        });
    }

    public void processUpdate() throws Exception {
        String url = JSONReader.readString(args, "url", null);
        // Needs the backend service to be running; otherwise the user only sees a toast and
        // nothing is downloaded.
        if (Application.app.getBackendService() != null) {
            Application.app.getBackendService().installApk(url);
        } else {
            Toast.makeText(Application.app, "后台进程异常", Toast.LENGTH_LONG).show();            // BackendService 尚未启动, 处理...
        }
    }

    /**
     * Builds its own PackageHelper, notification manager and builder from
     * BackendService.getService(), so the service must exist when the constructor runs.
     */
    public static class InstallApkDownloadAndInstall implements Runnable {
        String url;

        private final PackageHelper mPackageHelper;
        private final NotificationManager mNotificationManager;
        private final NotificationCompat.Builder mBuilder;

        public InstallApkDownloadAndInstall(String url) {
            this.url = url;
            mPackageHelper = new PackageHelper(BackendService.getService());
            mNotificationManager = (NotificationManager)BackendService.getService()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(BackendService.getService());
            mBuilder.setContentTitle("下载新版本的应用");
            mBuilder.setContentText("下载中...");
            mBuilder.setSmallIcon(mPackageHelper.drawable("icon"));
            mBuilder.setProgress(100, 0, false);
        }

        @Override
        public void run() {

            // A null URL is logged and the download is skipped before any notification is shown.
            if (url == null) {
                Log.e("InstallApp", String.format("URL not found"));
                return;
            }

            BasicHttpParams httpParams = new BasicHttpParams();
            // Redirects are followed, so a URL that redirects to the actual file still downloads
            // it.
            HttpClientParams.setRedirecting(httpParams, true);

            HttpGet get = new HttpGet(url);

            DefaultHttpClient hc = new DefaultHttpClient(httpParams);

            try {

                // The notification is posted before the request, so it is visible while the
                // connection is set up.
                mNotificationManager.notify(NotificationID, mBuilder.build());

                HttpResponse response = hc.execute(get);

                InputStream input = response.getEntity().getContent();

                // Content length is negative when the server does not send it. Progress is then
                // never published, but the download still runs to the end.
                long fileLength = response.getEntity().getContentLength();

                File f = new File(BackendService.getService().getCacheDir(), "j.apk");

                if (f.exists()) {
                    f.delete();
                }

                FileOutputStream output = new FileOutputStream(f);

                byte data[] = new byte[1024];

                int count = 0;

                long total = 0;

                long lastPubTime = System.currentTimeMillis();

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Progress is published only when the length is known and more than 1000 ms
                    // have passed since the last update. For example, 300 KB read of a 1200 KB
                    // file gives 100 * 307200 / 1228800 = 25. The multiplication is done in long,
                    // so large files do not overflow.
                    if (fileLength > 0 && System.currentTimeMillis() - lastPubTime > 1000) {
                        int p = (int)(100 * total / fileLength);
                        Log.d("InstallApp", String.format("开始下载APK: %s, 百分之: %d", url, p));
                        mBuilder.setProgress(100, p, false);
                        mNotificationManager.notify(NotificationID, mBuilder.build());
                        lastPubTime = System.currentTimeMillis();
                    }
                    // Writes only count bytes, since a read may fill the buffer only partly.
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();

                input.close();

                Intent intent = new Intent();

                // NEW_TASK is required because the activity is started from a service context. The
                // read grant lets the installer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setAction(Intent.ACTION_VIEW);

                // The APK stays in the app's own cache: the installer reads it through the
                // FileProvider, or before Android 7 as a file only this app can write.
                f.setReadable(true, false);
                intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(BackendService.getService(),
                        BackendService.getService().getPackageName() + ".fileprovider", f) : Uri.fromFile(f),
                        "application/vnd.android.package-archive");

                // The progress notification is removed just before the installer opens.
                mNotificationManager.cancel(NotificationID);

                BackendService.getService().startActivity(intent);

            } catch (IOException e) {

                e.printStackTrace();
                Toast.makeText(Application.app, "下载异常, 稍后重试", Toast.LENGTH_LONG).show();
            }
        }
    }
}
