/*
 * Sends the face-service HTTP calls through two stacks: an OkHttp client built by init, used for
 * token fetches and form posts, and a new HttpsClient per call for JSON or form-encoded posts.
 * Every request runs asynchronously, and each listener callback is posted to the main looper
 * through handler. Because of that, init must run before any method here. Token replies pass
 * through a Parser, and the token is stored in APIService before the listener hears of it. Errors
 * reach OnResultListener as a FaceException with a numeric code, and reach OnTXResultListener as a
 * plain Exception, often with a message chosen by unifiedError.
 */
package com.baidu.idl.main.facesdk.net.utils;

import android.content.Context;
import android.net.ParseException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.idl.face.api.utils.HttpsClient;
import com.baidu.idl.main.facesdk.net.OnResultListener;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.event.TokenExpiredEvent;
import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.AccessToken;
import com.baidu.idl.main.facesdk.net.model.VerifyToken;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.safframework.http.interceptor.AndroidLoggingInterceptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具类
 */
public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();
    private Context context;
    /**
     * Built by init and cleared by release; doCall rebuilds it through the shared instance when it
     * is null.
     */
    private OkHttpClient client;
    /**
     * Bound to the main looper in init, so every listener call posted through it runs on the UI
     * thread.
     */
    private Handler handler;

    /**
     * Volatile so that double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile HttpUtil instance;

    private HttpUtil() {
    }

    public HttpUtil(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the shared instance under a class lock; its client stays null until init is
     * called on it.
     */
    public static HttpUtil getInstance() {
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) {
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Sets a 30 s write, 20 s read and 15 s connect timeout, then adds a header interceptor
     * followed by a logging interceptor.
     */
    public void init() {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
        okBuilder.readTimeout(20000L, TimeUnit.MILLISECONDS);
        okBuilder.connectTimeout(15000L, TimeUnit.MILLISECONDS);

        // 添加统一的请求头拦截器
        okBuilder.addInterceptor(chain -> {
            Request request = chain.request();
            Request newRequest = request.newBuilder()
                    .header("User-Agent", String.format("LLM_CM_FACE/%s(Android) ",
                            SPUtils.getInstance().getString("version_name", "1.0.0.0")))
                    .build();
            return chain.proceed(newRequest);
        }).build();

        // 添加日志拦截器
        okBuilder.addInterceptor(AndroidLoggingInterceptor.build(true, false));

        client = okBuilder.build();
        // Created after the client, so a listener post can only happen once both exist.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts requestBody to url and parses the reply with AccessTokenParser. A transport failure
     * gives code 10000, and any empty or unparsable reply gives code 110.
     */
    public void getAccessToken(final OnResultListener<AccessToken> listener, String url, String requestBody) {
        final Parser<AccessToken> parser = new AccessTokenParser();
        // The caller's string is sent unchanged with a text/html media type.
        RequestBody body = RequestBody.create(MediaType.parse("text/html"), requestBody);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                throwError(listener, 10000, "network request error");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || response.body() == null || TextUtils.isEmpty(response.toString())) {
                    throwError(listener, 110, "token is parse error, please rerequest token");
                    return;
                }
                try {
                    // The body stream can be read only once, so it is read here and passed
                    // straight to the parser.
                    AccessToken accessToken = parser.parse(response.body().string());
                    if (accessToken == null) {
                        throwError(listener, 110, "token is parse error, please rerequest token");
                    } else {
                        // The token is stored before the main-thread post, so APIService already
                        // holds it when onResult runs.
                        APIService.getInstance().setAccessToken(accessToken.getAccessToken());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(accessToken);
                            }
                        });

                    }
                } catch (FaceException e) {
                    e.printStackTrace();
                    throwError(listener, 110, "token is parse error, please rerequest token");
                }
            }
        });
    }

    /**
     * Sends params as a JSON body and parses the reply with VerifyTokenParser, using the same
     * error codes as getAccessToken: 10000 for a failed request, 110 for a null or unparsable
     * reply.
     */
    public <T> void getVerifyToken(final OnResultListener<VerifyToken> listener, String url, Map<String, Object> params) {
        final HttpsClient httpsClient = new HttpsClient();
        HttpsClient.RequestBody body = new HttpsClient.RequestBody();
        // JsonHelper turns the whole params map into one JSON string, which becomes the request
        // body.
        String toJSON = JsonHelper.toJSON(params);
        body.setBody(toJSON);

        HttpsClient.RequestInfo req = new HttpsClient.RequestInfo(url, body);
        req.setHeader("Content-Type", "application/json;charset=utf-8");
        req.build();

        final Parser<VerifyToken> parser = new VerifyTokenParser();
        httpsClient.newCall(req).enqueue(new HttpsClient.Callback() {

            @Override
            public void onFailure(final Throwable e) {
                e.printStackTrace();
                throwError(listener, 10000, "network request error");
            }

            @Override
            public void onResponse(final String resultStr) {
                if (resultStr == null) {
                    throwError(listener, 110, "token is parse error, please rerequest token");
                    return;
                }
                try {
                    VerifyToken verifyToken = parser.parse(resultStr);
                    if (verifyToken == null) {
                        throwError(listener, 110, "token is parse error, please rerequest token");
                    } else {
                        // As with the access token, APIService is updated before the listener is
                        // posted.
                        APIService.getInstance().setVerifyToken(verifyToken.getVerifyToken());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(verifyToken);
                            }
                        });

                    }
                } catch (FaceException e) {
                    e.printStackTrace();
                    throwError(listener, 110, "token is parse error, please rerequest token");
                }

            }
        });
    }

    /**
     * A failure reaches onError as a FaceException with code -1 and the throwable's message; a
     * null reply is dropped.
     */
    public <T> void recognizeSubmit(final OnResultListener<String> listener, String url, Map<String, Object> params) {
        // A new HttpsClient is made for each call, so nothing is shared between requests except
        // handler.
        final HttpsClient httpsClient = new HttpsClient();
        HttpsClient.RequestBody body = new HttpsClient.RequestBody();
        String toJSON = JsonHelper.toJSON(params);
        body.setBody(toJSON);

        HttpsClient.RequestInfo req = new HttpsClient.RequestInfo(url, body);
        req.setHeader("Content-Type", "application/json;charset=utf-8");
        req.build();

        httpsClient.newCall(req).enqueue(new HttpsClient.Callback() {
            @Override
            public void onFailure(final Throwable e) {
                e.printStackTrace();
                throwError(listener, -1, e.getMessage());
            }

            @Override
            public void onResponse(final String resultStr) {
                if (resultStr != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(resultStr);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same delivery rule as recognizeSubmit: a failure reaches onError, a null reply is dropped.
     */
    public <T> void imageMatch(final OnResultListener<String> listener, String url, Map<String, Object> params) {
        final HttpsClient httpsClient = new HttpsClient();
        HttpsClient.RequestBody body = new HttpsClient.RequestBody();
        String toJSON = JsonHelper.toJSON(params);
        body.setBody(toJSON);
        HttpsClient.RequestInfo req = new HttpsClient.RequestInfo(url, body);
        req.setHeader("Content-Type", "application/json;charset=utf-8");
        req.build();

        httpsClient.newCall(req).enqueue(new HttpsClient.Callback() {
            @Override
            public void onFailure(final Throwable e) {
                e.printStackTrace();
                throwError(listener, -1, e.getMessage());
            }
            @Override
            public void onResponse(final String resultStr) {
                if (resultStr != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(resultStr);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same delivery rule as recognizeSubmit.
     */
    public <T> void addFace(final OnResultListener<String> listener, String url, Map<String, Object> params) {
        final HttpsClient httpsClient = new HttpsClient();
        HttpsClient.RequestBody body = new HttpsClient.RequestBody();
        String toJSON = JsonHelper.toJSON(params);
        body.setBody(toJSON);
        HttpsClient.RequestInfo req = new HttpsClient.RequestInfo(url, body);
        req.setHeader("Content-Type", "application/json;charset=utf-8");
        req.build();
        httpsClient.newCall(req).enqueue(new HttpsClient.Callback() {

            @Override
            public void onFailure(final Throwable e) {
                e.printStackTrace();
                throwError(listener, -1, e.getMessage());
            }

            @Override
            public void onResponse(final String resultStr) {
                if (resultStr != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(resultStr);
                        }
                    });
                }
            }
        });
    }

    /**
     * Like the methods above, a failure reaches onError as a FaceException with code -1 and the
     * throwable's message.
     */
    public <T> void searchFace(final OnResultListener<String> listener, String url, Map<String, Object> params) {
        final HttpsClient httpsClient = new HttpsClient();
        HttpsClient.RequestBody body = new HttpsClient.RequestBody();
        String toJSON = JsonHelper.toJSON(params);
        body.setBody(toJSON);
        HttpsClient.RequestInfo req = new HttpsClient.RequestInfo(url, body);
        req.setHeader("Content-Type", "application/json;charset=utf-8");
        req.build();
        httpsClient.newCall(req).enqueue(new HttpsClient.Callback() {
            @Override
            public void onFailure(final Throwable e) {
                e.printStackTrace();
                // The FaceException is built on the callback thread, and only its delivery moves
                // to the main thread.
                final FaceException error = new FaceException(-1, e.getMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }
            @Override
            public void onResponse(final String resultStr) {
                if (resultStr != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(resultStr);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends params as a URL-encoded form instead of JSON. Each value must be a String, because it
     * is cast before encoding. For example, {a: "1 2", b: "x"} becomes "a=1+2&b=x", with pairs in
     * the map's iteration order.
     */
    public <T> void charging(final OnResultListener<String> listener, String url, Map<String, Object> params) {
        final HttpsClient httpsClient = new HttpsClient();
        HttpsClient.RequestBody body = new HttpsClient.RequestBody();
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // An ampersand goes before every pair except the first, so the body never starts or
            // ends with a separator.
            if (postData.length() != 0) postData.append('&');
            try {
                postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                postData.append('=');
                String value = (String) entry.getValue();
                postData.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the pair may be left half-written, for example "key=" without
                // a value, and the loop moves on to the next entry.
                e.printStackTrace();
            }
        }
        body.setBody(postData.toString());
        HttpsClient.RequestInfo req = new HttpsClient.RequestInfo(url, body);
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
        req.setHeader("Content-Type", "application/form-data");
        req.build();

        httpsClient.newCall(req).enqueue(new HttpsClient.Callback() {

            @Override
            public void onFailure(final Throwable e) {
                e.printStackTrace();
                throwError(listener, -1, e.getMessage());
            }

            @Override
            public void onResponse(final String resultStr) { 
                if (resultStr != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() { 
                            listener.onResult(resultStr);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts a form with the OkHttp client and reports to an OnTXResultListener, which takes plain
     * Exceptions rather than coded FaceExceptions. Replies carrying code 101 or 403 raise a
     * TokenExpiredEvent on the EventBus instead of calling the listener.
     */
    public <T> void doCall(final OnTXResultListener<String> listener, String url, FormBody.Builder formBuilder) {
        // When the client is missing, the shared instance is released and re-initialised, and then
        // this instance's client is checked again. If it is still null, the listener gets "okhttp
        // inner error" and nothing is sent.
        if (client == null) {
            HttpUtil.getInstance().release();
            HttpUtil.getInstance().init();
            if (client == null) {
                throwTXError(listener, -999, "okhttp inner error");
                return;
            }
        }

        FormBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(unifiedError(e));
                    }
                });

            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read once into a final string so that the posted Runnable can
                    // hand it to the listener after this callback returns.
                    final String responseData = response.body().string();
                    int code = 0;
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        // A missing code reads as 0, and the reply is passed to the listener. A
                        // body that is not a JSON object goes to onError as a parse error.
                        code = jsonObject.optInt("code");
                    } catch (JSONException e) {
                        throwTXError(listener, 110, unifiedError(e).getMessage());
                        return;
                    }
                    // For these two codes the listener gets neither onResult nor onError;
                    // subscribers to TokenExpiredEvent handle it.
                    if (code == 101 || code == 403) {
                        EventBus.getDefault().post(new TokenExpiredEvent());
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(responseData);
                            }
                        });
                    }
                } else {
                    // For a non-2xx status, the response is closed and the listener gets an
                    // Exception holding the HTTP status message, not a unifiedError message.
                    System.out.println("请求失败，状态码：" + response.code());
                    response.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new Exception(response.message()));
                        }
                    });
                }
            }
        });
    }

    // 抛出异常，参数为接口 code msg
    private void throwError(final OnResultListener listener, int errorCode, String msg) {
        // The exception is built on the calling thread and delivered through handler, so onError
        // always runs on the main thread.
        final FaceException error = new FaceException(errorCode, msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    // 抛出异常，参数为接口 code msg
    private void throwTXError(final OnTXResultListener listener, int errorCode, String msg) {
        // The Exception carries only msg.
        final Exception error = new Exception(msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Drops the client and handler. After this, init must run again before any method that posts
     * through handler or uses client.
     */
    public void release() {
        client = null;
        handler = null;
    }

    /**
     * 统一异常处理
     */
    public static Exception unifiedError(Throwable e) {
        if (e instanceof UnknownHostException) {
            if (!NetworkUtils.isConnected()) {
                return new Exception("网络未连接！", e.getCause());
            } else {
                return new Exception("服务器开小差,请稍后重试！", e.getCause());
            }
        } else if (e instanceof SocketTimeoutException
                || e instanceof SocketException) {
            return new Exception("网络连接超时，请检查您的网络状态！", e.getCause());
        } else if (e instanceof JsonSyntaxException
                || e instanceof JSONException
                || e instanceof ParseException) {
            return new Exception("数据解析异常!", e.getCause());
        }
        return new Exception("未知错误！", e.getCause());
    }

    /**
     * Builds a Gson whose adapter covers clazz and its subclasses. A JSON object is parsed by a
     * plain Gson with default rules. Any other element, such as an array or a string, yields a
     * fresh instance made by clazz's no-argument constructor, or null if that constructor cannot
     * be used.
     */
    public <T> Gson initGosn(Class<T> clazz) {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(clazz, new JsonDeserializer<T>() {
                    @Override
                    public T deserialize(JsonElement json, Type typeOfT,
                                         JsonDeserializationContext context)
                            throws JsonParseException {

                        T result = null;
                        if (json.isJsonObject()) {
                            // A new Gson without this adapter is used here, so parsing the object
                            // does not call back into this deserializer.
                            result = new Gson().fromJson(json, typeOfT);
                        } else {
                            try {
                                result = clazz.newInstance();
                            } catch (InstantiationException | IllegalAccessException e) {
                                e.printStackTrace();
                                result = null;
                            }
                        }
                        return result;
                    }
                })
                .create();
    }
}
