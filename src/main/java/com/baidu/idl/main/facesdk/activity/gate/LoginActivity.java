/*
 * Runs the login screen and chains two form POSTs through APIService: the login request, then a
 * settings request that uses the returned outlet appid and token. On creation it finishes other
 * activities, reads app_type, binds the views, requests an access token and restores remembered
 * credentials. When both requests succeed, it stores the employee id, login time, settings, user
 * and (optionally) credentials in SPUtils preferences. It then opens MainActivity or
 * MainBindActivity depending on APP_TYPE and finishes. The global loading dialog opens in login()
 * and closes on each login failure branch, or when the settings callback runs.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.baidu.idl.main.facesdk.activity.bind.MainBindActivity;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.listener.OnSimpleCheckedChangeListener;
import com.baidu.idl.main.facesdk.net.OnResultListener;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.AccessToken;
import com.baidu.idl.main.facesdk.net.model.CmSettingResultBean;
import com.baidu.idl.main.facesdk.net.model.LoginResultBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.gyf.immersionbar.ImmersionBar;

import okhttp3.FormBody;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    // 用户名输入框
    private EditText etAccount;
    // 密码输入框
    private EditText etPwd;
    // 登录按钮
    private TextView tvLogin;

    // 记住密码
    private CheckBox ckPwd;

    /**
     * Read from the "app_type" preference in onCreate, defaulting to 0; 0 routes a successful
     * login to MainActivity and any other value to MainBindActivity.
     */
    private int APP_TYPE = 0;

    // 开关
    private SwitchCompat swServerSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ImmersionBar.with(this)
                .fitsSystemWindows(true)  //使用该属性,必须指定状态栏颜色
                .statusBarDarkFont(true)   //状态栏字体是深色，不写默认为亮色
                .statusBarColor(R.color.transparent)
                .init();
        // Leaves this screen as the only remaining activity, so finishing it after a successful
        // login leaves just the started main screen.
        ActivityUtils.finishOtherActivities(LoginActivity.class);
        mActivity = this;
        APP_TYPE = SPUtils.getInstance().getInt("app_type", 0);
        // initView must run before initUser, which reads and fills ckPwd, etAccount and etPwd.
        initView();
        getAccessToken();
        initUser();

    }


    // 监听触摸屏幕的事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //获取触摸动作，如：ACTION_UP、ACTION_MOVE、ACTION_DOWN
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // getCurrentFocus can return null; isShouldHideKeyboard returns false for it, so
            // nothing is hidden.
            View view = getCurrentFocus();  //获取获得了焦点view  EditText
            if (isShouldHideKeyboard(view, ev)) {
                KeyboardUtils.hideSoftInput(view);
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * 判断进行点击EditText的时候不隐藏软键盘
     *
     * @param v
     * @param event
     * @return
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText is considered; any other focused view keeps the keyboard as it
        // is.
        if (v != null && (v instanceof EditText)) {
            //获取输入框当前的locatino位置
            int[] leftTop = {0, 0};
            // Builds the field's rectangle from its window position plus size. Example: left 100,
            // top 200, size 300x80 gives right 400, bottom 280; a touch at (250, 240) is inside
            // and keeps the keyboard, a touch at (50, 240) hides it.
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Comparisons are strict, so a touch exactly on an edge counts as outside and hides
            // the keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }


    /**
     * 保存用户名，密码
     */
    private void initUser() {
        // 初始化默认勾选
        ckPwd.setChecked(SPUtils.getInstance().getBoolean("ck", false));
        // Saved account and password are filled only when the remember box was left checked;
        // otherwise both fields start empty.
        if (ckPwd.isChecked()) {
            etAccount.setText(SPUtils.getInstance().getString("account"));
            etPwd.setText(SPUtils.getInstance().getString("pwd"));
        } else {
            etAccount.setText("");
            etPwd.setText("");
        }
        // 勾选框的监听
        ckPwd.setOnCheckedChangeListener((buttonView, isChecked) -> SPUtils.getInstance().put("ck", ckPwd.isChecked()));

    }

    /**
     * 绑定控件
     */
    private void initView() {
        etAccount = findViewById(R.id.et_account);
        etPwd = findViewById(R.id.et_pwd);
        tvLogin = findViewById(R.id.tv_login);
        ckPwd = findViewById(R.id.ck_pwd);
        tvLogin.setOnClickListener(this);

        // The listener is attached before the stored server_setting state is applied on the next
        // line.
        swServerSetting = findViewById(R.id.switch_server_setting);
        swServerSetting.setOnCheckedChangeListener(mSwitchCheckedChangeListener);
        swServerSetting.setChecked(SPUtils.getInstance().getBoolean("server_setting", false));
    }


    /**
     * A toggle of the server switch persists server_setting and relaunches the whole app, so the
     * new value is read again from a fresh start.
     */
    private final CompoundButton.OnCheckedChangeListener mSwitchCheckedChangeListener = new OnSimpleCheckedChangeListener() {
        @Override
        public void onUserCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            super.onUserCheckedChanged(buttonView, isChecked);
            if (buttonView == swServerSetting) {
                SPUtils.getInstance().put("server_setting", isChecked);
                AppUtils.relaunchApp();
            }
        }
    };

    @Override
    public void onClick(View v) {

        // Only the login button is registered with this listener, so other ids are ignored.
        if (v.getId() == R.id.tv_login) {
            login(etAccount.getText().toString(), etPwd.getText().toString());
        }
    }

    /**
     *  * 初始化access_token：用于后续接口调用  *
     */
    private void getAccessToken() {
        // APIService.init is called before each request in this class: here, in login and in
        // getCmSetting.
        APIService.getInstance().init();
        APIService.getInstance().initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                // A null token result ends the callback without any message.
                if (result == null) {
                    return;
                }
                String accessToken = result.getAccessToken();
            }

            @Override
            public void onError(final FaceException error) {
                if (error == null) {
                    return;
                }
                // Errors appear as a short toast in the form code:message.
                ToastUtils.showShort(error.getErrorCode() + ":" + error.getErrorMessage());
            }
        }, "YOUR_API_KEY", "YOUR_SECRET_KEY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    /**
     * 登录
     */
    private void login(String username, String pwd) {


        // TextUtils.isEmpty only rejects null or zero length, so input made of spaces passes both
        // checks.
        if (TextUtils.isEmpty(username)) {
            ToastUtils.showShort("账号不能为空");
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showShort("密码不能为空");
            return;
        }

        // The dialog opened here is closed by login's failure branches or by getCmSetting's
        // callbacks; the success branch leaves it open for the second request.
        GlobalDialogManager.getInstance().show2(mActivity, "正在登录，请稍后...");
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("username", username);
        builder.add("password", pwd);

        APIService.getInstance().login(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    // 获取 ResultBean对象
                    LoginResultBean loginResultBean = HttpUtil.getInstance().initGosn(LoginResultBean.DataBean.class).fromJson(result, LoginResultBean.class);
                    // Only code 200 continues to the settings request; other codes are turned into
                    // text by UserUtil.getErrorString.
                    if (loginResultBean.code == 200) {
                        // 登录成功
                        getCmSetting(loginResultBean, username, pwd);
                    } else {
                        ToastUtils.showShort("登录失败" + UserUtil.getErrorString(loginResultBean.code));
                        GlobalDialogManager.getInstance().dismiss2();
                    }
                } else {
                    ToastUtils.showShort("登录失败");
                    GlobalDialogManager.getInstance().dismiss2();
                }

            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                ToastUtils.showShort("登录失败" + error.getMessage());
            }

        });
    }

    /**
     * 登陆成功后的到的接口
     *
     * @param loginResultBean
     */
    private void getCmSetting(LoginResultBean loginResultBean, String username, String pwd) {
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        // The outlet appid and session token from the login response form the settings request
        // body.
        builder.add("appid", loginResultBean.data.outlet.appid);
        builder.add("token", loginResultBean.data.token);

        APIService.getInstance().getCmSetting(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                // The dialog is dismissed first, so every outcome of the settings request closes
                // it.
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    // 获取 ResultBean对象
                    CmSettingResultBean resultBean = HttpUtil.getInstance().initGosn(CmSettingResultBean.DataBean.class).fromJson(result, CmSettingResultBean.class);
                    if (resultBean.code == 200) {
                        // Success needs both code 200 and data.resultCode equal to "success",
                        // ignoring case; otherwise data.resultMsg is shown.
                        if (StringUtils.equalsIgnoreCase(resultBean.data.resultCode, "success")) {
                            // 接口成功,接口成功
                            String timeLogin = TimeUtils.millis2String(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
                            String existEmployeeId = SPUtils.getInstance().getString("employee_id", "");
                            // login_time is written in every branch, and employee_id only when
                            // none is stored or it differs. Example: stored "" or "A" with new "B"
                            // writes "B"; stored "B" with new "B" only refreshes the time.
                            if (StringUtils.isEmpty(existEmployeeId)) {
                                SPUtils.getInstance().put("employee_id", loginResultBean.data.employee.employeeId);
                                SPUtils.getInstance().put("login_time", timeLogin);
                            } else {
                                if (!StringUtils.equals(existEmployeeId, loginResultBean.data.employee.employeeId)) { // 新员工
                                    SPUtils.getInstance().put("employee_id", loginResultBean.data.employee.employeeId);
                                    SPUtils.getInstance().put("login_time", timeLogin);
                                } else { // 老员工
                                    SPUtils.getInstance().put("login_time", timeLogin);
                                }
                            }
                            UserUtil.saveCmSetting(resultBean);
                            UserUtil.saveUser(loginResultBean);
                            // 保存用户密码
                            if (ckPwd.isChecked()) {
                                SPUtils.getInstance().put("account", username);
                                SPUtils.getInstance().put("pwd", pwd);
                                SPUtils.getInstance().put("ck", ckPwd.isChecked());
                            } else {
                                SPUtils.getInstance().remove("pwd");
                            }
                            if (APP_TYPE == 0) {
                                Intent intent = new Intent(mActivity, MainActivity.class);
                                // The consume_name preference is read after UserUtil.saveCmSetting
                                // has run and is passed on as an intent extra.
                                intent.putExtra("consume_name", SPUtils.getInstance().getString("consume_name"));
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(mActivity, MainBindActivity.class);
                                startActivity(intent);
                            }
                            // Finishing removes the login screen, so back from the main screen
                            // does not return here.
                            finish();
                        } else {
                            ToastUtils.showShort("登录失败" + resultBean.data.resultMsg);
                        }
                    } else {
                        // 登录失败
                        ToastUtils.showShort("登录失败" + UserUtil.getErrorString(resultBean.code));
                    }
                } else {
                    ToastUtils.showShort("登录失败");
                }
            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                // Settings request errors show a fixed failure toast without the exception
                // message.
                ToastUtils.showShort("登录失败");
            }
        });
    }
}
