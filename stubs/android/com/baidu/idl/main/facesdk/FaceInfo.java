// Stand-in for the Baidu face SDK's face box (com.baidu.idl.main.facesdk.FaceInfo), in frame pixels.
package com.baidu.idl.main.facesdk;

public class FaceInfo {
    public final float centerX;
    public final float centerY;
    public final float width;
    public final float height;

    public FaceInfo(float centerX, float centerY, float width, float height) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
    }
}
