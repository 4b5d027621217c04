/*
 * Parses a paged product listing: DataBean carries page_num, size and total as primitive ints next
 * to a list of ProductsBean entries, each with price, name, unit, uids and product and category
 * ids. Missing paging numbers read as 0, while a missing products list is null.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 商品listBean
 */
public class DishBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("page_num")
        public int page_num;
        @SerializedName("size")
        public int size;
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("products")
        public List<ProductsBean> products;
        @SerializedName("total")
        public int total;

        public static class ProductsBean {
            /**
             * price is a primitive double, so an absent price reads as 0.0 and cannot be told
             * apart from a real 0.
             */
            @SerializedName("price")
            public double price;
            @SerializedName("product_name")
            public String product_name;
            @SerializedName("uids")
            public String uids;
            @SerializedName("unit")
            public String unit;
            @SerializedName("product_id")
            public int product_id;
            @SerializedName("category_id")
            public int category_id;
            @SerializedName("category_name")
            public String category_name;
        }
    }
}
