/*
 * Carries a report between start_date and end_date as three lists, for sales, recharges and
 * refunds. All three lists share ListBean, which pairs a name with a total_amount, and a list the
 * server omits is null, not empty.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DayReportBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("end_date")
        public String end_date;
        @SerializedName("start_date")
        public String start_date;
        @SerializedName("sale_list")
        public List<ListBean> sale_list;
        @SerializedName("recharge_list")
        public List<ListBean> recharge_list;
        @SerializedName("refund_list")
        public List<ListBean> refund_list;

        public static class ListBean {
            /**
             * total_amount is a primitive double, so an entry without the key reads as 0.0 instead
             * of failing.
             */
            @SerializedName("total_amount")
            public double total_amount;
            @SerializedName("name")
            public String name;
        }
    }
}
