/*
 * Reads a settings response in which CmSettingBean holds a consume_mode string and two boxed
 * integer switches, pay_mode and verify_enabled, each null when the server omits it.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 就餐设置返回实体类
 */
public class CmSettingResultBean {
    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("cm_setting")
        public CmSettingBean cmSetting;
        @SerializedName("result_code")
        public String resultCode;

        public static class CmSettingBean {
            @SerializedName("consume_mode")
            public String consumeMode;
            /**
             * pay_mode and verify_enabled are Integers, not Booleans, so a JSON true or false in
             * either key fails to parse and the server must send numbers.
             */
            @SerializedName("pay_mode")
            public Integer payMode;
            /**
             * 是否启用订餐预验证
             */
            @SerializedName("verify_enabled")
            public Integer verifyEnabled;
        }
    }
}
