/*
 * Collects the settings of an update check through chained setters, then runs the check on the
 * activity's UI thread. If the activity is finishing, the check ends silently. If the server has
 * no newer version, a toast says so. Otherwise a dialog offers to download apkPath through
 * DownloadAppUtil. checkBy picks whether serverVersionCode or serverVersionName is compared with
 * the build's own. isForce makes the dialog non-cancellable and removes the decline button.
 */
package com.baidu.idl.main.facesdk.updateversion;

import android.app.Activity;
import android.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.tormelia.baiduface.BuildConfig;

/**
 * 应用更新：比较服务器版本与本机版本，有新版本时询问用户，确认后下载
 * <p>
 * UpdateAppUtil.from(activity).checkBy(1001).serverVersionCode(..).serverVersionName(..)
 * .apkPath(..).isForce(..).update(); update may be called from any thread.
 */
public class UpdateAppUtil {

    /**
     * 按版本号(versionCode)检测
     */
    public static final int CHECK_BY_VERSION_CODE = 1001;
    /**
     * 按版本名(versionName，如 1.0.0.2)检测
     */
    public static final int CHECK_BY_VERSION_NAME = 1002;

    private final Activity activity;
    /**
     * Defaults to comparing version codes; any value other than CHECK_BY_VERSION_NAME also
     * compares codes.
     */
    private int checkBy = CHECK_BY_VERSION_CODE;
    private Integer serverVersionCode;
    private String serverVersionName;
    private String apkPath;
    private boolean isForce;

    private UpdateAppUtil(Activity activity) {
        this.activity = activity;
    }

    public static UpdateAppUtil from(Activity activity) {
        return new UpdateAppUtil(activity);
    }

    public UpdateAppUtil checkBy(int checkBy) {
        this.checkBy = checkBy;
        return this;
    }

    public UpdateAppUtil serverVersionCode(Integer serverVersionCode) {
        this.serverVersionCode = serverVersionCode;
        return this;
    }

    public UpdateAppUtil serverVersionName(String serverVersionName) {
        this.serverVersionName = serverVersionName;
        return this;
    }

    public UpdateAppUtil apkPath(String apkPath) {
        this.apkPath = apkPath;
        return this;
    }

    /**
     * A forced update offers no way to decline.
     */
    public UpdateAppUtil isForce(boolean isForce) {
        this.isForce = isForce;
        return this;
    }

    public void update() {
        // Dialogs and toasts must be shown on the UI thread, so the checks run when the posted
        // task runs, not when update is called.
        activity.runOnUiThread(() -> {
            // Showing a dialog on a finishing activity can fail, so the check stops here.
            if (activity.isFinishing()) {
                return;
            }
            if (!hasNewVersion()) {
                ToastUtils.showShort("当前已是最新版本");
                return;
            }
            // Back and outside taps close the dialog only when the update is not forced.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle("发现新版本")
                    .setMessage("新版本 " + serverVersionName + "（当前版本 " + BuildConfig.VERSION_NAME + "），是否立即更新？")
                    .setCancelable(!isForce)
                    .setPositiveButton("立即更新", (dialog, which) -> {
                        // The file is named after serverVersionName, so a second download of the
                        // same version replaces the first file.
                        DownloadAppUtil.download(activity, apkPath, serverVersionName);
                        ToastUtils.showShort("正在下载新版本，请稍候");
                    });
            if (!isForce) {
                builder.setNegativeButton("以后再说", null);
            }
            builder.show();
        });
    }

    /**
     * A missing server version code or name counts as no new version.
     */
    private boolean hasNewVersion() {
        if (checkBy == CHECK_BY_VERSION_NAME) {
            return serverVersionName != null && compareVersionName(serverVersionName, BuildConfig.VERSION_NAME) > 0;
        }
        // Unboxed only after the null check; for example, server 12 against build 11 is newer,
        // while 11 is not.
        return serverVersionCode != null && serverVersionCode > BuildConfig.VERSION_CODE;
    }

    /**
     * Compares dotted numbers part by part: "1.0.0.10" is newer than "1.0.0.9", and a missing part
     * counts as 0. Non-digits in a part are ignored.
     */
    private static int compareVersionName(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            long n1 = i < p1.length ? parsePart(p1[i]) : 0;
            long n2 = i < p2.length ? parsePart(p2[i]) : 0;
            if (n1 != n2) {
                return n1 > n2 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        // Strips every non-digit, so "2-beta" gives 2 and "rc" gives 0.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
