/*
 * Reads a reply whose ResultBean pairs a face_token with a list of UserListBean matches, each
 * holding a user id, group id, user info text and a Double score, next to top-level error_code,
 * error_msg, log_id and timestamp.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 人证实体类
 */
public class FaceBean {

    @SerializedName("error_code")
    public Integer errorCode;
    @SerializedName("cached")
    public Integer cached;
    @SerializedName("result")
    public ResultBean result;
    @SerializedName("timestamp")
    public Integer timestamp;
    @SerializedName("error_msg")
    public String errorMsg;
    /**
     * log_id is a Long, so values beyond 2147483647 fit, whereas timestamp is an Integer and Gson
     * rejects anything larger.
     */
    @SerializedName("log_id")
    public Long logId;

    public static class ResultBean {
        @SerializedName("face_token")
        public String faceToken;
        @SerializedName("user_list")
        public List<UserListBean> userList;

        public static class UserListBean {
            @SerializedName("user_id")
            public String userId;
            @SerializedName("user_info")
            public String userInfo;
            @SerializedName("score")
            public Double score;
            @SerializedName("group_id")
            public String groupId;
        }
    }
}
