/*
 * Logs the connection type each time the system broadcasts a connectivity change. The constructor
 * registers the receiver on the given context at once, and unregisterReceiver must later be called
 * on the same instance. The receiver works out NONE, WIFI or GPRS from the active network.
 */
package com.baidu.idl.main.facesdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.baidu.idl.main.facesdk.net.network.NetWorkState;

/**
 * 网络状态监听：注册网络变化广播，记录网络类型的变化
 */
public class NetWorkCheckUtils {

    private static final String TAG = NetWorkCheckUtils.class.getSimpleName();
    private final Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only logs; nothing else is told of the change.
            Log.i(TAG, "network state: " + getNetWorkState(context));
        }
    };

    /**
     * Registers at once; call unregisterReceiver when the owner is destroyed.
     */
    public NetWorkCheckUtils(Context context) {
        this.context = context;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterReceiver() {
        // A second call throws IllegalArgumentException, because the receiver is no longer
        // registered.
        context.unregisterReceiver(receiver);
    }

    private static NetWorkState getNetWorkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both end as NONE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetWorkState.NONE;
        }
        // Every connected type other than Wi-Fi, such as Ethernet, is reported as GPRS.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetWorkState.WIFI : NetWorkState.GPRS;
    }
}
