/*
 * Gson target for a time-card order verification response. The top-level code and message wrap
 * data with a result code/message pair and the matched time-card order. The order uses the same
 * JSON keys as TimeCardResultBean.DataBean.ListBean, except that openId is typed Object here.
 * Statuses and ids are boxed Integers and dates are unparsed strings, so absent keys read as null.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

public class VerifyTimeCardOrderResultBean {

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
        /**
         * Null when the response has no time_card_order key.
         */
        @SerializedName("time_card_order")
        public TimeCardOrderBean timeCardOrder;

        public static class TimeCardOrderBean {
            @SerializedName("update_date")
            public String updateDate;
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("dining_period")
            public Integer diningPeriod;
            @SerializedName("outlet_id")
            public Integer outletId;
            @SerializedName("refund_status")
            public Integer refundStatus;
            @SerializedName("id")
            public Integer id;
            @SerializedName("pay_status")
            public Integer payStatus;
            @SerializedName("customer_code")
            public String customerCode;
            @SerializedName("nonce_str")
            public String nonceStr;
            @SerializedName("order_id")
            public Integer orderId;
            @SerializedName("employee_id")
            public Integer employeeId;
            @SerializedName("customer_sn")
            public String customerSn;
            /**
             * Typed Object rather than String, so Gson stores whatever JSON value appears, whether
             * a string, number, object or null. Callers must check its runtime type before
             * casting.
             */
            @SerializedName("open_id")
            public Object openId;
            @SerializedName("app_way")
            public String appWay;
            @SerializedName("order_no")
            public String orderNo;
            @SerializedName("outlet_name")
            public String outletName;
            @SerializedName("customer_id")
            public Integer customerId;
            @SerializedName("trade_date")
            public String tradeDate;
            @SerializedName("terminal_id")
            public String terminalId;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("trade_status")
            public Integer tradeStatus;
            @SerializedName("company_id")
            public Integer companyId;
        }
    }
}
