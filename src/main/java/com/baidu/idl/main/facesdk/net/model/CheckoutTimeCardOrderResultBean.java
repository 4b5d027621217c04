/*
 * Parses a response whose DataBean wraps one TimecardorderBean: an order record with its ids,
 * customer and outlet details, terminal, dates and refund, pay and trade status numbers. All
 * numbers are boxed Integers, so an absent status reads as null and unboxing it throws.
 * RefundTimeCardResultBean uses the same keys in its TimecardorderBean, and only open_id differs
 * in type.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 就餐卡查询订单
 */
public class CheckoutTimeCardOrderResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("timecardorder")
        public TimecardorderBean timecardorder;
        @SerializedName("result_code")
        public String resultCode;

        public static class TimecardorderBean {
            @SerializedName("company_id")
            public Integer companyId;
            @SerializedName("refund_status")
            public Integer refundStatus;
            @SerializedName("dining_period")
            public Integer diningPeriod;
            @SerializedName("nonce_str")
            public String nonceStr;
            @SerializedName("pay_status")
            public Integer payStatus;
            @SerializedName("employee_id")
            public Integer employeeId;
            @SerializedName("outlet_id")
            public Integer outletId;
            @SerializedName("customer_sn")
            public String customerSn;
            @SerializedName("app_way")
            public String appWay;
            /**
             * create_date, trade_date and update_date are not parsed into dates here, so their
             * format is whatever the server sends.
             */
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("trade_date")
            public String tradeDate;
            @SerializedName("id")
            public Integer id;
            @SerializedName("update_date")
            public String updateDate;
            /**
             * open_id is declared as Object, so Gson picks the Java type from the JSON token: a
             * string arrives as String, a number as Double, an object as a map, and null stays
             * null.
             */
            @SerializedName("open_id")
            public Object openId;
            @SerializedName("customer_id")
            public Integer customerId;
            @SerializedName("terminal_id")
            public String terminalId;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("trade_status")
            public Integer tradeStatus;
            @SerializedName("order_no")
            public String orderNo;
            @SerializedName("order_id")
            public Integer orderId;
            @SerializedName("outlet_name")
            public String outletName;
            @SerializedName("customer_code")
            public String customerCode;
        }
    }
}
