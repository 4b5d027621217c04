/*
 * Parses a paged order list: DataBean carries page_num, page_size, size and total with the query's
 * start and end dates, and list holds one ListBean per order. Every numeric field is boxed, so any
 * key the server omits reads as null, and comparing a status with an int literal unboxes it and
 * throws on null. Fields typed Object take whatever JSON type arrives, and item is an untyped
 * list.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 订单查询应答实体类
 */
public class OrderListResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        /**
         * page_num, page_size, size and total are all boxed, so a response missing any of them
         * gives null, and dividing by a zero page_size throws, so both cases need a check before
         * any paging arithmetic.
         */
        @SerializedName("page_num")
        public Integer pageNum;
        @SerializedName("page_size")
        public Integer pageSize;
        @SerializedName("end_date")
        public String endDate;
        @SerializedName("total")
        public Integer total;
        /**
         * list is null, not empty, when the key is missing, so check it for null before iterating.
         */
        @SerializedName("list")
        public List<ListBean> list;
        @SerializedName("size")
        public Integer size;
        @SerializedName("start_date")
        public String startDate;

        /**
         * Numeric fields mix Integer and Double. Fields such as discount_amount are Integer, so a
         * fractional value there loses its decimals.
         */
        public static class ListBean {
            @SerializedName("outlet_id")
            public Integer outletId;
            @SerializedName("pay_status")
            public Integer payStatus;
            @SerializedName("trade_status")
            public Integer tradeStatus;
            @SerializedName("app_way")
            public String appWay;
            @SerializedName("customer_sn")
            public String customerSn;
            @SerializedName("outlet_name")
            public String outletName;
            /**
             * org_total_amount, total_amount, total_price and refund_amount are Doubles, so values
             * such as 12.5 keep their fraction.
             */
            @SerializedName("org_total_amount")
            public Double orgTotalAmount;
            @SerializedName("packing_charges")
            public Integer packingCharges;
            @SerializedName("refund_status")
            public Integer refundStatus;
            @SerializedName("employee_id")
            public Integer employeeId;
            @SerializedName("carrier_phone_number")
            public String carrierPhoneNumber;
            @SerializedName("total_commission")
            public Integer totalCommission;
            @SerializedName("desk_no")
            public String deskNo;
            @SerializedName("total_profit")
            public Integer totalProfit;
            /**
             * remark, serial_no, company_name and batch_no are Object, so Gson stores a JSON
             * string as String, a number as Double, an object as a map and an array as a list, and
             * callers must test the runtime type before casting.
             */
            @SerializedName("remark")
            public Object remark;
            @SerializedName("customer_code")
            public String customerCode;
            @SerializedName("create_date")
            public String createDate;
            @SerializedName("total_amount")
            public Double totalAmount;
            @SerializedName("serial_no")
            public Object serialNo;
            @SerializedName("yd_date")
            public String ydDate;
            @SerializedName("update_date")
            public String updateDate;
            @SerializedName("open_id")
            public String openId;
            /**
             * verify_date, create_date, update_date, sale_date and yd_date stay raw strings in
             * whatever format the server sends.
             */
            @SerializedName("verify_date")
            public String verifyDate;
            @SerializedName("customer_name")
            public String customerName;
            @SerializedName("id")
            public Integer id;
            @SerializedName("address")
            public String address;
            @SerializedName("terminal_id")
            public String terminalId;
            @SerializedName("company_id")
            public Integer companyId;
            @SerializedName("company_name")
            public Object companyName;
            @SerializedName("total_points")
            public Integer totalPoints;
            @SerializedName("password")
            public String password;
            @SerializedName("sale_type")
            public Integer saleType;
            @SerializedName("nonce_str")
            public String nonceStr;
            @SerializedName("description")
            public String description;
            @SerializedName("refund_amount")
            public Double refundAmount;
            @SerializedName("total_qty")
            public Integer totalQty;
            @SerializedName("order_type")
            public Integer orderType;
            @SerializedName("tracking_no")
            public String trackingNo;
            @SerializedName("sale_order_type")
            public Integer saleOrderType;
            @SerializedName("payment")
            public String payment;
            @SerializedName("verify_status")
            public Integer verifyStatus;
            @SerializedName("freight")
            public Integer freight;
            @SerializedName("batch_no")
            public Object batchNo;
            @SerializedName("print_flag")
            public Integer printFlag;
            @SerializedName("customer_id")
            public Integer customerId;
            @SerializedName("discount_amount")
            public Integer discountAmount;
            /**
             * item is declared List<?>, so each element goes through Gson's Object adapter: an
             * order line sent as a JSON object arrives as a map keyed by field name, not as a
             * typed bean.
             */
            @SerializedName("item")
            public List<?> item;
            @SerializedName("total_price")
            public Double totalPrice;
            @SerializedName("dining_style")
            public Integer diningStyle;
            @SerializedName("carrier")
            public String carrier;
            @SerializedName("dining_period")
            public Integer diningPeriod;
            @SerializedName("sale_date")
            public String saleDate;
            @SerializedName("sale_order_no")
            public String saleOrderNo;
            @SerializedName("customer_num")
            public Integer customerNum;
        }
    }
}
