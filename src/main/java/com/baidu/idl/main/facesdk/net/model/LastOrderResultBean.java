/*
 * Parses a response whose DataBean wraps one SaleorderBean: a sale order with customer, outlet,
 * amounts, payment and several status numbers. Unlike most sibling beans, code and nearly all
 * numeric fields are primitives, so an absent key reads as 0 rather than null and cannot be told
 * apart from a real 0. total_amount is the only boxed number.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 就餐卡是否可退单据
 * */
public class LastOrderResultBean {
    /**
     * Because code is a primitive int, a response without a code still yields 0 here rather than
     * null.
     */
    @SerializedName("code")
    public int code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean{
        /**
         * saleorder stays null when the server sends no order, so it must be checked before any of
         * its fields are read.
         */
        @SerializedName("saleorder")
        public SaleorderBean saleorder;

        public static class SaleorderBean{
            @SerializedName("app_way")
            public String appWay;
            @SerializedName("order_id")
            public int orderId;
            @SerializedName("delivery_status")
            public int deliveryStatus;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("refund_amount")
            public int refundAmount;
            @SerializedName("open_id")
            public String openId;
            @SerializedName("refund_status")
            public int refundStatus;
            /**
             * create_date, update_date and sale_date stay unparsed strings in whatever format the
             * server sends.
             */
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("verify_status")
            public int verifyStatus;
            @SerializedName("order_type")
            public int orderType;
            @SerializedName("update_date")
            public String updateDate;
            @SerializedName("sale_order_no")
            public String saleOrderNo;
            @SerializedName("total_amount")
            public Double totalAmount;
            @SerializedName("customer_code")
            public String customerCode;
            @SerializedName("outlet_name")
            public String outletName;
            @SerializedName("pay_status")
            public int payStatus;
            @SerializedName("description")
            public String description;
            @SerializedName("trade_status")
            public int tradeStatus;
            @SerializedName("sale_date")
            public String saleDate;
            @SerializedName("customer_sn")
            public String customerSn;
            @SerializedName("sale_order_type")
            public int saleOrderType;
            @SerializedName("payment")
            public String payment;
            @SerializedName("customer_id")
            public int customerId;
            @SerializedName("outlet_id")
            public int outletId;
        }
    }
}
