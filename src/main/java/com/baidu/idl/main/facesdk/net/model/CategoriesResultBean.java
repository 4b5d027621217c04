/*
 * Gson target for the category reply: code and message, plus data holding result_msg and a list of
 * categories, each an id and a name.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 商品分类返回实体类
 */
public class CategoriesResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("categories")
        public List<CategoriesBean> categories;

        public static class CategoriesBean {
            @SerializedName("category_id")
            public int category_id;
            @SerializedName("category_name")
            public String category_name;
        }
    }
}
