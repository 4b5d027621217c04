// Stand-in for the Baidu face SDK's model settings (com.baidu.idl.main.facesdk.model.BDFaceSDKConfig).
// The stand-in loads no models, so there is nothing to set.
package com.baidu.idl.main.facesdk.model;

public class BDFaceSDKConfig {
}
