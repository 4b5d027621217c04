/*
 * Turns a token reply body into an AccessToken: the raw text is kept, access_token and expires_in
 * are read with opt getters, so missing fields become an empty string and 0, and text that is not
 * a JSON object raises FaceException with code 11000.
 */
package com.baidu.idl.main.facesdk.net.utils;

import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.model.AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取Token的解析器
 */
public class AccessTokenParser implements Parser<AccessToken> {

    @Override
    public AccessToken parse(String json) throws FaceException {
        try {
            AccessToken accessToken = new AccessToken();
            accessToken.setJson(json);
            JSONObject jsonObject = new JSONObject(json);
            accessToken.setAccessToken(jsonObject.optString("access_token"));
            accessToken.setExpiresIn(jsonObject.optInt("expires_in"));
            return accessToken;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new FaceException(11000, "Json parse error", e);
        }
    }
}
