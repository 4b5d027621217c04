// Stand-in for the Baidu face demo module's (com.example.datalibrary) FaceSDKManager. It loads no models
// and holds no licence: detection hands the frame on, every frame with a picture counts as one face
// filling the frame, a frame with no data as no face.
package com.example.datalibrary.manager;

import android.content.Context;

import com.baidu.idl.main.facesdk.FaceInfo;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKConfig;
import com.example.datalibrary.callback.FaceDetectCallBack;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.datalibrary.model.BDFaceCheckConfig;
import com.example.datalibrary.model.BDFaceImageConfig;
import com.example.datalibrary.model.LivenessModel;

public class FaceSDKManager {
    /** 0 once the models are loaded, -1 before. */
    public static int initStatus = -1;
    public static boolean initModelSuccess = false;
    private static final FaceSDKManager instance = new FaceSDKManager();

    public static FaceSDKManager getInstance() {
        return instance;
    }

    /** The stand-in keeps no local face database: faces are searched in the cloud. */
    public void initDataBases(Context context) {
    }

    public void initModel(Context context, BDFaceSDKConfig config, SdkInitListener listener) {
        listener.initStart();
        initStatus = 0;
        listener.initModelSuccess();
    }

    /**
     * Runs on the calling (camera) thread: the draw callback first, then the result callback.
     * nirConfig and depthConfig are not used (no NIR or depth camera).
     */
    public void onDetectCheck(BDFaceImageConfig rgbConfig, BDFaceImageConfig nirConfig,
                              BDFaceImageConfig depthConfig, BDFaceCheckConfig checkConfig,
                              FaceDetectCallBack callBack) {
        LivenessModel model = null;
        if (initStatus == 0 && rgbConfig.data != null) {
            BDFaceImageInstance image = new BDFaceImageInstance(rgbConfig.data, rgbConfig.width,
                    rgbConfig.height, rgbConfig.direction, rgbConfig.mirror);
            boolean turned = rgbConfig.direction % 180 != 0;
            float w = turned ? rgbConfig.height : rgbConfig.width;
            float h = turned ? rgbConfig.width : rgbConfig.height;
            model = new LivenessModel(image, new FaceInfo[]{new FaceInfo(w / 2, h / 2, w, h)});
        }
        callBack.onFaceDetectDarwCallback(model);
        callBack.onFaceDetectCallback(model);
    }
}
