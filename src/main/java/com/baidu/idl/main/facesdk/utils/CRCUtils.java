/*
 * Static helpers for hex-encoded data: they normalise hex text, compute a CRC16 checksum over hex
 * bytes, strip line breaks and decode hex or UTF-8 byte characters into strings. getCRC passes its
 * input through formatHex first, so whitespace in it is ignored.
 */
package com.baidu.idl.main.facesdk.utils;

import java.util.ArrayList;
import java.util.List;

public class CRCUtils {

    public static String formatHex(String data) {
        String hex = data.replaceAll("\\s", ""); //去除空白字符 用空串代替
        int length = hex.length();
        // An odd digit count returns null, because the digits must pair into bytes.
        if (length % 2 != 0) {
            return null;
        }
        length /= 2;
        List<Integer> nums = new ArrayList<Integer>();
        int j = 0;
        for (int i = 0; i < length; i++) {
            // Each pair is parsed as one byte, so "0a" becomes 10; non-hex characters throw
            // NumberFormatException.
            nums.add(Integer.parseInt(hex.substring(j, j+2), 16));
            j += 2;
        }
        StringBuilder info = new StringBuilder();
        for (Integer n : nums) {
            // Re-emits each byte as two uppercase digits, so "0a ff" comes out as "0AFF".
            info.append(String.format("%02X", n));
        }
        return info.toString();
    }

    public static String stringRemoveR(String data) {
        return data.replaceAll("\r", "");
    }

    public static String stringRemoveN(String data) {
        return data.replaceAll("\n", "");
    }

    // CRC16（反射多项式 0x8408，初值 0xEEEE），结果低字节在前
    public static String getCRC(String data) {
        data = formatHex(data);
        int CRC = 0x0000eeee;
        int POLYNOMIAL = 0x00008408;
        int i, j;
        for (i = 0; i < data.length() / 2; i++) {
            // XORs the next byte into the low eight bits of the running CRC.
            CRC ^= Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16) & 0x000000ff;
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) != 0) {
                    // When the bit shifted out is 1, the reflected polynomial is XORed in. The
                    // value starts within 16 bits and only shifts right, so it never exceeds 16
                    // bits.
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;
                } else CRC >>= 1;
            }
        }
        String string = Integer.toHexString(CRC).toUpperCase();
        // Left-pad to four digits before swapping the bytes.
        if (string.length() != 4) {
            StringBuilder stringBuilder = new StringBuilder("0000");
            // Example: CRC 0x1A gives "1A", which is padded to "001A" and returned as "1A00".
            string = stringBuilder.replace(4 - string.length(), 4, string).toString();
        }
        return string.substring(2, 4) + string.substring(0, 2);
    }

    // 十六进制转换字符串
    public static String hexToString(String data) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length(); i = i + 2) {
            String s = data.substring(i, i + 2);
            // Each pair becomes one char with that code, so "41" gives 'A'.
            sb.append((char) (Integer.parseInt(s, 16)));
        }

        return sb.toString();
    }

    /*
    把按字符存放的 UTF-8 字节序列解码为 UTF-16 字符串
    */
    public static String utf8to16(String s) {

        StringBuilder out = new StringBuilder();
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i++);
            // The high nibble picks the lead type: 0-7 is one byte, 12-13 is two bytes and 14 is
            // three bytes. Any other lead is dropped.
            switch (c >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    out.append(s.charAt(i - 1));
                    break;
                case 12: case 13:
                    // Example: chars 0xC3 0xA9 give (0x03<<6)|0x29 = 0xE9.
                    out.append((char) (((c & 0x1F) << 6) |
                            ((s.charAt(i++)) & 0x3F)));
                    break;
                case 14:
                    out.append((char) (((c & 0x0F) << 12) |
                            (((s.charAt(i++)) & 0x3F) << 6) |
                            (((s.charAt(i++)) & 0x3F) << 0)));
                    break;
            }
        }
        return out.toString();
    }

}
