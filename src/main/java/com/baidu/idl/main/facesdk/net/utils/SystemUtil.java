/*
 * Detects older Samsung and Xiaomi devices from the build manufacturer and SDK level;
 * isDismissVersion is true when either check matches.
 */
package com.baidu.idl.main.facesdk.net.utils;

import android.os.Build;

public class SystemUtil {

    public static boolean isDismissVersion() {
        return isSamsungBelowAndroid5() || isMUIBelowSDK19();
    }

    //    是否是三星低版本
    private static boolean isSamsungBelowAndroid5() {
        int systemVersion = Build.VERSION.SDK_INT;
        String brand = Build.MANUFACTURER;
        // LOLLIPOP is API 21, so this matches Samsung on API 21 or lower; lowercasing lets
        // "Samsung" match.
        return systemVersion <= Build.VERSION_CODES.LOLLIPOP && brand != null && "samsung"
                .equals(brand.toLowerCase());
    }

    //    是否是小米低版本
    private static boolean isMUIBelowSDK19() {
        int systemVersion = Build.VERSION.SDK_INT;
        String brand = Build.MANUFACTURER;
        // KITKAT is API 19, inclusive, so a Xiaomi device on API 19 matches.
        return systemVersion <= Build.VERSION_CODES.KITKAT && brand != null &&
                "xiaomi".equals(brand.toLowerCase());
    }

}
