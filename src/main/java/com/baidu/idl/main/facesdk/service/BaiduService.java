/*
 * Drives live face detection on a camera preview and passes each detection result to a callback.
 * The constructor loads the face model if the SDK reports it uncompleted, initializes the
 * databases and reads the check and liveness configs. openRegisterFunction then starts the GL
 * preview and opens the camera. It sizes the image config to the returned preview and installs a
 * frame callback. Each NV21 frame is fed to FaceSDKManager.onDetectCheck, whose draw result is
 * painted on the surface and whose detection result is posted to the UI thread for
 * BaiduServiceCallback. closeRegisterFunction stops the preview.
 */
package com.baidu.idl.main.facesdk.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Base64;

import com.baidu.idl.main.facesdk.activity.gate.BaseActivity;
import com.baidu.idl.main.facesdk.model.BDFaceSDKCommon;
import com.baidu.idl.main.facesdk.model.SingleBaseConfig;
import com.baidu.idl.main.facesdk.utils.FaceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ViewUtils;
import com.example.datalibrary.callback.CameraDataCallback;
import com.example.datalibrary.callback.FaceDetectCallBack;
import com.example.datalibrary.gatecamera.CameraPreviewManager;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.datalibrary.manager.FaceSDKManager;
import com.example.datalibrary.model.BDFaceCheckConfig;
import com.example.datalibrary.model.BDFaceImageConfig;
import com.example.datalibrary.model.BDLiveConfig;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.FaceOnDrawTexturViewUtil;

import java.io.ByteArrayOutputStream;

public class BaiduService {

    private Activity mActivity;
    private GlMantleSurfacView glMantleSurfacView;
    private final BaiduServiceCallback baiduServiceCallback;
    /**
     * Static final, so the capture size is read from the base config once at class initialization;
     * later config changes do not affect it.
     */
    private static final int PREFER_WIDTH =
            SingleBaseConfig.getBaseConfig().getRgbAndNirWidth();// 图像采集宽度
    private static final int PERFER_HEIGH =
            SingleBaseConfig.getBaseConfig().getRgbAndNirHeight();
    /**
     * Created per openRegisterFunction call and reused for every frame, with only its data
     * replaced.
     */
    private BDFaceImageConfig bdFaceImageConfig;
    private BDFaceCheckConfig bdFaceCheckConfig;
    private BDLiveConfig bdLiveConfig;

    public interface BaiduServiceCallback {
        void onDataReceived(LivenessModel livenessModel);
    }

    /**
     * Order matters: model loading is started before the databases and check configs are set up,
     * and all of it runs before openRegisterFunction can be called.
     */
    public BaiduService(Activity activity, GlMantleSurfacView glMantleSurfacView,
                        BaiduServiceCallback baiduServiceCallback) {
        this.mActivity = activity;
        this.glMantleSurfacView = glMantleSurfacView;
        this.baiduServiceCallback = baiduServiceCallback;
        initListener();
        FaceSDKManager.getInstance().initDataBases(mActivity);
        initFaceCheck();
    }

    /**
     * Configures the GL surface from the base config, then starts the preview at the fixed capture
     * size.
     */
    private void initSurfacView() {
        glMantleSurfacView.initSurface(SingleBaseConfig.getBaseConfig().getRgbRevert(),
                SingleBaseConfig.getBaseConfig().getMirrorVideoRGB(),
                SingleBaseConfig.getBaseConfig().isOpenGl());
        CameraPreviewManager.getInstance().startPreview(glMantleSurfacView,
                SingleBaseConfig.getBaseConfig().getRgbVideoDirection(),
                PREFER_WIDTH, PERFER_HEIGH);
    }

    private void initListener() {
        // Loading runs only when initStatus is non-zero; success or failure is recorded in
        // FaceSDKManager.initModelSuccess.
        if (FaceSDKManager.initStatus != 0) {
            FaceSDKManager.getInstance().initModel(mActivity,
                    FaceUtils.getInstance().getBDFaceSDKConfig(), new SdkInitListener() {
                        @Override
                        public void initStart() {

                        }

                        @Override
                        public void initLicenseSuccess() {

                        }

                        @Override
                        public void initLicenseFail(int errorCode, String msg) {

                        }

                        @Override
                        public void initModelSuccess() {
                            FaceSDKManager.initModelSuccess = true;
                        }

                        @Override
                        public void initModelFail(int errorCode, String msg) {
                            FaceSDKManager.initModelSuccess = false;
                            // Error code -12 fails without a toast. Any other code casts mActivity
                            // to BaseActivity, so the activity passed in must be one for that
                            // path.
                            if (errorCode != -12) {
                                ((BaseActivity) mActivity).toastAndSpeak("模型加载失败，请尝试重启应用");
                            }
                        }
                    });
        }
    }

