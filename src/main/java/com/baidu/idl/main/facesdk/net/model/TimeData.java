/*
 * Immutable version record shown as one row by TimeAdapter; each value is fixed in the constructor
 * and only read afterwards.
 */
package com.baidu.idl.main.facesdk.net.model;

/**
 * 版本更新记录：日期(yyyyMMdd)、内容、版本号
 */
public class TimeData {

    private final String time;
    private final String description;
    private final String versionName;

    public TimeData(String time, String description, String versionName) {
        this.time = time;
        this.description = description;
        this.versionName = versionName;
    }

    public String getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public String getVersionName() {
        return versionName;
    }
}
