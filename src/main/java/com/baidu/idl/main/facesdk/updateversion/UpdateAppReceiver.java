package com.baidu.idl.main.facesdk.updateversion;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class UpdateAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Cursor cursor = null;
        try {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // An id of zero or less means no update download is recorded; the query uses this
                // stored id, not the id in the broadcast, so any completed download triggers this
                // check.
                if (DownloadAppUtil.downloadUpdateApkId > 0) {
                    long downloadApkId = DownloadAppUtil.downloadUpdateApkId;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadApkId);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    cursor = dm.query(query);
                    // No row means the download is unknown to DownloadManager, and nothing
                    // happens.
                    if (cursor.moveToNext()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        // 下载失败也会返回这个广播，所以要判断下是否真的下载成功
                        if (status == DownloadManager.STATUS_FAILED) {
                            // 若文件下载失败，清理掉记录，并且退出
                            dm.remove(downloadApkId);

                        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // 启动更新界面
                            if (DownloadAppUtil.downloadUpdateApkFilePath != null) {
                                Intent update = new Intent(Intent.ACTION_VIEW);
                                update.setDataAndType(
                                        Uri.parse("file://" + DownloadAppUtil.downloadUpdateApkFilePath),
                                        "application/vnd.android.package-archive");
                                // A receiver has no activity task to start from, so the installer
                                // needs a new task.
                                update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(update);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the query or from startActivity are printed and swallowed, so the
            // broadcast completes without error.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
