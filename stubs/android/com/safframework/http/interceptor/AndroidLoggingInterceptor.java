// Stand-in for com.safframework's AndroidLoggingInterceptor: hands on to okhttp's HttpLoggingInterceptor,
// logging to logcat.
package com.safframework.http.interceptor;

import android.util.Log;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

public class AndroidLoggingInterceptor {

    /** enabled false logs nothing; headersOnly true leaves the bodies out. */
    public static Interceptor build(boolean enabled, boolean headersOnly) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Log.d("OkHttp", message));
        interceptor.setLevel(!enabled ? HttpLoggingInterceptor.Level.NONE : headersOnly
                ? HttpLoggingInterceptor.Level.HEADERS : HttpLoggingInterceptor.Level.BODY);
        return interceptor;
    }
}
