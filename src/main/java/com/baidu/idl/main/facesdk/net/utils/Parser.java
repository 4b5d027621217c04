/*
 * Contract for turning a reply body into a typed result, failing with FaceException.
 */
package com.baidu.idl.main.facesdk.net.utils;

import com.baidu.idl.main.facesdk.net.exception.FaceException;

/**
 * 数据解析标准接口
 */
public interface Parser<T> {

    T parse(String json) throws FaceException;
}
