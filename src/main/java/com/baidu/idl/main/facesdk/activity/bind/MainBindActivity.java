/*
 * Runs a tray-binding screen. A serial reader reports a tray ID, the server is asked whether that
 * tray is bound, and staff can then unbind it or bind it to a customer. The customer is found by a
 * face search through baiduService, by an auth code from aliService, or by a code typed on a
 * keyboard-style reader. cardId holds the last tray read, cardBean the server's answer for it, and
 * bindStatus stops a second bind request from starting while one is in flight. APP_NUM picks the
 * face path and panel, and AGREEMENT_MODE picks which serial service is built and opened. A
 * MainBindPresentation on a second display, when one exists, mirrors the shop label, name, phone,
 * clock and loading message.
 */
package com.baidu.idl.main.facesdk.activity.bind;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.baidu.idl.main.facesdk.activity.gate.BaseActivity;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.net.OnResultListener;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.AlipyFaceBean;
import com.baidu.idl.main.facesdk.net.model.BaseResultBean;
import com.baidu.idl.main.facesdk.net.model.BindTrayBean;
import com.baidu.idl.main.facesdk.net.model.CardBean;
import com.baidu.idl.main.facesdk.net.model.FaceBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.service.AliService;
import com.baidu.idl.main.facesdk.service.BaiduService;
import com.baidu.idl.main.facesdk.service.YCDBindSerialPortService;
import com.baidu.idl.main.facesdk.service.ZQBindSerialPortService;
import com.baidu.idl.main.facesdk.utils.MediaPlayerUtil;
import com.baidu.idl.main.facesdk.view.CustomFullScreenPopup;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.BitmapUtils;
import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

/**
 * Implements both the view click listener and the presentation's button callback, so the main
 * screen and the second display reach the same bind entry points.
 */
public class MainBindActivity extends BaseActivity  implements View.OnClickListener, MainBindPresentation.OnBindPermissinClickListener {

    private GlMantleSurfacView glMantleSurfacView;
    private AppCompatTextView tvNameConsumeMode,tvName, tvPhone, tvDate, tvShopEmployee, tvFun;
    private ConstraintLayout clAi, clAli, clBaidu, clLogo, clFaceVip;
    private ImageView imgIcon;
    private BasePopupView popup;
    private Button btRemoveBind;
    private CustomFullScreenPopup customFullScreenPopup;
    // 加载窗口
    public LoadingPopupView loadingPopup;
    //支付宝刷脸服务
    private AliService aliService;
    //百度刷脸服务
    public BaiduService baiduService;
    /**
     * Period in milliseconds of timeoutTask, so the date label is refreshed every 2 seconds.
     */
    private static final long TIMEOUT_MILLS = 2000;
    /**
     * Stays null unless initPermission found a live-video route with a presentation display, so
     * each later use checks it for null first.
     */
    private MainBindPresentation mainPresentation;
    /**
     * Only the serial service that matches AGREEMENT_MODE is built, and the other one stays null.
     */
    private YCDBindSerialPortService ycdBindSerialPortService;
    private ZQBindSerialPortService zqBindSerialPortService;
    //授权码
    private String cardCode;
    /**
     * Gate for face frames: onDataReceived drops frames while this is false, and baiduTimer's
     * onFinish sets it back to true 3.5 s after capture pauses.
     */
    private boolean baiduPayStatus = false;
    public CountDownTimer baiduTimer;   //百度刷脸timer
    /**
     * Set to true by reloadBindStatus and cleared only in bindTray's callbacks, so a second match
     * or code during a request starts no second bind.
     */
    private boolean bindStatus = false;

    /**
     * Read from the "mode_num" preference: 1 shows the aliService panel and checks the overlay
     * permission, 2 builds baiduService and shows its panel, and any other value shows neither
     * panel.
     */
    private int APP_NUM = 1;
     /**
      * Read from "agreement_mode": 0 selects YCDBindSerialPortService and 1 selects
      * ZQBindSerialPortService.
      */
     private int AGREEMENT_MODE = 0;

