/*
 * Drives a contactless card reader module over a UART through the static SerialPort class,
 * switching it on and off by writing 1 or 0 to a power-control file. Each operation builds a frame
 * of AA BB, a two-byte little-endian length, header bytes, a body and an XOR checksum, clears both
 * serial caches, sends the frame, waits for a reply and reads a status byte and data from the
 * reply's hex string. buildSendPkg inserts a 00 after AA bytes when sending, and buildReceivePkg
 * removes such 00s from replies in the methods that call it, so offsets there are counted after
 * unescaping. initHwParam can replace the default device and power paths, so it must run before
 * initCardReader for them to take effect; deInitCardReader closes the port and then powers the
 * module down.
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
import java.lang.reflect.Method;

public class CRCardReader implements CardReaderInferface {
    /**
     * Last value readCardNo returned, compared against the next read to drop repeats; it is reset
     * to "" whenever a read finds no card number.
     */
    public String lastCardNo = "" ;
    /**
     * Default GPIO value file that switches the module's power; initHwParam may replace it from
     * the ro.nuart.power system property.
     */
    public String powerControlPath = "/sys/class/gpio/gpio1191/value";
    /**
     * Default serial device opened by initCardReader; initHwParam may replace it from the
     * ro.nuart.path system property.
     */
    public String uartDevicePath = "/dev/ttyS1";
    /**
     * When true, readCardNo calls beep() after a non-empty read, but beep() is empty in this
     * class, so nothing sounds.
     */
    public boolean isReadIdNeedBeep = false;
    /**
     * When true, readCardNo returns "" for a card number equal to lastCardNo instead of reporting
     * it again.
     */
    public boolean ignoreTheSameCard = false;

    /**
     * Writes only to a file that already exists and never creates one, so a wrong power path
     * silently does nothing. FileWriter replaces the file's content, and an IOException is printed
     * rather than thrown, so callers cannot tell that the power switch failed.
     */
    public final void writeFileContent(File file, String content)
    {
        if (!file.exists())//文件不存在
        {
            return;
        }

        try (FileWriter fileWriter = new FileWriter(file))
        {
            fileWriter.write(content);
            fileWriter.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void beep() {

    }

    @Override
    public void deInitCardReader() {
        // The port is closed before power is cut, the reverse of the order used in initCardReader.
        SerialPort.deInit();
        File file = new File(powerControlPath);
        writeFileContent(file,"0");
    }

    @Override
    public String getAtqaSak() {
        // The length 05 00 counts 00 00 05 08 and the checksum 0D, which is 05 XOR 08.
        byte[] Cmd = {(byte) 0xAA, (byte) 0xBB, 0x05, 0x00, 0x00, 0x00, 0x05, 0x08, 0x0D};
        byte[] buffer = new byte[512];
        String codeAtqaSak = "";
        for (int i = 0; i < 3; i++) {
            // Clearing both caches first keeps a leftover reply from an earlier exchange from
            // being parsed as this one.
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(Cmd, 0, 9);
            L.d("CRCardReader", "getAtqaSak sendData " + CardReaderUtils.byteArray2HexString(Cmd));

            int len = SerialPort.recvData(buffer, 0, buffer.length, 100, 10);
            if (len > 0) {
                byte[] recvSrc = new byte[len];
                System.arraycopy(buffer, 0, recvSrc, 0, len);
                // Removes the 00 after each AA so the fixed hex offsets below line up with the
                // unescaped frame.
                byte[] recvData = this.buildReceivePkg(recvSrc);
                String strRecv = CardReaderUtils.byteArray2HexString(recvData, recvData.length);
                L.d("CRCardReader", "getAtqaSak len " + strRecv.length() + " recvbuff " + strRecv);
                // The length check uses the raw byte count from recvData, not the unescaped
                // length; the status is byte 8 (hex characters 16-17), and a non-zero status moves
                // on to the next attempt.
                if (len >= 9 + 9) {
                    String stateStr = strRecv.substring(16, 18);
                    int stateByte = CardReaderUtils.hexToInt(stateStr);
                    L.d("CRCardReader", "getAtqaSak stateByte " + stateByte);
                    if (stateByte == 0) {
                        String strFlagAtqa = strRecv.substring(28, 30);
                        String strAtqa = strRecv.substring(30, 32);
                        String strSak = strRecv.substring(26, 28);

                        // Joins bytes 15, 14 and 13 in that order; bytes 08 00 04 at positions 13
                        // to 15 give "040008".
                        String strType = strAtqa + strFlagAtqa + strSak;
                        codeAtqaSak = strType;
                        L.d("CRCardReader", "getAtqaSak recvData strType " + strType);
                        break;
                    }
                }
            }
        }

        L.e("CRCardReader", "getAtqaSak codeAtqaSak " + codeAtqaSak);
        return codeAtqaSak;
    }

    @Override
    public String getCardType() {
        byte[] Cmd = {(byte) 0xAA, (byte) 0xBB, 0x05, 0x00, 0x00, 0x00, 0x05, 0x08, 0x0D};
        byte[] buffer = new byte[512];
        String Cardtype = "";
        for (int i = 0; i < 3; i++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(Cmd, 0, 9);
            L.d("CRCardReader", "getCardType sendData " + CardReaderUtils.byteArray2HexString(Cmd));

            int len = SerialPort.recvData(buffer, 0, buffer.length, 100, 10);
            if (len > 0) {
                // Unlike getAtqaSak, the offsets are taken from the reply as received, without
                // passing it through buildReceivePkg.
                String strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
                L.d("CRCardReader", "getCardType len " + strRecv.length() + " recvbuff " + strRecv);
                if (len >= 9 + 9) {
                    String stateStr = strRecv.substring(16, 18);
                    int stateByte = CardReaderUtils.hexToInt(stateStr);
                    L.d("CRCardReader", "getCardType stateByte " + stateByte);
                    if (stateByte == 0) {
                        String strFlagAtqa = strRecv.substring(28, 30);
                        String strAtqa = strRecv.substring(30, 32);
                        String strSak = strRecv.substring(26, 28);

                        //02 00 08 DM1 S70
                        //02 00 18 DM1 S70
                        //04 00 08 DM1 S50
                        //04 00 28 CPU-M1
                        //08 00 28 CPU
                        String strAtqaFlag = strAtqa + strFlagAtqa;
                        String strType = strAtqaFlag + strSak;
                        L.d("CRCardReader", "getCardType recvData strType " + strAtqaFlag);

                        //未识别的类型返回原始类型编码
                        Cardtype = strType;
                        // The branches are tried in order, so 040028 gives CPU_M1 and 020018 gives
                        // M1_S70.
                        if(strType.equals("040008")) {
                            Cardtype = "M1_S50";
                        }else if(strType.equals("020008") ||strType.equals("020018") ) {
                            Cardtype = "M1_S70";
                        }else if(strType.equals("040028")) {
                            Cardtype = "CPU_M1";
                        }else if(strType.equals("080020") || strType.equals("080028")||strAtqaFlag.equals("0800")) {
                            Cardtype = "CPU";
                        }
                        break;
                    }
                }
            }
        }

        L.e("CRCardReader", "getCardType cardType " + Cardtype);
        return Cardtype;
    }

    @Override
    public String getNFCHWVersion() {
        // Length 4 counts 00 00 04 01 plus checksum 05, which is 04 XOR 01.
        byte[] Cmd = {(byte) 0xAA, (byte) 0xBB, 0x05, 0x00, 0x00, 0x00, 0x04, 0x01, 0x05};
        byte[] buffer = new byte[512];
        String version = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(Cmd, 0, 9);
        L.d("CRCardReader", "getNFCHWVersion sendData " + CardReaderUtils.byteArray2HexString(Cmd));

        int len = SerialPort.recvData(buffer, 0, buffer.length, 120, 25);
        if (len > 0) {
            String strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
            L.d("CRCardReader", "getNFCHWVersion len " + strRecv.length() + " recvbuff " + strRecv);
            if (len >= 9 + 9) {
                String stateStr = strRecv.substring(16, 18);
                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d("CRCardReader", "getNFCHWVersion stateByte " + stateByte);
                if (stateByte == 0) {
                    String strLen = strRecv.substring(6,8);//消息头的长度字段，去掉AA BB及LL LL长度共12个byte
                    // The length is stored low byte first, so hex "0A00" at characters 4-7 gives
                    // pkgLen 10.
                    int pkgLen = CardReaderUtils.hexToInt(strLen) << 8;
                    pkgLen |= CardReaderUtils.hexToInt(strRecv.substring(4,6));
                    L.d("CRCardReader", "getNFCHWVersion dataLen " + pkgLen);

                    // In the hex string each byte is two characters: 0-3 AA BB, 4-7 the length low
                    // byte first, 8-15 four header bytes, 16-17 the status, data from 18. The
                    // length counts header, status, data and checksum, so data is pkgLen - 6 bytes
                    // and stops before the checksum; pkgLen 10 gives dataEnd 26, four data bytes.
                    int dataEnd = 18 + pkgLen*2 - 12;
                    if (dataEnd >= 18 && dataEnd <= strRecv.length()) {
                        version = strRecv.substring(18, dataEnd);
                        L.d("CRCardReader", "getNFCHWVersion version " + version + " version len " + version.length());
                        // At least 30 hex characters means at least 15 data bytes; a 15-byte
                        // version returns its 30 hex characters followed by eight characters in
                        // parentheses.
                        if (version.length() >= 30) {
                            //第7到14字节按ASCII字符附加在括号中
                            StringBuilder builder = new StringBuilder(version);
                            builder.append("(");
                            for (int pos = 14; pos < 30; pos += 2) {
                                builder.append((char) CardReaderUtils.hexToInt(version.substring(pos, pos + 2)));
                            }
                            builder.append(")");
                            version = builder.toString();
                        }
                    }
                }
            }
        }

        L.e("CRCardReader", "getNFCHWVersion version " + version);
        return version;
    }

    @Override
    public void initHwParam() {
        //获取模块设备节点
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String path = (String) get.invoke(null, "ro.nuart.path");
            if (!TextUtils.isEmpty(path)) {
                uartDevicePath = path;
            }
            L.d("CRCardReader", "UART_NFC_PATH : " + uartDevicePath);
        } catch (Exception e) {
            L.d("CRCardReader", "UART_NFC_PATH : " + e.getMessage());
        }

        //获取读头电源控制节点
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String power = (String) get.invoke(null, "ro.nuart.power");
            if (!TextUtils.isEmpty(power)) {
                powerControlPath = power;
            }
            L.d("CRCardReader", "UART_NFC_POWER : " + powerControlPath);
        } catch (Exception e) {
            L.d("CRCardReader", "UART_NFC_POWER : " + e.getMessage());
        }
    }

    @Override
    public void initCardReader() {
        File file = new File(powerControlPath);
        writeFileContent(file, "1");

        SerialPort.init(uartDevicePath, 115200, 0, 8, 1, 'N');
    }

    @Override
    public boolean getIsReadIdNeedBeep() {
        return isReadIdNeedBeep;
    }

    @Override
    public void setIsReadIdNeedBeep(boolean isReadIdNeedBeep) {
        this.isReadIdNeedBeep = isReadIdNeedBeep;
    }

    @Override
    public boolean getIgnoreTheSameCard() {
        return ignoreTheSameCard;
    }

    @Override
    public void setIgnoreTheSameCard(boolean ignore) {
        this.ignoreTheSameCard = ignore;
    }

    @Override
    public void powerOnAntenna() {

    }

    @Override
    public void powerOffAntenna() {

    }

    @Override
    public byte[] resetCpuCard() {
        byte[] recvContent = null;
        // Length 9 counts the header 00 00 10 08, four body bytes and the checksum C4, the XOR of
        // the eight bytes after the length.
        byte[] Cmd = {(byte) 0xAA, (byte) 0xBB, 0x09, 0x00, 0x00, 0x00, 0x10, 0x08, (byte)0xB9,(byte) 0xCF,0x1B, (byte)0xB1,(byte) 0xC4};
        byte[] buffer = new byte[512];

        for(int j = 0; j < 3;j ++){
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(Cmd, 0, 13);
            L.d("CRCardReader", "resetCpuCard  sendData " + CardReaderUtils.byteArray2HexString(Cmd, 13));

            int len = SerialPort.recvData(buffer , 0 , buffer.length , 120 , 10);
            // Replies of nine bytes or fewer count as failed attempts; an attempt with a longer
            // reply but a bad status or length also falls through to the next try without logging
            // a failure.
            if (len > 9) {
                String strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
                L.d("CRCardReader", "resetCpuCard recvData len " + strRecv.length() + " recvData " + strRecv);
                byte[] recvSrc = new byte[len];
                System.arraycopy(buffer, 0, recvSrc, 0, len);
                byte[] recvPkg = this.buildReceivePkg(recvSrc);
                strRecv = CardReaderUtils.byteArray2HexString(recvPkg, recvPkg.length);
                L.d("CRCardReader", "resetCpuCard buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

                if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                    String stateStr = strRecv.substring(16,18);
                    int stateByte = CardReaderUtils.hexToInt(stateStr);
                    L.d("CRCardReader", "resetCpuCard stateByte " + stateByte);
                    if (stateByte == 0) {
                        String strLen = strRecv.substring(6,8);//消息头的长度字段，去掉AA BB及LL LL长度共12个byte
                        int pkgLen = CardReaderUtils.hexToInt(strLen) << 8;
                        pkgLen |= CardReaderUtils.hexToInt(strRecv.substring(4,6));
                        L.d("CRCardReader", "resetCpuCard dataLen "+pkgLen);

                        // A reply with pkgLen 0x14 (20) gives dataEnd 46, so 14 data bytes are
                        // returned.
                        int dataEnd = 18 + pkgLen*2 - 12;
                        if (dataEnd >= 18 && dataEnd <= strRecv.length()) {
                            String strData = strRecv.substring(18, dataEnd);
                            L.e("CRCardReader", "resetCpuCard dataStr len " + strData.length() + " dataStr " + strData);
                            recvContent = CardReaderUtils.hexToByteArr(strData);
                            break;
                        }
                    }
                }
            } else {
                Log.e("CRCardReader", "resetCpuCard  faild " + j + " len " + len);
            }
        }
        if(recvContent == null){
            Log.e("CRCardReader","!!!! resetCpuCard  error !!!! ");
        }
        return recvContent;
    }

    @Override
    public byte[] resetIdCard() {
        return null;
    }

    @Override
    public String operationAPDU(String APDUHexStr) {
        String apduStr = APDUHexStr.replace(" ","");
        byte[] buffer = new byte[1024];
        if(TextUtils.isEmpty(apduStr)){
            return null;
        }
        L.d("CRCardReader", "operationAPDU APDUHexStr "+APDUHexStr);
        byte[] apduCmd = CardReaderUtils.hexToByteArray(apduStr);

        L.d("CRCardReader", "operationAPDU cosCmd " +CardReaderUtils.byteArray2HexString(apduCmd,apduCmd.length));
        byte[] APDUHead = new byte[]{0x00,0x00,0x11,0x02};

        byte[] byLen = new byte[2];
        int len ;
        // Counts the 4 header bytes, the APDU and the checksum; for the APDU 00 A4 00 00 this is
        // 9, giving the body 09 00 00 00 11 02 00 A4 00 00.
        len = apduCmd.length+1+4;
        byLen[0] = (byte) (len & 0xff);
        byLen[1] = (byte) ((len >> 8) & 0xff);
        byte[] com = new byte[apduCmd.length+6];
        System.arraycopy(byLen, 0, com, 0, 2);
        System.arraycopy(APDUHead, 0, com, 2, 4);
        System.arraycopy(apduCmd, 0, com, 6, apduCmd.length);
        // Adds AA BB, escapes AA bytes and appends the XOR of everything after the length; the
        // example above gets checksum B7.
        com = this.buildSendPkg(com);

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(com, 0, com.length);
        L.d("CRCardReader", "operationAPDU sendData " + CardReaderUtils.byteArray2HexString(com, com.length));
        String res = "";
        int recvLen = SerialPort.recvData(buffer , 0 , buffer.length , 150 , 25);
        L.d("CRCardReader", "operationAPDU recvData len " + recvLen);
        if(recvLen > 9) {
            String strRecv = CardReaderUtils.byteArray2HexString(buffer, recvLen);
            L.d("CRCardReader", "operationAPDU recvData len " + strRecv.length() + " recvData " + strRecv);
            byte[] recvSrc = new byte[recvLen];
            System.arraycopy(buffer, 0, recvSrc, 0, recvLen);
            byte[] recvPkg = this.buildReceivePkg(recvSrc);
            strRecv = CardReaderUtils.byteArray2HexString(recvPkg, recvPkg.length);
            L.d("CRCardReader", "operationAPDU buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                String stateStr = strRecv.substring(16,18);
                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d("CRCardReader", "operationAPDU stateByte " + stateByte);
                if (stateByte == 0) {
                    String strLen = strRecv.substring(6,8);//消息头的长度字段，去掉AA BB及LL LL长度共12个byte
                    int pkgLen = CardReaderUtils.hexToInt(strLen) << 8;
                    pkgLen |= CardReaderUtils.hexToInt(strRecv.substring(4,6));
                    L.d("CRCardReader", "operationAPDU dataLen "+len);

                    int dataEnd = 18 + pkgLen*2 - 12;
                    if (dataEnd >= 18 && dataEnd <= strRecv.length()) {
                        String strData = strRecv.substring(18, dataEnd);
                        L.e("CRCardReader", "operationAPDU dataStr len " + strData.length() + " dataStr " + strData);

                        // The data is passed back whole, so any status word the card appended
                        // stays at the end of the string.
                        res = strData;
                    }
                }
            }
        }
        return res;
    }

    @Override
    public String operationAPDUTypeB(String APDUHexStr) {
        return "";
    }

    @Override
    public String[] CardCpuSendCosCmd(byte[] cosCmd) {
        L.d("CRCardReader", "CardCpuSendCosCmd cosCmd " + CardReaderUtils.byteArray2HexString(cosCmd, cosCmd.length));
        byte[] APDUHead = new byte[]{0x00,0x00,0x11,0x02};

        byte[] byLen = new byte[2];
        int len ;
        len = cosCmd.length+1+4;
        byLen[0] = (byte) (len & 0xff);
        byLen[1] = (byte) ((len >> 8) & 0xff);
        byte[] com = new byte[cosCmd.length+6];
        System.arraycopy(byLen, 0, com, 0, 2);
        System.arraycopy(APDUHead, 0, com, 2, 4);
        System.arraycopy(cosCmd, 0, com, 6, cosCmd.length);
        com = this.buildSendPkg(com);

        //发送数据
        String[] recvbuffer = null;
        byte[] buffer = new byte[1024];

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(com, 0, com.length);
        L.d("CRCardReader", "CardCpuSendCosCmd sendData " + CardReaderUtils.byteArray2HexString(com, com.length));
        len = SerialPort.recvData(buffer , 0 , buffer.length , 150 , 30);
        L.d("CRCardReader", "CardCpuSendCosCmd recvData len " + len);
        if(len > 9) {
            String strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
            L.d("CRCardReader", "CardCpuSendCosCmd recvData len " + strRecv.length() + " recvData " + strRecv);
            byte[] recvSrc = new byte[len];
            System.arraycopy(buffer, 0, recvSrc, 0, len);
            byte[] recvPkg = this.buildReceivePkg(recvSrc);
            strRecv = CardReaderUtils.byteArray2HexString(recvPkg, recvPkg.length);
            L.d("CRCardReader", "CardCpuSendCosCmd buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                String stateStr = strRecv.substring(16,18);
                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d("CRCardReader", "CardCpuSendCosCmd stateByte " + stateByte);
                if (stateByte == 0) {
                    String strLen = strRecv.substring(6,8);//消息头的长度字段，去掉AA BB及LL LL长度共12个byte
                    int pkgLen = CardReaderUtils.hexToInt(strLen) << 8;
                    pkgLen |= CardReaderUtils.hexToInt(strRecv.substring(4,6));
                    L.d("CRCardReader", "CardCpuSendCosCmd dLen "+pkgLen);

                    int dataEnd = 18 + pkgLen*2 - 12;
                    // Requires at least two data bytes, so the last four hex characters can always
                    // be taken as the status word.
                    if (dataEnd >= 18 + 4 && dataEnd <= strRecv.length()) {
                        String strData = strRecv.substring(18, dataEnd);
                        L.d("CRCardReader", "CardCpuSendCosCmd dataStr len " + strData.length() + " dataStr " + strData);
                        String respData = strData.substring(0,strData.length()-4);
                        String statusWord = strData.substring(strData.length()-4,strData.length());
                        L.d("CRCardReader", "result1 "+ respData);
                        L.d("CRCardReader", "result2 "+ statusWord);

                        // Reply data "12349000" gives {"9000", "1234"}; data of exactly two bytes
                        // gives an empty response string.
                        recvbuffer = new String[2];
                        recvbuffer[0] = statusWord;
                        recvbuffer[1] = respData;
                    }
                }
            }
        }
        return recvbuffer;
    }

    @Override
    public boolean modifyBaudpara(int setbaud) {
        //设置波特率的数据
        byte[] APDUHead = {0x06,0x00,0x00,0x00,0x01,0x01};
        byte[] baudPara = new byte[1];
        byte[] com = new byte[APDUHead.length+baudPara.length];
        baudPara[0] = (byte) setbaud;

        System.arraycopy(APDUHead, 0, com, 0, APDUHead.length);
        System.arraycopy(baudPara, 0, com, APDUHead.length, baudPara.length);

        byte[] sendPkg = this.buildSendPkg(com);

        //发送数据
        byte[] buffer = new byte[1024];
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendPkg, 0, sendPkg.length);
        L.d("CRCardReader", "modifyBaudpara sendData "+CardReaderUtils.byteArray2HexString(sendPkg,sendPkg.length));
        int len = SerialPort.recvData(buffer , 0 , buffer.length , 150 , 20);
        L.d("CRCardReader", "modifyBaudpara recvData " + len);
        if(len > 0) {
            String strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
            L.d("CRCardReader", "modifyBaudpara recvData len " + strRecv.length() + " recvData " + strRecv);
            byte[] recvSrc = new byte[len];
            System.arraycopy(buffer, 0, recvSrc, 0, len);
            byte[] recvPkg = this.buildReceivePkg(recvSrc);
            strRecv = CardReaderUtils.byteArray2HexString(recvPkg, recvPkg.length);
            L.d("CRCardReader", "modifyBaudpara buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                String stateStr = strRecv.substring(16,18);
                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d("CRCardReader", "modifyBaudpara stateByte " + stateByte);
                if (stateByte == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String dirSendByte(byte[] data) {
        String res = "";
        if (data == null) {
            return "";
        }
        byte[] buffer = new byte[1024];
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(data, 0, data.length);
        L.d("CRCardReader", "dirSendByte sendData " + CardReaderUtils.byteArray2HexString(data, data.length));
        int len = SerialPort.recvData(buffer, 0, buffer.length, 200, 30);
        if (len > 0) {
            res = CardReaderUtils.byteArray2HexString(buffer, len);
            L.d("CRCardReader", "dirSendByte recvData " + res);
        }
        return res;
    }

    @Override
    public String readCardNo() {
        // Length 5 counts 00 00 05 02 and checksum 07, which is 05 XOR 02.
        byte[] Cmd = {(byte) 0xAA, (byte) 0xBB, 0x05, 0x00, 0x00, 0x00, 0x05, 0x02, 0x07};
        byte[] buffer = new byte[512];
        String cardNum = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(Cmd, 0, 9);
        int len = SerialPort.recvData(buffer , 0 , buffer.length , 120 , 10);
        L.dCardNo("CRCardReader", "readCardNo sendData " + CardReaderUtils.byteArray2HexString(Cmd, 9));
        String strRecv = "";
        // The raw reply must exceed 13 bytes before it is unescaped and parsed.
        if(len > 13) {
            byte[] recvSrc = new byte[len];
            System.arraycopy(buffer, 0, recvSrc, 0, len);
            byte[] recvData = this.buildReceivePkg(recvSrc);
            strRecv = CardReaderUtils.byteArray2HexString(recvData, recvData.length);
        }
        L.dCardNo("CRCardReader", "readCardNo recvbuff len "+len+" res "+strRecv);

        // More than 26 hex characters guarantees that bytes 9 to 12 (characters 18-25) exist for
        // the card number.
        if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 8 + 8 + 10) {
            String stateStr = strRecv.substring(16, 18);
            int stateByte = CardReaderUtils.hexToInt(stateStr);
            if (stateByte == 0) {
                cardNum = strRecv.substring(18, 26);
            }
        }
        if(!TextUtils.isEmpty(cardNum)){
            cardNum = cardNum.toLowerCase();
        }
        L.dCardNo("CRCardReader","readCardNo cardNum "+cardNum);
        // A repeated number returns here, before lastCardNo and the beep, so with the filter on a
        // card held on the reader is reported once; a failed read in between resets lastCardNo and
        // lets the same card through again.
        if(!TextUtils.isEmpty(lastCardNo) && !TextUtils.isEmpty(cardNum) && lastCardNo.equals(cardNum)){
            if(ignoreTheSameCard){
                return "";
            }
        }
        // An empty result is stored too, which is what clears the repeat filter once the card is
        // gone.
        lastCardNo = cardNum;
        if(isReadIdNeedBeep && !TextUtils.isEmpty(cardNum)){
            beep();
        }
        L.dCardNo("CRCardReader","readCardNo return cardNum "+cardNum);
        return cardNum;
    }

    @Override
    public String readCpuCardNo() {
        return readCardNo();
    }

    @Override
    public String readM1CardNo() {
        return readCardNo();
    }

    @Override
    public String readIdCardHwNo() {
        return "";
    }

    @Override
    public boolean writeM1CardChunkData(int AorB, int BlockAdr, byte[] initBuff, byte[] chunkData) {
        L.d("CRCardReader", "writeM1CardChunkData mode "+AorB+" chunk "+BlockAdr+" key "+CardReaderUtils.byteArray2HexString(initBuff)+" chunkData "+CardReaderUtils.byteArray2HexString(chunkData));
        boolean ret = false;
        //验证密钥
        boolean authRet = authM1Card(AorB,BlockAdr,initBuff);
        L.d("CRCardReader", "writeM1CardChunkData authRet "+authRet);
        if(authRet == false){
            return ret;
        }

        //构造写块命令
        byte[] APDUHead = {0x16,0x00,0x00,0x00,0x09,0x02,(byte)BlockAdr};
        byte[] com = new byte[APDUHead.length+chunkData.length];
        System.arraycopy(APDUHead, 0, com, 0, APDUHead.length);
        System.arraycopy(chunkData, 0, com, APDUHead.length, chunkData.length);

        L.d("CRCardReader", "writeM1CardChunkData sendData writeData "+CardReaderUtils.byteArray2HexString(com,com.length));
        byte[] sendPkg = this.buildSendPkg(com);

        // 发送数据
        byte[] buffer = new byte[1024];
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendPkg, 0, sendPkg.length);
        L.d("CRCardReader", "writeM1CardChunkData sendData pkg "+CardReaderUtils.byteArray2HexString(sendPkg,sendPkg.length));

        int len = SerialPort.recvData(buffer , 0 , buffer.length , 100 , 10);
        L.d("CRCardReader", "writeM1CardChunkData recvData len " + len);
        // 此处需要格式化数据包
        if(len > 9) {
            String strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
            L.d("CRCardReader", "writeM1CardChunkData recvData len " + strRecv.length() + " recvData " + strRecv);
            byte[] recvSrc = new byte[len];
            System.arraycopy(buffer, 0, recvSrc, 0, len);
            byte[] recvPkg = this.buildReceivePkg(recvSrc);
            strRecv = CardReaderUtils.byteArray2HexString(recvPkg, recvPkg.length);
            L.d("CRCardReader", "writeM1CardChunkData buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                String stateStr = strRecv.substring(16,18);
                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d("CRCardReader", "writeM1CardChunkData stateByte " + stateByte);
                if (stateByte == 0) {
                    return true;
                }
            }
        }
        return ret;
    }

    @Override
    public byte[] readM1CardChunkData(int AorB, int BlockAdr, byte[] initBuff) {
        byte[] recvData = null;
        L.d("CRCardReader", "readM1CardChunkData mode "+AorB+" chunk "+BlockAdr+" key "+CardReaderUtils.byteArray2HexString(initBuff));

        boolean authRet = authM1Card(AorB,BlockAdr,initBuff); // 验证密钥
        L.d("CRCardReader", "readM1CardChunkData authRet "+authRet);
        if(authRet == false){
            return recvData;
        }

        //构造读块命令
        byte[] APDUHead = {0x06,0x00,0x00,0x00,0x08,0x02,(byte)BlockAdr};
        byte[] com = this.buildSendPkg(APDUHead);

        // 发送数据
        byte[] buffer = new byte[1024];
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(com, 0, com.length);
        L.d("CRCardReader", "readM1CardChunkData sendData "+CardReaderUtils.byteArray2HexString(com,com.length));

        int len = SerialPort.recvData(buffer , 0 , buffer.length , 100 , 10);
        if(len > 9) {
            String strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
            L.d("CRCardReader", "readM1CardChunkData recvData len " + strRecv.length() + " recvData " + strRecv);
            byte[] recvSrc = new byte[len];
            System.arraycopy(buffer, 0, recvSrc, 0, len);
            byte[] recvPkg = this.buildReceivePkg(recvSrc);
            strRecv = CardReaderUtils.byteArray2HexString(recvPkg, recvPkg.length);
            L.d("CRCardReader", "readM1CardChunkData buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                String stateStr = strRecv.substring(16,18);
                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d("CRCardReader", "readM1CardChunkData stateByte " + stateByte);
                if (stateByte == 0) {
                    String strLen = strRecv.substring(6,8);//消息头的长度字段，去掉AA BB及LL LL长度共12个byte
                    int pkgLen = CardReaderUtils.hexToInt(strLen) << 8;
                    pkgLen |= CardReaderUtils.hexToInt(strRecv.substring(4,6));
                    L.d("CRCardReader", "readM1CardChunkData dataLen "+pkgLen);

                    int dataEnd = 18 + pkgLen*2 - 12;
                    if (dataEnd >= 18 && dataEnd <= strRecv.length()) {
                        String strData = strRecv.substring(18, dataEnd);
                        L.e("CRCardReader", "readM1CardChunkData dataStr len " + strData.length() + " dataStr " + strData);
                        recvData = CardReaderUtils.hexToByteArr(strData);
                    }
                }
            }
        }
        return recvData;
    }

    //创建发送数据结构，数据中的AA字节后补一个00
    public final byte[] buildSendPkg(byte[] pSrcCmd) {
        // Input is the length low byte, the length high byte and then pkgLen - 1 body bytes, which
        // the length itself determines; output is AA BB, the length, the body and the checksum,
        // with a 00 inserted after an AA in the length low byte, the body or the checksum.
        byte[] dst = new byte[1024];
        int pos = 0;
        int i = 0;
        int count = 0;
        byte ch = 0x00;
        int pkgLen;
        // The low byte is masked to 0..255 before being merged, so 09 00 gives pkgLen 9.
        pkgLen = pSrcCmd[1] << 8;
        pkgLen |= pSrcCmd[0]&0x000000FF;
        dst[pos++] = (byte) 0xAA;
        dst[pos++] = (byte) 0xBB;
        dst[pos++] = pSrcCmd[0];
        // Only the length low byte is checked for AA here; the high byte is copied as is.
        if((dst[2]&0xff) == 0xAA){
            dst[pos++] = 0x00;
            count ++;
        }
        dst[pos++] = pSrcCmd[1];

        // XORs the pkgLen - 1 bytes after the length, so 00 00 05 02 gives checksum 07. The
        // checksum covers the original bytes, not the 00s inserted after AA.
        for (i = 0; i < pkgLen-1; i++) {
            ch ^= pSrcCmd[i + 2];
            dst[pos++] = pSrcCmd[i + 2];
            // A block address of 0xAA is sent as AA 00, so the frame grows by one byte while the
            // length field keeps its original value.
            if((dst[pos-1]&0xff) == 0xAA) {
                dst[pos++] = 0x00;
                count ++;
            }
        }

        dst[pos++] = ch;
        // The checksum is escaped the same way, so an XOR result of AA goes out as AA 00.
        if((dst[pos-1]&0xff) == 0xAA) {
            dst[pos++] = 0x00;
            count ++;
        }

        // Trims the 1024-byte working buffer to the bytes actually written.
        byte[] dstcmd = new byte[pos];
        System.arraycopy(dst,0,dstcmd,0,pos);

        L.d("CRCardReader", "buildSendPkg AACnt "+count);
        return dstcmd;
    }

    //创建接收数据
    public final byte[] buildReceivePkg(byte[] srcData){
        // Reverses the escaping of buildSendPkg: from the third byte on, a 00 that directly
        // follows an AA is dropped, while an AA at the very end is kept as is.
        byte[] dst = new byte[1024];
        int pos = 0;
        int i = 0;
        int count = 0;

        // The AA BB start bytes are copied without the check, so that leading AA is never treated
        // as escaped.
        dst[pos++] = srcData[0];
        dst[pos++] = srcData[1];
        for (i = 2; i < srcData.length; i++) {
            dst[pos++] = srcData[i];
            // Advancing i skips the 00; AA BB 0A 00 AA 00 05 becomes AA BB 0A 00 AA 05, and 0A 00
            // is untouched because no AA precedes its 00.
            if (((srcData[i]&0xff) == 0xAA) && (i + 1 < srcData.length) && ((srcData[i+1]&0xff) == 0x00)) {
                i++;
                count++;
            }
        }

        byte[] dstcmd = new byte[pos];
        System.arraycopy(dst,0,dstcmd,0,pos);

        L.d("CRCardReader", "buildReceivePkg AACnt "+count);
        return dstcmd;
    }

    /**
     * @param AorBMode :0:密码验证A，非0:密码验证B
     * @param BlockAdr :验证块的地址0-N
     * @param initBuff :验证块对应的密钥
     * @return 验证成功返回true
     */
    public final boolean authM1Card(int AorBMode, int BlockAdr ,byte[] initBuff){
        // Sends an authentication frame for one block and returns true only when a reply of at
        // least 10 unescaped bytes has status 0.
        boolean ret = false;
        // Length 0x0D (13) makes buildSendPkg take 12 bytes after the length, 00 00 07 02, the
        // mode, the block address and six key bytes, so initBuff is expected to hold six bytes.
        byte[] com = new byte[8 + initBuff.length];
        com[0] = 0x0d;
        com[1] = 0;
        com[2] = 0;
        com[3] = 0;
        com[4] = 0x07;
        com[5] = 2;
        // 0x60 and 0x61 are the MIFARE Classic authenticate commands for key A and key B; any
        // non-zero mode selects key B.
        byte ch = 0x60;
        if(AorBMode == 0)
            ch = 0x60;
        else
            ch = 0x61;
        com[6] = ch;		// AorB Mode
        com[7] = (byte) BlockAdr;		// block address

        System.arraycopy(initBuff, 0, com, 8, initBuff.length);

        com = this.buildSendPkg(com);
        // 发送数据
        byte[] buffer = new byte[1024];
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(com, 0, com.length);
        L.d("CRCardReader", "authM1Card sendData "+CardReaderUtils.byteArray2HexString(com,com.length));
        int len = SerialPort.recvData(buffer , 0 , buffer.length , 100 , 10);
        L.d("CRCardReader", "authM1Card recvData len "+len);
        String strRecv = "";
        if(len > 0){
            strRecv = CardReaderUtils.byteArray2HexString(buffer, len);
            L.d("CRCardReader", "authM1Card len "+strRecv.length()+" strRecv "+strRecv);

            byte[] recvSrc = new byte[len];
            System.arraycopy(buffer, 0, recvSrc, 0, len);
            byte[] recvData = this.buildReceivePkg(recvSrc);
            strRecv = CardReaderUtils.byteArray2HexString(recvData, recvData.length);
            L.d("CRCardReader", "authM1Card buildReceivePkg len "+strRecv.length()+" strRecv "+strRecv);

            // More than 18 hex characters means the status at characters 16-17 is present.
            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 8 + 8 + 2) {
                String stateStr = strRecv.substring(16, 18);
                int stateByte = CardReaderUtils.hexToInt(stateStr);
                L.d("CRCardReader", "authM1Card stateByte "+stateByte);
                if (stateByte == 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }
}
