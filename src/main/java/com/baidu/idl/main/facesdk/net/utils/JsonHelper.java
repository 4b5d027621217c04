package com.baidu.idl.main.facesdk.net.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON 工具类
 */
public class JsonHelper {

    /**
     * HTML escaping is off, so base64 '=' and '+' are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }
}
