/*
 * Parses a response in which DataBean pairs result_code and result_msg with one CustomerBean
 * holding identifiers, phone number, dates, the money fields balance, subsidy and cash, and shared
 * and enabled flags kept as Integers.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 会员查询应答实体类
 */
public class MemberInfoResultBean {
    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("customer")
        public CustomerBean customer;
        @SerializedName("result_code")
        public String resultCode;

        public static class CustomerBean {
            /**
             * balance, subsidy and cash are separate boxed Doubles read as sent, nothing here
             * checks that they add up, and any of them may be null.
             */
            @SerializedName("balance")
            public Double balance;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("subsidy")
            public Double subsidy;
            @SerializedName("cash")
            public Double cash;
            @SerializedName("update_date")
            public String updateDate;
            @SerializedName("customer_id")
            public Integer customerId;
            @SerializedName("customer_code")
            public String customerCode;
            /**
             * shared and enabled are Integers rather than Booleans, so JSON true or false in these
             * keys makes Gson throw.
             */
            @SerializedName("shared")
            public Integer shared;
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("phone_number")
            public String phoneNumber;
            @SerializedName("customer_sn")
            public String customerSn;
            @SerializedName("enabled")
            public Integer enabled;
        }
    }
}
