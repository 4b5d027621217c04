// Stand-in for the Alipay IoT BPaaS entry point (com.alipay.iot.bpaas.api.BPaaSApi, not served by
// any registry): a face service that waits for a face shown through stubs.device.AlipayFace.
// Face pay (serviceId "pay") answers the face's code as "barCode"; face sign-in answers it as
// "authCode" inside "extInfo". No face in time: the result's code is not 1000 and carries no code.
// The callback runs on the main thread.
package com.alipay.iot.bpaas.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;

import stubs.device.AlipayFace;

public class BPaaSApi {

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_NO_FACE = 1001;

    private static final BPaaSApi instance = new BPaaSApi();

    public static BPaaSApi getInstance() {
        return instance;
    }

    public void startBPaaSService(String appId, String serviceName, final Bundle params, final BPaaSCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = AlipayFace.take();
                Bundle result = new Bundle();
                if (code == null) {
                    result.putInt("code", CODE_NO_FACE);
                } else if ("pay".equals(params.getString("serviceId"))) {
                    result.putInt("code", CODE_SUCCESS);
                    result.putString("barCode", code);
                } else {
                    JSONObject extInfo = new JSONObject();
                    extInfo.put("authCode", code);
                    result.putInt("code", CODE_SUCCESS);
                    result.putString("extInfo", extInfo.toJSONString());
                }
                Bundle bundle = new Bundle();
                bundle.putBundle("result", result);
                final BPaaSResponse response = new BPaaSResponse(CODE_SUCCESS, bundle);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }, "BPaaS " + serviceName).start();
    }
}
