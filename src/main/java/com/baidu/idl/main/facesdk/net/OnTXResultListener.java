/*
 * Same result callback shape, except that failures arrive as any Exception.
 */
package com.baidu.idl.main.facesdk.net;

public interface OnTXResultListener<T> {

    void onResult(T result);

    void onError(Exception e);
}
