/*
 * Supplies a request's parameters as plain values, files, or one JSON body.
 */
package com.baidu.idl.main.facesdk.net.model;

import java.io.File;
import java.util.Map;

public interface RequestParams {
    Map<String, Object> getStringParams();
    Map<String, File> getFileParams();
    String getJsonParams();
}
