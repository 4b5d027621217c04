/*
 * Fetches a JSON version config asynchronously with OkHttp from the address returned by
 * APIService.serverUrl. It strips the body through CRCUtils.stringRemoveN, parses it into an
 * AppVersionBean with the Gson instance from HttpUtil, and hands the bean to the callback. Network
 * failures are only printed, and unsuccessful responses are closed without calling back.
 */
package com.baidu.idl.main.facesdk.updateversion;

import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.AppVersionBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.utils.CRCUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppVersionService {

    private final AppVersionServiceCallback appVersionServiceeCallback;

    public AppVersionService(AppVersionServiceCallback callback) {
        appVersionServiceeCallback = callback;
    }

    public void getVersion() {
        // A new client is built on every call to getVersion.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(APIService.serverUrl("https://download.example/app/config.json"))
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败时打印错误信息
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so the response
                    // needs no further close on this path.
                    String body = response.body().string();
                    String json = CRCUtils.stringRemoveN(body);
                    AppVersionBean appVersionBean = HttpUtil.getInstance().initGosn(AppVersionBean.class).fromJson(json, AppVersionBean.class);

                    if (appVersionServiceeCallback != null){
                        // Runs on OkHttp's background thread, not the main thread, so any UI work
                        // must be posted by the receiver.
                        appVersionServiceeCallback.onDataReceived(appVersionBean);
                    }

                } else {
                    response.close();
                }
            }
        });
    }

    public interface AppVersionServiceCallback {
        void onDataReceived(AppVersionBean appVersionBean);
    }
}