    /**
     * @param height 预览高度
     * @param width  预览宽度
     */
    private void initFaceConfig(int height, int width) {
        // Frames are taken as raw NV21 YUV preview bytes, with direction and mirroring read from
        // the base config.
        bdFaceImageConfig = new BDFaceImageConfig(height, width,
                SingleBaseConfig.getBaseConfig().getRgbDetectDirection(),
                SingleBaseConfig.getBaseConfig().getMirrorDetectRGB(),
                BDFaceSDKCommon.BDFaceImageType.BDFACE_IMAGE_TYPE_YUV_NV21);
    }

    private void initFaceCheck() {
        bdFaceCheckConfig = FaceUtils.getInstance().getBDFaceCheckConfig();
        bdLiveConfig = FaceUtils.getInstance().getBDLiveConfig();
    }

    /**
     * The surface and preview must be started before initCamera so that previewSize reflects the
     * opened camera.
     */
    public void openRegisterFunction() {
        initSurfacView();
        // Camera facing comes from the stored "camera_mode" preference, which defaults to 0 when
        // unset.
        int identifyMode = SPUtils.getInstance().getInt("camera_mode", 0);
        if (SingleBaseConfig.getBaseConfig().getRBGCameraId() != -1) {
            CameraPreviewManager.getInstance().setCameraFacing(identifyMode);
        } else {
            CameraPreviewManager.getInstance().setCameraFacing(identifyMode);
        }
        // initCamera returns width at index 0 and height at index 1, so for a 640x480 preview
        // initFaceConfig gets height 480 and width 640.
        int[] previewSize = CameraPreviewManager.getInstance().initCamera();
        initFaceConfig(previewSize[1], previewSize[0]);
        // Installed only after initFaceConfig, because every frame dereferences bdFaceImageConfig.
        CameraPreviewManager.getInstance().setmCameraDataCallback(new CameraDataCallback() {
            @Override
            public void onGetCameraData(byte[] data, Camera camera, int width, int height) {
                glMantleSurfacView.setFrame();
                // Each frame overwrites the data in the shared config before detection, so the
                // config always holds the newest frame.
                bdFaceImageConfig.setData(data);
                // Only the RGB image is supplied; both other image slots are null.
                FaceSDKManager.getInstance().onDetectCheck(bdFaceImageConfig, null, null,
                        bdFaceCheckConfig, new FaceDetectCallBack() {
                            @Override
                            public void onFaceDetectCallback(LivenessModel livenessModel) {
                                // Detection results go through the UI-thread hop, while draw
                                // results below are painted directly from the detection callback.
                                checkCloseDebugResult(livenessModel);
                            }

                            @Override
                            public void onFaceDetectDarwCallback(LivenessModel livenessModel) {
                                showFrame(livenessModel);
                            }

                            @Override
                            public void onTip(int i, String s) {

                            }
                        });
            }
        });
    }

    /**
     * Skips drawing for a null model; otherwise paints the tracked face and the image with a
     * colour chosen from the model.
     */
    private void showFrame(final LivenessModel model) {
        if (model == null) {
            return;
        }
        glMantleSurfacView.onGlDraw(model.getTrackFaceInfo(),
                model.getBdFaceImageInstance(), FaceOnDrawTexturViewUtil
                        .drawFaceColor(null, model));
    }

    public void closeRegisterFunction() {
        CameraPreviewManager.getInstance().stopPreview();
    }

    /**
     * The null check runs inside the posted Runnable, so a Runnable is queued even for a null
     * model but does nothing.
     */
    private void checkCloseDebugResult(final LivenessModel livenessModel) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (livenessModel == null) {
                    return;
                }
                if (baiduServiceCallback != null) {
                    baiduServiceCallback.onDataReceived(livenessModel);
                }
            }
        });
    }

    /**
     * bitmap转base64
     */
    public String faceBitmapBase64(Bitmap bitmap) {
        // Requires a non-null bitmap; it is encoded as JPEG at quality 100, and NO_WRAP yields
        // Base64 with no line breaks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (baos.toByteArray() == null) {
            return null;
        }
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
}
