/*
 * Parses a hex-encoded processing-options response, walking its bytes for known tags and storing
 * each value as hex in a field. Template 77 is stepped into after its length, which may be one
 * byte or use the 81 long form, so the same loop finds the primitive tags inside it. Each
 * primitive tag's length is read as one byte and clamped by fieldLength. getBankCardNo then
 * derives a card number from the track 2 field, which stays null until a 57 tag is parsed. Fields
 * are not cleared between parses.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_GPO {


    private static final String TAG = "EMV_GPO";
    public String gpoData;//GPO返回的数据

    public String templateValue;// T:77_L:_ _ _ V
    /**
     * Either 1 or 2: the number of length bytes after 77 that templateValue holds, not the
     * template's content length.
     */
    public int templateLen;

    public String aip;//Application Interchange Profile, T:82_L:_ _ V
    public int aipLen;
    public String atc;//Application Transaction Counter, T:9F36_L:_ _ _ V
    public int atcLen;
    public String track2;//Track 2 Equivalent Data , T:57_L:_ _ _ V
    public int track2Len;
    public String issuerAppData;//Issuer Application Data , T:9F10_L:_ _ V
    public int issuerAppDataLen;
    public String appCryptogram;//Application Cryptogram, T:9F26_L:_ _ _ V
    public int appCryptogramLen;
    public String cardInfo;//Information Data, T:9F63_L:_ _ _ V
    public int cardInfoLen;
    public String panSequence;//Application PAN Sequence Number , T:5F34_L:_ _ V
    public int panSequenceLen;
    public String cardTransQualifiers;//Card Transaction Qualifiers, T:9F6C_L:_ _V
    public int cardTransQualifiersLen;
    public String appCapabilities;// T:9F5D_L:_ _ V
    public int appCapabilitiesLen;


    public EMV_GPO(String data) {
        L.d(TAG, "data " + data);
        this.gpoData = data;
        parseTlv(data);

    }

    /**
     * For example, 7709820200009F36020001 is read as follows. 77 stores "09" and moves to 2. 82
     * reads length 2, stores aip "0000" and moves to 6. 9F36 reads length 2, stores atc "0001" and
     * moves to 11, the end.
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

            // Each pass copies the data from i and upper-cases its hex, so offset 0 is the current
            // tag and track 2 later shows its separator as 'D'.
            bytesTmp = new byte[bytesDataLen - i];
            System.arraycopy(bytesData, i, bytesTmp, 0, bytesDataLen - i);
            dataTmp = CardReaderUtils.byteArray2HexString(bytesTmp);
            dataTmp = dataTmp.toUpperCase();

            L.d(TAG, "i = " + i + " dataTmp " + dataTmp);

            if (bytesTmp[0] == (byte) 0x77) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("77".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        // The length bytes after 77 are stored: two in the long form 81, else one.
                        // For example, "7781A0..." gives templateValue "81A0" and i moves 3 bytes
                        // past the tag; "7712..." gives "12" and i moves 2.
                        templateLen = bytesTmp.length > 1 && bytesTmp[1] == (byte) 0x81 ? 2 : 1;
                        templateValue = hexField(dataTmp, 2, 2 + templateLen * 2);
                        L.d(TAG, "tag_77_len " + templateLen);
                        L.d(TAG, "tag_77 " + templateValue);
                    }
                }
                i += 1 + templateLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x82) {

                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("82".equalsIgnoreCase(dataTmp.substring(0, 2))) {

                        aipLen = fieldLength(dataTmp, 2);
                        // The value begins at hex character 4. The length from fieldLength never
                        // exceeds the bytes left, so this substring stays in range.
                        aip = dataTmp.substring(4, 4 + aipLen * 2);

                        L.d(TAG, "tag_82_len " + aipLen);
                        L.d(TAG, "tag_82 " + aip);
                    }
                }
                i += 2 + aipLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x36) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F36".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        atcLen = fieldLength(dataTmp, 4);
                        atc = dataTmp.substring(6, 6 + atcLen * 2);
                        L.d(TAG, "tag_9F36_len " + atcLen);
                        L.d(TAG, "tag_9F36 " + atc);
                    }
                }
                i += 3 + atcLen;
                continue;

            } else if (bytesTmp[0] == (byte) 0x57) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("57".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        track2Len = fieldLength(dataTmp, 2);
                        // track2 is kept as upper-case hex, which getBankCardNo relies on when it
                        // looks for 'D'.
                        track2 = dataTmp.substring(4, 4 + track2Len * 2);
                        L.d(TAG, "tag_57_len " + track2Len);
                        L.d(TAG, "tag_57 " + track2);
                    }
                }
                i += 2 + track2Len;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x10) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F10".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        issuerAppDataLen = fieldLength(dataTmp, 4);
                        issuerAppData = dataTmp.substring(6, 6 + issuerAppDataLen * 2);
                        L.d(TAG, "tag_9F10_len " + issuerAppDataLen);
                        L.d(TAG, "tag_9F10 " + issuerAppData);
                    }
                }
                i += 3 + issuerAppDataLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x26) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F26".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        appCryptogramLen = fieldLength(dataTmp, 4);
                        appCryptogram = dataTmp.substring(6, 6 + appCryptogramLen * 2);
                        L.d(TAG, "tag_9F26_len " + appCryptogramLen);
                        L.d(TAG, "tag_9F26 " + appCryptogram);
                    }
                }
                i += 3 + appCryptogramLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x63) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F63".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        cardInfoLen = fieldLength(dataTmp, 4);
                        cardInfo = dataTmp.substring(6, 6 + cardInfoLen * 2);
                        L.d(TAG, "tag_9F63_len " + cardInfoLen);
                        L.d(TAG, "tag_9F63 " + cardInfo);
                    }
                }
                i += 3 + cardInfoLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x5F && bytesTmp[1] == (byte) 0x34) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("5F34".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        panSequenceLen = fieldLength(dataTmp, 4);
                        panSequence = dataTmp.substring(6, 6 + panSequenceLen * 2);
                        L.d(TAG, "tag_5F34_len " + panSequenceLen);
                        L.d(TAG, "tag_5F34 " + panSequence);
                    }
                }
                i += 3 + panSequenceLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x6C) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F6C".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        cardTransQualifiersLen = fieldLength(dataTmp, 4);
                        cardTransQualifiers = dataTmp.substring(6, 6 + cardTransQualifiersLen * 2);
                        L.d(TAG, "tag_9F6C_len " + cardTransQualifiersLen);
                        L.d(TAG, "tag_9F6C " + cardTransQualifiers);
                    }
                }
                i += 3 + cardTransQualifiersLen;
                continue;

            } else if (bytesTmp.length > 1 && bytesTmp[0] == (byte) 0x9F && bytesTmp[1] == (byte) 0x5D) {
                if (!TextUtils.isEmpty(dataTmp)) {
                    if ("9F5D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        appCapabilitiesLen = fieldLength(dataTmp, 4);
                        appCapabilities = dataTmp.substring(6, 6 + appCapabilitiesLen * 2);
                        L.d(TAG, "tag_9F5D_len " + appCapabilitiesLen);
                        L.d(TAG, "tag_9F5D " + appCapabilities);
                    }
                }
                i += 3 + appCapabilitiesLen;
                continue;

            }
            // Bytes that begin no handled tag, including value bytes of unhandled tags, advance
            // the index by one.
            i += 1;

        }


    }

    /**
     * Reads the one length byte at the hex offset and caps it at the whole bytes left after it;
     * with no length byte present it returns 0. For example, "9F3605AB" at offset 4 reads 5 but
     * finds one byte left, so it returns 1.
     */
    private static int fieldLength(String hex, int offset) {
        if (hex.length() < offset + 2) {
            return 0;
        }
        int len = CardReaderUtils.hexToInt(hex.substring(offset, offset + 2));
        return Math.max(0, Math.min(len, (hex.length() - offset - 2) / 2));
    }

    /**
     * Both bounds are capped at the string length, so a template tag at the very end returns a
     * short or empty string rather than throwing.
     */
    private static String hexField(String hex, int begin, int end) {
        int length = hex.length();
        return hex.substring(Math.min(begin, length), Math.min(end, length));
    }

    /**
     * The new data is parsed over the old fields without resetting them.
     */
    public void setGpoData(String data) {
        this.gpoData = data;
        parseTlv(data);
    }

    public String getGpoData() {
        return this.gpoData;
    }

    /**
     * Raw track 2 as upper-case hex, or null before any 57 tag is parsed.
     */
    public String getTag57Val() {
        return this.track2;
    }

    // Card number is the part of track 2 before the 'D' separator.
    public String getBankCardNo() {

        // Stays empty when no track 2 data has been parsed.
        String cardNo = "";

        if (!TextUtils.isEmpty(this.track2)) {

            int index;

            index = this.track2.indexOf('D');

            // A 'D' at index 0, or no 'D' at all, falls back to the first 16 characters, or fewer
            // if track2 is shorter. For example, "12345678D99" gives "12345678", while "1234" with
            // no separator gives "1234".
            if (index > 0) {
                cardNo = this.track2.substring(0, index);
            } else {
                cardNo = this.track2.substring(0, Math.min(16, this.track2.length()));
            }


        }
        return cardNo;
    }


}
