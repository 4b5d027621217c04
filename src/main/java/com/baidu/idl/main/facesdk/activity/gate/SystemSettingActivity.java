/*
 * Shows the device settings screen, lets an operator change them, and keeps every choice in
 * SPUtils shared preferences. onCreate loads the stored integer choices into fields. initView then
 * fills the switches, labels and text fields from preferences and shows or hides rows based on
 * APP_NUM and MODE_VALUE. Switch listeners, focus loss on the two text fields, list-dialog picks
 * and saveData all write the same preference keys. saveData runs on save, the back icon and system
 * back. Changing the server switch, app type or protocol also relaunches the whole app after
 * writing.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.baidu.idl.main.facesdk.activity.bind.MainBindActivity;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.listener.OnSimpleCheckedChangeListener;
import com.baidu.idl.main.facesdk.utils.SoftHideKeyBoardUtil;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * Registers itself as the click listener for the rows and buttons and as the focus listener for
 * the two text fields, so onClick and onFocusChange branch on the view id.
 */
public class SystemSettingActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private ImageView ivBack;
    private RelativeLayout rlAppMode;
    private RelativeLayout rlModeValue;
    private RelativeLayout rlAgreementMode;
    private RelativeLayout rlCameraMode;
    private RelativeLayout rlCustomDone;
    private TextView tvBack;
    private TextView tvSave;
    private TextView tvModeValue;
    private TextView tvAgreementMode;
    private TextView tvCameraMode;
    private TextView tvAppMode;
    /**
     * Display labels for the stored choices. Each stored index is used directly as an array
     * position, so a stored value outside 0 to length-1 throws ArrayIndexOutOfBoundsException in
     * initView.
     */
    private String[] mode_values = new String[]{"普通模式", "捷宝模式"};
    private String[] app_values = new String[]{"结算应用", "绑盘应用"};
    private String[] agreement_values = new String[]{"易创达协议", "中崎协议"};
    private String[] camera_values = new String[]{"后置摄像头", "前置摄像头", "USB摄像头"};
    private int APP_TYPE = 0;
    /**
     * Read from key "mode_num" with default 1 and never written here. A value of 1 shows the
     * face-pay switch and hides the custom-done, device-mode and camera rows; any other value
     * reverses that. It also helps pick the dialog width.
     */
    private int APP_NUM = 1;
    private int MODE_VALUE = 0;
    private int AGREEMENT_MODE = 0;
    private int CAMERA_MODE = 0;

    private SwitchCompat swModeLock, swSpeakMoney, swServerSetting, swFacePay, swFaceVip, swCustomDone;
    private EditText etSecond, etPassword;
    private TextView tvServer;
    private TextView tvFacePay;
    private static final String TAG = SystemSettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.yellow)
                .init();
        mActivity = this;
        // These reads must come before initView, which uses the values as label indexes and for
        // row visibility.
        APP_NUM = SPUtils.getInstance().getInt("mode_num", 1);
        APP_TYPE = SPUtils.getInstance().getInt("app_type", 0);
        MODE_VALUE = SPUtils.getInstance().getInt("mode_value", 0);
        AGREEMENT_MODE = SPUtils.getInstance().getInt("agreement_mode", 0);
        CAMERA_MODE = SPUtils.getInstance().getInt("camera_mode", 0);
        initView();
        SoftHideKeyBoardUtil.assistActivity(this);
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvBack = findViewById(R.id.tv_back);
        tvSave = findViewById(R.id.tv_save);
        rlAppMode = findViewById(R.id.rl_app_mode);
        rlModeValue = findViewById(R.id.rl_mode_value);
        rlAgreementMode = findViewById(R.id.rl_agreement_value);
        rlCameraMode = findViewById(R.id.rl_camera_value);
        tvModeValue = findViewById(R.id.tv_mode_value);
        tvAgreementMode = findViewById(R.id.tv_agreement_value);
        tvCameraMode = findViewById(R.id.tv_camera_value);

        swModeLock = findViewById(R.id.switch_mode_lock);
        swSpeakMoney = findViewById(R.id.switch_speak_money);
        swServerSetting = findViewById(R.id.switch_server_setting);
        swFaceVip = findViewById(R.id.switch_face_vip);
        swFacePay = findViewById(R.id.switch_face_pay);
        swCustomDone = findViewById(R.id.switch_custom_done);
        etSecond = findViewById(R.id.et_second);
        etPassword = findViewById(R.id.et_password);
        tvServer = findViewById(R.id.tv_server);
        tvFacePay = findViewById(R.id.tv_face_pay);
        tvAppMode = findViewById(R.id.tv_app_mode_value);
        rlCustomDone = findViewById(R.id.rl_custom_done);

        rlAppMode.setOnClickListener(this);
        rlModeValue.setOnClickListener(this);
        rlAgreementMode.setOnClickListener(this);
        rlCameraMode.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);

        swModeLock.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
        swSpeakMoney.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
        swServerSetting.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
        swFacePay.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
        swFaceVip.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
        swCustomDone.setOnCheckedChangeListener(mSwitchCheckedChangeListener);

        // When a key is missing, the first three switches default to off and the last three to on.
        swModeLock.setChecked(SPUtils.getInstance().getBoolean("mode_lock", false));
        swSpeakMoney.setChecked(SPUtils.getInstance().getBoolean("speak_money", false));
        swServerSetting.setChecked(SPUtils.getInstance().getBoolean("server_setting", false));
        swFacePay.setChecked(SPUtils.getInstance().getBoolean("face_pay", true));
        swFaceVip.setChecked(SPUtils.getInstance().getBoolean("face_vip", true));
        swCustomDone.setChecked(SPUtils.getInstance().getBoolean("custom_done", true));

        tvAppMode.setText(app_values[APP_TYPE]);
        tvModeValue.setText(mode_values[MODE_VALUE]);
        tvAgreementMode.setText(agreement_values[AGREEMENT_MODE]);
        tvCameraMode.setText(camera_values[CAMERA_MODE]);

        // The pay time is kept as a string with default "5"; the password defaults to empty.
        String payTimeSecond = SPUtils.getInstance().getString("pay_time_second", "5");
        String systemSettingPwd = SPUtils.getInstance().getString("system_setting_pwd", "");
        etSecond.setText(payTimeSecond);
        etPassword.setText(systemSettingPwd);

        etSecond.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);

        // For example, with APP_NUM 1 the face-pay switch and label are visible, while the
        // custom-done, device-mode and camera rows below are gone.
        swFacePay.setVisibility(APP_NUM == 1 ? View.VISIBLE : View.GONE);
        tvFacePay.setVisibility(APP_NUM == 1 ? View.VISIBLE : View.GONE);

        rlCustomDone.setVisibility(APP_NUM == 1 ? View.GONE : View.VISIBLE);
        rlModeValue.setVisibility(APP_NUM == 1 ? View.GONE : View.VISIBLE);
        // The app-type row depends only on MODE_VALUE: a value of 1 hides it, and it is visible
        // otherwise.
        rlAppMode.setVisibility(MODE_VALUE == 1 ? View.GONE : View.VISIBLE);
        rlCameraMode.setVisibility(APP_NUM == 1 ? View.GONE : View.VISIBLE);
        // Shown only once mode 0 is picked in the mode dialog.
        rlAgreementMode.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Save and the back icon act the same way: persist everything, then finish and return to
        // whichever screen started this one.
        if (v.getId() == R.id.tv_save) {
            saveData();
            finish();
        } else if (v.getId() == R.id.iv_back) {
            saveData();
            finish();
        } else if (v.getId() == R.id.tv_back) {
            // Starts a home screen instead of simply finishing: MainActivity when APP_TYPE is 0,
            // MainBindActivity otherwise. It passes check_consume false, and CLEAR_TOP drops
            // activities above an existing instance. saveData is not called, so only values
            // already written by listeners, dialogs or focus loss are kept.
            Intent intent = new Intent(mActivity, APP_TYPE == 0 ? MainActivity.class
                    : MainBindActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.rl_mode_value) {
            showModeValueDialog();
        } else if (v.getId() == R.id.rl_app_mode) {
            showAppTypeDialog();
        } else if (v.getId() == R.id.rl_agreement_value) {
            showAgreementDialog();
        } else if (v.getId() == R.id.rl_camera_value) {
            showCameraDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each switch writes its own key as soon as the user flips it. saveData later writes the same
     * keys again from isChecked, so both paths store the same value.
     */
    private final CompoundButton.OnCheckedChangeListener mSwitchCheckedChangeListener =
            new OnSimpleCheckedChangeListener() {
                @Override
                public void onUserCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    super.onUserCheckedChanged(buttonView, isChecked);
                    if (buttonView == swModeLock) {
                        SPUtils.getInstance().put("mode_lock", isChecked);
                    } else if (buttonView == swSpeakMoney) {
                        // 支付结果播报
                        SPUtils.getInstance().put("speak_money", isChecked);
                    } else if (buttonView == swServerSetting) {
                        // 服务器设置
                        SPUtils.getInstance().put("server_setting", isChecked);
                        // The choice is stored first and the app is then relaunched. The label
                        // shows the selected environment: checked means production, unchecked
                        // means development.
                        AppUtils.relaunchApp();
                        if (isChecked) {
                            // 生产环境
                            tvServer.setText("生产");
                        } else {
                            // 开发环境
                            tvServer.setText("开发");
                        }
                    } else if (buttonView == swFaceVip) {
                        SPUtils.getInstance().put("face_vip", isChecked);
                    } else if (buttonView == swFacePay) {
                        SPUtils.getInstance().put("face_pay", isChecked);
                    } else if (buttonView == swCustomDone) {
                        SPUtils.getInstance().put("custom_done", isChecked);
                    }
                }
            };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so each gesture is tested once at its start. The event is
        // always passed on to super, so the touch still reaches the tapped view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //获取当前获得焦点的View
            View view = getCurrentFocus();
            if (isShouldHideKeyboard(view, ev)) {
                KeyboardUtils.hideSoftInput(view); //调用工具收起键盘
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lands outside its
     * bounds. For example, a field at left 100 and top 200, sized 300 by 50, spans 100 to 400
     * across and 200 to 250 down. A touch at (450, 220) fails x < 400, so the method returns true
     * and the keyboard is hidden.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // The comparisons are strict, so a touch exactly on an edge, such as x equal to left,
            // counts as outside.
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The pay-seconds field is stored on focus loss only when it is non-blank after trimming,
        // so clearing the field keeps the previous value. The password is stored even when empty,
        // so clearing it saves an empty string.
        if (v.getId() == R.id.et_second) {
            if (!hasFocus) {
                if (!StringUtils.isEmpty(etSecond.getText().toString().trim())) {
                    SPUtils.getInstance().put("pay_time_second", etSecond.getText().toString().trim());
                }
            }
        } else if (v.getId() == R.id.et_password) {
            if (!hasFocus) {
                SPUtils.getInstance().put("system_setting_pwd", etPassword.getText().toString().trim());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // saveData must run before super, because super finishes the activity.
        saveData();
        super.onBackPressed();
    }

    /**
     * Writes mode_value, all six switch states and both text fields. App type, protocol and camera
     * are stored only by their own dialogs. The pay-seconds rule matches onFocusChange: a blank
     * value is skipped.
     */
    private void saveData() {
        SPUtils.getInstance().put("mode_value", MODE_VALUE);
        SPUtils.getInstance().put("mode_lock", swModeLock.isChecked());
        // 支付结果播报
        SPUtils.getInstance().put("speak_money", swSpeakMoney.isChecked());
        // 服务器设置
        SPUtils.getInstance().put("server_setting", swServerSetting.isChecked());
        SPUtils.getInstance().put("face_vip", swFaceVip.isChecked());
        SPUtils.getInstance().put("face_pay", swFacePay.isChecked());
        SPUtils.getInstance().put("custom_done", swCustomDone.isChecked());
        if (!StringUtils.isEmpty(etSecond.getText().toString().trim())) {
            SPUtils.getInstance().put("pay_time_second", etSecond.getText().toString().trim());
        }
        SPUtils.getInstance().put("system_setting_pwd", etPassword.getText().toString().trim());
    }

    private void showModeValueDialog() {
        // Width rule shared by all four dialogs: 400 when APP_NUM is 1, otherwise 350 when
        // MODE_VALUE is 0, else 300. For example, APP_NUM 2 with MODE_VALUE 1 gives 300. The
        // current index is passed so the stored choice shows as selected.
        int dialogWidth = APP_NUM == 1 ? 400 :(MODE_VALUE == 0 ? 350 : 300);
        new XPopup.Builder(mActivity)
                .popupWidth(dialogWidth)
                .isDestroyOnDismiss(true)
                .asCenterList("设备模式", mode_values, null, MODE_VALUE,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // The pick is stored at once. Position 1 hides both the app-type
                                // and protocol rows, and position 0 shows both.
                                MODE_VALUE = position;
                                tvModeValue.setText(text);
                                SPUtils.getInstance().put("mode_value", MODE_VALUE);
                                rlAppMode.setVisibility(MODE_VALUE == 1 ? View.GONE : View.VISIBLE);
                                rlAgreementMode.setVisibility(MODE_VALUE == 1 ? View.GONE : View.VISIBLE);
                            }
                        })
                .show();
    }

    private void showAppTypeDialog() {
        int dialogWidth = APP_NUM == 1 ? 400 :(MODE_VALUE == 0 ? 350 : 300);
        new XPopup.Builder(mActivity)
                .popupWidth(dialogWidth)
                .isDestroyOnDismiss(true)
                .asCenterList("应用类型", app_values, null, APP_TYPE,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // The field, label and preference are updated before relaunchApp
                                // restarts the app, and onCreate reads app_type back from
                                // preferences.
                                APP_TYPE = position;
                                tvAppMode.setText(text);
                                SPUtils.getInstance().put("app_type", APP_TYPE);
                                AppUtils.relaunchApp();
                            }
                        })
                .show();
    }

    private void showAgreementDialog() {
        int dialogWidth = APP_NUM == 1 ? 400 :(MODE_VALUE == 0 ? 350 : 300);
        new XPopup.Builder(mActivity)
                .popupWidth(dialogWidth)
                .isDestroyOnDismiss(true)
                .asCenterList("协议类型", agreement_values, null, AGREEMENT_MODE,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // Stored and followed by an app relaunch, in the same way as the
                                // app-type pick.
                                AGREEMENT_MODE = position;
                                tvAgreementMode.setText(text);
                                SPUtils.getInstance().put("agreement_mode", AGREEMENT_MODE);
                                AppUtils.relaunchApp();
                            }
                        })
                .show();
    }

    private void showCameraDialog() {
        int dialogWidth = APP_NUM == 1 ? 400 :(MODE_VALUE == 0 ? 350 : 300);
        new XPopup.Builder(mActivity)
                .popupWidth(dialogWidth)
                .isDestroyOnDismiss(true)
                .asCenterList("摄像头类型", camera_values, null, CAMERA_MODE,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // The camera choice is only stored and shown; unlike the app-type
                                // and protocol picks, no relaunch follows.
                                CAMERA_MODE = position;
                                tvCameraMode.setText(text);
                                SPUtils.getInstance().put("camera_mode", CAMERA_MODE);
                            }
                        })
                .show();
    }
}
