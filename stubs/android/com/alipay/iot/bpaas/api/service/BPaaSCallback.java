// Stand-in for the Alipay IoT BPaaS callback (com.alipay.iot.bpaas.api.service, not served by any
// registry): the answer of a started service.
package com.alipay.iot.bpaas.api.service;

import android.os.Bundle;

public interface BPaaSCallback {
    void onResponse(BPaaSResponse response);

    void onEvent(String scene, String event, Bundle params);
}
