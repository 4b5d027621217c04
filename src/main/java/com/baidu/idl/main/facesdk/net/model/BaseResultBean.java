/*
 * Gson target for replies carrying code, message and a data object of result_code and result_msg;
 * any field missing from the JSON stays null.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 通用返回实体类：只有结果码与结果信息
 */
public class BaseResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_code")
        public String resultCode;
        @SerializedName("result_msg")
        public String resultMsg;
    }
}
