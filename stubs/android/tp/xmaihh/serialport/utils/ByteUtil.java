// Stand-in for the serial-port library's ByteUtil (tp.xmaihh.serialport.utils): byte/hex text
// conversion.
package tp.xmaihh.serialport.utils;

public class ByteUtil {

    /** Two upper-case hex digits per byte, no separators: {0x0A, (byte) 0xFF} gives "0AFF". */
    public static String ByteArrToHex(byte[] inBytArr) {
        StringBuilder sb = new StringBuilder(inBytArr.length * 2);
        for (byte b : inBytArr) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
