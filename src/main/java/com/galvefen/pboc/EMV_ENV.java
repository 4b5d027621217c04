/*
 * Parses a hex-encoded response to a payment environment selection by walking its bytes and
 * matching known tags. The templates 6F, A5, BF0C and 61 are stepped into right after their length
 * byte, which is all they store. The same loop therefore reads the AID (4F), label (50) and
 * priority (87) inside each 61 entry. When several 61 entries are present, each later one
 * overwrites those fields, so the object ends up holding the last entry's values. Fields are not
 * cleared between parses.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_ENV {

    private static final String TAG = "EMV_ENV";
    public String envData;//PPSE返回的数据
    public String fciValue;//FCI , T:6F_L:_ _ _ V

    public int fciLen;
    public String dfName;//DF Name, T:84_L:_ _ _ V
    public int dfNameLen;
    public String fciProprietary;//FCI Proprietary Template , T:A5_L:_ _ _ V
    public int fciProprietaryLen;

    public String fciDiscretionary;// T:BF0C_L:_ _ _ V
    public int fciDiscretionaryLen;

    public String appTemplate;//Application Template , T:61_L:_ _ _ V 循环应用模板
    public int appTemplateLen;
    public String aid;//Application Identifier (AID) – card, T:4F_L:_ _ _ V
    public int aidLen;
    public String appLabel;//Application Label, T:50_L:_ _ _ V
    public int appLabelLen;
    public String appPriority;//Application Priority Indicator, T:87_L:_ _ _ V
    public int appPriorityLen;


    /**
     * Leaves every field null or 0 until setEnvData is called.
     */
    public EMV_ENV() {
    }

    public EMV_ENV(String data) {
        L.d(TAG, "data " + data);
        this.envData = data;
        parseTlv(data);

    }

    /**
     * For example, 61044F02A001 is read as follows. 61 at i=0 stores "04" and moves to 2. Then 4F
     * reads length 2, stores aid "A001" and moves to 6, the end.
     */
    public final void parseTlv(String data) {


        int i = 0;
        int bytesDataLen = 0;
        byte[] bytesData = CardReaderUtils.hexToByteArr(data);
        bytesDataLen = bytesData.length;
        String dataTmp;
        byte[] bytesTmp;

        L.d(TAG, "bytesDataLen " + bytesDataLen + " data " + data);

        while (i < bytesDataLen) {

            // Each pass works on a copy starting at i, so hex offset 0 is always the current tag.
            bytesTmp = new byte[bytesDataLen - i];
            System.arraycopy(bytesData, i, bytesTmp, 0, bytesDataLen - i);
            dataTmp = CardReaderUtils.byteArray2HexString(bytesTmp);
            dataTmp = dataTmp.toUpperCase();

            L.d(TAG, "i = " + i + " dataTmp " + dataTmp);

            // Single-byte tags are matched on bytesTmp[0]. For 6F only its length byte is kept,
            // and the index steps 2 bytes to the first inner tag.
            if (bytesTmp[0] == (byte) 0x6F) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("6f".equalsIgnoreCase(dataTmp.substring(0, 2))) {

                        fciLen = 1;
                        fciValue = hexField(dataTmp, 2, 4);
                        L.d(TAG, "tag_6F_len " + fciLen);
                        L.d(TAG, "tag_6F " + fciValue);
                    }
                }
                i += 1 + fciLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x84) {

                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("84".equalsIgnoreCase(dataTmp.substring(0, 2))) {

                        dfNameLen = fieldLength(dataTmp, 2);
                        dfName = dataTmp.substring(4, 4 + dfNameLen * 2);

                        L.d(TAG, "tag_84_len " + dfNameLen);
                        L.d(TAG, "tag_84 " + dfName);

                    }
                }
                i += 2 + dfNameLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0xA5) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("a5".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        fciProprietaryLen = 1;
                        fciProprietary = hexField(dataTmp, 2, 4);
                        L.d(TAG, "tag_A5_len " + fciProprietaryLen);
                        L.d(TAG, "tag_A5 " + fciProprietary);
                    }
                }
                i += 1 + fciProprietaryLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0xBF && bytesTmp[1] == (byte) 0x0C) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("BF0C".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        // The value is the length byte after the two tag bytes. The index then
                        // moves 3 bytes to land on the first tag inside.
                        fciDiscretionaryLen = 1;
                        fciDiscretionary = hexField(dataTmp, 4, 6);
                        L.d(TAG, "tag_BF0C_len " + fciDiscretionaryLen);
                        L.d(TAG, "tag_BF0C " + fciDiscretionary);
                    }
                }
                i += 2 + fciDiscretionaryLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x61) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("61".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        appTemplateLen = 1;
                        appTemplate = hexField(dataTmp, 2, 4);
                        L.d(TAG, "tag_61_len " + appTemplateLen);
                        L.d(TAG, "tag_61 " + appTemplate);
                    }
                }
                i += 1 + appTemplateLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x4F) {

                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("4F".equalsIgnoreCase(dataTmp.substring(0, 2))) {

                        aidLen = fieldLength(dataTmp, 2);
                        // The value starts at hex character 4, after tag and length, and runs for
                        // twice the clamped length.
                        aid = dataTmp.substring(4, 4 + aidLen * 2);

                        L.d(TAG, "tag_4F_len " + aidLen);
                        L.d(TAG, "tag_4F " + aid);
                    }
                }
                i += 2 + aidLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x50) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("50".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        appLabelLen = fieldLength(dataTmp, 2);
                        appLabel = dataTmp.substring(4, 4 + appLabelLen * 2);
                        L.d(TAG, "tag_50_len " + appLabelLen);
                        L.d(TAG, "tag_50 " + appLabel);
                    }
                }
                i += 2 + appLabelLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x87) {

                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("87".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        appPriorityLen = fieldLength(dataTmp, 2);
                        appPriority = dataTmp.substring(4, 4 + appPriorityLen * 2);
                        L.d(TAG, "tag_87_len " + appPriorityLen);
                        L.d(TAG, "tag_87 " + appPriority);
                    }
                }
                i += 2 + appPriorityLen;
                continue;

            }
            // Unknown bytes, including value bytes of unhandled tags, advance the index by one.
            i += 1;
        }


    }

    /**
     * Reads one length byte at the hex offset and clamps it to the bytes remaining, returning 0 if
     * no length byte is present.
     */
    private static int fieldLength(String hex, int offset) {
        if (hex.length() < offset + 2) {
            return 0;
        }
        int len = CardReaderUtils.hexToInt(hex.substring(offset, offset + 2));
        return Math.max(0, Math.min(len, (hex.length() - offset - 2) / 2));
    }

    /**
     * Clamping keeps a truncated tag at the end from throwing; it returns an empty or shorter
     * string instead.
     */
    private static String hexField(String hex, int begin, int end) {
        int length = hex.length();
        return hex.substring(Math.min(begin, length), Math.min(end, length));
    }

    /**
     * Re-parses without resetting fields, so values from tags absent in the new data remain.
     */
    public void setEnvData(String data) {
        this.envData = data;
        parseTlv(data);
    }

    public String getEnvData() {
        return this.envData;
    }

    /**
     * Returns the AID from the last 4F tag parsed, or null if none was seen.
     */
    public String getAIDVal(){
        return this.aid;
    }


}
