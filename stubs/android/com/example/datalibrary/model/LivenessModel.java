// Stand-in for the Baidu face demo module's (com.example.datalibrary) detection result.
package com.example.datalibrary.model;

import com.baidu.idl.main.facesdk.FaceInfo;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

public class LivenessModel {
    private final BDFaceImageInstance bdFaceImageInstance;
    private final FaceInfo[] trackFaceInfo;

    public LivenessModel(BDFaceImageInstance bdFaceImageInstance, FaceInfo[] trackFaceInfo) {
        this.bdFaceImageInstance = bdFaceImageInstance;
        this.trackFaceInfo = trackFaceInfo;
    }

    public BDFaceImageInstance getBdFaceImageInstance() {
        return bdFaceImageInstance;
    }

    public FaceInfo[] getTrackFaceInfo() {
        return trackFaceInfo;
    }
}
