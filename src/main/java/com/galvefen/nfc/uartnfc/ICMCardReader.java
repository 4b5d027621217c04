/*
 * Drives a serial-port contactless card reader through the static SerialPort calls, and reports
 * card type, UID, Mifare block data and CPU card APDU replies as hex strings or byte arrays. Every
 * exchange clears both serial caches, sends one frame and reads one reply. Outgoing frames are two
 * zero bytes, a length byte, a command byte, the payload and a check byte from
 * CardReaderUtils.getBBC. In replies the status byte sits at hex 4..6 and echoes the command code
 * on success, and payload starts at hex 6. initHwParam should run before initCardReader.
 * readCardNo shares ignoreSameCard, beepOnRead and lastCardNo with the setters.
 */
package com.galvefen.nfc.uartnfc;

import android.text.TextUtils;
import android.util.Log;

import com.android.SerialPort;
import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

/**
 *  串口NFC读卡drv
 */
public class ICMCardReader implements CardReaderInferface {

    // gpio port
    public String powerPath = "/sys/class/gpio/gpio1191/value";
    /**
     * Default device paths. initHwParam may replace them, and initCardReader and deInitCardReader
     * read them, so overrides must happen before power-up.
     */
    public String serialPath = "/dev/ttyS1";

    private static final String TAG = "ICMCardReader";

    /**
     * Does nothing, so paths and serial setup come only from initHwParam and initCardReader.
     */
    public ICMCardReader() {

    }

