/*
 * Single-method callback that hands one result of type T onward.
 */
package com.baidu.idl.main.facesdk.net.utils;

public interface SimpleCallBack<T> {
    void onResult(T t);
}
