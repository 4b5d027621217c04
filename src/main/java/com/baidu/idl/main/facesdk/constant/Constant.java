/*
 * Holds the string keys for app settings, grouped by area (app and payment options, server, mode,
 * agreement, payment timing), followed by default values for two of those settings.
 */
package com.baidu.idl.main.facesdk.constant;

public class Constant {
    /**
     * Stands apart from the other keys, and its value is not repeated in any default below.
     */
    public static final String KEY_CUSTOM_DONE = "custom_done";

    public static final String KEY_SYSTEM_SETTING_PWD = "system_setting_pwd";
    public static final String KEY_APP_TYPE = "app_type";
    public static final String KEY_APPLICATION_ID = "application_id";
    public static final String KEY_CAMERA_MODE = "camera_mode";
    public static final String KEY_VERSION_NAME = "version_name";
    public static final String KEY_SPEAK_MONEY = "speak_money";
    public static final String KEY_CARD_PAY = "crad_pay";
    public static final String KEY_FACE_PAY = "face_pay";
    public static final String KEY_FACE_VIP = "face_vip";
    public static final String KEY_FACE_OPEN = "face_open";

    /**
     * The server group has two keys: one for server settings and one for the development server.
     */
    public static final String KEY_SERVER_SETTING = "server_setting";
    public static final String KEY_DEV_SERVER = "dev_server";

    /**
     * The three mode keys share the mode_ prefix in both constant name and stored string.
     */
    public static final String KEY_MODE_NUM = "mode_num";
    public static final String KEY_MODE_VALUE = "mode_value";
    public static final String KEY_MODE_LOCK = "mode_lock";

    public static final String KEY_AGREEMENT_MODE = "agreement_mode";

    public static final String KEY_PAY_TIME_SECOND = "pay_time_second";

    // 默认值
    public static final String SYSTEM_SETTING_PWD = "";

    /**
     * Default for the setting under KEY_PAY_TIME_SECOND, held as an int, unlike the String
     * password default.
     */
    public static final int PAY_TIME_SECOND = 5;
}