    /**
     * Writes a value to an existing sysfs-style file and is used to switch the reader's power
     * line. It never creates the file: a missing path is silently skipped, and IO errors are only
     * printed, so callers get no signal that power switching failed.
     */
    public final void writeToFile(File f, String value) {

        if (!f.exists()) {
            return;
        }

        try (FileWriter fw = new FileWriter(f)) {
            fw.write(value);
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs, so readCardNo's beep-on-read produces no sound from this class.
     */
    @Override
    public void beep() {
        L.d(TAG, "beep");
    }

    /**
     * Closes the serial port before writing "0" to the power file, the reverse of initCardReader's
     * order.
     */
    @Override
    public void deInitCardReader() {
        SerialPort.deInit();

        File file = new File(powerPath);
        writeToFile(file, "0");
    }

    //获取卡片信息  ATQA SAK
    @Override
    public String getAtqaSak() {

        // Up to three card-request attempts. The loop stops at the first reply whose status byte
        // is 0x03.
        int retry = 3;

        String strType = "";
        // the last response is kept when a retry receives nothing
        String res = "";
        for (int index = 0; index < retry; index++) {

            byte[] CardReqA = {0x00, 0x00, 0x03, 0x03, 0x00, 0x00};
            byte[] rxBuf = new byte[512];
            strType = "";

            // clear send cache
            SerialPort.clearSendCache();
            // clear recv cache
            SerialPort.clearRecvCache();
            SerialPort.sendData(CardReqA,0,6);
            String strReq = CardReaderUtils.byteArray2HexString(CardReqA);
            L.d(TAG, "getAtqaSak " + index + " sendData " + strReq);

            int len = SerialPort.recvData(rxBuf,0,512,80, 10);
            L.d(TAG, "recvData len " + len);

            if (len > 0) {
                res = CardReaderUtils.byteArray2HexString(rxBuf,len);
                L.d(TAG, "getAtqaSak " + index + " recvData len " + res.length() + " " + res);
            }

            // A reply under 20 hex characters (10 bytes) is too short to hold status, ATQA and
            // SAK, so the attempt is retried.
            if (TextUtils.isEmpty(res) || res.length() < 20)
                continue;

            L.d(TAG, "getAtqaSak recvData card " + res);
            String stateStr = res.substring(4, 6);
            int iStatus = CardReaderUtils.hexToInt(stateStr);
            // 0x03 is the request command's own code, so any other status means no card answered.
            if (iStatus != 0x03)
                continue;



            // 0400+08  (040008)
            String strAtqa = res.substring(6, 10);
            String strSaK = res.substring(10,12);

            // ATQA is two bytes at hex 6..10 and SAK one byte at hex 10..12. A reply with status
            // 03 followed by 0400 and 08 yields "040008".
            strType = strAtqa + strSaK;

            L.d(TAG, "getAtqaSak recvData strType " + strType);
            break;
        }
        L.e(TAG, "getAtqaSak codeAtqaSak " + strType);
        return strType;
    }

        //获取卡片信息  并判断是否是CPU卡
    @Override
    public String getCardType() {

        int retry = 3;

        String strType = "";
        // the last response is kept when a retry receives nothing
        String res = "";
        // Uses the same request and parsing as getAtqaSak, then maps the ATQA+SAK string to a type
        // name.
        for (int index = 0; index < retry; index++) {

            byte[] CardReqA = {0x00, 0x00, 0x03, 0x03, 0x00, 0x00};
            byte[] rxBuf = new byte[512];
            strType = "";

            // clear send cache
            SerialPort.clearSendCache();
            // clear recv cache
            SerialPort.clearRecvCache();
            SerialPort.sendData(CardReqA,0,6);
            int len = SerialPort.recvData(rxBuf,0,512,80, 10);
            L.d(TAG, "recvData len " + len);

            if (len > 0) {
                res = CardReaderUtils.byteArray2HexString(rxBuf,len);
                L.d(TAG, "getCardType " + index + " recvData len " + res.length() + " " + res);
            }

            if (TextUtils.isEmpty(res) || res.length() < 20)
                continue;

            L.d(TAG, "getCardType recvData card " + res);
            String stateStr = res.substring(4, 6);
            int iStatus = CardReaderUtils.hexToInt(stateStr);
            if (iStatus != 0x03)
                continue;



            // 0400+08  (040008)
            String strAtqa = res.substring(6, 10);
            String strSaK = res.substring(10,12);

            strType = strAtqa + strSaK;


            L.d(TAG, "getCardType recvData strType " + strAtqa);

            // 040008 maps to M1_S50, 020008 and 020018 to M1_S70, 040028 to CPU_M1, and 080020,
            // 080028 or any ATQA 0800 to CPU. Any other combination is returned as the raw six hex
            // characters.
            if(strType.equals("040008")){
                strType = "M1_S50";
                break;
            }else if(strType.equals("020008") || strType.equals("020018")){
                strType = "M1_S70";
                break;
            }else if(strType.equals("040028")){
                strType = "CPU_M1";
                break;
            }else if (strType.equals("080020") || strType.equals("080028") || strAtqa.equals("0800")){
                strType = "CPU";
            }
            // Breaks even when nothing matched, so only the first valid status-03 reply is
            // classified and no further attempt is made.
            break;
        }
        L.e(TAG, "getCardType cardType " + strType);
        return strType;
    }


    @Override
    public boolean getIgnoreTheSameCard() {
        return ignoreSameCard;
    }

    @Override
    public boolean getIsReadIdNeedBeep() {
        return beepOnRead;
    }

    @Override
    public String getNFCHWVersion() {

        // Version query with command 0x1F. There is one attempt and no retry.
        byte[] SendVerStr = {0x00, 0x00, 0x02, 0x1f, (byte) 0x1d};
        byte[] ReceiveBuff = new byte[512];
        String res = "";

        // clear send cache
        SerialPort.clearSendCache();
        // clear recv cache
        SerialPort.clearRecvCache();
        SerialPort.sendData(SendVerStr, 0,5);
        L.d(TAG, "getNFCHWVersion sendData " + CardReaderUtils.byteArray2HexString(SendVerStr));
        int len = SerialPort.recvData(ReceiveBuff, 0, ReceiveBuff.length, 100, 10);
        if (len > 0) {
            res = CardReaderUtils.byteArray2HexString(ReceiveBuff,len);
        }
        L.d(TAG, "getNFCHWVersion recvData len " + len + " res " + res);

        String version = "";
        // Needs at least 14 hex characters. The status is compared as the literal text "1F", so
        // the match depends on the case the hex conversion produces. On success the three bytes at
        // hex 6..12 are the version, otherwise "" is returned.
        if (!TextUtils.isEmpty(res) && res.length() >= 14) {
            String stateStr = res.substring(4, 6);

            if (stateStr.equals("1F")) {
                version = res.substring(6, 12);
            }
        }
        L.e(TAG, "getNFCHWVersion version " + version);
        return version;
    }

    @Override
    public void initCardReader() {

        // Power goes on before the port is opened at 115200 baud with 8 data bits and 1 stop bit.
        // The other two init arguments are passed as they stand.
        File file = new File(powerPath);
        writeToFile(file, "1");

        SerialPort.init(serialPath, 115200, 0,8, 1, 78);
    }

    /**
     * Reads the ro.nuart.path and ro.nuart.power system properties by reflection on
     * android.os.SystemProperties.get. Empty values keep the defaults, and any reflection failure
     * is only logged, so the defaults also stay in that case.
     */
    @Override
    public void initHwParam() {
        // 获取串口路径
        try {
            String serial_path = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.nuart.path");

            if (!TextUtils.isEmpty(serial_path)) {
                serialPath = serial_path;
            }
            L.d(TAG, "UART_NFC_PATH : " + serialPath);
        } catch (Exception e) {
            L.d(TAG, "UART_NFC_PATH : " + e.getMessage());
        }

        // 获取电源
        try {
            String power_path = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, "ro.nuart.power");

            if (!TextUtils.isEmpty(power_path)) {
                powerPath = power_path;
            }
            L.d(TAG, "UART_NFC_POWER : " + powerPath);
        } catch (Exception e) {
            L.d(TAG, "UART_NFC_POWER : " + e.getMessage());
        }

    }

    /**
     * Wraps a spaced or unspaced hex APDU in a 0x21 frame and returns the card's reply payload in
     * lowercase hex.
     */
    @Override
    public String operationAPDU(String APDUHexStr) {
        // 加壳
        String apdu = APDUHexStr.replace(" ", "");
        String res = "";
        int len;
        byte[] recvBuff = new byte[1024];

        // Blank input returns null before anything is sent.
        if (TextUtils.isEmpty(apdu))
            return null;

        L.d(TAG, "operationAPDU APDUHexStr " + APDUHexStr);
        byte[] apduBytes = CardReaderUtils.hexToByteArray(apdu);

        byte[] buff = new byte[apduBytes.length + 5];
        buff[0] = 0;
        buff[1] = 0;
        // The length byte counts command, payload and check byte. A 5-byte APDU gives a 10-byte
        // frame with length byte 7.
        buff[2] = (byte) (apduBytes.length + 2);
        buff[3] = 0x21;

        System.arraycopy(apduBytes, 0, buff, 4, apduBytes.length);
        int length = buff.length;
        // The check byte covers the length byte, command and payload, meaning bytes 2 through
        // length-2, and is stored in the last slot.
        byte bcc = CardReaderUtils.getBBC(Arrays.copyOfRange(buff,2, buff.length - 1));
        buff[length - 1] = bcc;


        // clear send cache
        SerialPort.clearSendCache();
        // clear recv cache
        SerialPort.clearRecvCache();
        SerialPort.sendData(buff, 0, buff.length);


        len = SerialPort.recvData(recvBuff,0,1024, 300,25);

        String strRecv = "";
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvBuff,len);
        }
        L.d(TAG, "CardCpuSendCosCmd recvData " + strRecv);

