/*
 * Looks up a member account and shows the member's name, phone, card number, register date and
 * three money amounts. A lookup can start from a camera face match through BaiduService, a code
 * delivered by GalvefenService, characters typed until Enter in onKeyDown, or an Alipay IoT face
 * auth. Every path ends in getCustomerByScancode, which posts appid and token with either
 * phone_number or card_no. Its result switches the screen between the result panel (PayFinish plus
 * processData) and the entry tiles (cancelPay). The flags isSearching and isFacePaymentStatus gate
 * camera frames so one face search runs at a time, and the services are opened in onResume and
 * closed in onPause and before leaving.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.iot.bpaas.api.BPaaSApi;
import com.alipay.iot.bpaas.api.service.BPaaSCallback;
import com.alipay.iot.bpaas.api.service.BPaaSResponse;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.net.OnResultListener;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.AlipyFaceBean;
import com.baidu.idl.main.facesdk.net.model.FaceBean;
import com.baidu.idl.main.facesdk.net.model.MemberInfoResultBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.MoneyUtils;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.service.BaiduService;
import com.baidu.idl.main.facesdk.service.GalvefenService;
import com.baidu.idl.main.facesdk.utils.MediaPlayerUtil;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.BitmapUtils;
import com.example.datalibrary.utils.Utils;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

public class MemberInfoActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "MemberInfoActivity";
    private RelativeLayout rlFace, rlCard, rlAi;
    private TextView tvCash, tvSubsidy, tvMemberName, tvPhoneNumber, tvCardNumber, tvBalance, tvRegisterTime,
            tvCashTitle, tvSubsidyTitle, tvBalanceTitle;
    private ImageView ivBack, imgIcon;
    private LinearLayout linearlayoutMemberInfo;
    private ScrollView svContent;
    private GlMantleSurfacView glMantleSurfacView;
    private BaiduService baiduService;
    private GalvefenService galvefenService;
    private TextView tvBack;

    /**
     * True from the moment a camera frame is taken for a face search until searchFace gets a
     * result or error, or the frame has no image; while true, further frames are ignored.
     */
    private boolean isSearching = false;
    /**
     * Buffer of characters collected by onKeyDown; it is null when empty and is reset to null
     * after Enter submits it.
     */
    private String cardCode;

    /**
     * Armed by tapping the face tile in mode 2 and consumed by the first camera frame that arrives
     * while no search is running, so each tap searches at most one face.
     */
    private boolean isFacePaymentStatus = false;

    /**
     * Read from the "mode_num" preference; 2 enables the on-device camera services, and any other
     * value makes the face tile use Alipay face auth instead.
     */
    private int APP_NUM = 1;
    /**
     * Read from "mode_value"; 1 adds the scanner/NFC service, and it is only consulted together
     * with APP_NUM being 2.
     */
    private int MODE_VALUE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);

        ImmersionBar.with(MemberInfoActivity.this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        mActivity = MemberInfoActivity.this;


        // Preferences are read before initView because initView uses APP_NUM to decide whether the
        // AI tile is visible.
        APP_NUM = SPUtils.getInstance().getInt("mode_num", 1);
        MODE_VALUE = SPUtils.getInstance().getInt("mode_value", 0);

        initView();
        // The services exist only in mode 2, and they must be created here before onResume calls
        // openBaidu and openGalveFen, which call methods on them.
        if (APP_NUM ==2 ){
            initBaiduService();
            if (MODE_VALUE == 1){
                initBaiduService();
                initGalvefenService();
            }
        }
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvBack = findViewById(R.id.tv_back);

        svContent = findViewById(R.id.sv_content);
        linearlayoutMemberInfo = findViewById(R.id.linearlayout_member_info);
        rlFace = findViewById(R.id.rl_face);

        rlAi = findViewById(R.id.rl_ai);
        rlCard = findViewById(R.id.rl_card_code);

        tvCash = findViewById(R.id.tv_cash);
        imgIcon = findViewById(R.id.iv_ai_icon);
        tvSubsidy = findViewById(R.id.tv_subsidy);
        tvMemberName = findViewById(R.id.tv_member_name);
        tvPhoneNumber = findViewById(R.id.tv_phone_number);
        tvCardNumber = findViewById(R.id.tv_card_number);
        tvBalance = findViewById(R.id.tv_balance);
        tvRegisterTime = findViewById(R.id.tv_register_time);

        tvCashTitle = findViewById(R.id.tv_cash_title);
        tvSubsidyTitle = findViewById(R.id.tv_subsidy_title);
        tvBalanceTitle = findViewById(R.id.tv_balance_title);

        // The camera surface is passed to BaiduService, so it has to be found and configured
        // before initBaiduService runs.
        glMantleSurfacView = findViewById(R.id.camera_textureview);
        glMantleSurfacView.setDraw(true);
        glMantleSurfacView.setIsRegister(true);

        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        rlFace.setOnClickListener(this);
        svContent.setClickable(false);
        svContent.setFocusable(false);
        svContent.setFocusableInTouchMode(false);

        // The AI tile is hidden in any mode other than 2; cancelPay applies the same rule when
        // restoring the tiles.
        rlAi.setVisibility(APP_NUM == 1 ? View.GONE:View.VISIBLE);


    }

    private void initGalvefenService() {
        // 实例化 GalvefenService 并传入回调实例
        galvefenService = new GalvefenService(new GalvefenService.GalvefenServiceCallback() {
            @Override
            public void onDataReceivedCode(String code) {
                // A code from the scanner service gives a beep and is looked up as a card number
                // (isFace false).
                MediaPlayerUtil.getInstance(mActivity).play("di.mp3");
                getCustomerByScancode(code, false);
            }
        });
    }

    private void initBaiduService() {
        // 实例化 BaiduService 并传入回调实例
        baiduService = new BaiduService(MemberInfoActivity.this, glMantleSurfacView,new BaiduService.BaiduServiceCallback() {
            @Override
            public void onDataReceived(LivenessModel livenessModel) {
                // A frame leads to a search only when no search is running and the face tile was
                // armed; both flags flip at once so later frames are dropped until the search
                // finishes.
                if (!MemberInfoActivity.this.isSearching) {
                    if (isFacePaymentStatus) {
                        MemberInfoActivity.this.isSearching = true;
                        isFacePaymentStatus = false;
                        // 获取BDFaceImageInstance实例
                        BDFaceImageInstance bdFaceImageInstance = livenessModel.getBdFaceImageInstance();
                        // 判断是否为null
                        if (bdFaceImageInstance != null) {
                            // 处理人脸数据
                            MediaPlayerUtil.getInstance(mActivity).play("di.mp3");
                            // The image instance is converted to a Bitmap before destory is called
                            // on it, so the conversion must stay ahead of the release.
                            searchFace(BitmapUtils.getInstaceBmp(bdFaceImageInstance));
                            // 释放资源
                            bdFaceImageInstance.destory();
                        } else {
                            // With no image the search flag is cleared, but isFacePaymentStatus
                            // stays false, so the user has to tap the face tile again.
                            MemberInfoActivity.this.isSearching = false;
                        }
                    }
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Both back controls stop the services first; tv_back also returns to MainActivity with
        // CLEAR_TOP and check_consume set to false.
        if (v.getId() == R.id.iv_back) {
            closeGalveFen();
            closeBaidu();
            finish();
        } else if (v.getId() == R.id.tv_back) {
            closeGalveFen();
            closeBaidu();
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }else if (v.getId() == R.id.rl_face) {
            // Old member values are cleared before any new lookup; the title labels and register
            // time are not touched here.
            clearResult();
            if (APP_NUM ==2){
                toastAndSpeak("请面向屏幕");
                // The flag is toggled rather than set, so a second tap before a face arrives
                // disarms the capture.
                isFacePaymentStatus = !isFacePaymentStatus;
                imgIcon.setVisibility(View.GONE);
            }else {
                // Outside mode 2 the face tile starts the Alipay face auth flow.
                openFace();
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Closing here and reopening in onResume keeps the camera and scanner running only while
        // this screen is in the foreground.
        super.onPause();
        closeGalveFen();
        closeBaidu();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (APP_NUM == 2) {
            openBaidu();
            if (MODE_VALUE == 1) {
                openGalveFen();
            }
        }
    }


    /**
     * The APP_NUM check is repeated because onClick calls the close methods in every mode, and the
     * service fields are never assigned unless APP_NUM is 2.
     */
    private void openBaidu() {
        if (APP_NUM == 2) {
            baiduService.openRegisterFunction();
        }
    }

    private void closeBaidu() {
        if (APP_NUM == 2) {
            baiduService.closeRegisterFunction();
        }
    }

    private void openGalveFen() {
        if (APP_NUM == 2 && MODE_VALUE == 1) {
            // Scanner/NFC and the timer are started together and undone together in closeGalveFen.
            galvefenService.createScannerAndNfc();
            galvefenService.createJBTimer();
        }
    }

    private void closeGalveFen() {
        if (APP_NUM == 2 && MODE_VALUE == 1) {
            galvefenService.removeScannerAndNfc();
            galvefenService.cancelJBTimer();
        }
    }

    /**
     * Sends the face as a BASE64 image to the face search API, using the outlet appid as the group
     * list.
     */
    private void searchFace(Bitmap bitmap) {
        Map<String, Object> params = new HashMap<>();

        params.put("image_type", "BASE64");
        params.put("group_id_list", UserUtil.getUser().data.outlet.appid);
        params.put("image", baiduService.faceBitmapBase64(bitmap));

        APIService.getInstance().searchFace(params, new OnResultListener<String>() {

            @Override
            public void onResult(String result) {
                // The flag is cleared first so that, once the tile is re-armed, camera frames can
                // start a new search whatever the outcome.
                MemberInfoActivity.this.isSearching = false;

                if (result != null) {
                    FaceBean bean = new Gson().fromJson(result, FaceBean.class);
                    // Only the top match counts and it must score above 80; its userId is then
                    // looked up as phone_number. For example, a score of 92 triggers the lookup,
                    // while 75 says no user was found and restores the tiles. A null result does
                    // nothing beyond clearing the flag.
                    if (bean.errorCode == 0 && bean.result.userList.get(0).score > 80) {
                        getCustomerByScancode(bean.result.userList.get(0).userId, true);
                    } else {
                        toastAndSpeak("没有搜索到用户");
                        cancelPay();
                    }
                }
            }

            @Override
            public void onError(final FaceException error) {
                MemberInfoActivity.this.isSearching = false;
                // A null error only clears the flag and leaves the screen unchanged.
                if (error == null) {
                    return;
                }
                toastAndSpeak("搜索失败" + error.getErrorMessage());
                cancelPay();
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Input from a key-emitting reader arrives as key events. For example, the keys 1, 2, 3
        // and then Enter look up card_no "123" and reset the buffer. Returning false leaves every
        // key to default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (cardCode != null) {
                getCustomerByScancode(cardCode, false);
                cardCode = null;
            }
        } else {
            char aChar = (char) event.getUnicodeChar();
            // Keys without a character, such as shift or back, add nothing.
            if (aChar == 0) {
                return false;
            }
            if (cardCode == null) {
                cardCode = String.valueOf(aChar);
            } else {
                cardCode = cardCode + String.valueOf(aChar);
            }
        }
        return false;
    }

    /**
     * Starts the Alipay IoT BPaaS face auth service with the auth_user scope and displayMode 1 in
     * extInfo; the result arrives asynchronously in onResponse.
     */
    private void openFace() {
        Bundle bundle = new Bundle();
        bundle.putString("serviceId", "faceAuth");
        bundle.putString("query", "QUERY");
        bundle.putString("scopes", "auth_user");
        JSONObject extInfo = new JSONObject();
        extInfo.put("displayMode", 1);
        bundle.putString("extInfo", extInfo.toJSONString());
        BPaaSApi.getInstance().startBPaaSService(Utils.getAppId(), "BPaaSSmileFaceAuth",
                bundle, new BPaaSCallback() {
                    @Override
                    public void onResponse(BPaaSResponse response) {
                        // Success needs an outer code of 1000, a "result" bundle, an inner code of
                        // 1000 and a non-empty extInfo, whose JSON carries the authCode.
                        if (response != null && response.getCode() == 1000
                                && response.getResult() != null) {
                            Bundle result = response.getResult().getBundle("result");
                            if (result != null) {
                                int code = result.getInt("code");
                                String extInfo = result.getString("extInfo");
                                if (code == 1000 && !TextUtils.isEmpty(extInfo)) {
                                    try {
                                        JSONObject jo = JSONObject.parseObject(extInfo);
                                        final String authCode = jo.getString("authCode");

                                        getCustomerByAuthCode(authCode);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    toastAndSpeak("面部识别失败");
                                }

                            }

                        }
                    }

                    @Override
                    public void onEvent(String scene, String event, Bundle params) {

                    }
                });
    }


    /**
     * 通过支付宝刷脸返回的code,获取用户信息
     */
    private void getCustomerByAuthCode(final String code) {
        // The API client is initialised before each request in this class.
        APIService.getInstance().init();
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("appid", UserUtil.getUser().data.outlet.appid);
        requestBody.add("token", UserUtil.getUser().data.token);
        requestBody.add("code", code);

        APIService.getInstance().getCustomerByAuthCode(requestBody, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    AlipyFaceBean bean = HttpUtil.getInstance().initGosn(AlipyFaceBean.DataBean.class).fromJson(result, AlipyFaceBean.class);
                    if (bean.code == 200) {
                        // A phone number, when present, is looked up as phone_number; otherwise
                        // the customer_sn is looked up as card_no.
                        if (bean.data.customer != null) {
                            if (!StringUtils.isEmpty(bean.data.customer.phone_number)) {
                                getCustomerByScancode(bean.data.customer.phone_number, true);
                            } else {
                                getCustomerByScancode(bean.data.customer.customer_sn, false);
                            }
                        } else {
                            toastAndSpeak(UserUtil.getErrorString(bean.code) + "获取用户信息失败");
                            cancelPay();
                        }
                    } else {

                        toastAndSpeak(UserUtil.getErrorString(bean.code) + "获取用户信息失败");
                        cancelPay();
                    }
                } else {
                    toastAndSpeak("获取用户信息失败");
                    cancelPay();
                }
            }

            @Override
            public void onError(final Exception error) {


                toastAndSpeak("获取用户信息失败" + error.getMessage());
                cancelPay();
            }
        });
    }

    /**
     * @param phone 输入手机号或者条形码获取会员信息
     */
    private void getCustomerByScancode(String phone, boolean isFace) {
        // The waiting dialog is shown before the request and dismissed in both onResult and
        // onError.
        GlobalDialogManager.getInstance().show2(mActivity, "正在查询，请稍后...");
        APIService.getInstance().init();
        FormBody.Builder requestBody = new FormBody.Builder();
        requestBody.add("appid", UserUtil.getUser().data.outlet.appid);
        requestBody.add("token", UserUtil.getUser().data.token);
        // isFace only chooses the form field name: phone_number when true, card_no otherwise.
        if (isFace) {
            requestBody.add("phone_number", phone);
        } else {
            requestBody.add("card_no", phone);
        }

        APIService.getInstance().getCustomerByScancode(requestBody, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    MemberInfoResultBean bean = HttpUtil.getInstance().initGosn(MemberInfoResultBean.DataBean.class).fromJson(result, MemberInfoResultBean.class);
                    if (bean.code == 200) {
                        // Success requires both a response code of 200 and a resultCode equal to
                        // "success" in any letter case; otherwise the message from the server or
                        // from the error code is spoken.
                        if (StringUtils.equalsIgnoreCase(bean.data.resultCode, "success")) {
                            // The result panel is switched on before its fields are filled by
                            // processData.
                            PayFinish();
                            processData(bean);
                        } else {
                            toastAndSpeak(bean.data.resultMsg + "查询会员失败");
                            cancelPay();
                        }
                    } else {
                        cancelPay();
                        toastAndSpeak(UserUtil.getErrorString(bean.code) + "查询会员失败");
                    }
                } else {
                    cancelPay();
                    toastAndSpeak("查询会员失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                cancelPay();
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("查询会员失败");
            }
        });

    }

    /**
     * Returns the screen to the entry state: the result panel is hidden, the entry tiles are
     * shown, and the AI icon is shown again after onClick hid it in mode 2.
     */
    private void cancelPay() {
        linearlayoutMemberInfo.setVisibility(View.GONE);
        rlFace.setVisibility(View.VISIBLE);
        rlCard.setVisibility(View.VISIBLE);
        rlAi.setVisibility(APP_NUM == 1 ? View.GONE : View.VISIBLE);
        imgIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Only switches visibility so that the result panel is shown and all three entry tiles are
     * hidden.
     */
    private void PayFinish() {
        linearlayoutMemberInfo.setVisibility(View.VISIBLE);
        rlFace.setVisibility(View.GONE);
        rlCard.setVisibility(View.GONE);
        rlAi.setVisibility(View.GONE);
    }


    /**
     * Fills the result panel from the customer record; the three amounts are formatted by
     * MoneyUtils.format2 and prefixed with a yuan sign, and the title labels are rewritten each
     * time.
     */
    private void processData(MemberInfoResultBean memberInfo) {
        tvMemberName.setText(memberInfo.data.customer.customerName);
        tvPhoneNumber.setText(memberInfo.data.customer.phoneNumber);
        tvCardNumber.setText(memberInfo.data.customer.customerSn);
        tvRegisterTime.setText(memberInfo.data.customer.createDate);
        tvCashTitle.setText("本金:");
        tvSubsidyTitle.setText("补贴:");
        tvBalanceTitle.setText("总额:");
        tvCash.setText("￥" + MoneyUtils.format2(memberInfo.data.customer.cash.doubleValue()));
        tvSubsidy.setText("￥" + MoneyUtils.format2(memberInfo.data.customer.subsidy.doubleValue()));
        tvBalance.setText("￥" + MoneyUtils.format2(memberInfo.data.customer.balance.doubleValue()));
    }

    /**
     * Empties the member fields before a new lookup; the register time and title labels keep their
     * previous text.
     */
    private void clearResult() {
        tvMemberName.setText("");
        tvPhoneNumber.setText("");
        tvCardNumber.setText("");
        tvBalance.setText("");
        tvCash.setText("");
        tvSubsidy.setText("");
    }

}
