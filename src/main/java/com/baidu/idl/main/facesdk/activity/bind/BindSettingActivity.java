package com.baidu.idl.main.facesdk.activity.bind;

import com.baidu.idl.main.facesdk.activity.gate.MySettingActivity;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;

import java.util.List;

/**
 * The tray-binding app's settings menu: MySettingActivity's screen and dispatch with the bind app's
 * entries.
 */
public class BindSettingActivity extends MySettingActivity {

    @Override
    protected List<String> getFunList(boolean isLock) {
        return UserUtil.getBindFunList();
    }
}
