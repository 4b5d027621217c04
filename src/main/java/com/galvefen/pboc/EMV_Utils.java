/*
 * Turns a parsed EMV_PDOL into a command APDU string with header 80 A8 00 00, the EMV GET
 * PROCESSING OPTIONS command. Its body is a tag 83 template of fixed terminal values, one for each
 * tag the PDOL listed.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EMV_Utils {
    /**
     * Appends a fixed value for each tag whose getter is non-empty. The values always go in the
     * order written here, not the order of the tags in the PDOL string. Their widths are fixed
     * whatever byte was stored for the tag.
     */
    public static String buildGetCardNoPkg(EMV_PDOL emv_PDOL){
        String dataStr = "";
        if(!TextUtils.isEmpty(emv_PDOL.getTag9F66Val())){
            dataStr = dataStr + "36000000";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag9F02Val())){
            dataStr = dataStr + "000000000001";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag9F03Val())){
            dataStr = dataStr + "000000000000";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag9F1AVal())){
            dataStr = dataStr + "0156";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag95Val())){
            dataStr = dataStr + "0000000000";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag5F2AVal())){
            dataStr = dataStr + "0156";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag9AVal())){
            // Current local date as yyMMdd: six ASCII digits, three bytes.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.US);
            dataStr = dataStr + sdf.format(new Date());
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag9CVal())){
            dataStr = dataStr + "22";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag9F37Val())){
            dataStr = dataStr + "11223344";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTag9F21Val())){
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss", Locale.US);
            dataStr = dataStr + sdf.format(new Date());
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTagDF60Val())){
            dataStr = dataStr + "00";
        }
        if(!TextUtils.isEmpty(emv_PDOL.getTagDF69Val())){
            dataStr = dataStr + "00";
        }

        L.d("EMV_Utils", "buildGetCardNoPkg " + dataStr);
        // Body length in bytes, as two hex digits. With all twelve tags present the body is 76 hex
        // digits, so this is "26"; with none it is "00".
        String dataLen = CardReaderUtils.int2HexString(dataStr.length()/2);
        dataStr = dataLen + dataStr;
        dataStr = "83" + dataStr;
        // Lc counts the 83 tag, the length byte and the body. Forty bytes give "80A8000028...",
        // and an empty PDOL gives "80A80000028300".
        String pkg = "80A80000" + CardReaderUtils.int2HexString(dataStr.length()/2) + dataStr;
        L.d("EMV_Utils", "buildGetCardNoPkg return pkg " + pkg);
        return pkg;
    }
}
