/*
 * Reads a reply whose DataBean carries an employee, an outlet, a token, a service phone and the
 * server's current_date and timestamp. EmployeeBean holds its id as a String, while OutletBean
 * holds company_id and outlet_id as Integers, so employee ids compare as text and outlet ids as
 * numbers.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * 登录应答实体类
 */
public class LoginResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("employee")
        public EmployeeBean employee;
        @SerializedName("current_date")
        public String currentDate;
        @SerializedName("outlet")
        public OutletBean outlet;
        @SerializedName("service_phone")
        public String servicePhone;
        @SerializedName("token")
        public String token;
        /**
         * timestamp is a Long, so values past 2147483647 parse without error, and it is null when
         * absent.
         */
        @SerializedName("timestamp")
        public Long timestamp;

        public static class EmployeeBean {
            @SerializedName("employee_name")
            public String employeeName;
            @SerializedName("employee_code")
            public String employeeCode;
            @SerializedName("employee_id")
            public String employeeId;
        }

        public static class OutletBean {
            @SerializedName("outlet_name")
            public String outletName;
            @SerializedName("company_id")
            public Integer companyId;
            @SerializedName("appid")
            public String appid;
            @SerializedName("outlet_code")
            public String outletCode;
            @SerializedName("outlet_id")
            public Integer outletId;
        }
    }
}
