/*
 * Gives one shared FaceUtils that hands out face SDK, detection and liveness configs. Each getter
 * builds a new default object per call, so changes made to one are not seen by the next caller.
 */
package com.baidu.idl.main.facesdk.utils;

import com.baidu.idl.main.facesdk.model.BDFaceSDKConfig;
import com.example.datalibrary.model.BDFaceCheckConfig;
import com.example.datalibrary.model.BDLiveConfig;

/**
 * 人脸SDK的模型、检测和活体配置
 */
public class FaceUtils {

    private static final FaceUtils instance = new FaceUtils();

    public static FaceUtils getInstance() {
        return instance;
    }

    public BDFaceSDKConfig getBDFaceSDKConfig() {
        return new BDFaceSDKConfig();
    }

    public BDFaceCheckConfig getBDFaceCheckConfig() {
        return new BDFaceCheckConfig();
    }

    public BDLiveConfig getBDLiveConfig() {
        return new BDLiveConfig();
    }
}
