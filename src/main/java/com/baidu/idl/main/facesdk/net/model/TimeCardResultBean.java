/*
 * Gson target for a time-card listing response. The top-level code and message wrap a data object
 * holding a sale date, a total count, a result code/message pair and a list of trade entries. Each
 * entry records trade, pay and refund status codes, dates kept as raw strings, and ids for the
 * customer, employee, company, outlet and order. Numeric fields are boxed Integers, so a key
 * missing from the JSON leaves null rather than zero, and unboxing such a field throws.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TimeCardResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    /**
     * Carries its own result_code and result_msg as strings, separate from the numeric top-level
     * code, so a caller may need to check both levels.
     */
    public static class DataBean {
        @SerializedName("sale_date")
        public String saleDate;
        @SerializedName("total_count")
        public Integer totalCount;
        /**
         * Stays null when the JSON has no list key, while an empty array gives an empty list.
         */
        @SerializedName("list")
        public List<ListBean> list;
        @SerializedName("result_code")
        public String resultCode;
        @SerializedName("result_msg")
        public String resultMsg;

        public static class ListBean {
            @SerializedName("trade_status")
            public Integer tradeStatus;
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("outlet_name")
            public String outletName;
            @SerializedName("customer_code")
            public String customerCode;
            @SerializedName("customer_id")
            public Integer customerId;
            @SerializedName("app_way")
            public String appWay;
            @SerializedName("open_id")
            public String openId;
            @SerializedName("nonce_str")
            public String nonceStr;
            @SerializedName("employee_id")
            public Integer employeeId;
            @SerializedName("company_id")
            public Integer companyId;
            @SerializedName("customer_sn")
            public String customerSn;
            @SerializedName("trade_date")
            public String tradeDate;
            @SerializedName("update_date")
            public String updateDate;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("id")
            public Integer id;
            @SerializedName("order_id")
            public Integer orderId;
            @SerializedName("outlet_id")
            public Integer outletId;
            @SerializedName("refund_status")
            public Integer refundStatus;
            @SerializedName("order_no")
            public String orderNo;
            @SerializedName("terminal_id")
            public String terminalId;
            @SerializedName("dining_period")
            public Integer diningPeriod;
            @SerializedName("pay_status")
            public Integer payStatus;
        }
    }
}
