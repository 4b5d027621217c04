/*
 * Static helpers that convert between hex strings, bytes and ints, plus an XOR check byte over an
 * array and a drain of a ByteBuffer. Hex output is upper-case, two digits per byte. Hex input is
 * read two characters at a time, after padding an odd length with a leading zero.
 */
package com.galvefen.util;

import java.nio.ByteBuffer;

public class CardReaderUtils {

	/**
	 * len is an end index, not a count: bytes from offset up to len-1 are written. For example,
	 * offset 1 and len 3 on {0x0A,0xBC,0x12} give "BC12".
	 */
	public static String bytesToHex(byte[] bytes, int offset, int len) {
		StringBuilder buf = new StringBuilder((len - offset) * 2);

		for (int i = offset; i < len; i++) {
			buf.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
			buf.append(Character.forDigit((bytes[i] & 0x0f), 16));
		}

		return buf.toString().toUpperCase();
	}

	/**
	 * For a negative Byte, %x prints the unsigned value, so (byte)0xEF gives "EF"; the result is
	 * always two digits.
	 */
	public static String byte2HexString(Byte b) {
		return String.format("%02x", b).toUpperCase();
	}

	/**
	 * Pads to at least two digits, but values above 255 give three or more. A caller building a
	 * one-byte length field needs a value below 256.
	 */
	public static String int2HexString(int x) {
		return String.format("%02x", x).toUpperCase();
	}

	public static String byteArray2HexString(byte a[], int len) {
		return byteArray2HexString(a, 0, len);
	}

	public static String byteArray2HexString(byte a[]) {
		return byteArray2HexString(a, 0, a.length);
	}

	/**
	 * As in bytesToHex, len is the end index. The shorter overloads pass begin 0, so there it
	 * equals the count.
	 */
	public static String byteArray2HexString(byte a[], int begin, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = begin; i < len; i++) {

			sb.append(byte2HexString(a[i]));
		}
		return sb.toString();
	}

	/**
	 * XOR of every byte; an empty array gives 0.
	 */
	public static byte getBBC(byte[] btAryBuffer) {

		byte bSum = 0;
		for (int i = 0; i < btAryBuffer.length; i++) {
			bSum = (byte) (bSum ^ btAryBuffer[i]);

		}
		return bSum;
	}

	/**
	 * Copies the bytes between position and limit and leaves the buffer's position at its limit.
	 */
	public static byte[] decodeValue(ByteBuffer arrBuf) {
		byte[] tmp = new byte[arrBuf.limit() - arrBuf.position()];
		arrBuf.get(tmp);
		return tmp;
	}

	/**
	 * "ABC" becomes "0ABC" and then {0x0A, 0xBC}. A non-hex pair throws NumberFormatException from
	 * hexToByte.
	 */
	public static byte[] hexToByteArr(String data) {
		byte[] result;
		int length = data.length();
		if ((length & 1) == 1) {
			length++;
			result = new byte[length / 2];
			data = "0" + data;
		} else {
			result = new byte[length / 2];
		}
		int j = 0;
		for (int i = 0; i < length; i += 2) {
			result[j] = hexToByte(data.substring(i, i + 2));
			j++;
		}
		return result;
	}

	/**
	 * Returns 0 for input that isHex rejects. Otherwise it sums each digit times 16 to the power
	 * of its place from the right, so "1F" is 15*1 + 1*16 = 31. Upper-casing first lets a "0x"
	 * prefix be stripped the same way as "0X".
	 */
	public static int hexToInt(String hexString){
		if(!isHex(hexString)){
			return 0;
		}
		String data = hexString.toUpperCase();
		// strip a leading "0X" prefix
		if(data.length() > 2 && data.charAt(0) == '0' && data.charAt(1) == 'X'){
			data = data.substring(2);
		}
		int length = data.length();
		int result = 0;
		for (int i = 0; i < length; i++) {
			try {
				result += getHex(data.charAt(length - i - 1)) * getPower(16, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean isHex(String hexStr) {
		// skip a leading "0x" / "0X" prefix
		int startNum = (hexStr.length() > 2 && hexStr.charAt(0) == '0' && (hexStr.charAt(1) == 'X' || hexStr.charAt(1) == 'x'))?2:0;
		for (int i = startNum; i < hexStr.length(); i++) {
			char c = hexStr.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
				continue;
			}
			return false;
		}
		return true;
	}

	public static int getHex(char c) throws Exception {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		}
		if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		throw new Exception("error param");
	}

	/**
	 * Repeated multiplication, so a count of 0 yields 1 and a negative count throws.
	 */
	public static int getPower(int base, int nCount) throws Exception {
		if (nCount < 0) {
			throw new Exception("nCount can't small than 1!");
		}
		if (nCount == 0) {
			return 1;
		}
		int result = 1;
		for (int i = 0; i < nCount; i++){
			result *= base;
		}
		return result;
	}

	/**
	 * 将指定字符串src，以每两个字符分割转换为16进制形式
	 * 如：“2B44EFD9” –> byte[]{0x2B, 0x44, 0xEF, 0xD9}
	 * @param src
	 *            String
	 * @return byte[]
	 */
	public static byte[] hexToByteArray(String src) {
		// Same conversion as hexToByteArr, including the leading-zero padding.
		int length = src.length();
		byte[] ret;
		if (length % 2 == 1) {
			length++;
			ret = new byte[length / 2];
			src = "0" + src;
		} else {
			ret = new byte[length / 2];
		}
		int j = 0;
		for (int i = 0; i < length; i += 2) {
			ret[j] = hexToByte(src.substring(i, i + 2));
			j++;
		}
		return ret;
	}

	/**
	 * 将两个ASCII字符合成一个字节， 如：“EF”–> 0xEF
	 *
	 * @return byte
	 */
	public static byte hexToByte(String src) {
		// parseInt reads the pair as 0..255, and the cast wraps values above 127, so "EF" gives
		// 239 and then -17 (0xEF).
		byte ret = (byte) Integer.parseInt(src,16);
		return ret;
	}




}
