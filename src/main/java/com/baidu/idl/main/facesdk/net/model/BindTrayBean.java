/*
 * Carries only a response's code and message, and Gson ignores any other key the server sends.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 绑定托盘实体类
 */
public class BindTrayBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
}
