package com.baidu.idl.main.facesdk.utils;

/**
 * 十六进制字符串工具类
 */
public class HexUtil {

    /**
     * Reverses the byte order of a hex string, two characters per byte: "0A1B2C3D" gives
     * "3D2C1B0A". An odd length is first padded with a leading '0'.
     */
    public static String reverseHex(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        StringBuilder sb = new StringBuilder(hex.length());
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
