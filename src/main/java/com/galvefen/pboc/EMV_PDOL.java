/*
 * Walks a hex string of tag entries and records, for twelve fixed tags, the two hex digits of the
 * byte that follows each tag. The constructor and setPdolData both store the raw string and then
 * call parsePdolData, which fills the public Len/Val field pairs. The getters expose those values.
 * EMV_Utils.buildGetCardNoPkg then checks only whether each value is empty to decide which fixed
 * data to send.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_PDOL {
    /*
    * tag9F66
    * */
    public int tag9F66Len;
    /**
     * Hex of the byte right after tag 9F66, or null while that tag has not been seen. tag9F66Len
     * is 0 until then and 1 after a match. Every Len/Val pair below follows the same rule.
     */
    public String tag9F66Val;

    /*
    * tag9F02
    * */
    public int tag9F02Len;
    public String tag9F02Val;

    /*
    * tag9F03
    * */
    public int tag9F03Len;
    public String tag9F03Val;

    /*
    * tag9F1A
    * */
    public int tag9F1ALen;
    public String tag9F1AVal;

    /*
    * tag95
    * */
    public int tag95Len;
    /**
     * 95 is a one-byte tag, so its Val is the byte at offset 1 and the scan steps two bytes past
     * it instead of three. Tags 9A and 9C work the same way.
     */
    public String tag95Val;

    /*
    * tag5F2A
    * */
    public int tag5F2ALen;
    public String tag5F2AVal;

    /*
    * tag9A
    * */
    public int tag9ALen;
    public String tag9AVal;

    /*
    * tag9C
    * */
    public int tag9CLen;
    public String tag9CVal;

    /*
    * tag9F37
    * */
    public int tag9F37Len;
    public String tag9F37Val;

    /*
    * tagDF60
    * */
    public int tagDF60Len;
    public String tagDF60Val;

    /*
    * tag9F21
    * */
    public int tag9F21Len;
    public String tag9F21Val;

    /*
    * tagDF69
    * */
    public int tagDF69Len;
    public String tagDF69Val;

    /**
     * Raw hex exactly as passed to the constructor or setPdolData; parsing does not alter it.
     */
    public String pdolData = null;

    /**
     * Parses at once, so the fields are filled as soon as the object exists. A null string fails
     * inside hexToByteArr at data.length().
     */
    public EMV_PDOL(String pdolData){
        L.d("EMV_PDOL", "data " + pdolData);
        this.pdolData = pdolData;
        parsePdolData(pdolData);
    }

    /**
     * Scans the bytes with cursor i. Where the bytes at i begin one of the known tags, the next
     * byte is stored as that tag's value and i jumps past both tag and byte; otherwise i moves on
     * by one. Example: "9F66049F0206" gives bytes 9F 66 04 9F 02 06. At i=0, tag9F66Val becomes
     * "04" and i goes to 3; at i=3, tag9F02Val becomes "06" and i goes to 6, which ends the loop.
     * Fields are not cleared first, so a tag matched by an earlier parse keeps its value.
     */
    public final void parsePdolData(String data){
        // An odd-length string is padded with a leading 0 before conversion, so "F66" reads as the
        // bytes 0F 66.
        byte[] byteArr = CardReaderUtils.hexToByteArr(data);
        int bytesDataLen = byteArr.length;
        L.d("EMV_PDOL", "bytesDataLen " + bytesDataLen + " data " + data);
        int i = 0;
        while (i < bytesDataLen){
            byte[] bytesTmp;
            String dataTmp;
            // Copies everything from i onward, so that indexes 0 and 1, and the first hex digits
            // of dataTmp, always refer to the current position. Each step allocates a fresh copy
            // of the remainder.
            bytesTmp = new byte[bytesDataLen-i];
            System.arraycopy(byteArr, i, bytesTmp, 0, bytesDataLen-i);
            // Upper-cased to line up with the upper-case tag strings below, though
            // equalsIgnoreCase would match either case.
            dataTmp = CardReaderUtils.byteArray2HexString(bytesTmp).toUpperCase();
            L.d("EMV_PDOL", "i = " + i + " dataTmp " + dataTmp);

            //tag 9F66
            if(bytesTmp[0] == (byte)0x9F && bytesTmp[1] == 0x66){
                // dataTmp holds the same bytes already compared above, so with at least one byte
                // left it is never empty, and the string check repeats the byte test.
                // substring(4,6) is the third byte, the one after a two-byte tag.
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9F66".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tag9F66Len = 1;
                        tag9F66Val = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_9F66_len " + tag9F66Len);
                        L.d("EMV_PDOL", "tag_9F66 " + tag9F66Val);
                    }
                }
                // Len is 1 after a match, so i grows by 3: two tag bytes plus the stored byte,
                // landing on the next entry.
                i = i + (tag9F66Len+2);
                continue;
            } else if(bytesTmp[0] == (byte)0x9F && bytesTmp[1] == 0x02){
                //tag 9F02
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9F02".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tag9F02Len = 1;
                        tag9F02Val = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_9F02_len " + tag9F02Len);
                        L.d("EMV_PDOL", "tag_9F02 " + tag9F02Val);
                    }
                }
                i = i + (tag9F02Len+2);
                continue;
            } else if(bytesTmp[0] == (byte)0x9F && bytesTmp[1] == 0x03){
                //tag 9F03
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9F03".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tag9F03Len = 1;
                        tag9F03Val = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_9F03_len " + tag9F03Len);
                        L.d("EMV_PDOL", "tag_9F03 " + tag9F03Val);
                    }
                }
                i = i + (tag9F03Len+2);
                continue;
            } else if(bytesTmp[0] == (byte)0x9F && bytesTmp[1] == 0x1A){
                //tag 9F1A
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9F1A".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tag9F1ALen = 1;
                        tag9F1AVal = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_9F1A_len " + tag9F1ALen);
                        L.d("EMV_PDOL", "tag_9F1A " + tag9F1AVal);
                    }
                }
                i = i + (tag9F1ALen+2);
                continue;
            } else if(bytesTmp[0] == (byte)0x95){
                //tag 95
                if(!TextUtils.isEmpty(dataTmp)){
                    if("95".equalsIgnoreCase(dataTmp.substring(0,2))){
                        tag95Len = 1;
                        tag95Val = dataTmp.substring(2,4);
                        L.d("EMV_PDOL", "tag_95_len " + tag95Len);
                        L.d("EMV_PDOL", "tag_95 " + tag95Val);
                    }
                }
                // One tag byte plus the stored byte, so i grows by 2.
                i = i + (tag95Len+1);
                continue;
            } else if(bytesTmp[0] == (byte)0x5F && bytesTmp[1] == 0x2A){
                //tag 5F2A
                if(!TextUtils.isEmpty(dataTmp)){
                    if("5F2A".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tag5F2ALen = 1;
                        tag5F2AVal = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_5F2A_len " + tag5F2ALen);
                        L.d("EMV_PDOL", "tag_5F2A " + tag5F2AVal);
                    }
                }
                i = i + (tag5F2ALen+2);
                continue;
            } else if(bytesTmp[0] == (byte)0x9A){
                //tag 9A
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9A".equalsIgnoreCase(dataTmp.substring(0,2))){
                        tag9ALen = 1;
                        tag9AVal = dataTmp.substring(2,4);
                        L.d("EMV_PDOL", "tag_9A_len " + tag9ALen);
                        L.d("EMV_PDOL", "tag_9A " + tag9AVal);
                    }
                }
                i = i + (tag9ALen+1);
                continue;
            } else if(bytesTmp[0] == (byte)0x9C){
                //tag 9C
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9C".equalsIgnoreCase(dataTmp.substring(0,2))){
                        tag9CLen = 1;
                        tag9CVal = dataTmp.substring(2,4);
                        L.d("EMV_PDOL", "tag_9C_len " + tag9CLen);
                        L.d("EMV_PDOL", "tag_9C " + tag9CVal);
                    }
                }
                i = i + (tag9CLen+1);
                continue;
            } else if(bytesTmp[0] == (byte)0x9F && bytesTmp[1] == 0x37){
                //tag 9F37
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9F37".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tag9F37Len = 1;
                        tag9F37Val = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_9F37_len " + tag9F37Len);
                        L.d("EMV_PDOL", "tag_9F37 " + tag9F37Val);
                    }
                }
                i = i + (tag9F37Len+2);
                continue;
            } else if(bytesTmp[0] == (byte)0xDF && bytesTmp[1] == 0x60){
                //tag DF60
                if(!TextUtils.isEmpty(dataTmp)){
                    if("DF60".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tagDF60Len = 1;
                        tagDF60Val = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_DF60_len " + tagDF60Len);
                        L.d("EMV_PDOL", "tag_DF60 " + tagDF60Val);
                    }
                }
                i = i + (tagDF60Len+2);
                continue;
            } else if(bytesTmp[0] == (byte)0x9F && bytesTmp[1] == 0x21){
                //tag 9F21
                if(!TextUtils.isEmpty(dataTmp)){
                    if("9F21".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tag9F21Len = 1;
                        tag9F21Val = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_9F21_len " + tag9F21Len);
                        L.d("EMV_PDOL", "tag_9F21 " + tag9F21Val);
                    }
                }
                i = i + (tag9F21Len+2);
                continue;
            } else if(bytesTmp[0] == (byte)0xDF && bytesTmp[1] == 0x69){
                //tag DF69
                if(!TextUtils.isEmpty(dataTmp)){
                    if("DF69".equalsIgnoreCase(dataTmp.substring(0,4))){
                        tagDF69Len = 1;
                        tagDF69Val = dataTmp.substring(4,6);
                        L.d("EMV_PDOL", "tag_DF69_len " + tagDF69Len);
                        L.d("EMV_PDOL", "tag_DF69 " + tagDF69Val);
                    }
                }
                i = i + (tagDF69Len+2);
                continue;
            }
            // No known tag starts here, so the scan steps one byte. An entry with an unlisted tag
            // is walked through byte by byte, each byte tested as a possible tag start, rather
            // than being skipped as a whole.
            i++;
        }

    }


    public String getPdolData(){
        return pdolData;
    }

    /**
     * The value getters return null for a tag absent from every parse so far. Callers test them
     * with TextUtils.isEmpty.
     */
    public String getTag9F66Val() {
        return tag9F66Val;
    }

    public String getTag9F02Val() {
        return tag9F02Val;
    }

    public String getTag9F03Val() {
        return tag9F03Val;
    }

    public String getTag9F1AVal() {
        return tag9F1AVal;
    }

    public String getTag95Val() {
        return tag95Val;
    }

    public String getTag5F2AVal() {
        return tag5F2AVal;
    }

    public String getTag9AVal() {
        return tag9AVal;
    }

    public String getTag9CVal() {
        return tag9CVal;
    }

    public String getTag9F37Val() {
        return tag9F37Val;
    }

    public String getTag9F21Val() {
        return tag9F21Val;
    }

    public String getTagDF60Val() {
        return tagDF60Val;
    }

    public String getTagDF69Val() {
        return tagDF69Val;
    }

    /**
     * Replaces the stored string and parses again over the existing fields. Values found in the
     * previous string but absent from the new one therefore remain.
     */
    public void setPdolData(String pdolData) {
        this.pdolData = pdolData;
        parsePdolData(pdolData);
    }
}
