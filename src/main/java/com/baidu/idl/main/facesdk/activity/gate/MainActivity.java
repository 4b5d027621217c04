/*
 * Runs the checkout screen of a payment terminal in one of eight consume modes (0 to 7), chosen
 * from the mode name passed in the launching intent. The screen collects an amount and a payer
 * identity from the touch screen, hardware keys, a code or card reader that types as a keyboard,
 * tray and scale serial ports, and face capture. It then hands the request to NetWorkService.
 * Shared fields carry state between these paths: inputAmount, inputDone, isPaying, isCounting,
 * cardCode, settingBean, cardBean and dishList. onCreate must build the views before the services
 * that write to them, and onResume rebuilds the timers and reopens the mode's ports. Whenever the
 * optional secondary display exists, every visible change is copied to it.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.adapter.DishAdapter;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.listener.OnDeleteClickListener;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.net.model.BusinessHoursOptionResultBean;
import com.baidu.idl.main.facesdk.net.model.CardBean;
import com.baidu.idl.main.facesdk.net.model.CheckoutTimeCardOrderResultBean;
import com.baidu.idl.main.facesdk.net.model.DishModel;
import com.baidu.idl.main.facesdk.net.model.FaceBean;
import com.baidu.idl.main.facesdk.net.model.PayResultBean;
import com.baidu.idl.main.facesdk.net.model.VerifyOrderResultBean;
import com.baidu.idl.main.facesdk.net.model.VerifyTimeCardOrderResultBean;
import com.baidu.idl.main.facesdk.net.utils.MoneyUtils;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.service.AliService;
import com.baidu.idl.main.facesdk.service.BaiduService;
import com.baidu.idl.main.facesdk.service.GalvefenService;
import com.baidu.idl.main.facesdk.service.NetWorkService;
import com.baidu.idl.main.facesdk.service.SerialPortService;
import com.baidu.idl.main.facesdk.service.WeightSerialPortService;
import com.baidu.idl.main.facesdk.utils.MediaPlayerUtil;
import com.baidu.idl.main.facesdk.utils.NetWorkCheckUtils;
import com.baidu.idl.main.facesdk.view.CustomFullScreenPopup;
import com.baidu.idl.main.facesdk.view.GridDividerItemDecoration;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.example.datalibrary.gl.view.GlMantleSurfacView;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.BitmapUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One payClick dispatch serves three sources: clicks on this screen, buttons on the secondary
 * display through onButtonClick, and dish deletion from the adapter. The secondary display reports
 * its own view ids, such as cl_p_face_pay.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, MainPresentation.OnPermissinClickListener,
        OnDeleteClickListener {

    /**
     * loadModeData shows at most one of the mode panels. clTimeLimit is for modes 0 and 6,
     * clQuotaPayment for 1, clNormalPayment for 2, clAi for 3 and 7, and clTimeCount for 4 and 5.
     */
    private ConstraintLayout clTimeLimit;
    private AppCompatTextView tvTimeLimitTitle;
    private AppCompatTextView tvTimeLimit;
    private AppCompatTextView tvTimeLimitAmount;
    private ConstraintLayout clQuotaPayment;
    private AppCompatTextView tvQuotaPayment;
    private EditText etQuotaPayment;
    private ConstraintLayout clNormalPayment;
    private AppCompatTextView tvNormalPayment;
    private AppCompatTextView tvNormalAmount1;
    private AppCompatTextView tvNormalAmount2;
    private AppCompatTextView tvNormalAmount3;
    private AppCompatTextView tvNormalAmount4;
    private AppCompatTextView tvNormalAmount5;
    private AppCompatTextView tvNormalAmount6;
    private EditText etNormalPayment;
    private EditText etAmount;
    /**
     * clAi wraps the dish panel. clLogo is the placeholder that takes the dish list's place
     * whenever the list is empty.
     */
    private ConstraintLayout clAi;
    private ConstraintLayout clLogo;
    private RecyclerView rvDish;
    private AppCompatTextView tvDishTip;
    private AppCompatTextView tvDishNum;
    private AppCompatTextView tvDishAmount;
    private Button btReAi;
    private Button btCancelAi;
    private Button btAiEditAmount;
    private ConstraintLayout clTimeCount;
    private AppCompatTextView tvTimeCountAmount;
    private AppCompatTextView tvDate;
    private AppCompatTextView tvShopEmployee;
    private AppCompatTextView tvNameConsumeMode;
    private AppCompatTextView tvFun;
    private AppCompatTextView tvVipQuery;
    private AppCompatTextView tvShopQuery;
    private ConstraintLayout clAli;
    private ConstraintLayout clBaidu;
    private ConstraintLayout clFacePay;
    private ConstraintLayout clFaceVip;
    private ImageView imgIcon;
    private GlMantleSurfacView glMantleSurfacView;
    private BasePopupView popup;
    private BasePopupView popupView;
    private CustomFullScreenPopup customFullScreenPopup;
    /**
     * clPayDone is the confirmation panel that startPay shows before a face payment when isPayDone
     * is on. clPaySuccess is the result panel that showPaySuccess fills in.
     */
    private ConstraintLayout clPayDone;
    private AppCompatTextView tvPayDoneAmount;
    private AppCompatTextView tvPayDone;
    private AppCompatTextView tvPayCancel;
    private ConstraintLayout clPaySuccess;
    private AppCompatTextView tvpaySuccessTime;
    private AppCompatTextView tvpaySuccessName;
    private AppCompatTextView tvpaySuccessCode;
    private AppCompatTextView tvpaySuccessType;
    private AppCompatTextView tvpaySuccessPayment;
    private AppCompatTextView tvpaySuccessAmount;
    private AppCompatTextView tvpaySuccessBalance;
    private AppCompatTextView tvpaySuccessBalanceTip;

    /**
     * Makes onResume call loadModeData only the first time. Later mode switches go through
     * onNewIntent, so returning from another screen keeps the current amount and panels.
     */
    private boolean isFirst = true;
    public boolean isSpeakMoney;
    private boolean isCardPay;
    private boolean isFaceVip;
    private boolean isPayDone;
    /**
     * The amount string that every payment path reads. "0.00" is the reset value. canPay rejects
     * any string made only of zeros and dots, such as "", "0" or "0.00", without a message.
     */
    public String inputAmount = "0.00";
    /**
     * In mode 2 this stays false until an amount is confirmed. While it is true, modes 1 and 2
     * send typed characters to cardCode instead of the amount. Face frames are ignored while it is
     * false.
     */
    private boolean inputDone = false;
    /**
     * Set to true just before a request is sent, and cleared by cancelPay or doCountDownFinish.
     * Face frames and requestPayment do nothing while it is set.
     */
    private boolean isPaying = false;
    /**
     * True from the first tick of the success countdown until its onFinish. Clicks, keys and face
     * frames are ignored while it is set.
     */
    private boolean isCounting = false;

    private MainPresentation mainPresentation;

    public BaiduService baiduService;
    public SerialPortService serialPortService;
    private WeightSerialPortService weightSerialPortService;
    private NetWorkService netWorkService;
    private AliService aliService;
    private GalvefenService galvefenService;
    /**
     * Holds 0 to 7, as mapped by getNewConsumeMode. It is set only in getConsumeMode and is passed
     * on to serialPortService there.
     */
    public int mConsumeMode;
    private String mConsumeName;

    /**
     * settingBean is the meal period that holds the current time, or null.
     * getBusinessHoursOptionItem picks it from businessHoursOptionResultBean every two seconds.
     * Modes 0 and 6 refuse to pay while it is null.
     */
    public BusinessHoursOptionResultBean businessHoursOptionResultBean;
    public BusinessHoursOptionResultBean.DataBean.BusinessHoursSettingBean settingBean;

    /**
     * While this is non-empty, payTimer polls the order's payment status under this number.
     */
    public String mOrderNo = "";
    /**
     * Counts payTimer ticks. The status query runs only on even counts, so about every two
     * seconds. onFinish resets it to 0.
     */
    private int countFlag = 0;

    private DishAdapter dishAdapter;
    /**
     * In mode 7 this holds the tray's order items. onDeleteClick casts its entries to
     * CardBean.DataBean.BindOrderBean.ItemBean.
     */
    public List<Object> dishList = new ArrayList<>();
    public CardBean cardBean;
    /**
     * The last tag id read from the weight serial port. An empty string means no tray is present,
     * and a changed id starts a new tray lookup.
     */
    public String cardId = "";
    public FaceBean faceBean;
    public PayResultBean mPayResultBean;

    /**
     * Face frames are used only while this is true. Each accepted frame sets it to false, and
     * baiduTimer's onFinish sets it back to true about 3.5 s later.
     */
    private boolean baiduPayStatus = false;
    /**
     * Set just before each request: 1 by a barcode from AliService, 2 by startPay, 3 by keyboard
     * or GalvefenService codes. showPaySuccess reads it for the payment line.
     */
    public int paymentMethod;

    /**
     * Built anew in every onResume, so they are null before the first resume. That is why onStop
     * and onDestroy check them for null.
     */
    public CountDownTimer timer, payTimer, baiduTimer;
    /**
     * Length in seconds of the success countdown, read from the "pay_time_second" preference on
     * each onResume.
     */
    private int paySuccessCountDownSecond;

    private NetWorkCheckUtils netWorkCheckUtils;
    public LoadingPopupView loadingPopup;

    /**
     * Both values are read once in onCreate. They select the face and payment services and the
     * popup widths, so a change takes effect only when the activity is created again.
     */
    private int APP_NUM = 1; // num: 1 ali | 2 baidu
    private int MODE_VALUE = 0; // Value: 1 JiE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.yellow).init();
        // mActivity must be set before initView, which passes it to the GridLayoutManager and the
        // dish adapter setup.
        mActivity = this;
        // Closes every other activity, so this screen is left as the only one in the app.
        ActivityUtils.finishOtherActivities(MainActivity.class);
        APP_NUM = SPUtils.getInstance().getInt("mode_num", 1);
        MODE_VALUE = SPUtils.getInstance().getInt("mode_value", 0);

        // Views come first because the services built next take glMantleSurfacView and write to
        // the dish views in their callbacks.
        initView();

        // The timer task's first run posts to the UI thread. That runnable cannot start before
        // onCreate returns, so it already sees the mode that getConsumeMode sets below.
        scheduleTimeout();
        // Builds mainPresentation, if a secondary display is available, before anything mirrors
        // text to it.
        initPermission();
        // Builds baiduService only when APP_NUM is 2. Every later use of baiduService is guarded
        // by the same APP_NUM check.
        initBaiduService();
        // serialPortService must exist before getConsumeMode, which calls setConsumeMode on it.
        initSerialPortService();
        initWeightSerialPortService();
        initGalvefenService();
        initAliService();
        initNetworkService();
        initNetwork();
        initCustomView();
        initNetWorkCheck();
        initLoading();

        // A name missing from the allowed mode list leaves the screen in mode 0.
        mConsumeName = getIntent().getStringExtra("consume_name");
        getConsumeMode();
    }

    private void initView() {
        clTimeLimit = findViewById(R.id.cl_time_limit);
        tvTimeLimitTitle = findViewById(R.id.tv_time_limit_title);
        tvTimeLimit = findViewById(R.id.tv_time_limit_time);
        tvTimeLimitAmount = findViewById(R.id.tv_time_limit_amount);

        clQuotaPayment = findViewById(R.id.cl_quota_payment);
        tvQuotaPayment = findViewById(R.id.tv_quota_payment);
        etQuotaPayment = findViewById(R.id.et_quota_payment);
        // Both amount fields start out unable to take focus. A tap therefore reaches payClick
        // instead of opening the keyboard. payClick makes the field focusable, and Enter or a tap
        // elsewhere makes it unfocusable again.
        etQuotaPayment.setFocusable(false);
        etQuotaPayment.setFocusableInTouchMode(false);
        etQuotaPayment.setOnClickListener(this);

        clNormalPayment = findViewById(R.id.cl_normal_payment);
        tvNormalPayment = findViewById(R.id.tv_normal_payment);
        tvNormalAmount1 = findViewById(R.id.tv_normal_quick_1);
        tvNormalAmount2 = findViewById(R.id.tv_normal_quick_2);
        tvNormalAmount3 = findViewById(R.id.tv_normal_quick_3);
        tvNormalAmount4 = findViewById(R.id.tv_normal_quick_4);
        tvNormalAmount5 = findViewById(R.id.tv_normal_quick_5);
        tvNormalAmount6 = findViewById(R.id.tv_normal_quick_6);
        etNormalPayment = findViewById(R.id.et_normal_payment);
        etNormalPayment.setFocusable(false);
        etNormalPayment.setFocusableInTouchMode(false);
        etNormalPayment.setOnClickListener(this);
        tvNormalAmount1.setOnClickListener(this);
        tvNormalAmount2.setOnClickListener(this);
        tvNormalAmount3.setOnClickListener(this);
        tvNormalAmount4.setOnClickListener(this);
        tvNormalAmount5.setOnClickListener(this);
        tvNormalAmount6.setOnClickListener(this);

        clTimeCount = findViewById(R.id.cl_time_count);
        tvTimeCountAmount = findViewById(R.id.tv_time_count_amount);

        clAi = findViewById(R.id.cl_ai_identify);
        clLogo = findViewById(R.id.cl_ai);
        rvDish = findViewById(R.id.rv_dish_list);
        tvDishTip = findViewById(R.id.tv_dish_tip);
        tvDishNum = findViewById(R.id.tv_dish_number);
        tvDishAmount = findViewById(R.id.tv_dish_money);
        btReAi = findViewById(R.id.bt_re_ai);
        btCancelAi = findViewById(R.id.bt_cancel_ai);
        btAiEditAmount = findViewById(R.id.bt_edit_amount);
        // A one-column grid with a divider width of 5 lists the dishes one per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 1);
        GridDividerItemDecoration itemDecoration = new GridDividerItemDecoration(5);
        rvDish.addItemDecoration(itemDecoration);
        rvDish.setLayoutManager(gridLayoutManager);
        dishAdapter = new DishAdapter();
        rvDish.setAdapter(dishAdapter);
        dishAdapter.setOnDeleteClickListener(this);
        btReAi.setOnClickListener(this);
        btCancelAi.setOnClickListener(this);
        btAiEditAmount.setOnClickListener(this);
        // The dish list is display-only. Rows are removed through the adapter's delete listener,
        // not by selecting them.
        rvDish.setClickable(false);
        rvDish.setFocusable(false);
        rvDish.setFocusableInTouchMode(false);

        tvDate = findViewById(R.id.tv_date);
        tvShopEmployee = findViewById(R.id.tv_shop_employee);
        tvNameConsumeMode = findViewById(R.id.tv_name_consume_mode);
        tvFun = findViewById(R.id.tv_fun);
        tvVipQuery = findViewById(R.id.tv_vip_query);
        tvShopQuery = findViewById(R.id.tv_shop_query);
        tvFun.setOnClickListener(this);
        tvVipQuery.setOnClickListener(this);
        tvShopQuery.setOnClickListener(this);

        clAli = findViewById(R.id.cl_ali_pay);
        clBaidu = findViewById(R.id.cl_baidu_pay);
        // Exactly one of the two face panels is shown: clAli when APP_NUM is 1, otherwise clBaidu.
        clAli.setVisibility(APP_NUM == 1 ? View.VISIBLE : View.GONE);
        clBaidu.setVisibility(APP_NUM == 1 ? View.GONE : View.VISIBLE);

        imgIcon = findViewById(R.id.iv_face_icon);
        glMantleSurfacView = findViewById(R.id.camera_textureview);
        glMantleSurfacView.setDraw(true);
        glMantleSurfacView.setIsRegister(true); // 设置 注册状态
        clFacePay = findViewById(R.id.cl_ali_face_pay);
        clFaceVip = findViewById(R.id.cl_ali_face_vip);
        // The face pay and face member panels lead to AliService. The secondary display sends the
        // matching ids cl_p_face_pay and cl_p_face_vip to the same handler.
        clFacePay.setOnClickListener(this);
        clFaceVip.setOnClickListener(this);

        clPayDone = findViewById(R.id.cl_info);
        tvPayDoneAmount = findViewById(R.id.tv_info_amount_num);
        tvPayDone = findViewById(R.id.tv_info_done);
        tvPayCancel = findViewById(R.id.tv_info_cancel);
        // Setting a click listener makes the panel clickable, so taps land on it instead of the
        // views below. payClick has no branch for the panel's own id.
        clPayDone.setOnClickListener(this);
        tvPayDone.setOnClickListener(this);
        tvPayCancel.setOnClickListener(this);

        clPaySuccess = findViewById(R.id.cl_pay_success);
        tvpaySuccessTime = findViewById(R.id.tv_pay_done_time);
        tvpaySuccessName = findViewById(R.id.tv_pay_done_name);
        tvpaySuccessCode = findViewById(R.id.tv_pay_done_code);
        tvpaySuccessType = findViewById(R.id.tv_pay_done_type);
        tvpaySuccessPayment = findViewById(R.id.tv_pay_done_payment);
        tvpaySuccessAmount = findViewById(R.id.tv_pay_done_amount_num);
        tvpaySuccessBalance = findViewById(R.id.tv_pay_done_balance);
        tvpaySuccessBalanceTip = findViewById(R.id.tv_pay_done_balance_tip);
        // The success panel takes taps the same way, so the screen below cannot be used while the
        // panel is visible.
        clPaySuccess.setOnClickListener(this);

        // The text watchers are attached last, after both amount fields have been found.
        creaetTextChanged();
    }

    private void payClick(int id) {
        // While the success countdown runs, every click, including the settings button, is
        // dropped.
        if (isCounting) {
            return;
        }

        if (id == R.id.tv_fun) {
            showFunPopView();
        } else if (id == R.id.tv_vip_query) {
            // Before leaving for the member screen with APP_NUM 2, face registration stops. With
            // MODE_VALUE 1 the scanner, NFC and their timer stop too. onResume starts them again
            // on return.
            if (APP_NUM == 2) {
                if (MODE_VALUE == 1) {
                    galvefenService.removeScannerAndNfc();
                    galvefenService.cancelJBTimer();
                }
                baiduService.closeRegisterFunction();
            }

            startActivity(new Intent(mActivity, MemberInfoActivity.class));
        } else if (id == R.id.tv_shop_query) {
            // Same stop steps as for the member screen, before opening the order list.
            if (APP_NUM == 2) {
                if (MODE_VALUE == 1) {
                    galvefenService.removeScannerAndNfc();
                    galvefenService.cancelJBTimer();
                }
                baiduService.closeRegisterFunction();
            }

            startActivity(new Intent(mActivity, OrderListActivity.class));
        } else if (id == R.id.bt_re_ai) {
            // Re-identify in mode 3 clears the tray data, reloads it and resets the mode through
            // loadModeData. In mode 7 it clears cardId, so the next weight-port read of the same
            // tag no longer equals cardId and triggers queryTrayBindInfo again.
            if (mConsumeMode == 3) {
                serialPortService.clear();
                serialPortService.loadDishData();
                loadModeData();
            }

            if (mConsumeMode == 7) {
                cardId = "";
            }
        } else if (id == R.id.bt_cancel_ai) {
            // Cancelling a scale order applies only to mode 7, the only mode in which onResume
            // shows this button.
            if (mConsumeMode == 7) {
                netWorkService.cancelScaleOrder();
            }
        } else if (id == R.id.bt_edit_amount) {
            createLocalDish();
        } else if (id == R.id.et_quota_payment) {
            // Tapping the field clears it for new input. The empty setText makes the watcher set
            // inputAmount to "" and show the hint, so the value becomes "" rather than "0.00".
            inputAmount = "0.00";
            etQuotaPayment.setText("");

            etQuotaPayment.setFocusable(true);
            etQuotaPayment.setFocusableInTouchMode(true);
            etQuotaPayment.requestFocus();
            etQuotaPayment.requestFocusFromTouch();
        } else if (id == R.id.et_normal_payment) {
            // Same reset as the quota field, for the normal-mode field.
            inputAmount = "0.00";
            etNormalPayment.setText("");

            etNormalPayment.setFocusable(true);
            etNormalPayment.setFocusableInTouchMode(true);
            etNormalPayment.requestFocus();
            etNormalPayment.requestFocusFromTouch();
        } else if (id == R.id.tv_normal_quick_1) {
            inputDone = true;
            inputAmount = "1.00";
            etNormalPayment.setText("1.00");
            etNormalPayment.setFocusable(false);
            etNormalPayment.setFocusableInTouchMode(false);
        } else if (id == R.id.tv_normal_quick_2) {
            inputDone = true;
            inputAmount = "2.00";
            etNormalPayment.setText("2.00");
            etNormalPayment.setFocusable(false);
            etNormalPayment.setFocusableInTouchMode(false);
        } else if (id == R.id.tv_normal_quick_3) {
            inputDone = true;
            inputAmount = "5.00";
            etNormalPayment.setText("5.00");
            etNormalPayment.setFocusable(false);
            etNormalPayment.setFocusableInTouchMode(false);
        } else if (id == R.id.tv_normal_quick_4) {
            inputDone = true;
            inputAmount = "10.00";
            etNormalPayment.setText("10.00");
            etNormalPayment.setFocusable(false);
            etNormalPayment.setFocusableInTouchMode(false);
        } else if (id == R.id.tv_normal_quick_5) {
            inputDone = true;
            inputAmount = "50.00";
            etNormalPayment.setText("50.00");
            etNormalPayment.setFocusable(false);
            etNormalPayment.setFocusableInTouchMode(false);
        } else if (id == R.id.tv_normal_quick_6) {
            inputDone = true;
            inputAmount = "100.00";
            etNormalPayment.setText("100.00");
            etNormalPayment.setFocusable(false);
            etNormalPayment.setFocusableInTouchMode(false);
        } else if (id == R.id.cl_ali_face_pay || id == R.id.cl_p_face_pay) {
            // Face payment is offered only in the amount-based modes 0, 1, 2, 3 and 7. canPay must
            // accept inputAmount before AliService gets it.
            if (mConsumeMode == 0 || mConsumeMode == 1
                    || mConsumeMode == 2 || mConsumeMode == 3 || mConsumeMode == 7) {
                if (canPay()) {
                    aliService.openFacePay(inputAmount);
                }
            } else {
                toastAndSpeak("不支持刷脸支付");
            }
        } else if (id == R.id.cl_ali_face_vip || id == R.id.cl_p_face_vip) {
            aliService.openFace();
        } else if (id == R.id.tv_info_done) {
            // The confirmation panel's Done button needs faceBean to be set by startPay. It sends
            // the first matched user's id as type 1 ("PHONE"). baiduTimer then turns face capture
            // back on after about 3.5 s.
            clPayDone.setVisibility(View.GONE);
            baiduTimer.start();
            requestPayment(faceBean.result.userList.get(0).userId, 1);
        } else if (id == R.id.tv_info_cancel) {
            // Cancel sends nothing and only lets face capture resume when baiduTimer finishes.
            clPayDone.setVisibility(View.GONE);
            baiduTimer.start();
        }
    }

    @Override
    public void onButtonClick(int viewId) {
        payClick(viewId);
    }

    @Override
    public void onClick(View view) {
        payClick(view.getId());
    }

    @Override
    public void onDeleteClick(int position) {
        // 智盘
        if (mConsumeMode == 3) {
            // In mode 3 a delete ignores position: the local tray data is cleared and reloaded
            // whole.
            serialPortService.localClear();
            serialPortService.loadDishData();
        }

        // 智盘（称重软件）
        if (mConsumeMode == 7) {
            // In mode 7 the item at position is removed through NetWorkService, unless it is the
            // last one. The order must keep at least one dish.
            if (dishList.size() > 1) {
                CardBean.DataBean.BindOrderBean.ItemBean item =
                        (CardBean.DataBean.BindOrderBean.ItemBean) dishList.get(position);
                netWorkService.removeOrderItem(item);
            } else {
                toastAndSpeak("菜品不能全部删除");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        netWorkCheckUtils.unregisterReceiver();
        NetworkUtils.unregisterNetworkStatusChangedListener(onNetworkStatusChangedListener);

        // The task and the Timer's own thread both stop. Nothing is scheduled on timerDate after
        // this.
        timeoutTask.cancel();
        timerDate.cancel();

        if (timer != null) {
            timer.cancel();
        }

        if (payTimer != null) {
            payTimer.cancel();
        }

        if (baiduTimer != null) {
            baiduTimer.cancel();
        }

        // Each port is closed for the mode active at this point. onResume opens the mode 3 and
        // mode 7 ports.
        if (mConsumeMode == 3) {
            serialPortService.close();
        }

        if (mConsumeMode == 7) {
            weightSerialPortService.close();
        }

        // The scanner and NFC readers stop with the screen, or they go on calling it after it is
        // gone.
        if (MODE_VALUE == 1) {
            galvefenService.removeScannerAndNfc();
        }

        // Tells NetWorkService, which was built with this activity, to drop its reference to it.
        if (netWorkService != null) {
            netWorkService.unsetActivityReference();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only the task stops here. The Timer stays alive, so onRestart can schedule a new task on
        // it.
        timeoutTask.cancel();

        if (timer != null) {
            timer.cancel();
            // A countdown cut short ends here, as its onFinish would have ended it.
            if (isCounting) {
                timer.onFinish();
            }
        }

        // Stopping payTimer this way skips its onFinish, so no final status query is sent.
        if (payTimer != null) {
            payTimer.cancel();
        }

        if (baiduTimer != null) {
            baiduTimer.cancel();
        }

        // Ports are released while the screen is stopped. onResume reopens them.
        if (mConsumeMode == 3) {
            serialPortService.close();
        }

        if (mConsumeMode == 7) {
            weightSerialPortService.close();
        }

        // Clears isPaying and cardCode, so a pending request flag or half-typed code does not
        // carry over when the screen returns.
        cancelPay();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled the clock's task: the clock and the meal-period check start again.
        scheduleTimeout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The outlet and employee label is rebuilt on every resume from UserUtil's stored user.
        String empName = UserUtil.getUser().data.outlet.outletName + "(" + UserUtil.getUser().data.employee.employeeName + ")";
        tvShopEmployee.setText(empName);
        if (mainPresentation != null) {
            mainPresentation.setShopEmployee(empName);
        }

        // The preference must hold an integer string, because anything else makes parseInt throw
        // NumberFormatException here. The default of "5" gives a five-second countdown.
        paySuccessCountDownSecond = Integer.parseInt(SPUtils.getInstance().getString("pay_time_second", "5"));
        isSpeakMoney = SPUtils.getInstance().getBoolean("speak_money", false);
        isCardPay = SPUtils.getInstance().getBoolean("crad_pay", true);
        isFaceVip = SPUtils.getInstance().getBoolean("face_vip", true);
        isPayDone = SPUtils.getInstance().getBoolean("custom_done", true);

        // Recreating the timers picks up the countdown length just read. onStop has already
        // cancelled the old instances.
        createTimer();
        createPayTimer();
        createBaiduTimer();

        if (mConsumeMode == 2) {
            inputDone = false; // 普通模式只有输入金额时才允许刷卡
        } else {
            inputDone = true; // 其它模式可以直接刷卡
        }

        // Mode 3 fetches the products and opens the tray serial port. Its cancel button is hidden
        // because only mode 7 can cancel an order.
        if (mConsumeMode == 3) {
            netWorkService.getProducts(1);
        }

        if (mConsumeMode == 3) {
            serialPortService.open();
            btCancelAi.setVisibility(View.GONE);
        }

        // Mode 7 opens the scale port, shows the cancel button and sets the dish summary text on
        // both screens.
        if (mConsumeMode == 7) {
            weightSerialPortService.open();
            btCancelAi.setVisibility(View.VISIBLE);

            tvDishTip.setText("类菜品，合计: ￥");
            if (mainPresentation != null) {
                mainPresentation.setTip("类菜品，合计: ￥");
            }
        }

        // With face membership off, baiduPayStatus stays false, so every face frame is dropped.
        // reloadBaiduFace also shows the placeholder icon in that case.
        if (APP_NUM == 2) {
            if (isFaceVip) {
                reloadBaiduFace(true);
                baiduService.openRegisterFunction();
            } else {
                reloadBaiduFace(false);
            }
        }

        // Scanner, NFC and timer start on each resume. They are stopped in the branches that open
        // other screens, and the scanner and NFC also in onDestroy.
        if (MODE_VALUE == 1) {
            galvefenService.createScannerAndNfc();
            galvefenService.createJBTimer();
        }

        // The first resume sets up the panels for the mode chosen in onCreate.
        if (isFirst) {
            loadModeData();

            isFirst = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents carrying check_consume switch the mode. The name is saved to preferences,
        // and getConsumeMode must run before loadModeData, which reads the new mode. The onResume
        // that follows opens the ports for that mode.
        if (intent.getBooleanExtra("check_consume", false)) {
            inputAmount = "0.00";

            mConsumeName = intent.getStringExtra("consume_name");
            SPUtils.getInstance().put("consume_name", mConsumeName);

            getConsumeMode();
            loadModeData();
        }
    }

    private void getConsumeMode() {
        // A name in the allowed list but not one of the eight known names still maps to 0, through
        // getNewConsumeMode's default.
        boolean isContains = UserUtil.getModeList().contains(mConsumeName);
        if (isContains) {
            mConsumeMode = getNewConsumeMode(mConsumeName);
        } else {
            mConsumeMode = 0;
        }

        serialPortService.setConsumeMode(mConsumeMode);

        tvNameConsumeMode.setText(getConsumeModeName(mConsumeMode));
        if (mainPresentation != null) {
            mainPresentation.setConsumeModeName(getConsumeModeName(mConsumeMode));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down outside the focused amount field, the keyboard is hidden, the input
        // is marked done and both fields lose focusability. The event is still dispatched, so the
        // tapped button's click follows on release.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();

            if (isShouldHideKeyboard(view, ev)) {
                KeyboardUtils.hideSoftInput(view);
                inputDone = true;

                etQuotaPayment.setFocusable(false);
                etQuotaPayment.setFocusableInTouchMode(false);

                etNormalPayment.setFocusable(false);
                etNormalPayment.setFocusableInTouchMode(false);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle. The comparisons are strict, so edges count as outside: for a field with left 100
     * and width 200, only 100 < x < 300 is inside, and x = 300 is outside.
     */
    private boolean isShouldHideKeyboard(View view, MotionEvent event) {
        if (view != null && (view instanceof EditText)) {
            int[] location = {0, 0};
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();

            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }

        return false;
    }

    private void creaetTextChanged() {
        etQuotaPayment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every text change, including setText from setAmount and payClick, writes the
                // text back into inputAmount. The hint shows while the field is empty.
                inputAmount = charSequence.toString();
                tvQuotaPayment.setVisibility(inputAmount.isEmpty() ? View.VISIBLE : View.GONE);

                if (mainPresentation != null) {
                    mainPresentation.setPayAmount("￥" + inputAmount);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etQuotaPayment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter is handled on key-down only. It ends entry, locks the field again and
                // hides the keyboard. Consuming the key stops the field from acting on it itself.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // 在这里处理回车事件
                        inputDone = true;
                        etQuotaPayment.setFocusable(false);
                        etQuotaPayment.setFocusableInTouchMode(false);

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        return true; // 返回true表示事件已经被处理
                    }
                }
                return false;
            }
        });

        // Same watcher and Enter handling as the quota field, for the normal-mode field and its
        // hint.
        etNormalPayment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                inputAmount = charSequence.toString();
                tvNormalPayment.setVisibility(inputAmount.isEmpty() ? View.VISIBLE : View.GONE);

                if (mainPresentation != null) {
                    mainPresentation.setPayAmount("￥" + inputAmount);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etNormalPayment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // 在这里处理回车事件
                        inputDone = true;
                        etNormalPayment.setFocusable(false);
                        etNormalPayment.setFocusableInTouchMode(false);

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        return true; // 返回true表示事件已经被处理
                    }
                }
                return false;
            }
        });
    }

    private void loadModeData() {
        // Any pending request flag and typed code are cleared before the panels switch, so a flag
        // from the old mode cannot block the new one.
        cancelPay();

        clTimeLimit.setVisibility(mConsumeMode == 0 || mConsumeMode == 6 ? View.VISIBLE : View.GONE);
        clQuotaPayment.setVisibility(mConsumeMode == 1 ? View.VISIBLE : View.GONE);
        clNormalPayment.setVisibility(mConsumeMode == 2 ? View.VISIBLE : View.GONE);
        clAi.setVisibility(mConsumeMode == 3 || mConsumeMode == 7 ? View.VISIBLE : View.GONE);
        clTimeCount.setVisibility(mConsumeMode == 4 || mConsumeMode == 5 ? View.VISIBLE : View.GONE);
        if (mainPresentation != null) {
            mainPresentation.setConsumeMode(mConsumeMode);
        }

        // Placeholder texts. In mode 0, getBusinessHoursOptionSuccese replaces the amount once a
        // period matches the current time.
        tvTimeLimitAmount.setText(mConsumeMode == 0 ? "￥ 0.00" : "立即核销");
        tvTimeCountAmount.setText(mConsumeMode == 4 ? "消费一次" : "核次一次");

        // 智盘
        if (mConsumeMode == 3) {
            serialPortService.loadDishData();
        }

        // Modes 0 and 6 fetch the meal periods. The clock task then matches them against the time
        // every two seconds.
        if (mConsumeMode == 0 || mConsumeMode == 6) {
            netWorkService.getBusinessHoursOption();
        }
    }

    private void createLocalDish() {
        // Popup width: 400 for APP_NUM 1, otherwise 350 or 300 depending on MODE_VALUE.
        int width = APP_NUM == 1 ? 400 : MODE_VALUE == 0 ? 350 : 300;
        // popupView is kept so createDish can dismiss it when the amount comes from the Enter key
        // instead of the confirm button.
        popupView = new XPopup.Builder(mActivity)
                .popupWidth(width)
                .autoOpenSoftInput(true)
                .isDestroyOnDismiss(true) // 对于只使用一次的弹窗，推荐设置这个
                .asInputConfirm("修改总价", null, "",
                        "请输入金额", new OnInputConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                                createDish(text);
                            }
                        }, null, R.layout.amount_confim_popup).show();

        // Get Layout items
        View contentView = popupView.getPopupContentView();
        if (contentView != null) {
            etAmount = contentView.findViewById(R.id.et_input);
            etAmount.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    MediaPlayerUtil.getInstance(mActivity).play("sound_key.wav");

                    // Either Enter key submits the typed amount. For hardware keys the listener
                    // sees both press and release, so the key sound plays on each.
                    if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // 在这里处理回车事件
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        createDish(String.valueOf(etAmount.getText()));

                        // 返回true表示事件已经被处理，阻止系统默认的换行行为
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Mode 3 adds the amount as a local dish through the tray service. Mode 7 changes the order
     * total on the server. Both paths then drop the field reference and close the popup.
     */
    private void createDish(String amount) {
        // 智盘
        if (mConsumeMode == 3) {
            serialPortService.createDish(amount);
        }

        if (mConsumeMode == 7) {
            netWorkService.modifyOrderAmount(amount);
        }

        if (etAmount != null) {
            etAmount = null;
        }

        if (popupView != null) {
            popupView.dismiss();
            popupView = null;
        }
    }

    /**
     * Redraws the mode 7 tray from dishList and cardBean. The amount is the bound order's
     * total_amount, or "0.00" when there is no card or no bound order. setAmount then shows it on
     * both screens.
     */
    public void reloadWeightDish() {
        if (!dishList.isEmpty()) {
            rvDish.setVisibility(View.VISIBLE);
            clLogo.setVisibility(View.GONE);
        } else {
            rvDish.setVisibility(View.GONE);
            clLogo.setVisibility(View.VISIBLE);
        }

        dishAdapter.setDataList(dishList);
        if (mainPresentation != null) {
            mainPresentation.setDataList(dishList);
        }

        tvDishNum.setText(String.valueOf(dishList.size()));
        if (mainPresentation != null) {
            mainPresentation.setNum(String.valueOf(dishList.size()));
        }

        if (cardBean != null) {
            if (cardBean.data.bindOrder != null) {
                inputAmount = String.valueOf(cardBean.data.bindOrder.total_amount);
            } else {
                inputAmount = "0.00";
            }
        } else {
            inputAmount = "0.00";
        }

        setAmount();
    }

    private void initAliService() {
        aliService = new AliService(new AliService.AliServiceCallback() {
            @Override
            public void onAuthCodeReceived(String data) {
                // An auth code from face membership is used to look up the customer.
                netWorkService.getCustomerByAuthCode(data);
            }

            @Override
            public void onBarCodeReceived(String data) {
                // A barcode from face payment skips requestPayment, so isPaying and paymentMethod
                // 1 are set here. canPay was already checked before openFacePay. Mode 7 pays the
                // scale order, the others charge with type "CODE".
                isPaying = true;
                paymentMethod = 1;

                if (mConsumeMode == 7) {
                    netWorkService.unionPayScaleOrder(data, "CODE");
                } else {
                    netWorkService.charging(data, "CODE");
                }
            }

            @Override
            public void onAuthCodeError() {
                // Either AliService error clears the pay state, so the next attempt is not blocked
                // by isPaying.
                toastAndSpeak("面部识别失败");
                cancelPay();
            }

            @Override
            public void onBarCodeError() {
                toastAndSpeak("刷脸支付失败");
                cancelPay();
            }
        });
    }

    private void initGalvefenService() {
        galvefenService = new GalvefenService(new GalvefenService.GalvefenServiceCallback() {
            @Override
            public void onDataReceivedCode(String data) {
                MediaPlayerUtil.getInstance(mActivity).play("di.mp3");
                paymentMethod = 3;
                requestPayment(data, 2);
            }
        });
    }

    private void initSerialPortService() {
        serialPortService = new SerialPortService(mActivity, new SerialPortService.SerialPortServiceCallback() {
            @Override
            public void onDataReceivedAllDishList(List<DishModel> dataList) {
                if (!dataList.isEmpty()) {
                    rvDish.setVisibility(View.VISIBLE);
                    clLogo.setVisibility(View.GONE);
                } else {
                    rvDish.setVisibility(View.GONE);
                    clLogo.setVisibility(View.VISIBLE);
                }

                tvDishNum.setText(String.valueOf(dataList.size()));
                if (mainPresentation != null) {
                    mainPresentation.setNum(String.valueOf(dataList.size()));
                }
            }

            @Override
            public void onDataReceivedAmount(String data) {
                // The tray's total is written straight into inputAmount, so canPay and face
                // payment use it without setAmount.
                inputAmount = data;
                tvDishAmount.setText(inputAmount);
                if (mainPresentation != null) {
                    mainPresentation.setDishAmount(inputAmount);
                }
            }

            @Override
            public void onDataReceivedDishList(List<DishModel> dataList) {
                // Copies the dishes into a List<Object>, the element type that setDataList takes.
                List<Object> newList = new ArrayList<>(dataList);

                dishAdapter.setDataList(newList);
                if (mainPresentation != null) {
                    mainPresentation.setDataList(newList);
                }
            }

            @Override
            public void onDataReceivedError() {
                toastAndSpeak("智盘无法连接，请查看线路是否正常。");
            }
        });
    }

    private void initWeightSerialPortService() {
        weightSerialPortService = new WeightSerialPortService(mActivity, new WeightSerialPortService.WeightSerialPortServiceCallback() {
            @Override
            public void onDataReceived(String data) {
                if (!Objects.equals(cardId, data)) {
                    if (!data.isEmpty()) {
                        cardId = data;
                        netWorkService.queryTrayBindInfo();
                    } else {
                        cardId = "";
                        dishList.clear();
                        cardBean = null;
                        reloadWeightDish();
                    }
                }
            }

            @Override
            public void onDataReceivedError() {
                toastAndSpeak("智盘无法连接，请查看线路是否正常。");
            }
        });
    }

    private void initBaiduService() {
        if (APP_NUM == 2) {
            baiduService = new BaiduService(mActivity,
                    glMantleSurfacView, new BaiduService.BaiduServiceCallback() {
                @Override
                public void onDataReceived(LivenessModel data) {
                    if (!isFaceVip) {
                        return;
                    }

                    if (isCounting) {
                        return;
                    }

                    if (isPaying) {
                        return;
                    }

                    if (!inputDone) {
                        return;
                    }

                    if (!baiduPayStatus) {
                        return;
                    }

                    reloadBaiduFace(false);

                    // If canPay refuses, or no image is attached, baiduTimer re-enables capture
                    // after about 3.5 s.
                    if (canPay()) {
                        MediaPlayerUtil.getInstance(mActivity).play("di.mp3");

                        BDFaceImageInstance imageInstance = data.getBdFaceImageInstance();
                        if (imageInstance != null) {
                            netWorkService.searchFace(BitmapUtils.getInstaceBmp(imageInstance));
                            // The bitmap is taken from the image before the image is released.
                            imageInstance.destory();
                        } else {
                            baiduTimer.start();
                        }
                    } else {
                        baiduTimer.start();
                    }
                }
            });
        }
    }

    private void reloadBaiduFace(boolean status) {
        // Only the flag changes here. The icon depends only on isFaceVip, showing when face
        // membership is off.
        baiduPayStatus = status;
        imgIcon.setVisibility(isFaceVip ? View.GONE : View.VISIBLE);
    }

    private void initNetworkService() {
        netWorkService = new NetWorkService(mActivity);
    }

    private void initLoading() {
        // Built once and reused by payTimer. It cannot be dismissed with the back key while a
        // payment is being polled.
        loadingPopup = new XPopup.Builder(mActivity)
                .dismissOnBackPressed(false)
                .isLightNavigationBar(true)
                .asLoading("", LoadingPopupView.Style.Spinner);
    }

    private void initNetWorkCheck() {
        netWorkCheckUtils = new NetWorkCheckUtils(this);
    }

    private void initCustomView() {
        customFullScreenPopup = new CustomFullScreenPopup(mActivity);
    }

    private void initNetwork() {
        NetworkUtils.registerNetworkStatusChangedListener(onNetworkStatusChangedListener);
    }

    NetworkUtils.OnNetworkStatusChangedListener onNetworkStatusChangedListener = new NetworkUtils.OnNetworkStatusChangedListener() {
        @Override
        public void onDisconnected() {
            // The full-screen offline popup is built on the first disconnect and then reused. The
            // back key cannot close it, and it goes away only when the network reconnects.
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
            if (popup != null) {
                popup.dismiss();
            }
        }
    };

    public void requestPayment(String data, int type) {
        // isPaying is set just before each request and cleared only by cancelPay or
        // doCountDownFinish. Until then, repeated card reads or face matches cannot send a second
        // request.
        if (isPaying) {
            return;
        }

        // Type 1, a matched face's user id, is sent as "PHONE". Other types go as "CODE", or as
        // "CARD" in mode 4. Modes 5 and 6 send only the data. For a mode outside 0 to 7 nothing is
        // sent and isPaying stays false.
        if (canPay()) {
            if (mConsumeMode == 0 || mConsumeMode == 1 || mConsumeMode == 2 || mConsumeMode == 3) {
                isPaying = true;
                netWorkService.charging(data, type == 1 ? "PHONE" : "CODE");
            } else if (mConsumeMode == 4) {
                isPaying = true;
                netWorkService.checkoutTimeCardOrder(data, type == 1 ? "PHONE" : "CARD");
            } else if (mConsumeMode == 5) {
                isPaying = true;
                netWorkService.verifyTimeCardOrder(data);
            } else if (mConsumeMode == 6) {
                isPaying = true;
                netWorkService.verifyOrder(data);
            } else if (mConsumeMode == 7) {
                isPaying = true;
                netWorkService.unionPayScaleOrder(data, type == 1 ? "PHONE" : "CODE");
            }
        }
    }

    private boolean canPay() {
        // Modes 4 and 5 pass without checks. Mode 6 needs only a current meal period. Modes 0, 1,
        // 2, 3 and 7 need a positive amount, and mode 0 also needs a meal period.
        if (mConsumeMode == 0 || mConsumeMode == 1
                || mConsumeMode == 2 || mConsumeMode == 3 || mConsumeMode == 7) {
            if (mConsumeMode == 0) {
                if (settingBean == null) {
                    toastAndSpeak("当前不在就餐时间");
                    cancelPay();

                    return false;
                }
            }

            // parseDouble runs only when validateAmount2 accepts the string. Whatever
            // validateAmount2 decides, "", "0" and "0.00" fail silently, while "-5" fails with the
            // spoken error.
            if (!MoneyUtils.validateAmount2(inputAmount)
                    || Double.parseDouble(inputAmount) <= 0) {
                if (!inputAmount.matches("[0.]*")) {
                    toastAndSpeak("输入金额有误，请重新输入");
                    inputAmount = "0.00";
                    setAmount();
                    // After a bad amount the mode's input is reset. Mode 2 needs the amount
                    // entered again, mode 3 clears the tray, and mode 7 clears the tray and the
                    // card.
                    doCountDownFinish();
                }

                return false;
            }
        }

        if (mConsumeMode == 6) {
            if (settingBean == null) {
                toastAndSpeak("当前不在就餐时间");
                cancelPay();

                return false;
            }
        }

        return true;
    }

    public void cancelPay() {
        // Clears only the request flag and the typed code. The amount and panels stay as they are.
        isPaying = false;
        cardCode = null;
    }

    /**
     * Runs when the success countdown ends or an amount is rejected. Besides the flags, it resets
     * the input of the amount-entry modes 2, 3 and 7.
     */
    public void doCountDownFinish() {
        isPaying = false;
        cardCode = null;

        if (mConsumeMode == 2) {
            inputDone = false;
            inputAmount = "0.00";
            setAmount();
        }

        if (mConsumeMode == 3) {
            serialPortService.clear();
            inputAmount = "0.00";
            setAmount();
        }

        if (mConsumeMode == 7) {
            inputAmount = "0.00";

            cardId = "";
            cardBean = null;
            dishList.clear();
            reloadWeightDish();
        }
    }

    private void createTimer() {
        // CountDownTimer ticks once at start and then every second. With 5 s the total is 5500 ms,
        // the ticks arrive at about 5500, 4500 … 1500 ms, and the integer division shows 5, 4, 3,
        // 2, 1 before onFinish.
        timer = new CountDownTimer(500 + paySuccessCountDownSecond * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                isCounting = true;
                serialPortService.setCounting(true);
                tvpaySuccessTime.setText(millisUntilFinished / 1000 + "秒后，返回主页");
                if (mainPresentation != null) {
                    mainPresentation.setSuccessTime(millisUntilFinished / 1000 + "秒后，返回主页");
                }
            }

            @Override
            public void onFinish() {
                // Ending the countdown clears isCounting on both the screen and the tray service,
                // hides the result panel and resets the mode's input.
                isCounting = false;
                serialPortService.setCounting(false);
                clPaySuccess.setVisibility(View.GONE);
                if (mainPresentation != null) {
                    mainPresentation.setPaySuccessVisibility(View.GONE);
                }
                doCountDownFinish();
            }
        };
    }

    private void createPayTimer() {
        // Polls for about 30 s. The spinner shows the seconds left, from 30 down to 1, and is
        // shown again on each tick. Status queries marked non-final run every second tick, and
        // onFinish sends one final query marked true.
        payTimer = new CountDownTimer(30500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countFlag++;

                loadingPopup.setStyle(LoadingPopupView.Style.Spinner);
                loadingPopup.setTitle("支付中(" + millisUntilFinished / 1000 + "s)");
                loadingPopup.show();

                if (!StringUtils.isEmpty(mOrderNo)) {
                    if (countFlag % 2 == 0) {
                        if (mConsumeMode == 7) {
                            netWorkService.queryScaleOrderPayStatus(mOrderNo, false);
                        } else {
                            netWorkService.querySaleOrderTradeStaus(mOrderNo, false);
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                countFlag = 0;
                loadingPopup.dismiss();

                if (!StringUtils.isEmpty(mOrderNo)) {
                    if (mConsumeMode == 7) {
                        netWorkService.queryScaleOrderPayStatus(mOrderNo, true);
                    } else {
                        netWorkService.querySaleOrderTradeStaus(mOrderNo, true);
                    }
                }
            }
        };
    }

    private void createBaiduTimer() {
        // Runs about 3.5 s and does nothing on ticks. Its only job is to turn face capture back
        // on.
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

    /**
     * This task is scheduled in onCreate and again in onRestart, and cancelled in onStop and onDestroy.
     */
    private TimerTask timeoutTask;
    /**
     * One Timer thread per activity, kept across onStop. TIMEOUT_MILLS sets the period at which
     * the clock and meal-period check run.
     */
    private Timer timerDate = new Timer();
    private static final long TIMEOUT_MILLS = 2000;
    private void scheduleTimeout() {
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer thread posts the work to the UI thread, because views and mode state
                // are touched only there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tvDate != null) {
                            Date date = new Date();
                            // "EEE" gives the weekday name in the device's default locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 EEE HH:mm ");
                            String dateTime = sdf.format(date);

                            tvDate.setText(dateTime);
                            if (mainPresentation != null) {
                                mainPresentation.setTimer(dateTime);
                            }
                        }

                        if (mConsumeMode == 0 || mConsumeMode == 6) {
                            getBusinessHoursOptionItem();
                        }
                    }
                });
            }
        };

        timerDate.schedule(timeoutTask, 0, TIMEOUT_MILLS);
    }

    // 监听键盘事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key sound plays for every key, including keys that are then ignored.
        MediaPlayerUtil.getInstance(mActivity).play("sound_key.wav");

        // Returning false lets the system apply its default handling, so keys such as back still
        // work during the countdown.
        if (isCounting) {
            return false;
        }

        if (mConsumeMode == 0 || mConsumeMode == 3 || mConsumeMode == 4
                || mConsumeMode == 5 || mConsumeMode == 6 || mConsumeMode == 7) {
            // The multiply key opens the amount edit popup only in mode 3. In the other reader
            // modes it is dropped so it never enters cardCode.
            if (keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY) {
                if (mConsumeMode == 3) {
                    createLocalDish();
                }

                return false;
            }

            // In modes 0 and 3 to 7 the keyboard works as a card or code reader. Every key except
            // the two Enter keys adds one character to cardCode, and either Enter key submits what
            // was collected.
            if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                char keyChar = (char) event.getUnicodeChar();
                // Keys without a character, such as shift, add nothing.
                if (keyChar == 0) {
                    return false;
                }
                if (cardCode == null) {
                    cardCode = String.valueOf(keyChar);
                } else {
                    cardCode = cardCode + String.valueOf(keyChar);
                }

                return false;
            }

            // cardCode is not cleared after it is submitted. Only cancelPay or doCountDownFinish
            // reset it, so characters typed before then extend the same code. requestPayment
            // ignores the call while a request is in flight.
            if (cardCode != null) {
                // Sends the collected code as type 2.
                paymentMethod = 3;
                requestPayment(cardCode, 2);
            }

            return false;
        }

        // Only modes 1 and 2 get this far. Delete removes the last character, so "12.5" becomes
        // "12." and "0.00" becomes "0.0". The input is also marked not done again.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            inputDone = false;
            if (!inputAmount.isEmpty()) {
                inputAmount = inputAmount.substring(0, inputAmount.length() - 1);
                setAmount();
            }

            return false;
        }

        // F3, numpad minus or numpad multiply clears the amount to "0.00" and reopens entry.
        if (keyCode == KeyEvent.KEYCODE_F3 || keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT
                || keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY) {
            inputDone = false;
            inputAmount = "0.00";
            setAmount();

            return false;
        }

        // After the amount is confirmed, modes 1 and 2 switch to reader input. For example, after
        // typing "12" and Enter, a reader sending "8801" and Enter builds cardCode "8801" and pays
        // 12 with it.
        if (inputDone) {
            if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                char keyChar = (char) event.getUnicodeChar();
                // Keys without a character, such as shift, add nothing.
                if (keyChar == 0) {
                    return false;
                }
                if (cardCode == null) {
                    cardCode = String.valueOf(keyChar);
                } else {
                    cardCode = cardCode + String.valueOf(keyChar);
                }

                return false;
            } else {
                if (cardCode != null) {
                    paymentMethod = 3;
                    requestPayment(cardCode, 2);
                }

                return false;
            }
        }

        // Enter while typing an amount confirms it. The next keys are then read as a card or code.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            inputDone = true;
            return false;
        }

        if (mConsumeMode == 1 || mConsumeMode == 2) {
            // F1 and numpad plus are ignored in the amount modes.
            if (keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_NUMPAD_ADD) {
                return false;
            }

            // This opens settings behind the operation password, as the 功能 button does.
            if (keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_NUM_LOCK) {
                showFunPopView();

                return false;
            }

            // Any key that is not a digit or decimal point is consumed, except back, which returns
            // false so the system still handles it.
            if (keyCode != KeyEvent.KEYCODE_0 && keyCode != KeyEvent.KEYCODE_1 && keyCode != KeyEvent.KEYCODE_2
                    && keyCode != KeyEvent.KEYCODE_3 && keyCode != KeyEvent.KEYCODE_4 && keyCode != KeyEvent.KEYCODE_5
                    && keyCode != KeyEvent.KEYCODE_6 && keyCode != KeyEvent.KEYCODE_7 && keyCode != KeyEvent.KEYCODE_8
                    && keyCode != KeyEvent.KEYCODE_9 && keyCode != KeyEvent.KEYCODE_PERIOD
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_0
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_1 && keyCode != KeyEvent.KEYCODE_NUMPAD_2
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_3 && keyCode != KeyEvent.KEYCODE_NUMPAD_4
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_5 && keyCode != KeyEvent.KEYCODE_NUMPAD_6
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_7 && keyCode != KeyEvent.KEYCODE_NUMPAD_8
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_9 && keyCode != KeyEvent.KEYCODE_NUMPAD_DOT) {
                return keyCode != KeyEvent.KEYCODE_BACK;
            }

            // Appends only while the amount is at most 9 characters long, so it grows to at most
            // 10. The "0.00" placeholder is replaced by the first key: "0.00" then "5" gives "5".
            if (inputAmount.length() <= 9) {
                char keyChar = (char) event.getUnicodeChar();
                if (StringUtils.equals(inputAmount, "0.00")) {
                    inputAmount = String.valueOf(keyChar);
                } else {
                    inputAmount = inputAmount + keyChar;
                }
                setAmount();
            }

            return false;
        }

        // Reached only when mConsumeMode lies outside 0 to 7. The key is consumed.
        return true;
    }

    /**
     * Keystroke buffer for codes typed by a reader, with null meaning empty. cancelPay and
     * doCountDownFinish reset it.
     */
    private String cardCode;

    private void setAmount() {
        // Shows inputAmount in the active mode's view. Modes 4, 5 and 6 have no amount view, so
        // nothing changes for them. In modes 1 and 2, setText sends the same value back through
        // the watcher.
        if (mConsumeMode == 0) {
            tvTimeLimitAmount.setText("￥" + inputAmount);
            if (mainPresentation != null) {
                mainPresentation.setPayAmount("￥" + inputAmount);
            }
        } else if (mConsumeMode == 1) {
            etQuotaPayment.setText(inputAmount);
            if (mainPresentation != null) {
                mainPresentation.setPayAmount("￥" + inputAmount);
            }
        } else if (mConsumeMode == 2) {
            etNormalPayment.setText(inputAmount);
            if (mainPresentation != null) {
                mainPresentation.setPayAmount("￥" + inputAmount);
            }
        } else if (mConsumeMode == 3 || mConsumeMode == 7) {
            tvDishAmount.setText(inputAmount);
            if (mainPresentation != null) {
                mainPresentation.setPayAmount("￥" + inputAmount);
            }
        }
    }

    public void getBusinessHoursOptionItem() {
        // Without the meal-period data, the screen shows that there is no meal period, and the
        // amount drops to "0.00" on every check.
        if (businessHoursOptionResultBean == null) {
            getBusinessHoursOptionFail();
            return;
        }

        // Both the current time and the period bounds are parsed with the same "HH:mm" format, so
        // they are comparable values for one day. The current time is cut to the minute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String timeNow = dateFormat.format(new Date());
        long millis = TimeUtils.string2Millis(timeNow, dateFormat);

        // A period already chosen is kept while it still holds the time, with no UI update. The
        // tests are strict, so a period 11:00 to 12:00 does not hold at 12:00 or 11:00.
        if (settingBean != null) {
            long dstart = TimeUtils.string2Millis(settingBean.startDate, dateFormat);
            long dend = TimeUtils.string2Millis(settingBean.endDate, dateFormat);
            // An end before the start means the period runs past midnight. For 22:00 to 02:00,
            // 23:00 matches by being before 24:00 and 01:00 by being before 02:00, while 12:00
            // does not.
            if (dend < dstart) {
                long time24 = TimeUtils.string2Millis("24:00", dateFormat);
                if ((millis > dstart && millis < time24) || millis < dend) {
                    return;
                }
            } else {
                if (millis > dstart && millis < dend) {
                    return;
                }
            }
        } else {
            List<BusinessHoursOptionResultBean.DataBean.BusinessHoursSettingBean> list = businessHoursOptionResultBean.data.businessHoursSetting;
            // Without a chosen period the list is searched in order, and the first period that
            // holds the time is taken and shown.
            for (int i = 0; i < list.size(); i++) {
                long dstart = TimeUtils.string2Millis(list.get(i).startDate, dateFormat);
                long dend = TimeUtils.string2Millis(list.get(i).endDate, dateFormat);
                if (dend < dstart) {
                    long time24 = TimeUtils.string2Millis("24:00", dateFormat);
                    if ((millis > dstart && millis < time24) || millis < dend) {
                        settingBean = list.get(i);
                        getBusinessHoursOptionSuccese();
                        return;
                    }
                } else {
                    if (millis > dstart && millis < dend) {
                        settingBean = list.get(i);
                        getBusinessHoursOptionSuccese();
                        return;
                    }
                }
            }
        }

        // This runs when no period holds the current time or the selected one no longer does.
        // The period is dropped, so the next check searches the list again.
        settingBean = null;
        getBusinessHoursOptionFail();
    }

    public void getBusinessHoursOptionSuccese() {
        String title = "";
        String limit = "";
        String amount = "";
        // In mode 0 the period's amount becomes the payment amount and must parse as a double.
        // Mode 6 only shows the period and the redeem label.
        if (mConsumeMode == 0) {
            inputAmount = settingBean.amount;
            title = "当前餐段消费金额";
            limit = settingBean.name + "[" + settingBean.startDate + "-" + settingBean.endDate + "]";
            amount = "￥" + MoneyUtils.format2(Double.parseDouble(inputAmount));
        } else if (mConsumeMode == 6) {
            title = "欢迎光临";
            limit = settingBean.name + "[" + settingBean.startDate + "-" + settingBean.endDate + "]";
            amount = "立即核销";
        }

        tvTimeLimitTitle.setText(title);
        tvTimeLimit.setText(limit);
        tvTimeLimitAmount.setText(amount);

        if (mainPresentation != null) {
            mainPresentation.setTitle(title);
            mainPresentation.setLimit(limit);
            mainPresentation.setPayAmount(amount);
        }
    }

    public void getBusinessHoursOptionFail() {
        // Resetting the amount means a mode 0 payment cannot reuse the price of a period that has
        // ended.
        inputAmount = "0.00";

        String title = "";
        if (mConsumeMode == 0) {
            title = "当前餐段消费金额";
        } else {
            title = "欢迎光临";
        }

        tvTimeLimitTitle.setText(title);
        tvTimeLimit.setText("");
        tvTimeLimitAmount.setText("暂无餐段");

        if (mainPresentation != null) {
            mainPresentation.setTitle(title);
            mainPresentation.setLimit("");
            mainPresentation.setPayAmount("暂无餐段");
        }
    }

    private int getNewConsumeMode(String consumeName) {
        // Matches the mode names ignoring case. Anything else gives 0, the same as the meal-period
        // mode. getConsumeModeName maps the numbers back to bracketed labels.
        int number = 0;
        if (StringUtils.equalsIgnoreCase(consumeName, "餐段模式")) {
            number = 0;
        } else if (StringUtils.equalsIgnoreCase(consumeName, "定额模式")) {
            number = 1;
        } else if (StringUtils.equalsIgnoreCase(consumeName, "普通模式")) {
            number = 2;
        } else if (StringUtils.equalsIgnoreCase(consumeName, "智盘模式")) {
            number = 3;
        } else if (StringUtils.equalsIgnoreCase(consumeName, "计次模式")) {
            number = 4;
        } else if (StringUtils.equalsIgnoreCase(consumeName, "核次模式")) {
            number = 5;
        } else if (StringUtils.equalsIgnoreCase(consumeName, "核销模式")) {
            number = 6;
        } else if (StringUtils.equalsIgnoreCase(consumeName, "减重消费模式")) {
            number = 7;
        }

        return number;
    }

    public void processPayResultTips(boolean status, String amount, String mode) {
        // With status true, the spoken text names WeChat Pay, Alipay or the member card, by the
        // "WEIXIN" or "ALIPAY" code, and gives the amount, which must parse as a double. Otherwise
        // only a generic success is spoken.
        if (status) {
            if (StringUtils.equalsIgnoreCase(mode, "WEIXIN")) {
                toastAndSpeak("微信支付" + MoneyUtils.format2(Double.parseDouble(amount)) + "元");
            } else if (StringUtils.equalsIgnoreCase(mode, "ALIPAY")) {
                toastAndSpeak("支付宝支付" + MoneyUtils.format2(Double.parseDouble(amount)) + "元");
            } else {
                toastAndSpeak("会员卡支付" + MoneyUtils.format2(Double.parseDouble(amount)) + "元");
            }
        } else {
            toastAndSpeak("支付成功");
        }
    }

    public void showPaySuccess(Object result) {
        clPaySuccess.setVisibility(View.VISIBLE);
        if (mainPresentation != null) {
            mainPresentation.setPaySuccessVisibility(View.VISIBLE);
        }

        String userName = "";
        String phoneNumber = "";
        String userCode = "";
        String payType = "";
        String money = "";
        Double blanace = 0.0;

        // Only a PayResultBean brings a phone number, a balance and a payment type. The other
        // three result types give a name and sometimes a card number, and a fixed label instead of
        // an amount.
        if (result instanceof PayResultBean) {
            PayResultBean resultBean = (PayResultBean) result;
            if (resultBean.data.customer != null) {
                userName = resultBean.data.customer.customerName;
                phoneNumber = resultBean.data.customer.phoneNumber;
                userCode = resultBean.data.customer.customerSn;
                blanace = resultBean.data.customer.balance;
            }
            money = resultBean.data.totalAmount;
            payType = resultBean.data.payment;
        } else if (result instanceof CheckoutTimeCardOrderResultBean) {
            CheckoutTimeCardOrderResultBean resultBean = (CheckoutTimeCardOrderResultBean) result;
            userName = resultBean.data.timecardorder.customerName;
            userCode = resultBean.data.timecardorder.customerSn;
            money = "消费一次";
        } else if (result instanceof VerifyTimeCardOrderResultBean) {
            VerifyTimeCardOrderResultBean resultBean = (VerifyTimeCardOrderResultBean) result;
            userName = resultBean.data.timeCardOrder.customerName;
            userCode = resultBean.data.timeCardOrder.customerSn;
            money = "核次成功";
        } else if (result instanceof VerifyOrderResultBean) {
            VerifyOrderResultBean resultBean = (VerifyOrderResultBean) result;
            userName = resultBean.data.saleOrder.customerName;
            money = "核销成功";
        }

        // Empty values get fallbacks: an empty card number shows "无", and an empty name shows
        // "临时用户". A balance of 0 or less hides both the balance and its label.
        String strCode = userCode.isEmpty() ? "无" : userCode;
        String userCodeText = "卡面号码：" + strCode;
        String strBalance = blanace > 0 ? "￥" + MoneyUtils.format2(blanace) : "";

        String nameText = "";
        if (StringUtils.equals(phoneNumber, "")) {
            String strName = userName.isEmpty() ? "临时用户" : userName;
            nameText = "联系信息：" + strName;
        } else {
            String strName = userName.isEmpty() ? "临时用户" : userName;
            nameText = "联系信息：" + strName + "(" + phoneNumber + ")";
        }

        // Only a PayResultBean amount is parsed and formatted as money. For the other types the
        // label text is shown as it is.
        String moneyText = result instanceof PayResultBean
                ? "￥" + MoneyUtils.format2(Double.parseDouble(money)) : money;

        tvpaySuccessAmount.setText(moneyText);
        tvpaySuccessName.setText(nameText);
        tvpaySuccessCode.setText(userCodeText);
        tvpaySuccessBalance.setText(strBalance);
        tvpaySuccessBalanceTip.setVisibility(strBalance.isEmpty() ? View.GONE : View.VISIBLE);
        if (mainPresentation != null) {
            mainPresentation.setSuccessAmount(moneyText);
            mainPresentation.setSuccessName(nameText);
            mainPresentation.setSuccessCode(userCodeText);
            mainPresentation.setSuccessBalance(strBalance);
        }

        String textPayment = "";
        // 1 is set by Alipay face payment, 2 by face membership in startPay, and 3 by card or code
        // input from the keyboard or GalvefenService.
        if (paymentMethod == 1) {
            textPayment = "消费方式：刷脸支付";
        } else if (paymentMethod == 2) {
            textPayment = "消费方式：刷脸会员";
        } else if (paymentMethod == 3) {
            textPayment = "消费方式：刷卡/刷码";
        }
        tvpaySuccessPayment.setText(textPayment);
        if (mainPresentation != null) {
            mainPresentation.setSuccessPayment(textPayment);
        }

        String textType = "";
        // Any payment type other than WEIXIN or ALIPAY, including the empty type of
        // non-PayResultBean results, is shown as a member card payment.
        if (StringUtils.equalsIgnoreCase(payType, "WEIXIN")) {
            textType = "支付方式：微信支付";
        } else if (StringUtils.equalsIgnoreCase(payType, "ALIPAY")) {
            textType = "支付方式：支付宝支付";
        } else {
            textType = "支付方式：会员卡支付";
        }
        tvpaySuccessType.setText(textType);
        if (mainPresentation != null) {
            mainPresentation.setSuccessType(textType);
        }
    }

    public void startPay() {
        // Only the first match in the user list counts, and its score must be above 80, so a score
        // of exactly 80 counts as no user found.
        if (faceBean.errorCode == 0) {
            if (faceBean.result.userList.get(0).score > 80) {
                paymentMethod = 2;

                // With confirmation on, the panel shows the amount or the mode's one-time label
                // and waits. Its Done and Cancel buttons in payClick start baiduTimer, so it is
                // not started here.
                if (isPayDone) {
                    toastAndSpeak("请确认消费信息");
                    clPayDone.setVisibility(View.VISIBLE);

                    if (mConsumeMode == 0 || mConsumeMode == 1
                            || mConsumeMode == 2 || mConsumeMode == 3 || mConsumeMode == 7) {
                        tvPayDoneAmount.setText(MoneyUtils.format2(Double.parseDouble(inputAmount)));
                    } else if (mConsumeMode == 4) {
                        tvPayDoneAmount.setText("消费一次");
                    } else if (mConsumeMode == 5) {
                        tvPayDoneAmount.setText("核次一次");
                    } else if (mConsumeMode == 6) {
                        tvPayDoneAmount.setText("核销一次");
                    }
                } else {
                    // Without confirmation, face capture resumes after about 3.5 s while the first
                    // matched user's id is sent for payment.
                    baiduTimer.start();
                    requestPayment(faceBean.result.userList.get(0).userId, 1);
                }
            } else {
                baiduTimer.start();
                toastAndSpeak("没有搜索到用户");
            }
        } else {
            // A non-zero errorCode is spoken together with errorMsg, and face capture resumes
            // after the timer.
            baiduTimer.start();
            toastAndSpeak("面部识别失败" + faceBean.errorMsg);
        }
    }

    ////////////////////////////////////////// 副屏 //////////////////////////////////////////
    private void initPermission() {
        // The secondary display is set up only for APP_NUM 1, and only here, so mainPresentation
        // stays null in every other case.
        if (APP_NUM != 1) {
            return;
        }

        // 6.0 才用动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 判断是否可以绘制覆盖层
            if (!Settings.canDrawOverlays(this)) {
                // 权限未授予，引导用户授予权限，跳转到系统设置页面
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // Without the overlay permission, the system settings page for this package opens.
                // No secondary display is created in this run.
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, 100);
            } else {
                // 如果已经授权
                MediaRouter mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);
                MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

                if (routeInfo != null) {
                    // 如果已经授权并且可以使用 Presentation 显示，则直接显示 Presentation
                    Display presentationDisplay = routeInfo.getPresentationDisplay();
                    // A route without a presentation display leaves mainPresentation null and
                    // shows no message.
                    if (presentationDisplay != null) {
                        mainPresentation = new MainPresentation(this, presentationDisplay);
                        mainPresentation.show();
                        mainPresentation.setOnButtonClickListener(this);
                    }
                } else {
                    // 设备不支持 Presentation 分屏
                    Toast.makeText(this, "不支持分屏", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The same loading tip appears on the main screen and, when present, on the secondary display.
     */
    public void showLoadingDialog(String tip) {
        GlobalDialogManager.getInstance().show2(mActivity, tip);
        if (mainPresentation != null) {
            mainPresentation.showDialog(tip);
        }
    }

    public void hideLoadingDialog() {
        GlobalDialogManager.getInstance().dismiss2();
        if (mainPresentation != null) {
            mainPresentation.hideDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 200 is the settings screen. When it returns RESULT_OK, modes 0 and 6 reload the
        // meal periods and mode 3 reloads the products.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                if (mConsumeMode == 0 || mConsumeMode == 6) {
                    netWorkService.getBusinessHoursOption();
                }

                if (mConsumeMode == 3) {
                    netWorkService.getProducts(1);
                }
            }
        }
    }

    private void showFunPopView() {
        // Uses the same width rule as the amount popup in createLocalDish.
        int width = APP_NUM == 1 ? 400 : MODE_VALUE == 0 ? 350 : 300;
        new XPopup.Builder(mActivity)
                .popupWidth(width)
                .autoOpenSoftInput(true)
                .isDestroyOnDismiss(true) // 对于只使用一次的弹窗，推荐设置这个
                .asInputConfirm("校验密码", null, "",
                        "请输入操作密码", new OnInputConfirmListener() {
                            @Override
                            public void onConfirm(String text) {
                                // The typed text must equal the stored "system_setting_pwd" value
                                // exactly, compared by StringUtils.equals.
                                String pwd = SPUtils.getInstance().getString("system_setting_pwd", "");
                                if (StringUtils.equals(pwd, text)) {
                                    // Face registration and the Galvefen scanner and NFC are stopped
                                    // before leaving, as for the member and order screens.
                                    // onResume starts them again.
                                    if (APP_NUM == 2) {
                                        if (MODE_VALUE == 1) {
                                            galvefenService.removeScannerAndNfc();
                                            galvefenService.cancelJBTimer();
                                        }
                                        baiduService.closeRegisterFunction();
                                    }

                                    Intent intent = new Intent(MainActivity.this, MySettingActivity.class);
                                    startActivityForResult(intent, 200);
                                } else {
                                    toastAndSpeak("密码错误");
                                }
                            }
                        }, null, R.layout.my_confim_popup).show();
    }

    /**
     * Gives the bracketed label for each of the modes 0 to 7, and "[未知模式]" for any other value.
     */
    private String getConsumeModeName(int consumeMode) {
        if (consumeMode == 0) {
            return "[餐段模式]";
        } else if (consumeMode == 1) {
            return "[定额模式]";
        } else if (consumeMode == 2) {
            return "[普通模式]";
        } else if (consumeMode == 3) {
            return "[智盘模式]";
        } else if (consumeMode == 4) {
            return "[计次模式]";
        } else if (consumeMode == 5) {
            return "[核次模式]";
        } else if (consumeMode == 6) {
            return "[核销模式]";
        } else if (consumeMode == 7) {
            return "[减重消费模式]";
        } else {
            return "[未知模式]";
        }
    }

}
