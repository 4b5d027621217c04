/*
 * Parses a response in which DataBean pairs result_code, result_msg, order_no, total_amount and
 * payment with a CustomerBean of customer ids, phone number, dates and money fields.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 支付返回实体类
 */
public class PayResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("customer")
        public CustomerBean customer;
        @SerializedName("result_code")
        public String resultCode;
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("order_no")
        public String orderNo;
        /**
         * total_amount is a String here, so Gson keeps a JSON number as its text, for example
         * 12.50 arrives as "12.50", and turning it into a number is left to the reader.
         */
        @SerializedName("total_amount")
        public String totalAmount;
        @SerializedName("payment")
        public String payment;

        public static class CustomerBean {
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("balance")
            public Double balance;
            @SerializedName("customer_id")
            public Integer customerId;
            @SerializedName("shared")
            public Integer shared;
            @SerializedName("customer_code")
            public String customerCode;
            @SerializedName("cash")
            public Double cash;
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("update_date")
            public String updateDate;
            @SerializedName("subsidy")
            public Integer subsidy;
            /**
             * customer_sn and phone_number start as "", so an absent key leaves an empty string
             * rather than null, but an explicit JSON null still replaces it with null.
             */
            @SerializedName("customer_sn")
            public String customerSn="";
            @SerializedName("enabled")
            public Integer enabled;
            @SerializedName("phone_number")
            public String phoneNumber="";
        }
    }
}
