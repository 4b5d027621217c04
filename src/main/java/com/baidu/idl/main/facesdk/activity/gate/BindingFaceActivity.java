/*
 * Registers one face per tap on 注册. The tap reads the phone number and arms a flag. The
 * BaiduService camera callback then takes the next frame that carries a face image, disarms the
 * flag, beeps, and turns the image into a Bitmap. That Bitmap is sent base64-encoded to the cloud
 * addFace call, with the outlet appid as the group and the phone as the user id. The camera's
 * register function is opened in onResume and closed in onPause, so frames are handled only while
 * this screen is resumed. The request's outcome is shown and spoken.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.net.OnResultListener;
import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.FaceBean;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.service.BaiduService;
import com.baidu.idl.main.facesdk.utils.MediaPlayerUtil;
import com.blankj.utilcode.util.StringUtils;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.BitmapUtils;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;

import java.util.HashMap;
import java.util.Map;

/**
 * 刷脸数据绑定: registers the face in front of the camera in the outlet's cloud face group, under
 * the member's phone number (a face search's user id is looked up as the phone_number).
 */
public class BindingFaceActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack;
    private EditText etPhone;
    private TextView tvRegister;
    private GlMantleSurfacView glMantleSurfacView;
    private BaiduService baiduService;
    // Armed by 注册: the next frame with a face image is registered under userId.
    private boolean isRegister = false;
    /**
     * Read from the phone field on each tap of 注册 and used by addFace; a second tap before a face
     * arrives replaces it.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_face);
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        mActivity = this;
        initView();
        baiduService = new BaiduService(mActivity, glMantleSurfacView, new BaiduService.BaiduServiceCallback() {
            @Override
            public void onDataReceived(LivenessModel livenessModel) {
                // Frames arrive continuously; without this flag, every face the camera sees would
                // be uploaded.
                if (!isRegister) {
                    return;
                }
                BDFaceImageInstance faceImageInstance = livenessModel.getBdFaceImageInstance();
                if (faceImageInstance == null) {
                    return;
                }
                // Cleared before the upload, so the following frames do not register the same face
                // again; another try needs another tap.
                isRegister = false;
                MediaPlayerUtil.getInstance(mActivity).play("di.mp3");
                Bitmap bitmap = BitmapUtils.getInstaceBmp(faceImageInstance);
                // The SDK image is released right after the Bitmap is made and is not touched
                // again here.
                faceImageInstance.destory();
                addFace(bitmap);
            }
        });
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        etPhone = findViewById(R.id.et_phone);
        tvRegister = findViewById(R.id.tv_register);
        glMantleSurfacView = findViewById(R.id.camera_textureview);
        glMantleSurfacView.setDraw(true);
        glMantleSurfacView.setIsRegister(true);
        ivBack.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with closeRegisterFunction in onPause; each return to this screen opens it again.
        baiduService.openRegisterFunction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        baiduService.closeRegisterFunction();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_register) {
            // Trimmed so surrounding spaces are dropped; only emptiness is checked, and the
            // number's format is not.
            userId = etPhone.getText().toString().trim();
            if (StringUtils.isEmpty(userId)) {
                toastAndSpeak("请输入会员手机号");
                return;
            }
            isRegister = true;
            toastAndSpeak("请面向屏幕");
        }
    }

    private void addFace(Bitmap bitmap) {
        Map<String, Object> params = new HashMap<>();
        params.put("image_type", "BASE64");
        params.put("image", baiduService.faceBitmapBase64(bitmap));
        // The group the face searches look in: the outlet appid.
        params.put("group_id", UserUtil.getUser().data.outlet.appid);
        params.put("user_id", userId);
        APIService.getInstance().addFace(params, new OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                // errorCode 0 means the face was added; any other code is spoken together with the
                // reply's errorMsg.
                FaceBean bean = new Gson().fromJson(result, FaceBean.class);
                if (bean.errorCode == 0) {
                    toastAndSpeak("人脸注册成功");
                } else {
                    toastAndSpeak("人脸注册失败" + bean.errorMsg);
                }
            }

            @Override
            public void onError(FaceException error) {
                // Network or request failures give a generic message, without the exception's code
                // or text.
                toastAndSpeak("人脸注册失败");
            }
        });
    }
}
