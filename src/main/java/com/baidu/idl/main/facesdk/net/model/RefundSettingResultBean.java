package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 退款设置返回实体类
 */
public class RefundSettingResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        /**
         * 1 asks for the refund password, anything else (0 when absent) does not.
         */
        @SerializedName("password")
        public int password;
    }
}
