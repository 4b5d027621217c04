// Stand-in for the Alipay IoT BPaaS response (com.alipay.iot.bpaas.api.service, not served by any
// registry): the service's code (1000 = the service ran) and its result bundle, which holds the
// "result" bundle the callers read.
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public class BPaaSResponse {
    private final int code;
    private final Bundle result;

    public BPaaSResponse(int code, Bundle result) {
        this.code = code;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public Bundle getResult() {
        return result;
    }
}
