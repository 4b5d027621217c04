/*
 * Holds a token reply: the raw JSON, the access token and its lifetime in seconds. Of these, only
 * the token can be read back.
 */
package com.baidu.idl.main.facesdk.net.model;

/**
 * 百度云 access_token 及其有效期
 */
public class AccessToken {

    private String json;
    private String accessToken;
    /**
     * Seconds, as the token reply's expires_in.
     */
    private int expiresIn;

    public void setJson(String json) {
        this.json = json;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
