/*
 * Carries only code and message, and Gson drops any other key in the response.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 注销设备返回实体类
 */
public class LogoutResultBean {
    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
}