        // A missing reply or one of 10 hex characters or fewer leaves res as "", so the caller
        // gets "" for no answer and null for a wrong status or a bad length.
        if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {

            L.d(TAG, "CardCpuSendCosCmd strRecv len " + strRecv.length() + " " + strRecv);

            String stateStr = strRecv.substring(4, 6);
            int stateByte = CardReaderUtils.hexToInt(stateStr);
            Log.d(TAG, "CardCpuSendCosCmd stateByte " + Integer.toHexString( stateByte));
            if ( (stateByte != 0x21))
            {
                res = null;
            } else {
                String str_len = strRecv.substring(2, 4);
                int data_len = CardReaderUtils.hexToInt(str_len);

                Log.d(TAG, "CardCpuSendCosCmd str_len " + str_len + " len " + len + " data_len " + data_len);
                // data_len counts status, payload and check byte, so the payload is data_len-2
                // bytes. For data_len 6 the payload is hex 6..14. data_len 2 passes and returns
                // "". Unlike CardCpuSendCosCmd, the status word is kept inside the returned
                // string.
                int end = 6 + (data_len - 2) * 2;
                if (data_len < 2 || end > strRecv.length()) {
                    Log.e(TAG,"CardCpuSendCosCmd package length error !");
                    res = null;
                } else {
                    res = strRecv.substring(6, end);

                    // A total-length mismatch is only logged, and the payload already cut is still
                    // returned.
                    if(data_len*2+4 != strRecv.length()){
                        Log.e(TAG,"CardCpuSendCosCmd package length error !");
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(res)) {
            res = res.toLowerCase();

            L.d(TAG, "operationAPDU res length " + res.length());
        }

        L.d(TAG, "operationAPDU res " + res);
        return res;
    }

    /**
     * Type B exchange is not supported here and always returns "".
     */
    @Override
    public String operationAPDUTypeB(String APDUHexStr) {
        return "";
    }

    /**
     * Antenna on and off only log and send nothing to the reader.
     */
    @Override
    public void powerOffAntenna() {
        L.d(TAG, "powerOffAntenna");

    }

    @Override
    public void powerOnAntenna() {
        L.d(TAG, "powerOnAntenna");
    }

    @Override
    public String readCardNo() {

        // Sends the same card request as getAtqaSak, once, and takes the UID from the reply.
        byte[] CardReqA = {0x00, 0x00, 0x03, 0x03, 0x00, 0x00};
        byte[] rxBuf = new byte[512];
        String strUid = "";

        // clear send cache
        SerialPort.clearSendCache();
        // clear recv cache
        SerialPort.clearRecvCache();


        SerialPort.sendData(CardReqA,0,6);

        int len = SerialPort.recvData(rxBuf,0,512,80, 10);

        String res = "";
        if (len > 0) {
            res = CardReaderUtils.byteArray2HexString(rxBuf,len);
        }

        if (!TextUtils.isEmpty(res) && res.length() >= 20) {
            String stateStr = res.substring(4, 6);
            // Single attempt, no retry. The UID is hex 12..20, bytes 6..9 of the reply after ATQA
            // and SAK, so four bytes.
            if (stateStr.equals("03"))
                strUid = res.substring(12,20);
        }
        if (!TextUtils.isEmpty(strUid)) {
            strUid = strUid.toLowerCase();
        }

        // With ignoreSameCard set, a UID equal to the previous one returns "" and leaves
        // lastCardNo untouched. A failed read stores "", so a card that is taken away and shown
        // again is reported anew. For example, reads of A, A, nothing, A return A, "", "", A.
        if (!TextUtils.isEmpty(lastCardNo) && !TextUtils.isEmpty(strUid) && lastCardNo.equals(strUid) && ignoreSameCard) {
            return "";
        }

        lastCardNo = strUid;

        // The beep fires only for a UID that was actually returned, not for suppressed repeats or
        // empty reads.
        if (beepOnRead && !TextUtils.isEmpty(strUid)) {
            beep();
        }

        return strUid;
    }

    /**
     * Both wrappers share readCardNo's duplicate suppression and beep behaviour.
     */
    @Override
    public String readCpuCardNo() {
        return readCardNo();
    }

    @Override
    public String readIdCardHwNo() {
        return "";
    }

    /**
     * Reads one Mifare block with command 0x04 and returns its payload bytes, or null after three
     * failed attempts. mode 0 sends key selector 0x00 and any other value sends 0x01. sector is
     * truncated to one byte.
     */
    @Override
    public byte[] readM1CardChunkData(int mode, int sector, byte[] key) {

        L.d(TAG,"readM1CardChunkData mode " + mode + " chunk " + sector);

        byte[] SendBuff = null;
        byte[] ReceiveBuff = new byte[1024];

        String recvdata = "";
        int times = 3;

        int i = 0;
        for (i = 0; i < times; i++) {
            SendBuff = new byte[0x07 + key.length];
            SendBuff[0] = 0;
            SendBuff[1] = 0;
            // The length byte is fixed at 0x0A, which matches the frame size of 7 plus key length
            // only for a six-byte key: 13 bytes in all, minus the 3 leading bytes.
            SendBuff[2] = (byte) 0x0A;
            SendBuff[3] = (byte) 0x04;
            if (mode == 0)
                SendBuff[4] = (byte) 0x00;
            else
                SendBuff[4] = (byte) 0x01;
            SendBuff[5] = (byte) sector;

            System.arraycopy(key, 0, SendBuff, 6, key.length);
            int length = SendBuff.length;
            byte bcc = CardReaderUtils.getBBC(Arrays.copyOfRange(SendBuff,2, SendBuff.length - 1));
            SendBuff[length - 1] = bcc;
            // only the frame header is logged, the key is left out
            L.d(TAG,"readM1CardChunkData " + i + " sendData " + CardReaderUtils.byteArray2HexString(SendBuff, 6));
            // clear send cache
            SerialPort.clearSendCache();
            // clear recv cache
            SerialPort.clearRecvCache();
            SerialPort.sendData(SendBuff,0,SendBuff.length);

            int recvRet = SerialPort.recvData(ReceiveBuff,0,1024, 200, 10);
            if (recvRet > 0) {

                recvdata = CardReaderUtils.byteArray2HexString(ReceiveBuff,recvRet);
                L.d(TAG,"readM1CardChunkData " + i + " recvData " + recvdata);

                // Replies too short for a status byte, a wrong status, or a length field that
                // overruns the reply each skip to the next attempt rather than failing outright.
                if (recvdata.length() < 6) {
                    Log.e(TAG, "!!!!! readM1CardChunkData time " + i + " error !!!!!");
                    continue;
                }
                String stateStr = recvdata.substring(4, 6);

                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d(TAG,"readM1CardChunkData time " + i + " stateByte " + Integer.toHexString( stateByte));

                if (stateByte != 0x04) {
                    Log.e(TAG, "!!!!! readM1CardChunkData time " + i + " error !!!!!");
                    continue;
                }

                String str_len = recvdata.substring(2, 4);
                int data_len = CardReaderUtils.hexToInt(str_len);
                Log.d(TAG, "readM1CardChunkData str_len " + str_len + " len " + recvRet + " data_len " + data_len);

                // data_len counts status, payload and check byte. A 16-byte block gives data_len
                // 18, so the block is hex 6..38.
                int end = 6 + (data_len - 2) * 2;
                if (data_len < 2 || end > recvdata.length()) {
                    Log.e(TAG, "!!!!! readM1CardChunkData time " + i + " length error !!!!!");
                    continue;
                }

                String blockHex = recvdata.substring(6, end);

                byte[] returnBuff = CardReaderUtils.hexToByteArr(blockHex);

                L.d(TAG,"readM1CardChunkData returnBuff " + CardReaderUtils.byteArray2HexString(returnBuff, returnBuff.length) + " returnBuff " + returnBuff.length);
                return returnBuff;

            }
        }

        Log.e(TAG,"readM1CardChunkData error time " + i + " recvData " + recvdata);
        return null;
    }

    @Override
    public String readM1CardNo() {
        return readCardNo();
    }

    /**
     * Sends the type A reset command 0x20 up to three times and returns the reply bytes between
     * the header and the check byte, or null if no attempt succeeds.
     */
    @Override
    public byte[] resetCpuCard() {
        // Cpu类型卡上电复位
        byte[] ReceiveBuff = new byte[512];

        int times = 3;
        String recvData = "";
        for (int i = 0; i < times; i++) {

            byte[] CMD_RESET_A_CARD = new byte[]{ 0x00, 0x00, 0x03, 0x20, 0x52, 0x71 } ;

            // clear send cache
            SerialPort.clearSendCache();
            // clear recv cache
            SerialPort.clearRecvCache();

            SerialPort.sendData(CMD_RESET_A_CARD,0,6);
            L.d(TAG,"resetCpuCard CMD_RESET_A_CARD sendData " + CardReaderUtils.byteArray2HexString(CMD_RESET_A_CARD,6));

            int len = SerialPort.recvData(ReceiveBuff,0,512, 100, 10);

            if (len > 0) {
                recvData = CardReaderUtils.byteArray2HexString(ReceiveBuff,len);
            }

            L.d(TAG, "resetCpuCard CMD_RESET_A_CARD recvData " + recvData);

            // Starts at 1 so a missing or short reply can never pass the 0x20 status test below.
            int stateByte = 1;
            if (!TextUtils.isEmpty(recvData) && recvData.length() > 10) {
                String stateStr = recvData.substring(4, 6);

                stateByte = CardReaderUtils.hexToInt(stateStr);
                Log.e(TAG, "resetCpuCard  CMD_RESET_A_CARD stateByte " + Integer.toHexString( stateByte));
            }

            // recvData is kept from earlier attempts, so an attempt that receives nothing re-tests
            // the previous reply.
            if (TextUtils.isEmpty(recvData) || recvData.length() <= 10 || stateByte != 0x20) {
                Log.e(TAG, "resetCpuCard CMD_RESET_A_CARD faild " + i + " len " + len + " res " + recvData);
                continue;
            }

            L.d(TAG, "readCpuCardNo CMD_RESET_A_CARD SUCCESS " + i + " res " + recvData);

            // skip the 3 header bytes and the trailing check byte
            byte[] buff = new byte[len - 4];
            // A 20-byte reply yields 16 bytes, namely indices 3 through 18, with the first three
            // bytes (including status) and the trailing check byte dropped.
            System.arraycopy(ReceiveBuff, 3, buff, 0, buff.length);
            L.d(TAG, "resetCpuCard buff " + CardReaderUtils.byteArray2HexString(buff,buff.length));
            return buff;

        }
        Log.e(TAG,"!!!! resetCpuCard CMD_RESET_A_CARD error !!!! ");
        return null;

    }

    @Override
    public byte[] resetIdCard() {
        return null;
    }

    /**
     * Shared with readCardNo: ignoreSameCard turns on repeat suppression, beepOnRead turns on
     * beep(), and lastCardNo holds the last UID stored there, lowercase or "".
     */
    public boolean ignoreSameCard = false;
    public boolean beepOnRead = false;
    public String lastCardNo = "";

    @Override
    public void setIgnoreTheSameCard(boolean isIgore) {
        ignoreSameCard = isIgore;
    }

    @Override
    public void setIsReadIdNeedBeep(boolean isNeedBeep) {
        beepOnRead = isNeedBeep;
    }

    /**
     * Writes one Mifare block with command 0x05 and reports true at the first attempt whose reply
     * status is 0x05. After three failures it returns false. mode and sector are encoded as in
     * readM1CardChunkData.
     */
    @Override
    public boolean writeM1CardChunkData(int mode, int sector, byte[] key, byte[] data) {
        L.d(TAG,"writeM1CardChunkData mode " + mode + " chunk " + sector
                + " chunkData " + CardReaderUtils.byteArray2HexString(data));

        byte[] SendBuff = null;
        byte[] ReceiveBuff = new byte[1024];

        int times = 3;
        String strRecv = "";
        for (int i = 0; i < times; i++) {

            SendBuff = new byte[0x07 + key.length + data.length];
            SendBuff[0] = 0;
            SendBuff[1] = 0;
            // The length byte 0x1A gives a 29-byte frame, which fits 7 bytes plus a six-byte key
            // and 16 data bytes only.
            SendBuff[2] = (byte) 0x1A;
            SendBuff[3] = (byte) 0x05;
            if (mode == 0)
                SendBuff[4] = (byte) 0x00;
            else
                SendBuff[4] = (byte) 0x01;
            SendBuff[5] = (byte) sector;

            System.arraycopy(key, 0, SendBuff, 6, key.length);
            System.arraycopy(data, 0, SendBuff, 6 + key.length, data.length);

            int length = SendBuff.length;
            byte bcc = CardReaderUtils.getBBC(Arrays.copyOfRange(SendBuff,2, SendBuff.length - 1));
            SendBuff[length - 1] = bcc;

            // only the frame header is logged, the key is left out
            L.d(TAG,"writeM1CardChunkData " + i + " sendData " + CardReaderUtils.byteArray2HexString(SendBuff, 6));
            // clear send cache
            SerialPort.clearSendCache();
            // clear recv cache
            SerialPort.clearRecvCache();
            SerialPort.sendData(SendBuff,0, SendBuff.length);

            int len = SerialPort.recvData(ReceiveBuff,0,1024, 200, 10);

            if (len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(ReceiveBuff,len);
                L.d(TAG,"writeM1CardChunkData " + i + " recvData " + strRecv);
            } else {
                // An attempt that receives nothing retries without checking any status.
                continue;
            }

            // Status is read from raw byte 2 of the receive buffer rather than from the hex
            // string, whatever the reply length was.
            byte stateByte = ReceiveBuff[2];
            L.d(TAG, "writeM1CardChunkData stateByte " + stateByte);

            if (stateByte != 0x05) {
                Log.e(TAG, "!!!! writeM1CardChunkData " + i + " error !!!! " + "strRecv " + strRecv);
                continue;
            }
            return true;
        }
        Log.e(TAG, "writeM1CardChunkData error recvData " + strRecv);
        return false;
    }

    /**
     * Sends a raw COS command in a 0x21 frame and splits the reply into {status word, response
     * data}, in that order and both lowercase. It returns null for a missing, short, wrong-status
     * or overrunning reply.
     */
    @Override
    public String[] CardCpuSendCosCmd(byte[] cosByteArr) {
        int len = 0;

        byte[] recvBuff = new byte[1024];
        L.d(TAG, "CardCpuSendCosCmd cosCmd " + CardReaderUtils.byteArray2HexString(cosByteArr, cosByteArr.length));

        byte[] buff = new byte[cosByteArr.length + 5];
        buff[0] = 0;
        buff[1] = 0;
        // The length byte counts command, payload and check byte, as in operationAPDU.
        buff[2] = (byte) (cosByteArr.length + 2);
        buff[3] = 0x21;

        System.arraycopy(cosByteArr, 0, buff, 4, cosByteArr.length);
        int length = buff.length;
        byte bcc = CardReaderUtils.getBBC(Arrays.copyOfRange(buff,2, buff.length - 1));
        buff[length - 1] = bcc;

        L.d(TAG, "CardCpuSendCosCmd sendData " + CardReaderUtils.byteArray2HexString(buff, buff.length));

        // clear send cache
        SerialPort.clearSendCache();
        // clear recv cache
        SerialPort.clearRecvCache();
        SerialPort.sendData(buff,0, buff.length);

        // Uses the same wait arguments as operationAPDU except the last, which is 30 here instead
        // of 25.
        len = SerialPort.recvData(recvBuff,0,1024, 300,30);
        String strRecv = "";
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvBuff,len);
        }
        L.d(TAG, "CardCpuSendCosCmd recvData " + strRecv);

        if (TextUtils.isEmpty(strRecv) || strRecv.length() <= 10) {
            return null;
        }

        L.d(TAG, "CardCpuSendCosCmd strRecv len " + strRecv.length() + " " + strRecv);

        String stateStr = strRecv.substring(4, 6);
        int stateByte = CardReaderUtils.hexToInt(stateStr);
        Log.d(TAG, "CardCpuSendCosCmd stateByte " + Integer.toHexString( stateByte));
        if ( (stateByte != 0x21)) {
            return null;
        }

        String str_len = strRecv.substring(2, 4);
        int data_len = CardReaderUtils.hexToInt(str_len);

        Log.d(TAG, "CardCpuSendCosCmd str_len " + str_len + " len " + len + " data_len " + data_len);
        // data_len below 4 is refused so the two-byte tail always exists. For data_len 8, the data
        // is hex 6..14 (4 bytes) and the status word is hex 14..18 (2 bytes).
        if (data_len < 4 || 6 + (data_len - 2) * 2 > strRecv.length()) {
            Log.e(TAG,"CardCpuSendCosCmd package length error !");
            return null;
        }
        String respData = strRecv.substring(6, 6 + (data_len - 4) * 2);
        String statusWord = strRecv.substring(6 + (data_len - 4) * 2, 6 + (data_len-2)*2);

        int allLen = data_len * 2 + 4;
        // As in operationAPDU, a total-length mismatch is only logged and both parts are still
        // returned.
        if(allLen != strRecv.length()){
            Log.e(TAG,"CardCpuSendCosCmd package length error !");
        }

        L.d(TAG, "CardCpuSendCosCmd allLen " +allLen+" strRecv.length " + strRecv.length()+ " result1 " + respData);
        L.d(TAG, "CardCpuSendCosCmd allLen " +allLen+" strRecv.length " + strRecv.length()+ " result2 " + statusWord);

        if (!TextUtils.isEmpty(respData)) {
            respData = respData.toLowerCase();
        }

        if (!TextUtils.isEmpty(statusWord)) {
            statusWord = statusWord.toLowerCase();
        }
        L.d(TAG, "CardCpuSendCosCmd result1 length " + respData.length() + " " + respData);
        L.d(TAG, "CardCpuSendCosCmd result2 length " + statusWord.length()+ " " + statusWord);

        return new String[] {statusWord, respData};
    }

    /**
     * Passes a caller-built frame through unchanged, with no length byte or check byte added, and
     * returns the whole reply as hex. null input or no reply gives "".
     */
    @Override
    public String dirSendByte(byte[] SendBuff) {

        int len = 0;
        String recvData = "";

        if (SendBuff == null) {
            return "";
        }
        byte[] ReceiveBuff = new byte[1024];

            // clear send cache
        SerialPort.clearSendCache();
        // clear recv cache
        SerialPort.clearRecvCache();
        SerialPort.sendData(SendBuff,0,SendBuff.length);
        L.d(TAG, "dirSendByte sendData " + CardReaderUtils.byteArray2HexString(SendBuff, SendBuff.length));

        len = SerialPort.recvData(ReceiveBuff,0,1024, 200, 30);

        if (len > 0) {
            recvData = CardReaderUtils.byteArray2HexString(ReceiveBuff,len);
            L.d(TAG, "dirSendByte recvData " + recvData);
        }

        return recvData;
    }

    /**
     * Changing the baud rate is not supported here and always reports false.
     */
    @Override
    public boolean modifyBaudpara(int baudpara) {
        return false;
    }
}
