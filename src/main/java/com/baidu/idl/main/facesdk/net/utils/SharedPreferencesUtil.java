/*
 * Stores and reads single values in the private "setting_config" preferences file, choosing the
 * typed SharedPreferences call from the runtime class of the value. saveData picks the putter from
 * the class of data and commits at once. getData picks the getter from the class of defValue, so
 * the caller sets the expected type by passing a default of that type.
 */
package com.baidu.idl.main.facesdk.net.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类
 *
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "setting_config";

    public static void saveData(Context context, String key, Object data) {
        // The simple name of a boxed value is, for example, "Integer" for 5 or "Long" for 5L; a
        // null data throws NullPointerException here.
        String type = data.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) data);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) data);
        } else if ("String".equals(type)) {
            editor.putString(key, (String) data);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) data);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) data);
        }

        // Commit runs even when no branch matched, for example for a Double, which leaves the file
        // unchanged.
        editor.commit();
    }


    public static Object getData(Context context, String key, Object defValue) {

        // defValue must be non-null because its class decides which getter is used.
        String type = defValue.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defValue);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defValue);
        } else if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defValue);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defValue);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defValue);
        }
        // Reached for any other default type, for example a Double, so the caller gets null.
        return null;
    }

}
