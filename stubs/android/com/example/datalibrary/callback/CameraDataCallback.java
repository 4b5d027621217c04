// Stand-in for the Baidu face demo module's (com.example.datalibrary) camera frame callback.
package com.example.datalibrary.callback;

import android.hardware.Camera;

public interface CameraDataCallback {
    /**
     * One NV21 frame of width x height. The stand-in camera has no android.hardware.Camera and
     * passes null for it.
     */
    void onGetCameraData(byte[] data, Camera camera, int width, int height);
}
