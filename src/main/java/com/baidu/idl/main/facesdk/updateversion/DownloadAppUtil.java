package com.baidu.idl.main.facesdk.updateversion;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * 新版本 apk 下载：交给系统 DownloadManager，下载完成由 UpdateAppReceiver 按这里记下的 id 和路径提示安装
 */
public class DownloadAppUtil {

    /**
     * The id of the running update download; 0 until one is started.
     */
    public static long downloadUpdateApkId = 0;
    /**
     * Where the running update download is written.
     */
    public static String downloadUpdateApkFilePath;

    /**
     * Downloads apkUrl into the app's external Download folder as update_&lt;versionName&gt;.apk,
     * replacing an earlier file of that name.
     */
    public static void download(Context context, String apkUrl, String versionName) {
        String fileName = "update_" + versionName + ".apk";
        File apkFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (apkFile.exists()) {
            apkFile.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("应用更新");
        request.setDescription("正在下载新版本 " + versionName);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadUpdateApkFilePath = apkFile.getAbsolutePath();
        downloadUpdateApkId = dm.enqueue(request);
    }
}
