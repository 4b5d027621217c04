/*
 * Gson-mapped user record holding a name and a nickname from JSON.
 */
package com.baidu.idl.main.facesdk.net.model;

import com.google.gson.annotations.SerializedName;

public class UserBean {

    @SerializedName("name")
    public String name;
    @SerializedName("nickname")
    public String nickname;

}
