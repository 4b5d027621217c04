/*
 * Singleton that builds a ConsoleConfig from stored preferences on each getConfig call.
 */
package com.baidu.idl.main.facesdk.net.manager;

import android.content.Context;

import com.baidu.idl.main.facesdk.net.model.ConsoleConfig;
import com.baidu.idl.main.facesdk.net.utils.SharedPreferencesUtil;

/**
 * 控制台配置管理：配置项保存在 SharedPreferencesUtil 的配置文件中
 */
public class ConsoleConfigManager {

    /**
     * volatile, together with the double check in getInstance, means threads racing on the first
     * call still share one instance.
     */
    private static volatile ConsoleConfigManager instance;
    private final Context context;

    private ConsoleConfigManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static ConsoleConfigManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConsoleConfigManager.class) {
                if (instance == null) {
                    instance = new ConsoleConfigManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Read each time, so a value stored later is picked up. A missing plan_id reads as "".
     */
    public ConsoleConfig getConfig() {
        ConsoleConfig config = new ConsoleConfig();
        config.setPlanId((String) SharedPreferencesUtil.getData(context, "plan_id", ""));
        return config;
    }
}
