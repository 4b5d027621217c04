package com.baidu.idl.main.facesdk.net.model;

// 配置信息
public class Config {
    // 授权密钥名称
    public final static String KEY_NAME = "idl-key.face-android";
    // 当前使用的授权文件名称
    public final static String LICENSE_NAME = "idl-license.face-android";
    // 授权key
    public final static String LICENSE_KEY = "facerecognition1-face-android";

}
