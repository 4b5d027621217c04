/*
 * Holds a version record parsed by Gson: versionCode is boxed and stays null when absent, and the
 * other fields, url and create_time included, stay raw strings.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 应用版本实体类
 */
public class AppVersionBean {
    @SerializedName("versionCode")
    public Integer versionCode;
    @SerializedName("versionName")
    public String versionName;
    @SerializedName("description")
    public String description;
    @SerializedName("create_time")
    public String create_time;
    @SerializedName("url")
    public String url;
}
