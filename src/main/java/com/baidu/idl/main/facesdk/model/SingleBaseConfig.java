/*
 * Holds one process-wide set of camera settings for face capture: 640x480 frames, no colour swap,
 * no mirroring, no OpenGL, preview and detection angles of 0, and the default camera. Nothing in
 * the class changes these values, so every caller reads these defaults.
 */
package com.baidu.idl.main.facesdk.model;

/**
 * 人脸识别摄像头配置：采集宽高、预览与检测的角度和镜像
 */
public class SingleBaseConfig {

    /**
     * Created when the class loads; getBaseConfig always returns this one object.
     */
    private static final SingleBaseConfig baseConfig = new SingleBaseConfig();

    // 图像采集宽高
    private int rgbAndNirWidth = 640;
    private int rgbAndNirHeight = 480;
    // 预览是否红蓝互换、是否镜像(1 镜像)、是否用OpenGL
    private boolean rgbRevert = false;
    private int mirrorVideoRGB = 0;
    private boolean openGl = false;
    // 预览角度、检测角度、检测是否镜像(1 镜像)
    private int rgbVideoDirection = 0;
    private int rgbDetectDirection = 0;
    private int mirrorDetectRGB = 0;
    // RGB摄像头id，-1 为默认摄像头
    private int rbgCameraId = -1;

    public static SingleBaseConfig getBaseConfig() {
        return baseConfig;
    }

    public int getRgbAndNirWidth() {
        return rgbAndNirWidth;
    }

    public int getRgbAndNirHeight() {
        return rgbAndNirHeight;
    }

    public boolean getRgbRevert() {
        return rgbRevert;
    }

    public int getMirrorVideoRGB() {
        return mirrorVideoRGB;
    }

    public boolean isOpenGl() {
        return openGl;
    }

    public int getRgbVideoDirection() {
        return rgbVideoDirection;
    }

    public int getRgbDetectDirection() {
        return rgbDetectDirection;
    }

    public int getMirrorDetectRGB() {
        return mirrorDetectRGB;
    }

    public int getRBGCameraId() {
        return rbgCameraId;
    }
}
