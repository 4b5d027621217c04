/*
 * Describes a response whose DataBean holds three independent parts: the bound customer with a
 * balance, an order with its item lines, and the binding record, next to a return_code and
 * return_msg pair. Any of the three parts is null when the server leaves it out. Order and item
 * ids are primitive longs and ints, so they read as 0 rather than null when missing.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 刷就餐卡返回实体类
 */
public class CardBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("bind_customer")
        public BindCustomerBean bindCustomer;
        @SerializedName("return_msg")
        public String returnMsg;
        @SerializedName("bind_order")
        public BindOrderBean bindOrder;
        @SerializedName("bind_info")
        public BindInfoBean bindInfo;
        @SerializedName("return_code")
        public String returnCode;

        public static class BindCustomerBean {
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("balance")
            public Double balance;
        }

        public static class BindOrderBean {

            @SerializedName("total_amount")
            public Double total_amount;
            /**
             * A primitive long holds ids beyond the int range, but a missing or null id reads as
             * 0, which looks the same as a real zero.
             */
            @SerializedName("id")
            public long id;
            @SerializedName("item")
            public List<ItemBean> item;

            public static class ItemBean {
                @SerializedName("product_name")
                public String product_name;
                /**
                 * qty is a double, so fractional quantities such as 0.5 survive parsing, while
                 * sale_price is a boxed Double that can be null.
                 */
                @SerializedName("qty")
                public double qty;
                @SerializedName("id")
                public long id;
                @SerializedName("sale_price")
                public Double sale_price;
                @SerializedName("unit")
                public String unit;
                @SerializedName("product_id")
                public int product_id;
            }
        }

        public static class BindInfoBean {
            /**
             * bind_time is a plain int, so a JSON value above 2147483647 makes Gson throw instead
             * of truncating it.
             */
            @SerializedName("bind_time")
            public int bindTime;
            @SerializedName("customer_id")
            public int customerId;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("customer_code")
            public String customerCode;
            @SerializedName("phone_number")
            public String phoneNumber;
        }
    }
}
