// Stand-in for the Baidu face demo module's (com.example.datalibrary) image description handed to detection.
package com.example.datalibrary.model;

import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;

public class BDFaceImageConfig {
    public byte[] data;
    public final int height;
    public final int width;
    /** Rotation in degrees applied to the frame before detection. */
    public final int direction;
    /** 1 mirrors the frame before detection. */
    public final int mirror;
    public final BDFaceSDKCommon.BDFaceImageType imageType;

    public BDFaceImageConfig(int height, int width, int direction, int mirror,
                             BDFaceSDKCommon.BDFaceImageType imageType) {
        this.height = height;
        this.width = width;
        this.direction = direction;
        this.mirror = mirror;
        this.imageType = imageType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
