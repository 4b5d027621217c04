/*
 * Gson reads a response into this tree: a numeric code and message at the top, the payload in
 * DataBean, and member details one level deeper in CustomerBean. Every scalar field is a boxed
 * number or a String, so a key the server omits stays null rather than zero, except the two String
 * fields that start as "".
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 支付宝人脸支付bean
 */
public class AlipyFaceBean {
    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("openid")
        public String openid;
        @SerializedName("customer")
        public CustomerBean customer;
        @SerializedName("result_code")
        public Integer result_code;//回调响应码

        public static class CustomerBean{

            @SerializedName("id")
            public Integer id;//会员ID
            @SerializedName("customer_sn")
            public String customer_sn;//会员编号
            /**
             * Gson builds this class through its implicit no-argument constructor, so the ""
             * survives an absent key, but an explicit JSON null still overwrites it with null.
             */
            @SerializedName("customer_name")
            public String customer_name="";//会员名称
            @SerializedName("company_id")
            public Integer companyId;//公司ID
            @SerializedName("outlet_id")
            public Integer outlet_id;
            @SerializedName("user_id")
            public String user_id;//昵称(员工姓名)
            @SerializedName("open_id")
            public String open_id;//微信用户ID
            @SerializedName("phone_number")
            public String phone_number="";//手机号码

        }

    }
}