    /**
     * Server answer for the tray in cardId. It is null when no tray is present, after an unbind or
     * a bind, or after a failed query. The bind paths go ahead only while it is non-null and its
     * bindInfo is null.
     */
    public CardBean cardBean;
    /**
     * Tray ID from the serial reader. The empty string means no tray, and a repeat of the current
     * ID does not query the server again.
     */
    private String cardId = "";
    /**
     * Latest face-search result, read by startBind.
     */
    public FaceBean faceBean;
    /**
     * Re-read from "face_open" on each onResume. When it is false, face frames are dropped and
     * imgIcon is shown.
     */
    private boolean FACE_OPEN = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bind);
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.yellow)
                .init();
        // mActivity serves as the context for the popups, dialogs and services created below.
        mActivity = this;
        // Finishes every other activity, leaving this screen as the only one in the stack.
        ActivityUtils.finishOtherActivities(MainBindActivity.class);

        // Both modes are read before initView, which sets panel visibility from APP_NUM, and
        // before the init calls that build services from them.
        APP_NUM =  SPUtils.getInstance().getInt("mode_num",1);
        AGREEMENT_MODE = SPUtils.getInstance().getInt("agreement_mode", 0);


        initView();
        // initPermission may create mainPresentation before scheduleTimeout starts the clock, so
        // the first tick can already reach the second display.
        initPermission();
        scheduleTimeout();

        initNetwork();
        initCustomView();
        initLoading();
        // baiduService must exist before onResume calls openRegisterFunction on it in mode 2, and
        // it needs glMantleSurfacView, which initView has already found.
        initBaiduService();
        initAliService();
        initYCDBindSerialPortService();
        initZQBindSerialPortService();
    }

    /**
     * Looks up the views and wires clicks for unbind, the settings prompt and the face-member
     * panel.
     */
    private void initView() {
        clAi = findViewById(R.id.cl_ai_identify);
        clLogo = findViewById(R.id.cl_ai);
        tvName = findViewById(R.id.tv_bind_name);
        tvPhone = findViewById(R.id.tv_bind_phone);

        btRemoveBind = findViewById(R.id.bt_remove_bind);
        btRemoveBind.setOnClickListener(this);

        tvDate = findViewById(R.id.tv_date);

        tvShopEmployee = findViewById(R.id.tv_shop_employee);
        tvNameConsumeMode = findViewById(R.id.tv_name_consume_mode);
        tvFun = findViewById(R.id.tv_fun);
        tvFun.setOnClickListener(this);
        clAli = findViewById(R.id.cl_ali_pay);
        clBaidu = findViewById(R.id.cl_baidu_pay);
        // With APP_NUM 1 only clAli is visible, with 2 only clBaidu, and any other value hides
        // both.
        clAli.setVisibility(APP_NUM == 1 ? View.VISIBLE : View.GONE);
        clBaidu.setVisibility(APP_NUM == 2 ? View.VISIBLE : View.GONE);
        imgIcon = findViewById(R.id.iv_face_icon);
        glMantleSurfacView =  findViewById(R.id.camera_textureview);
        // Sets the drawing and register flags on the camera view before initBaiduService hands it
        // to baiduService.
        glMantleSurfacView.setDraw(true);
        glMantleSurfacView.setIsRegister(true);
        clFaceVip = findViewById(R.id.cl_ali_face_vip);
        clFaceVip.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FACE_OPEN =  SPUtils.getInstance().getBoolean("face_open", true);
        // Builds "outlet(employee)" from the logged-in user, so outlet "A" with employee "B" gives
        // "A(B)". The same text goes to the second display.
        String shop = UserUtil.getUser().data.outlet.outletName+"("+UserUtil.getUser().data.employee.employeeName+")";

        tvShopEmployee.setText(shop);
        if(mainPresentation!=null){
            mainPresentation.setShopEmployee(shop);
        }

        // A new timer is made on each resume, and the face path restarts whichever timer is
        // current in baiduTimer.
        createBaiduTimer();

        // In mode 2, capture starts open only when face_open is set. Otherwise baiduPayStatus
        // stays false and frames are dropped.
        if(APP_NUM==2){
            if(FACE_OPEN){
                reloadBaiduFace(true);
                baiduService.openRegisterFunction();
            }else{
                reloadBaiduFace(false);
            }
        }

        // Only the service of the protocol in use is opened.
        if( AGREEMENT_MODE ==0){
            if(ycdBindSerialPortService!=null){
                ycdBindSerialPortService.open();
            }
        }

        if( AGREEMENT_MODE ==1){
            if(zqBindSerialPortService!=null){
                zqBindSerialPortService.open();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(baiduTimer != null){
            baiduTimer.cancel();
        }
        // Cancelling the java.util.Timer stops the clock task and ends the Timer's thread, and
        // that Timer cannot be scheduled again.
        timerDate.cancel();
        NetworkUtils.unregisterNetworkStatusChangedListener(onNetworkStatusChangedListener);

        if( AGREEMENT_MODE ==0){
            if(ycdBindSerialPortService!=null){
                ycdBindSerialPortService.close();
            }
        }

        if( AGREEMENT_MODE ==1){
            if(zqBindSerialPortService!=null){
                zqBindSerialPortService.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Unbind runs only for a tray whose query came back with bindInfo set.
        if (v.getId() == R.id.bt_remove_bind) {
            if (cardBean != null) {
               if(cardBean.data.bindInfo!=null){
                   unBindTray();
               }
            }

        } else if (v.getId() == R.id.cl_ali_face_vip) {
            // The face-member panel starts aliService face capture only for a tray the server
            // reported as unbound.
            if (cardBean != null) {
                 if(cardBean.data.bindInfo == null){
                     aliService.openFace();
                 }
            }

        }else if (v.getId() == R.id.tv_fun) {
            showFunPopView();
        }
    }

    @Override
    public void onButtonClick(int viewId) {
        if (cardBean != null) {
            if(cardBean.data.bindInfo == null){
                aliService.openFace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Closes the service of the protocol in use, re-reads the protocol and builds the matching
        // serial service if it is missing. It is not opened here: onResume, which runs after
        // onNewIntent, opens it.
        if (AGREEMENT_MODE == 0 && ycdBindSerialPortService != null) {
            ycdBindSerialPortService.close();
        }
        if (AGREEMENT_MODE == 1 && zqBindSerialPortService != null) {
            zqBindSerialPortService.close();
        }
        // Re-read here so a changed agreement_mode preference takes effect without recreating the
        // activity.
        AGREEMENT_MODE =  SPUtils.getInstance().getInt("agreement_mode", 0);
        // Any nonzero mode takes the else branch, but initZQBindSerialPortService builds its
        // service only when the mode is exactly 1.
        if(AGREEMENT_MODE == 0){
            if(ycdBindSerialPortService == null){
                initYCDBindSerialPortService();
            }
        }else {
            if(zqBindSerialPortService == null){
                initZQBindSerialPortService();
            }
        }
    }

    /**
     * Works only in mode 1. Without overlay permission it opens the system page for this package.
     * With the permission, it shows MainBindPresentation on the display of the selected live-video
     * route.
     */
    private void initPermission() {
        if (APP_NUM != 1) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In this branch mainPresentation stays null for the current run. It is created only
            // when canDrawOverlays is already true.
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 100);
            } else {
                MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
                MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
                // A route with no presentation display leaves mainPresentation null without any
                // message. Only a missing route shows the toast.
                if(routeInfo!=null){
                    Display display = routeInfo.getPresentationDisplay();
                    if(display!=null){
                        mainPresentation = new MainBindPresentation(MainBindActivity.this,display);
                        mainPresentation.show();
                        // The presentation's button events come back to onButtonClick on this
                        // activity.
                        mainPresentation.setOnButtonClickListener(this);
                    }
                }else {
                    Toast.makeText(this,"不支持分屏",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void initAliService() {
        // A face auth code leads through getCustomerByAuthCode to a bind. Bar codes are ignored,
        // and both error callbacks show and speak a message.
        aliService = new AliService(new AliService.AliServiceCallback() {
                    @Override
                    public void onAuthCodeReceived(String authCode) {
                        //授权码刷脸成功
                        getCustomerByAuthCode(authCode);
                    }
                    @Override
                    public void onBarCodeReceived(String barCode) {

                    }
                    @Override
                    public void onAuthCodeError() {
                        toastAndSpeak("面部识别失败");
                    }
                    @Override
                    public void  onBarCodeError() {
                        toastAndSpeak("刷脸支付失败");
                    }
                });
    }

    private void initBaiduService() {
        // Built only in mode 2, so baiduService stays null in every other mode.
        if(APP_NUM==2){
            baiduService = new BaiduService(mActivity,glMantleSurfacView,new BaiduService.BaiduServiceCallback(){
                @Override
                public void onDataReceived(LivenessModel livenessModel) {
                    // Each of these checks drops the frame: face turned off, bind in flight, no
                    // tray, tray already bound, or capture paused.
                    if(!FACE_OPEN){
                        return;
                    }
                    if(bindStatus){
                        return;
                    }

                    if(cardBean==null){
                        return;
                    }

                    if(cardBean.data.bindInfo!=null){
                        return;
                    }

                    if (!baiduPayStatus) {
                        return;
                    }

                    // Capture pauses before the search, so later frames are dropped until
                    // baiduTimer finishes and reopens it.
                    reloadBaiduFace(false);
                    MediaPlayerUtil.getInstance(mActivity).play("di.mp3");
                    BDFaceImageInstance faceImageInstance = livenessModel.getBdFaceImageInstance();
                    if (faceImageInstance != null) {
                        Bitmap faceBitmap = BitmapUtils.getInstaceBmp(faceImageInstance);
                        // The bitmap is made first, and then the image instance is released.
                        // searchFace works only on the bitmap.
                        searchFace(faceBitmap);
                        faceImageInstance.destory();
                    } else {
                        // With no image the timer still starts, so capture reopens after 3.5 s.
                        baiduTimer.start();
                    }
                }
            });
        }

    }

    private void initYCDBindSerialPortService() {
        // Built only in mode 0. This reader reports the current tray ID, and an empty ID clears
        // the tray state on both displays.
        if( AGREEMENT_MODE ==0){
            ycdBindSerialPortService = new YCDBindSerialPortService(new YCDBindSerialPortService.YCDBindSerialPortServiceCallback() {
                @Override
                public void onDataReceived(String cardId) {
                    // For example, "A" queries A, "A" again does nothing, "B" queries B, and ""
                    // clears cardId, cardBean and the name and phone.
                    if (!Objects.equals(cardId, "") && !Objects.equals(MainBindActivity.this.cardId, cardId)) {
                        MainBindActivity.this.cardId = cardId;
                        //查询餐盘绑定信息
                        queryTrayBindInfo();

                    } else if (Objects.equals(cardId, "")) {
                        MainBindActivity.this.cardId = cardId;
                        cardBean = null;
                        tvName.setVisibility(View.GONE);
                        tvName.setText("");
                        tvPhone.setVisibility(View.GONE);
                        tvPhone.setText("");

                        if (mainPresentation != null) {
                            mainPresentation.setName("");
                            mainPresentation.setPhone("");
                        }

                    }
                }
                @Override
                public void onErrorReceived() {
                    toastAndSpeak("绑盘机器连接失败，请查看线路是否连接");
                }
            });
        }
    }

    private void initZQBindSerialPortService() {

        // Built only in mode 1. This protocol signals start and end separately.
        if( AGREEMENT_MODE ==1){
            zqBindSerialPortService = new ZQBindSerialPortService(new ZQBindSerialPortService.ZQBindSerialPortServiceCallback() {
                @Override
                public void onStartReceived(String cardId) {
                    // Start with a new non-empty ID stores it and queries the server. A repeat of
                    // the current ID does nothing.
                    if (!Objects.equals(cardId, "") && !Objects.equals(MainBindActivity.this.cardId, cardId)) {
                        MainBindActivity.this.cardId = cardId;
                        //查询餐盘绑定信息
                        queryTrayBindInfo();

                    }
                }
                @Override
                public void onEndReceived(String cardId) {
                    // End clears cardId, cardBean and both name and phone lines whatever ID it
                    // carries, so the next start with any ID queries again.
                    MainBindActivity.this.cardId = "";
                    cardBean = null;
                    tvName.setVisibility(View.GONE);
                    tvName.setText("");
                    tvPhone.setVisibility(View.GONE);
                    tvPhone.setText("");
                    if (mainPresentation != null) {
                        mainPresentation.setName("");
                        mainPresentation.setPhone("");
                    }
                }
                @Override
                public void onError() {
                    toastAndSpeak("绑盘机器连接失败，请查看线路是否连接");
                }
            });
        }
    }


    private void initLoading() {
        // Builds a spinner popup that the back button cannot dismiss.
        loadingPopup = new XPopup.Builder(mActivity)
                .dismissOnBackPressed(false)
                .isLightNavigationBar(true)
                .asLoading("", LoadingPopupView.Style.Spinner);
    }

    private void initCustomView(){
        // Serves as the content of the offline popup built in onDisconnected.
        customFullScreenPopup = new CustomFullScreenPopup(mActivity);
    }

    private void initNetwork() {
        NetworkUtils.registerNetworkStatusChangedListener(onNetworkStatusChangedListener);
    }
    /**
     * On disconnect, a full-screen popup is built once, reused, and kept from closing on back. On
     * reconnect it is dismissed.
     */
    NetworkUtils.OnNetworkStatusChangedListener onNetworkStatusChangedListener = new NetworkUtils.OnNetworkStatusChangedListener() {

        @Override
        public void onDisconnected() {
            if (popup == null) {
                popup = new XPopup.Builder(mActivity)
                        .isLightStatusBar(true)
                        .autoOpenSoftInput(false)
                        .dismissOnBackPressed(false)
                        .asCustom(customFullScreenPopup);
            }
            popup.show();
        }
        @Override
        public void onConnected(NetworkUtils.NetworkType networkType) {
            // popup is null until the first disconnect, and then there is nothing to hide.
            if (popup != null) {
                popup.dismiss();
            }
        }
    };

    private void scheduleTimeout() {
        // Runs timeoutTask at once and then every TIMEOUT_MILLS on the Timer's own background
        // thread.
        timerDate.schedule(timeoutTask, 0, TIMEOUT_MILLS);
    }

    private Timer timerDate = new Timer();
    private TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            // The task runs off the UI thread, so the label update is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tvDate != null) {
                        Date currentTime = new Date();
                        // The pattern gives a four-digit year, two-digit month and day with their
                        // characters, the locale's short weekday, a 24-hour HH:mm time and a
                        // trailing space.
                        String dateTime = new SimpleDateFormat("yyyy年MM月dd日 EEE HH:mm ").format(currentTime);
                        tvDate.setText(dateTime);
                        if (mainPresentation != null) {
                            mainPresentation.setTimer(dateTime);
                        }
                    }
                }
            });
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys from a keyboard-style reader build up cardCode until Enter, which submits it as
        // bind_type 1 and clears it for the next code. Returning false leaves default key
        // handling in place.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (cardCode != null) {
                // As on the face paths, a code binds only a tray that was read and reported as unbound.
                if (cardBean != null && cardBean.data.bindInfo == null) {
                    reloadBindStatus(cardCode,1);
                }
                // Cleared even when no bind runs, so a code entered without an unbound tray
                // present is dropped.
                cardCode = null;
            }
        } else {
            char keyChar = (char) event.getUnicodeChar();
            // Keys without a character, such as shift, add nothing.
            if (keyChar == 0) {
                return false;
            }
            // Trace: keys '1', '2', '3' then Enter give cardCode "123". It binds as type 1 if the
            // tray is unbound, and then cardCode resets to null.
            if (cardCode == null) {
                cardCode = String.valueOf(keyChar);
            } else {
                cardCode += String.valueOf(keyChar);
            }
        }
        return false;
    }

    private void createBaiduTimer() {
        // The countdown lasts 3500 ms, and its 1000 ms tick does nothing. Only onFinish matters,
        // reopening capture. CountDownTimer.start restarts from the full 3500 ms.
        baiduTimer = new CountDownTimer(3500, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            reloadBaiduFace(true);
        }
    };
  }

    private void reloadBaiduFace(boolean status) {
        // Sets the capture gate. imgIcon shows only when face is off, whatever the status is.
        baiduPayStatus = status;
        imgIcon.setVisibility( FACE_OPEN?View.GONE:View.VISIBLE);
    }

    /**
     * Posts the tray ID with the user's token, appid and outlet, and stores the parsed answer in
     * cardBean. That answer decides whether unbind or bind is allowed.
     */
    public void queryTrayBindInfo() {
        APIService.getInstance().init();
        FormBody.Builder params = new FormBody.Builder();
        params.add("token", UserUtil.getUser().data.token);
        params.add("appid", UserUtil.getUser().data.outlet.appid);
        params.add("outlet_id",  String.valueOf(UserUtil.getUser().data.outlet.outletId));
        params.add("tray_uid", cardId);
        showLoadingDialog("查询中");
        APIService.getInstance().queryTrayBindInfo(params, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                hideLoadingDialog();
                if (result != null) {
                    // Parses with a Gson from HttpUtil that is set up for CardBean.DataBean. Code
                    // 200 means success.
                    Gson g = HttpUtil.getInstance().initGosn(CardBean.DataBean.class);
                    cardBean = g.fromJson(result, CardBean.class);
                    if ( cardBean.code == 200) {
                        // A bindInfo means the tray is bound. The name and phone lines appear only
                        // for non-empty values, and each is mirrored to the second display.
                        if(cardBean.data.bindInfo!=null){
                            toastAndSpeak("餐盘已绑定");
                            if (!cardBean.data.bindInfo.customerName.isEmpty()) {
                                tvName.setVisibility(View.VISIBLE);
                                String name = "绑定人:"+cardBean.data.bindInfo.customerName;
                                tvName.setText(name);
                                if (mainPresentation != null) {
                                    mainPresentation.setName(name);
                                }
                            }
                            if (!cardBean.data.bindInfo.phoneNumber.isEmpty()) {
                                tvPhone.setVisibility(View.VISIBLE);
                                String phone = "手机号:"+cardBean.data.bindInfo.phoneNumber;
                                tvPhone.setText(phone);
                                if (mainPresentation != null) {
                                    mainPresentation.setPhone(phone);
                                }
                            }
                        }else{
                            // An unbound tray stays in cardBean with a null bindInfo, which is the
                            // state the bind paths wait for.
                            toastAndSpeak("餐盘可用，请绑定");
                        }
                    }else{
                        // A tray of unknown status is not kept, so no action is allowed for it.
                        toastAndSpeak(UserUtil.getErrorString(cardBean.code)+"获取餐盘信息失败");
                        cardBean = null;
                    }
                }else {
                    toastAndSpeak("餐盘信息为空");
                }
            }
            @Override
            public void onError(final Exception error) {
                hideLoadingDialog();
                toastAndSpeak(error.getMessage());
            }
        });
    }

    /**
     * Asks the server to unbind the tray in cardId. On code 200 it clears cardBean and the name
     * and phone on both displays. Otherwise it speaks the error text for that code.
     */
    public void unBindTray() {
        APIService.getInstance().init();
        FormBody.Builder params = new FormBody.Builder();
        params.add("token", UserUtil.getUser().data.token);
        params.add("appid", UserUtil.getUser().data.outlet.appid);
        params.add("outlet_id",  String.valueOf(UserUtil.getUser().data.outlet.outletId));
        params.add("tray_uid", cardId);
        showLoadingDialog("处理中");
        APIService.getInstance().unBindTary(params, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                hideLoadingDialog();
                if (result != null) {
                    Gson g = HttpUtil.getInstance().initGosn(BaseResultBean.class);
                    BaseResultBean baseResultBean = g.fromJson(result,BaseResultBean.class);
                    if (baseResultBean.code == 200){
                        cardBean=null;
                        tvName.setVisibility(View.GONE);
                        tvName.setText("");
                        tvPhone.setVisibility(View.GONE);
                        tvPhone.setText("");
                        if (mainPresentation != null) {
                            mainPresentation.setName("");
                            mainPresentation.setPhone("");
                        }
                        toastAndSpeak("餐盘绑定已解除");
                    }else {
                        toastAndSpeak(UserUtil.getErrorString(baseResultBean.code)+"解除绑定失败");
                    }
                }else {
                    toastAndSpeak("绑定信息返回为空");
                }
            }
            @Override
            public void onError(final Exception error) {
                hideLoadingDialog();
                toastAndSpeak(error.getMessage());
            }
        });
    }

    /**
     * Sends the tray ID with bind_code and bind_type. Type 1 comes from a typed code, 2 from a
     * phone number or a face-search userId, and 3 from an auth-code user_id.
     */
    public void bindTray(String code,int type) {
        APIService.getInstance().init();
        FormBody.Builder params = new FormBody.Builder();
        params.add("token", UserUtil.getUser().data.token);
        params.add("appid", UserUtil.getUser().data.outlet.appid);
        params.add("outlet_id",  String.valueOf(UserUtil.getUser().data.outlet.outletId));
        params.add("tray_uid", cardId);
        params.add("bind_code", code);
        params.add("bind_type",String.valueOf(type));
        showLoadingDialog("绑定中");
        APIService.getInstance().bindTary(params, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                hideLoadingDialog();
                if (result != null) {
                    Gson g = HttpUtil.getInstance().initGosn(BindTrayBean.class);
                    BindTrayBean bindTrayBean = g.fromJson(result,BindTrayBean.class);
                    if (bindTrayBean.code == 200){
                            // Success resets cardCode, cardBean and faceBean, so no further bind
                            // runs for this tray until it is queried again.
                            cardCode=null;
                            cardBean = null;
                            faceBean = null;
                            bindStatus = false;
                            toastAndSpeak("餐盘绑定成功");
                    }else {
                        // Every outcome, including the transport error below, clears bindStatus
                        // and releases the guard that reloadBindStatus set.
                        bindStatus = false;
                        toastAndSpeak(bindTrayBean.message);
                    }
                }else {
                    bindStatus = false;
                    toastAndSpeak("绑定信息返回为空");
                }
            }
            @Override
            public void onError(final Exception error) {
                bindStatus = false;
                hideLoadingDialog();
                toastAndSpeak(error.getMessage());
            }
        });
    }

    /**
     * 搜脸
     */
    public void searchFace(Bitmap bitmap) {
        // Sends the face as base64 and limits the search to the group named by the outlet's appid.
        Map<String, Object> map = new HashMap<>();
        map.put("image_type", "BASE64");
        map.put("group_id_list", UserUtil.getUser().data.outlet.appid);
        map.put("image", baiduService.faceBitmapBase64(bitmap));
        APIService.getInstance().searchFace(map, new OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                // A result goes to startBind, which restarts the timer. A null result or an error
                // restarts it here, so capture reopens after 3.5 s in each of these cases.
                if(result!=null){
                    Gson gson = new Gson();
                    faceBean = gson.fromJson(result, FaceBean.class);
                    startBind();
                }else {
                    baiduTimer.start();
                }
            }

            @Override
            public void onError(final FaceException error) {
                baiduTimer.start();
                // A null error still restarts the timer but speaks nothing.
                if(error==null){
                    return;
                }
                toastAndSpeak(error.getErrorMessage());
            }
        });
    }


    /**
     * Exchanges the auth code for customer data and binds with the phone number as type 2, or else
     * with the user_id as type 3.
     */
    public void getCustomerByAuthCode(String code) {
        APIService.getInstance().init();
        FormBody.Builder params = new FormBody.Builder();
        params.add("appid", UserUtil.getUser().data.outlet.appid);
        params.add("token", UserUtil.getUser().data.token);
        params.add("code", code);
        showLoadingDialog("加载中");
        APIService.getInstance().getCustomerByAuthCode(params, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                hideLoadingDialog();
                if (result != null) {
                    Gson g = HttpUtil.getInstance().initGosn(AlipyFaceBean.DataBean.class);
                    AlipyFaceBean alipyFaceBean = g.fromJson(result, AlipyFaceBean.class);
                    if ( alipyFaceBean.code == 200) {
                        if (alipyFaceBean.data.customer != null) {
                            // StringUtils.isEmpty treats null and "" alike, so a missing phone
                            // number falls through to user_id.
                            if (!StringUtils.isEmpty(alipyFaceBean.data.customer.phone_number)) {
                                reloadBindStatus(alipyFaceBean.data.customer.phone_number,2);
                            } else {
                                reloadBindStatus(alipyFaceBean.data.customer.user_id,3);
                            }
                        } else {
                            toastAndSpeak(alipyFaceBean.data.resultMsg+"获取用户信息失败");
                        }
                    }else{
                        toastAndSpeak(UserUtil.getErrorString(alipyFaceBean.code)+"获取用户信息失败");
                    }
                } else {
                    toastAndSpeak("服务器返回用户信息为空");
                }
            }
            @Override
            public void onError(final Exception error) {
                hideLoadingDialog();
                toastAndSpeak(error.getMessage());
            }
        });
    }

    public void startBind(){
        // Only the top candidate is checked, and its score must be above 80. The timer is
        // restarted on both branches so capture resumes whether or not a bind starts.
        if (faceBean.errorCode == 0 && faceBean.result.userList.get(0).score > 80.0) {
            baiduTimer.start();
            reloadBindStatus(faceBean.result.userList.get(0).userId,2);
        } else {
            baiduTimer.start();
            toastAndSpeak("没有搜索到用户");
        }
    }

    /**
     * Shared entry for every bind path. The flag is set before the request and cleared only by
     * bindTray's callbacks, so calls made during a request are dropped, not queued.
     */
    public void reloadBindStatus(String code,int type) {
        if(!bindStatus){
            bindStatus = true;
            bindTray(code,type);
        }
    }

    /**
     * Shows the message on the main screen and on the second display if one exists. Each request
     * that shows it hides it again in both of its callbacks.
     */
    public void showLoadingDialog(String msg) {
        GlobalDialogManager.getInstance().show2(mActivity,msg);
        if (mainPresentation != null) {
            mainPresentation.showDialog(msg);
        }
    }

    public void hideLoadingDialog() {
        GlobalDialogManager.getInstance().dismiss2();
        if (mainPresentation != null) {
            mainPresentation.hideDialog();
        }
    }

    /**
     * 功能页
     */
    private void showFunPopView() {
        // The prompt is 400 wide in mode 1 and 350 in any other mode.
        int width = APP_NUM == 1 ? 400 : 350;
        // A new popup is built for each prompt and destroyed on dismiss, so no typed text carries
        // over.
        new XPopup.Builder(mActivity)
                .popupWidth(width)
                .autoOpenSoftInput(true)
                .isDestroyOnDismiss(true)
                .asInputConfirm("校验密码", null, "", "请输入操作密码",
                        new OnInputConfirmListener() {
                            @Override
                            public void onConfirm(String text) {

                                // Compares the typed text with the stored "system_setting_pwd"
                                // preference. Only a match opens BindSettingActivity.
                                String pwd =  SPUtils.getInstance().getString("system_setting_pwd","");
                                if (StringUtils.equals(pwd, text)) {
                                    Intent intent = new Intent(mActivity, BindSettingActivity.class);
                                    startActivity(intent);
                                }else{
                                    toastAndSpeak("密码错误");
                                }
                            }
                        }, null, R.layout.my_confim_popup).show();
    }
}
