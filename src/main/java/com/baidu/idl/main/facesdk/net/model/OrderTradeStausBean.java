/*
 * Gson target for an order status query: code, message, and data holding trade_status and
 * result_msg. Missing fields stay null, so data must be checked before tradeStatus is read.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 订单交易状态查询返回实体类
 */
public class OrderTradeStausBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        /**
         * SUCCESS, USERPAYING or a final failure status.
         */
        @SerializedName("trade_status")
        public String tradeStatus;
        @SerializedName("result_msg")
        public String resultMsg;
    }
}
