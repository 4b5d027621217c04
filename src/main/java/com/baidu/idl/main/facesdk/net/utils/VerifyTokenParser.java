/*
 * Turns a JSON response into a VerifyToken by reading result.verify_token. A missing or non-object
 * "result" yields null rather than an error. Text that is not valid JSON becomes a FaceException
 * with code 11000.
 */
package com.baidu.idl.main.facesdk.net.utils;

import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.model.VerifyToken;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyTokenParser implements Parser<VerifyToken> {

    @Override
    public VerifyToken parse(String jsonString) throws FaceException {
        try {
            VerifyToken result = new VerifyToken();
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONObject jsonResultObject = jsonObject.optJSONObject("result");
            if (jsonResultObject == null) {
                return null;
            }
            // optString gives an empty string when verify_token is absent, so the token is never
            // null here.
            result.setVerifyToken(jsonResultObject.optString("verify_token"));
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new FaceException(11000, "Json parse error", e);
        }
    }

}
