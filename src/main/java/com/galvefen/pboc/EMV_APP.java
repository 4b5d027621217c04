/*
 * Extracts fields from a hex-encoded response to an application selection by scanning its bytes
 * for known one- and two-byte tags. For each matched primitive tag, fieldLength reads the length
 * byte, the value is copied as hex into the matching field, and the index jumps past the value.
 * For the templates 6F, A5 and BF0C only the length byte is stored and the index steps just past
 * it, so the same loop finds the tags nested inside. Bytes matching no known tag move the index by
 * one. parseTlv never clears fields, so a tag missing from the latest data keeps whatever an
 * earlier parse stored.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_APP {

    private static final String TAG = "EMV_APP";
    public String appData;//EMV读取应用返回的数据

    public String fciValue;//FCI , T:6F_L:_ _ _ V

    /**
     * Always 1 after a 6F match: fciValue then holds only the template's length byte as hex, not
     * its contents.
     */
    public int fciLen;
    public String dfName;//DF Name, T:84_L:_ _ _ V
    public int dfNameLen;
    public String fciProprietary;//FCI Proprietary Template , T:A5_L:_ _ _ V
    /**
     * Like fciLen, this is set to 1 and paired with the A5 length byte only.
     */
    public int fciProprietaryLen;

    public String appLabel;//Application Label, T:50_L:_ _ _ V
    public int appLabelLen;
    public String appPriority;//Application Priority Indicator, T:87_L:_ _ _ V
    public int appPriorityLen;
    public String pdolValue;//PDOL, T:9F38_L:_ _ _ V
    public int pdolLen;
    public String languagePref;//ISO 639 Language Preferences, T:5F2D_L:_ _ _ V
    public int languagePrefLen;
    public String appPreferredName;//Application Preferred Name, T:9F12_L:_ _ _ V
    public int appPreferredNameLen;

    public String fciDiscretionary;// T:BF0C_L:_ _ _ V
    public int fciDiscretionaryLen;

    public String logEntry;// T:9F4D_L:_ _ _ V
    public int logEntryLen;
    public String dfLogFormat;// T:DF4D_L:_ _ _ V
    public int dfLogFormatLen;
    public String dfTemplateData;// T:DF61_L:_ _ _ V
    public int dfTemplateDataLen;


    /**
     * For example, 6F088401AAA503500142 is read as follows. 6F at i=0 stores "08" and moves to 2.
     * 84 stores length 1 and dfName "AA" and moves to 5. A5 stores "03" and moves to 7. 50 stores
     * appLabel "42" and ends at 10.
     */
    public final void parseTlv(String data) {

        int i = 0;
        int bytesDataLen = 0;
        byte[] bytesData = CardReaderUtils.hexToByteArr(data);
        bytesDataLen = bytesData.length;
        String dataTmp = null;
        byte[] bytesTmp;

        L.d(TAG, "bytesDataLen " + bytesDataLen + " data " + data);

        while (i < bytesDataLen) {

            // The rest of the data from i is copied and turned into upper-case hex, so inside each
            // branch offset 0 is the current tag and every hex comparison sees upper-case digits.
            bytesTmp = new byte[bytesDataLen - i];
            System.arraycopy(bytesData, i, bytesTmp, 0, bytesDataLen - i);

            dataTmp = CardReaderUtils.byteArray2HexString(bytesTmp);
            dataTmp = dataTmp.toUpperCase();

            L.d(TAG, "i = " + i + " dataTmp " + dataTmp);

            if (bytesTmp[0] == (byte) 0x6F) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("6f".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        fciLen = 1;
                        fciValue = hexField(dataTmp, 2, 4);
                        L.d(TAG, "tag_6F_len " + fciLen);
                        L.d(TAG, "tag_6F " + fciValue);
                    }
                }
                // Stepping only past the tag and length byte enters the template instead of
                // skipping its contents.
                i += 1 + fciLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x84) {

                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("84".equalsIgnoreCase(dataTmp.substring(0, 2))) {

                        dfNameLen = fieldLength(dataTmp, 2);
                        // Each byte is two hex characters, so the value starts at character 4,
                        // after tag and length. fieldLength has already clamped the length, so the
                        // substring stays in range.
                        dfName = dataTmp.substring(4, 4 + dfNameLen * 2);

                        L.d(TAG, "tag_84_len " + dfNameLen);
                        L.d(TAG, "tag_84 " + dfName);

                    }
                }
                // Moves past one tag byte, one length byte and the value.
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


            }else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x38) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F38".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        pdolLen = fieldLength(dataTmp, 4);
                        pdolValue = dataTmp.substring(6, 6 + pdolLen * 2);
                        L.d(TAG, "tag_9F38_len " + pdolLen);
                        L.d(TAG, "tag_9F38 " + pdolValue);
                    }
                }
                i += 3 + pdolLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x5F && bytesTmp[1] == (byte) 0x2D) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("5F2D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        languagePrefLen = fieldLength(dataTmp, 4);
                        languagePref = dataTmp.substring(6, 6 + languagePrefLen * 2);
                        L.d(TAG, "tag_5F2D_len " + languagePrefLen);
                        L.d(TAG, "tag_5F2D " + languagePref);
                    }
                }
                i += 3 + languagePrefLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x12) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F12".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        appPreferredNameLen = fieldLength(dataTmp, 4);
                        appPreferredName = dataTmp.substring(6, 6 + appPreferredNameLen * 2);
                        L.d(TAG, "tag_9F12_len " + appPreferredNameLen);
                        L.d(TAG, "tag_9F12 " + appPreferredName);
                    }
                }
                i += 3 + appPreferredNameLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0xBF && bytesTmp[1] == (byte) 0x0C) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("BF0C".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        // Like 6F, only the length byte is kept. The step here is three bytes from
                        // the tag start: the two tag bytes and the length byte.
                        fciDiscretionaryLen = 1;
                        fciDiscretionary = hexField(dataTmp, 4, 6);
                        L.d(TAG, "tag_BF0C_len " + fciDiscretionaryLen);
                        L.d(TAG, "tag_BF0C " + fciDiscretionary);
                    }
                }
                i += 2 + fciDiscretionaryLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x4D) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F4D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        logEntryLen = fieldLength(dataTmp, 4);
                        logEntry = dataTmp.substring(6, 6 + logEntryLen * 2);
                        L.d(TAG, "tag_9F4D_len " + logEntryLen);
                        L.d(TAG, "tag_9F4D " + logEntry);
                    }
                }
                i += 3 + logEntryLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0xDF && bytesTmp[1] == (byte) 0x4D) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("DF4D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        dfLogFormatLen = fieldLength(dataTmp, 4);
                        dfLogFormat = dataTmp.substring(6, 6 + dfLogFormatLen * 2);
                        L.d(TAG, "tag_DF4D_len " + dfLogFormatLen);
                        L.d(TAG, "tag_DF4D " + dfLogFormat);
                    }
                }
                i += 3 + dfLogFormatLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0xDF && bytesTmp[1] == (byte) 0x61) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("DF61".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        dfTemplateDataLen = fieldLength(dataTmp, 4);
                        dfTemplateData = dataTmp.substring(6, 6 + dfTemplateDataLen * 2);
                        L.d(TAG, "tag_DF61_len " + dfTemplateDataLen);
                        L.d(TAG, "tag_DF61 " + dfTemplateData);
                    }
                }
                i += 3 + dfTemplateDataLen;
                continue;

            }
            // Any byte that begins no known tag, including the value bytes of unknown tags, is
            // passed over one at a time.
            i += 1;

        }


    }

    /**
     * Reads the single length byte at the hex offset and clamps it to the whole bytes left after
     * it, giving 0 when there is no length byte. For example, "8405A0" at offset 2 reads 5, but
     * only one byte follows, so it returns 1.
     */
    private static int fieldLength(String hex, int offset) {
        if (hex.length() < offset + 2) {
            return 0;
        }
        int len = CardReaderUtils.hexToInt(hex.substring(offset, offset + 2));
        return Math.max(0, Math.min(len, (hex.length() - offset - 2) / 2));
    }

    /**
     * Both ends are clamped to the string length, so a tag at the very end with no length byte
     * yields an empty string instead of an exception.
     */
    private static String hexField(String hex, int begin, int end) {
        int length = hex.length();
        return hex.substring(Math.min(begin, length), Math.min(end, length));
    }

    /**
     * Parsing runs at construction, so the fields are filled as soon as the object exists.
     */
    public EMV_APP(String data) {
        L.d(TAG, "data " + data);
        this.appData = data;
        parseTlv(data);

    }

    /**
     * Fields from the earlier data are not reset before the new parse.
     */
    public void setAppData(String data) {
        this.appData = data;
        parseTlv(data);
    }

    public String getAppData() {
        return this.appData;
    }

    /**
     * Null when no 9F38 tag was found in any data parsed by this object.
     */
    public String getPDOLVal() {
        return this.pdolValue;
    }


}
