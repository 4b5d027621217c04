package com.tormelia.baiduface;

import android.app.Application;

import com.baidu.idl.main.facesdk.constant.Constant;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

/**
 * Application: initialises utilcode and stores the build's face mode, version name and
 * application id, which the screens and the request headers read back from SPUtils.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        // mode_num is fixed by the build (no screen writes it), so it is stored on every start.
        SPUtils.getInstance().put(Constant.KEY_MODE_NUM, BuildConfig.APP_NUM);
        SPUtils.getInstance().put(Constant.KEY_VERSION_NAME, BuildConfig.VERSION_NAME);
        SPUtils.getInstance().put(Constant.KEY_APPLICATION_ID, BuildConfig.APPLICATION_ID);
    }
}
