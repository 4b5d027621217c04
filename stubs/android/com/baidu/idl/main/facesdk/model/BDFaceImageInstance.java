// Stand-in for the Baidu face SDK's image (com.baidu.idl.main.facesdk.model.BDFaceImageInstance):
// one NV21 camera frame with the rotation and mirroring detection applies to it.
package com.baidu.idl.main.facesdk.model;

public class BDFaceImageInstance {
    private byte[] data;
    public final int width;
    public final int height;
    public final int direction;
    public final int mirror;

    public BDFaceImageInstance(byte[] data, int width, int height, int direction, int mirror) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.direction = direction;
        this.mirror = mirror;
    }

    /** The NV21 bytes; null once released. */
    public byte[] getData() {
        return data;
    }

    public void destory() {
        data = null;
    }
}
