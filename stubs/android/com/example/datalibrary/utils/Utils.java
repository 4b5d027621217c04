// Stand-in for the Baidu face demo module's (com.example.datalibrary) Utils: the app id handed to the
// Alipay IoT services, the application id the Application stores under "application_id".
package com.example.datalibrary.utils;

import com.blankj.utilcode.util.SPUtils;

public class Utils {
    public static String getAppId() {
        return SPUtils.getInstance().getString("application_id", "");
    }
}
