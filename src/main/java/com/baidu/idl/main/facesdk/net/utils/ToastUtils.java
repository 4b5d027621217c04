/*
 * Offers one static entry point taking an Activity and message text.
 */
package com.baidu.idl.main.facesdk.net.utils;

import android.app.Activity;

/**
 * 自定义通用toast
 *
 */
public class ToastUtils {

    public static void showCustomToast(Activity activity, String text) {
    }

}
