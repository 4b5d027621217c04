/*
 * Parses a response whose DataBean wraps one SaleorderBean, next to result_code and result_msg.
 * The order holds its ids, customer, outlet, total and refunded amounts, payment, and refund, pay
 * and trade status numbers. Its keys are a subset of LastOrderResultBean's SaleorderBean, but here
 * every number is boxed, so missing values read as null instead of 0.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 退菜实体类
 */
public class RefundSaleOrderResultBean {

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
         * saleorder is null when the key is absent, so check it before reading order fields.
         */
        @SerializedName("saleorder")
        public SaleorderBean saleorder;
        @SerializedName("result_code")
        public String resultCode;

        public static class SaleorderBean {
            @SerializedName("customer_sn")
            public String customerSn;
            @SerializedName("refund_status")
            public Integer refundStatus;
            @SerializedName("outlet_id")
            public Integer outletId;
            @SerializedName("pay_status")
            public Integer payStatus;
            @SerializedName("outlet_name")
            public String outletName;
            @SerializedName("update_date")
            public String updateDate;
            @SerializedName("open_id")
            public String openId;
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("total_amount")
            public Double totalAmount;
            /**
             * refund_amount and total_amount are both Doubles, so both keep fractional values such
             * as 6.5.
             */
            @SerializedName("refund_amount")
            public Double refundAmount;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("sale_order_no")
            public String saleOrderNo;
            @SerializedName("trade_status")
            public Integer tradeStatus;
            @SerializedName("customer_id")
            public Integer customerId;
            @SerializedName("order_id")
            public Integer orderId;
            @SerializedName("description")
            public String description;
            @SerializedName("sale_date")
            public String saleDate;
            @SerializedName("payment")
            public String payment;
            @SerializedName("customer_code")
            public String customerCode;
        }
    }
}
