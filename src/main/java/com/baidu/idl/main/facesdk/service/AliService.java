/*
 * Runs two face-based BPaaS services and reports their outcomes through one callback. openFace
 * starts a face authentication and hands back an auth code, and openFacePay starts a face payment
 * for a given amount and hands back a bar code. Each call builds a request Bundle, starts the
 * service under the app id from Utils, and reads the nested "result" Bundle of the response. The
 * outcome goes to the matching pair of callback methods. Calls return at once, and results arrive
 * later in the anonymous BPaaSCallback.
 */
package com.baidu.idl.main.facesdk.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.example.datalibrary.utils.Utils;

public class AliService {

    /**
     * May be null; every callback call below checks it first, so a null callback simply drops
     * results.
     */
    private final AliServiceCallback aliServiceCallback;

    public AliService(AliServiceCallback aliServiceCallback) {
        this.aliServiceCallback = aliServiceCallback;
    }

    /**
     * Starts face authentication; the auth code arrives later through onAuthCodeReceived, or
     * failure through onAuthCodeError.
     */
    public void openFace() {
        Bundle bundle = new Bundle();
        bundle.putString("serviceId", "faceAuth");
        bundle.putString("query", "QUERY");
        bundle.putString("scopes", "auth_user");
        JSONObject extInfoJson = new JSONObject();
        extInfoJson.put("displayMode", 1);
        // extInfo is sent as a serialized JSON string inside the Bundle, not as a nested Bundle.
        bundle.putString("extInfo", extInfoJson.toJSONString());
        BPaaSApi.getInstance().startBPaaSService(Utils.getAppId(), "BPaaSSmileFaceAuth", bundle,
                new BPaaSCallback() {
                    @Override
                    public void onResponse(BPaaSResponse bPaaSResponse) {
                        // A null response, a top-level code other than 1000, or a null result all
                        // return silently, so neither callback method fires in these cases.
                        if (bPaaSResponse == null) {
                            return;
                        }
                        if (bPaaSResponse.getCode() != 1000) {
                            return;
                        }
                        if (bPaaSResponse.getResult() == null) {
                            return;
                        }
                        // The outcome sits one level down, in a Bundle stored under the key
                        // "result".
                        Bundle extras = bPaaSResponse.getResult().getBundle("result");
                        if (extras != null) {
                            // Success needs both an inner code of 1000 and a non-empty extInfo;
                            // anything else, including a missing "result" Bundle, goes to
                            // onAuthCodeError.
                            int code = extras.getInt("code");
                            String extInfo = extras.getString("extInfo");
                            // 认证成功
                            if (code == 1000 && !TextUtils.isEmpty(extInfo)) {
                                try {
                                    JSONObject authResultJson = JSONObject.parseObject(extInfo);
                                    // fastjson getString returns null for an absent key, so the
                                    // callback can get a null token if extInfo lacks "authCode".
                                    String token = authResultJson.getString("authCode");
                                    if (aliServiceCallback != null) {
                                        aliServiceCallback.onAuthCodeReceived(token);
                                    }
                                } catch (JSONException e) {
                                    // Malformed extInfo JSON is only printed, and neither callback
                                    // method is called.
                                    e.printStackTrace();
                                }
                            } else {
                                if (aliServiceCallback != null) {
                                    aliServiceCallback.onAuthCodeError();
                                }
                            }
                        } else {
                            if (aliServiceCallback != null) {
                                aliServiceCallback.onAuthCodeError();
                            }
                        }

                    }

                    @Override
                    public void onEvent(String event, String s1, Bundle bundle) {

                    }
                });
    }

    /**
     * Starts face payment for totalAmount, which is passed through as the raw string; the bar code
     * arrives through onBarCodeReceived, or failure through onBarCodeError.
     */
    public void openFacePay(String totalAmount) {
        Bundle bundle = new Bundle();
        bundle.putString("serviceId", "pay");
        bundle.putString("smile_mode", "1");
        bundle.putString("tradeAmount", totalAmount);
        BPaaSApi.getInstance().startBPaaSService(Utils.getAppId(), "BPaaSSmileVerifyNonInitV1", bundle,
                new BPaaSCallback() {
                    @Override
                    public void onResponse(BPaaSResponse bPaaSResponse) {
                        // No response code is checked here; only whether a bar code is present
                        // decides success or error, and a null response, result or "result" Bundle
                        // all count as errors.
                        if (bPaaSResponse != null && bPaaSResponse.getResult() != null) {
                            Bundle extras = bPaaSResponse.getResult().getBundle("result");
                            String barCode = extras == null ? null : extras.getString("barCode");
                            if (barCode != null) {
                                if (aliServiceCallback != null) {
                                    aliServiceCallback.onBarCodeReceived(barCode);
                                }
                            } else {
                                if (aliServiceCallback != null) {
                                    aliServiceCallback.onBarCodeError();
                                }
                            }
                        } else {
                            if (aliServiceCallback != null) {
                                aliServiceCallback.onBarCodeError();
                            }
                        }
                    }

                    @Override
                    public void onEvent(String s, String s1, Bundle bundle) {
                    }
                });
    }

    /**
     * The first two methods report openFace outcomes and the last two report openFacePay outcomes.
     */
    public interface AliServiceCallback {
        void onAuthCodeReceived(String authCode);

        void onAuthCodeError();

        void onBarCodeReceived(String barCode);

        void onBarCodeError();
    }
}
