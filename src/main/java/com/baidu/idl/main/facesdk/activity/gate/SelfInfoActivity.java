/*
 * Device-information screen. initView fills labels from the device serial, app version, the stored
 * user's outlet and employee, the current network type and the API base URL. It also pre-renders
 * the serial as a 500×500 QR bitmap, which a popup shows when the QR image is tapped. Version
 * checks go through an AppVersionService created in onCreate: tapping the download row asks it for
 * the server version, and its callback hands the result to UpdateAppUtil for a forced update. The
 * stored app_type decides which main screen the back label opens.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.idl.main.facesdk.activity.bind.MainBindActivity;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.AppVersionBean;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.updateversion.AppVersionService;
import com.baidu.idl.main.facesdk.updateversion.UpdateAppUtil;
import com.baidu.idl.main.facesdk.utils.SoftHideKeyBoardUtil;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * 设备信息
 */
public class SelfInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SelfInfoActivity.class.getSimpleName();
    private Bitmap bitmap;
    private ImageView ivBack;
    private TextView tvBack;
    private ImageView ivQrcode;
    private RelativeLayout rlVersion;
    private RelativeLayout rlVersionDownload;
    private TextView tvSn;
    private TextView tvVersion;
    private TextView tvMrchantId;
    private TextView tvMrchantName;
    private TextView tvCashierName;
    private TextView tvNetInfo;
    private TextView tvServerAddress;
    private TextView tvServicePhone;
    /**
     * Read from storage in onCreate. 0 sends the back label to MainActivity; any other value sends
     * it to MainBindActivity.
     */
    private int APP_TYPE = 0;
    /**
     * Created in onCreate; getAppInfo depends on it already existing when the download row is
     * tapped.
     */
    private AppVersionService appVersionService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP_TYPE = SPUtils.getInstance().getInt("app_type", 0);
        setContentView(R.layout.activity_self_info);
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.yellow)
                .init();
        mActivity = this;
        initView();
        createAppVersionService();

        SoftHideKeyBoardUtil.assistActivity(this);
    }

    private void initView() {
        ivBack = findViewById(R.id.iv_back);
        tvBack = findViewById(R.id.tv_back);
        ivQrcode = findViewById(R.id.iv_qrcode);
        rlVersion = findViewById(R.id.rl_version);
        rlVersionDownload = findViewById(R.id.rl_version_download);
        tvSn = findViewById(R.id.tv_sn);
        tvVersion = findViewById(R.id.tv_version);
        tvMrchantId = findViewById(R.id.tv_merchant_id);
        tvMrchantName = findViewById(R.id.tv_merchant_name);
        tvCashierName = findViewById(R.id.tv_cashier_name);
        tvNetInfo = findViewById(R.id.tv_net_info);
        tvServerAddress = findViewById(R.id.tv_server_address);
        tvServicePhone = findViewById(R.id.tv_service_phone);
        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        ivQrcode.setOnClickListener(this);
        rlVersion.setOnClickListener(this);
        rlVersionDownload.setOnClickListener(this);

        // getDeviceSN reads Build again on each call, and is called here and for the QR bitmap.
        tvSn.setText(getDeviceSN());
        tvVersion.setText(AppUtils.getAppVersionName() + "(版本记录)");
        tvMrchantId.setText(UserUtil.getUser().data.outlet.appid);
        tvMrchantName.setText(UserUtil.getUser().data.outlet.outletName);
        tvCashierName.setText(UserUtil.getUser().data.employee.employeeName);
        tvNetInfo.setText(getNetTypeName());
        tvServerAddress.setText(APIService.getInstance().getBaseUrl());
        tvServicePhone.setText("4000-123-456");

        // Rendered once per screen. If encoding fails this stays null, and the popup then shows no
        // image.
        bitmap = encodeAsBitmap(getDeviceSN(), 500, 500);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.iv_qrcode) {
            // dismissOnTouchOutside(false) leaves the popup's cancel icon as the way to close it.
            CustomPopup customPopup = new CustomPopup(mActivity, bitmap);
            new XPopup.Builder(mActivity)
                    .dismissOnTouchOutside(false)
                    .asCustom(customPopup)
                    .show();
        } else if (v.getId() == R.id.rl_version) {
            Intent intent = new Intent(mActivity, VersionListActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.rl_version_download) {
            getAppInfo();
        } else if (v.getId() == R.id.tv_back) {
            Intent intent = new Intent(mActivity, APP_TYPE == 0 ? MainActivity.class
                    : MainBindActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs only on ACTION_DOWN, against the view that held focus before this touch. super is
        // always called, so the touch still reaches the views.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                KeyboardUtils.hideSoftInput(v);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断点击的是否是EditText以外的区域
     *
     * @param v     EditText
     * @param event 点击位置
     * @return true 不是EditText上，false 是EditText上
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // A null or non-EditText focus returns false, so the keyboard is left alone.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Compares the field's window position with the touch point, with exclusive bounds.
            // For a field at left 100 and width 200, x in (100, 300) keeps the keyboard, while
            // exactly 300 hides it.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public String getDeviceSN() {
        // From API 26, Build.getSerial needs phone-state permission. Without it the
        // SecurityException is caught and "unknown" is returned. Older levels read the
        // Build.SERIAL field directly.
        String serial = "unknown";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        } else {
            serial = Build.SERIAL;
        }
        return serial;
    }

    public Bitmap encodeAsBitmap(String contents, int dimx, int dimy) {
        Bitmap bitmap = null;
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Width and height are read back from the matrix rather than taken from dimx and dimy,
            // so the pixel array always matches what the writer returned.
            BitMatrix matrix = writer.encode(contents, BarcodeFormat.QR_CODE, dimx, dimy);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Row-major indexing. With width 500, module (3, 2) lands at index 2*500+3 = 1003,
                // dark modules become opaque black and the rest opaque white.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width, because each row was packed without padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 获取网络类型 4G 5G
     */
    public String getNetTypeName() {
        // Each check queries the current type again and compares enum names, with ethernet tested
        // first. Any type not listed falls through to an empty string.
        if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_ETHERNET.name())) {
            return "以太网";
        }
        if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_WIFI.name())) {
            return "WIFI";
        } else if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_5G.name())) {
            return "5G";
        } else if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_4G.name())) {
            return "4G";
        } else if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_3G.name())) {
            return "3G";
        } else if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_2G.name())) {
            return "2G";
        } else if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_UNKNOWN.name())) {
            return "未知网络";
        } else if (StringUtils.equals(NetworkUtils.getNetworkType().name(), NetworkUtils.NetworkType.NETWORK_NO.name())) {
            return "无网络";
        }
        return "";
    }

    public void createAppVersionService() {
        // The version result arrives through this callback rather than as a return value of
        // getVersion, and is passed straight to updateApp.
        appVersionService = new AppVersionService(new AppVersionService.AppVersionServiceCallback() {
            @Override
            public void onDataReceived(AppVersionBean appVersionBean) {
                updateApp(appVersionBean);
            }
        });
    }

    public void getAppInfo() {
        appVersionService.getVersion();
    }

    public void updateApp(AppVersionBean appVersionBean) {
        // Compares the server's versionCode with the installed one, uses the server's url as the
        // apk path, and marks the update as forced.
        UpdateAppUtil.from(this)
                .checkBy(UpdateAppUtil.CHECK_BY_VERSION_CODE) //更新检测方式
                .serverVersionCode(appVersionBean.versionCode)
                .serverVersionName(appVersionBean.versionName)
                .apkPath(appVersionBean.url) //新版apk下载路径
                .isForce(true) //强制更新
                .update();
    }

    /**
     * Static nested class, so it holds no reference to the activity; the bitmap is passed in
     * through the constructor.
     */
    public static class CustomPopup extends CenterPopupView {
        private Bitmap mBitmap;

        public CustomPopup(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.dialog_qrcode;
        }

        @Override
        protected void onCreate() {
            super.onCreate();
            // The cancel icon is the popup's only close control, because the caller turns off
            // dismissal on outside touch.
            findViewById(R.id.iv_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
            ImageView ivDialogQrcode = findViewById(R.id.iv_dialog_qrcode);
            ivDialogQrcode.setImageBitmap(mBitmap);
        }
    }

}
