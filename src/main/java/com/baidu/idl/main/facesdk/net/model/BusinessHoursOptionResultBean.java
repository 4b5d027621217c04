/*
 * Maps a response whose DataBean holds a list of BusinessHoursSettingBean entries, each with a
 * name, an open flag, an amount, start and end dates and a dining_period number. Unlike
 * AlipyFaceBean, result_code is read as a String here, and a missing list is null rather than
 * empty.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 营业时间应答
 */
public class BusinessHoursOptionResultBean {

    @SerializedName("code")
    public Integer code;
    @SerializedName("message")
    public String message;
    @SerializedName("data")
    public DataBean data;

    public static class DataBean {
        @SerializedName("result_msg")
        public String resultMsg;
        @SerializedName("business_hours_setting")
        public List<BusinessHoursSettingBean> businessHoursSetting;
        @SerializedName("result_code")
        public String resultCode;

        public static class BusinessHoursSettingBean {
            @SerializedName("name")
            public String name;
            /**
             * open is a Boolean that stays null when the key is missing, and unboxing that null
             * throws.
             */
            @SerializedName("open")
            public Boolean open;
            @SerializedName("amount")
            public String amount;
            @SerializedName("start_date")
            public String startDate;
            @SerializedName("end_date")
            public String endDate;
            @SerializedName("dining_period")
            public Integer diningPeriod;
        }
    }
}
