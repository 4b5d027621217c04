/*
 * Enumerates three network connection kinds: WIFI, GPRS and NONE.
 */
package com.baidu.idl.main.facesdk.net.network;

public enum NetWorkState {
    WIFI,
    GPRS,
    NONE
}
