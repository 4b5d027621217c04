/*
 * Looks up a member's most recent order and shows its status, time, number, amount, payment type,
 * name and card number. A member is identified in one of three ways: an on-device camera face
 * search (APP_NUM 2), an Alipay BPaaS face authorization (APP_NUM 1), or a card code from a
 * keyboard-style reader or the scanner service (MODE_VALUE 1). Every identification path ends in
 * getCustomerByScancode, which resolves the member and then calls getLastOrder to fill the order
 * fields. Any failure calls cancelPay to bring back the selection panel. The isSearching and
 * isFacePaymentStatus flags decide which camera frames are used, and the camera and scanner
 * services are opened in onResume and closed in onPause or on back navigation.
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
import com.baidu.idl.main.facesdk.net.model.LastOrderResultBean;
import com.baidu.idl.main.facesdk.net.model.MemberInfoResultBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.MoneyUtils;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.service.BaiduService;
import com.baidu.idl.main.facesdk.service.GalvefenService;
import com.baidu.idl.main.facesdk.utils.MediaPlayerUtil;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.BitmapUtils;
import com.example.datalibrary.utils.Utils;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

public class LastOrderActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LastOrderActivity";
    private TextView tvOrderStatus;
    private TextView tvOrderTime;
    private TextView tvOrderNo;
    private TextView tvOrderAmount;
    private TextView tvPayType;
    private TextView tvUserName;
    private TextView tvCardNumber;
    private ImageView ivBack;
    private TextView tvBack;
    private ScrollView svContent;
    private LinearLayout linearlayoutMemberInfo;
    private RelativeLayout rlFace;
    private RelativeLayout rlAi;
    private RelativeLayout rlCard;
    private ImageView imgIcon;
    private GlMantleSurfacView glMantleSurfacView;
    /**
     * True while a face search request is in flight, so onDataReceived ignores further frames
     * until searchFace's callback clears it.
     */
    private boolean isSearching = false;
    /**
     * Armed by tapping rl_face when APP_NUM is 2. The first usable frame consumes it, and a second
     * tap before a face arrives turns it back off.
     */
    private boolean isFacePaymentStatus = false;
    /**
     * Characters gathered by onKeyDown until Enter arrives; null means nothing is buffered.
     */
    private String cardCode;
    /**
     * Read from the "mode_num" preference. 1 hides rlAi and makes rl_face start openFace; 2
     * creates BaiduService and makes rl_face arm camera capture.
     */
    private int APP_NUM = 1;
    /**
     * Read from the "mode_value" preference. With APP_NUM 2, a value of 1 also creates
     * GalvefenService for scanned codes.
     */
    private int MODE_VALUE = 0;

    private BaiduService baiduService;
    private GalvefenService galvefenService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_order);
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        mActivity = this;
        // Preferences must be read before initView, because initView sets rlAi's visibility from
        // APP_NUM.
        APP_NUM = SPUtils.getInstance().getInt("mode_num", 1);
        MODE_VALUE = SPUtils.getInstance().getInt("mode_value", 0);
        initView();
        // The services are built only for APP_NUM 2, after initView, because BaiduService needs
        // glMantleSurfacView. Otherwise the service fields stay null, which is why every open and
        // close helper checks the same conditions again.
        if (APP_NUM == 2) {
            initBaiduService();
            if (MODE_VALUE == 1) {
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
        imgIcon = findViewById(R.id.iv_ai_icon);
        tvCardNumber = findViewById(R.id.tv_card_number);

        tvOrderStatus = findViewById(R.id.tv_order_status);
        tvOrderTime = findViewById(R.id.tv_order_time);
        tvOrderNo = findViewById(R.id.tv_order_no);
        tvOrderAmount = findViewById(R.id.tv_order_amount);
        tvPayType = findViewById(R.id.tv_pay_type);
        tvUserName = findViewById(R.id.tv_user_name);
        tvCardNumber = findViewById(R.id.tv_card_number);
        glMantleSurfacView = findViewById(R.id.camera_textureview);
        glMantleSurfacView.setDraw(true);
        glMantleSurfacView.setIsRegister(true);
        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        rlFace.setOnClickListener(this);
        svContent.setClickable(false);
        svContent.setFocusable(false);
        svContent.setFocusableInTouchMode(false);
        rlAi.setVisibility(APP_NUM == 1 ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        // The back icon only stops the services and finishes. The text back button also returns to
        // MainActivity with CLEAR_TOP, which removes activities above it, and passes check_consume
        // as false.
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
        } else if (v.getId() == R.id.rl_face) {
            clearResult();
            if (APP_NUM == 2) {
                toastAndSpeak("请面向屏幕");
                isFacePaymentStatus = !isFacePaymentStatus;
                imgIcon.setVisibility(View.GONE);
            } else {
                openFace();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Stopping camera registration and scanning here pairs with onResume, so input is only
        // taken while the screen is in the foreground.
        super.onPause();
        closeGalveFen();
        closeBaidu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (APP_NUM == 2) {
            openBaidu();
            if (MODE_VALUE == 1)
                openGalveFen();
        }
    }

    /**
     * baiduService exists only when APP_NUM is 2, so the call is guarded by the same check used in
     * onCreate.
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

    /**
     * Creates the scanner/NFC listener and its timer; closeGalveFen removes both, and both are
     * guarded by the same conditions that created galvefenService.
     */
    private void openGalveFen() {
        if (APP_NUM == 2 && MODE_VALUE == 1) {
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

    private void initGalvefenService() {
        galvefenService = new GalvefenService(new GalvefenService.GalvefenServiceCallback() {
            @Override
            public void onDataReceivedCode(String code) {
                MediaPlayerUtil.getInstance(mActivity).play("di.mp3");
                getCustomerByScancode(code, false);
            }
        });
    }

    private void initBaiduService() {
        baiduService = new BaiduService(mActivity, glMantleSurfacView, new BaiduService.BaiduServiceCallback() {
            @Override
            public void onDataReceived(LivenessModel livenessModel) {
                // The check-then-set on both flags starts at most one search per arming, even when
                // frames keep arriving.
                if (!isSearching && isFacePaymentStatus) {
                    isSearching = true;
                    isFacePaymentStatus = false;
                    BDFaceImageInstance image = livenessModel.getBdFaceImageInstance();
                    if (image != null) {
                        MediaPlayerUtil.getInstance(mActivity).play("di.mp3");
                        // The frame is turned into a Bitmap and sent first; the native image is
                        // released only afterwards.
                        searchFace(BitmapUtils.getInstaceBmp(image));
                        image.destory();
                    } else {
                        // With no image, only isSearching is reset. isFacePaymentStatus is already
                        // false, so the user must tap rl_face again.
                        isSearching = false;
                    }
                }
            }
        });
    }

    private void searchFace(Bitmap myBitmap) {
        // The gallery searched is the outlet appid, and the image is sent as Base64 taken from the
        // bitmap.
        Map<String, Object> map = new HashMap<>();
        map.put("image_type", "BASE64");
        map.put("group_id_list", UserUtil.getUser().data.outlet.appid);
        map.put("image", baiduService.faceBitmapBase64(myBitmap));
        APIService.getInstance().searchFace(map, new OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                // Cleared before parsing so that a later armed frame can start a new search
                // whatever the result.
                isSearching = false;
                if (result != null) {
                    FaceBean bean = new Gson().fromJson(result, FaceBean.class);
                    // Only the top candidate counts, and it must score above 80: 81 passes and 80
                    // does not. Its userId is sent as phone_number (isFace true). A null result
                    // takes neither branch and leaves the panel as it is.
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
                isSearching = false;
                // A null error returns without calling cancelPay, so the panel stays as it was.
                if (error == null) {
                    return;
                }
                ToastUtils.showShort("搜索失败," + error.getErrorCode() + ":" + error.getErrorMessage());
                cancelPay();
            }
        });
    }

    // Collects characters typed by a keyboard-style card reader; Enter submits the collected code.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter sends the buffer and clears it, so an Enter with nothing buffered does nothing.
        // For example, a reader sending 1, 2, 3 and then Enter looks up card "123". Returning
        // false leaves every key to default handling.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (cardCode != null) {
                getCustomerByScancode(cardCode, false);
                this.cardCode = null;
            }
            return false;
        }
        char pressedKey = (char) event.getUnicodeChar();
        // Keys without a character, such as shift or back, add nothing.
        if (pressedKey == 0) {
            return false;
        }
        if (cardCode == null) {
            cardCode = String.valueOf(pressedKey);
        } else {
            cardCode += String.valueOf(pressedKey);
        }
        return false;
    }

    /**
     * Brings back the identification options and hides the member/order block; rlAi follows the
     * same APP_NUM rule as in initView.
     */
    private void cancelPay() {
        linearlayoutMemberInfo.setVisibility(View.GONE);
        rlFace.setVisibility(View.VISIBLE);
        rlCard.setVisibility(View.VISIBLE);
        rlAi.setVisibility(APP_NUM == 1 ? View.GONE : View.VISIBLE);
        imgIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the order block and hides every identification option until the next cancelPay.
     */
    private void PayFinish() {
        linearlayoutMemberInfo.setVisibility(View.VISIBLE);
        rlFace.setVisibility(View.GONE);
        rlCard.setVisibility(View.GONE);
        rlAi.setVisibility(View.GONE);
    }

    /**
     * Assumes data.saleorder and totalAmount are present; a null totalAmount would throw at
     * doubleValue(). The amount is formatted by MoneyUtils.format2.
     */
    private void processData(LastOrderResultBean pLastOrderResultBean) {
        tvOrderStatus.setText(getOrderStatus(pLastOrderResultBean.data.saleorder));
        tvOrderTime.setText(pLastOrderResultBean.data.saleorder.createDate);
        tvOrderNo.setText(pLastOrderResultBean.data.saleorder.saleOrderNo);
        tvOrderAmount.setText(MoneyUtils.format2(pLastOrderResultBean.data.saleorder.totalAmount.doubleValue()));
        tvPayType.setText(UserUtil.getPaymentTypeStr(pLastOrderResultBean.data.saleorder.payment));
        tvUserName.setText(pLastOrderResultBean.data.saleorder.customerName);
        tvCardNumber.setText(pLastOrderResultBean.data.saleorder.customerSn);
    }

    /**
     * Empties the order fields so a failed lookup does not leave the previous member's order
     * showing.
     */
    private void clearResult() {
        tvOrderStatus.setText("");
        tvOrderTime.setText("");
        tvOrderNo.setText("");
        tvOrderAmount.setText("");
        tvPayType.setText("");
        tvUserName.setText("");
        tvCardNumber.setText("");
    }

    private void openFace() {
        // The request asks the BPaaS face-auth service for auth_user scope, with a displayMode
        // option passed in extInfo as a JSON string.
        final Bundle data = new Bundle();
        data.putString("serviceId", "faceAuth");
        data.putString("query", "QUERY");
        data.putString("scopes", "auth_user");
        JSONObject extInfo = new JSONObject();
        extInfo.put("displayMode", 1);
        data.putString("extInfo", extInfo.toJSONString());
        BPaaSApi.getInstance().startBPaaSService(Utils.getAppId(), "BPaaSSmileFaceAuth", data, new BPaaSCallback() {
            @Override
            public void onResponse(BPaaSResponse bPaaSResponse) {
                // Success needs the outer code 1000, a result bundle whose own code is 1000, and a
                // non-empty extInfo. An outer failure does nothing visible and does not call
                // cancelPay.
                if (bPaaSResponse != null
                        && bPaaSResponse.getCode() == 1000
                        && bPaaSResponse.getResult() != null) {
                    Bundle result = bPaaSResponse.getResult().getBundle("result");
                    if (result != null) {
                        int resultCode = result.getInt("code");
                        String extInfo = result.getString("extInfo");
                        if (resultCode == 1000 && !TextUtils.isEmpty(extInfo)) {
                            try {
                                // The authCode from extInfo is passed on. Malformed JSON is only
                                // logged, so the screen stays unchanged.
                                JSONObject jsonObject = JSONObject.parseObject(extInfo);
                                String authCode = jsonObject.getString("authCode");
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
     * Trades the face-auth code for a customer record, then continues by phone number when one
     * exists, otherwise by customer_sn as a card number.
     */
    private void getCustomerByAuthCode(String pAuthCode) {
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("code", pAuthCode);
        APIService.getInstance().getCustomerByAuthCode(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    // The Gson from initGosn is built with the bean's DataBean type; the HTTP code
                    // 200 is then checked before data is used.
                    AlipyFaceBean bean = HttpUtil.getInstance().initGosn(AlipyFaceBean.DataBean.class)
                            .fromJson(result, AlipyFaceBean.class);
                    if (bean.code == 200) {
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

    private void getCustomerByScancode(String cardNo, boolean isFace) {
        // The progress dialog opens here. On success it is left open for getLastOrder, which shows
        // it again and dismisses it in its callback; every failure branch dismisses it here.
        GlobalDialogManager.getInstance().show2(mActivity, "正在查询，请稍后...");
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        // One lookup serves both paths: face and auth-code callers pass a phone number, while card
        // and scanner callers pass card_no.
        if (isFace) {
            builder.add("phone_number", cardNo);
        } else {
            builder.add("card_no", cardNo);
        }
        APIService.getInstance().getCustomerByScancode(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    MemberInfoResultBean bean = HttpUtil.getInstance().initGosn(MemberInfoResultBean.DataBean.class)
                            .fromJson(result, MemberInfoResultBean.class);
                    if (bean.code == 200) {
                        if (StringUtils.equalsIgnoreCase(bean.data.resultCode, "success")) {
                            // The customerSn returned by the server is used, so phone-based and
                            // card-based lookups both fetch the last order by card number.
                            getLastOrder(bean.data.customer.customerSn);
                        } else {
                            GlobalDialogManager.getInstance().dismiss2();
                            toastAndSpeak("查询会员失败" + bean.data.resultMsg);
                            cancelPay();
                        }
                    } else {
                        GlobalDialogManager.getInstance().dismiss2();
                        cancelPay();
                        toastAndSpeak("查询会员失败" + UserUtil.getErrorString(bean.code));
                    }
                } else {
                    GlobalDialogManager.getInstance().dismiss2();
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

    private void getLastOrder(String cardNo) {
        GlobalDialogManager.getInstance().show2(mActivity, "正在查询，请稍后...");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("card_no", cardNo);
        APIService.getInstance().init();
        APIService.getInstance().getLastOrder(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                // Dismissed before parsing so the dialog closes on every onResult path, including
                // a non-200 code.
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    LastOrderResultBean bean = HttpUtil.getInstance().initGosn(LastOrderResultBean.DataBean.class)
                            .fromJson(result, LastOrderResultBean.class);
                    if (bean.code == 200) {
                        // PayFinish runs before processData so the order block is visible when its
                        // fields are filled.
                        PayFinish();
                        processData(bean);
                    } else {
                        cancelPay();
                        toastAndSpeak("订单获取失败" + UserUtil.getErrorString(bean.code));
                    }
                } else {
                    cancelPay();
                    toastAndSpeak("订单获取失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                cancelPay();
                GlobalDialogManager.getInstance().dismiss2();
                toastAndSpeak("订单获取失败");
            }
        });
    }

    // Maps trade status to a display label; non-zero saleOrderType means a refund order.
    private String getOrderStatus(LastOrderResultBean.DataBean.SaleorderBean order) {
        // These lists are rebuilt on every call. dineAPPWay includes every entry of takeAPPWay,
        // which sorts dine orders into those that complete at once and those that need
        // verification.
        List<String> dineAPPWay = new ArrayList<>();
        dineAPPWay.add("YDWEAPP");
        dineAPPWay.add("YDALIMINIAPP");
        dineAPPWay.add("WEAPP");
        dineAPPWay.add("ALIMINIAPP");

        List<String> takeAPPWay = new ArrayList<>();
        takeAPPWay.add("WEAPP");
        takeAPPWay.add("ALIMINIAPP");

        Map<Integer, String> tradeStatusMap = new HashMap<>();
        tradeStatusMap.put(-2, "已退款");
        tradeStatusMap.put(-1, "已取消");
        tradeStatusMap.put(0, "已下单");
        tradeStatusMap.put(1, "已结账/已完成");

        Map<Integer, String> returnTradeStatusMap = new HashMap<>();
        returnTradeStatusMap.put(0, "未退款");
        returnTradeStatusMap.put(1, "部分退款");
        returnTradeStatusMap.put(2, "全额退款");

        int tradeStatus = order.tradeStatus;
        int verifyStatus = order.verifyStatus;
        int deliveryStatus = order.deliveryStatus;
        int saleOrderType = order.saleOrderType;

        // Example: saleOrderType 0, tradeStatus 1, appWay "WEAPP", orderType 3 gives "已完成" through
        // the takeAPPWay branch. The same order with appWay "YDWEAPP" and verifyStatus 0 gives
        // "已结账".
        if (saleOrderType == 0) {
            if (tradeStatus > 0) {
                if (dineAPPWay.contains(order.appWay)) {
                    // Order type 5 counts as completed only when deliveryStatus is 3; any other
                    // delivery status shows as checked out.
                    if (order.orderType == 5) {
                        if (deliveryStatus == 3) {
                            return "已完成";
                        } else {
                            return "已结账";
                        }
                    } else {
                        if (takeAPPWay.contains(order.appWay)) {
                            return "已完成";
                        } else {
                            if (verifyStatus == 1) {
                                return "已完成";
                            } else {
                                return "已结账";
                            }
                        }
                    }
                } else {
                    // Any appWay outside the dine list, including null (contains returns false),
                    // counts as completed once tradeStatus is positive.
                    return "已完成";
                }
            } else {
                // Non-positive statuses come from the map, so -2, -1 and 0 have labels. Any other
                // value, such as -3, yields null, which TextView shows as empty text.
                return tradeStatusMap.get(tradeStatus);
            }
        } else {
            // Refund orders read tradeStatus against the refund map (0, 1, 2); any other value
            // yields null and an empty label.
            return returnTradeStatusMap.get(tradeStatus);
        }
    }
}
