/*
 * Gson target for an order-verification response. The top-level code and message wrap data with
 * cash as a string, an integer gift value, a result code/message pair and the matched sale order.
 * The sale order nests its item lines, and each line is a product name, a quantity and a unit.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VerifyOrderResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        /**
         * Cash arrives as text, so any arithmetic needs an explicit parse first.
         */
        @SerializedName("cash")
        public String cash;
        @SerializedName("result_code")
        public String resultCode;
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("gift")
        public Integer gift;
        /**
         * Null when the response carries no sale_order key, so check it before reading its fields.
         */
        @SerializedName("sale_order")
        public SaleOrderBean saleOrder;

        public static class SaleOrderBean {
            @SerializedName("dining_period")
            public Integer diningPeriod;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("sale_order_no")
            public String saleOrderNo;
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("sale_date")
            public String saleDate;
            @SerializedName("customer_code")
            public String customerCode;
            @SerializedName("total_qty")
            public Integer totalQty;
            @SerializedName("id")
            public Integer id;
            @SerializedName("customer_id")
            public Integer customerId;
            /**
             * Null when the response has no item key. Each element is one product line.
             */
            @SerializedName("item")
            public List<ItemBean> item;

            public static class ItemBean {
                @SerializedName("qty")
                public Integer qty;
                @SerializedName("product_name")
                public String productName;
                @SerializedName("unit")
                public String unit;
            }
        }
    }
}
