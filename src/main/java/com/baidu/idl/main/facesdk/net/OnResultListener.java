/*
 * Generic callback that receives either a typed result or a FaceException on failure.
 */
package com.baidu.idl.main.facesdk.net;

import com.baidu.idl.main.facesdk.net.exception.FaceException;

/**
 * 结果接口定义OnResultListener<>
 */

public interface OnResultListener<T> {

    void onResult(T result);

    void onError(FaceException error);

}
