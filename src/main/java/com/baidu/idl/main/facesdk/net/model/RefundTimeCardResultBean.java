/*
 * Parses a response whose DataBean carries result_code, result_msg and a TimecardorderBean. Its
 * keys match CheckoutTimeCardOrderResultBean's, except that open_id is typed String here. The
 * order record holds company, outlet, employee, terminal and customer ids, dates as raw strings,
 * and refund, pay and trade status numbers, all boxed so absent values read as null.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 就餐卡刷卡退款返回实体类
 */
public class RefundTimeCardResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_msg")
        public String resultMsg;
        /**
         * timecardorder is null when the server sends no order, so check it before reading its
         * fields.
         */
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
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("trade_date")
            public String tradeDate;
            @SerializedName("id")
            public Integer id;
            @SerializedName("update_date")
            public String updateDate;
            /**
             * Because open_id is a String, a JSON number here is kept as its text rather than
             * failing, while a JSON object makes Gson throw.
             */
            @SerializedName("open_id")
            public String openId;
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
