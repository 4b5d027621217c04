// Stand-in for the Baidu face demo module's (com.example.datalibrary) face detection callback.
package com.example.datalibrary.callback;

import com.example.datalibrary.model.LivenessModel;

public interface FaceDetectCallBack {
    /** The detection result; null when the frame holds no face. */
    void onFaceDetectCallback(LivenessModel livenessModel);

    /** The same result, for drawing the frame and its face boxes. */
    void onFaceDetectDarwCallback(LivenessModel livenessModel);

    void onTip(int code, String msg);
}
