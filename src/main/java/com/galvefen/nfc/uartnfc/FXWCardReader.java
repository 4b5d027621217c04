/*
 * Drives a serial-attached card reader module by exchanging framed packets of the form AA 00 LEN
 * command-and-payload check BB. Every card operation builds such a frame, clears the port caches,
 * sends it, reads one reply into a buffer and turns it into hex text. It then parses that text at
 * fixed offsets: LEN at hex chars 4–6 and the status byte at 6–8, where 00 means success. The port
 * is reached only through static SerialPort calls, and the reader-side state kept here is the two
 * device paths plus the repeat-card fields used by readCardNo. Expected call order is initHwParam,
 * then initCardReader, then any card operations, and finally deInitCardReader.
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
import java.util.Arrays;

/**
 * Every method below talks to the same static serial port, so calls from different threads or
 * instances are not kept apart by anything in this class.
 */
public class FXWCardReader implements CardReaderInferface {
    /**
     * Card number last handed out by readCardNo; compared with the next read when
     * ignoreTheSameCard is set, and reset to empty whenever a read finds no card.
     */
    public String lastCardNo = "";
    /**
     * When true, readCardNo sends the beep frame after each non-empty card number it returns.
     */
    public boolean isReadIdNeedBeep = false;
    /**
     * When true, readCardNo returns an empty string instead of repeating the same card number on
     * consecutive reads.
     */
    public boolean ignoreTheSameCard = false;
    /**
     * Default GPIO value file; initHwParam replaces it when the matching system property is set,
     * and power switching is silently skipped if the file does not exist.
     */
    public String powerGpioPath = "/sys/class/gpio/gpio1191/value";
    /**
     * Default serial device; replaced by initHwParam when the matching system property is
     * non-empty.
     */
    public String serialPortPath = "/dev/ttyS1";

    public FXWCardReader() {
    }

    @Override
    public void initHwParam() {
        // SystemProperties.get is reached through reflection. Each property has its own try block,
        // so failure reading one leaves the other lookup unaffected; an empty or failed lookup
        // keeps the field's default. This must run before initCardReader for the overrides to be
        // used.
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method mthd = clz.getMethod("get", String.class);
            String param = (String)mthd.invoke(null, "ro.nuart.path");
            if(!TextUtils.isEmpty(param)) {
                this.serialPortPath = param;
            }

            L.d("FXWCardReader", "UART_NFC_PATH : " + this.serialPortPath);
        } catch (Exception e) {
            L.d("FXWCardReader", "UART_NFC_PATH : " + e.getMessage());
        }

        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method mthd = clz.getMethod("get", String.class);
            String param = (String)mthd.invoke(null, "ro.nuart.power");
            if(!TextUtils.isEmpty(param)) {
                this.powerGpioPath = param;
            }

            L.d("FXWCardReader", "UART_NFC_POWER : " + this.powerGpioPath);
        } catch (Exception e) {
            L.d("FXWCardReader", "UART_NFC_POWER : " + e.getMessage());
        }

    }

    @Override
    public void initCardReader() {
        // The reader is powered by writing "1" to the GPIO file before the port is opened; if the
        // file is missing nothing is written but the port is still opened.
        File file = new File(this.powerGpioPath);
        this.writeValueToFile(file, "1");
        SerialPort.init(this.serialPortPath, 115200, 0, 8, 1, 78);
    }

    @Override
    public void deInitCardReader() {
        // Teardown runs in reverse order of initCardReader: close the port first, then write "0"
        // to the power pin.
        SerialPort.deInit();
        File file = new File(this.powerGpioPath);
        this.writeValueToFile(file, "0");
    }

    @Override
    public String dirSendByte(byte[] cmd) {
        if(cmd == null) {
            return "";
        } else {
            String strRecv = "";
            byte[] buff = new byte[1024];
            // Each exchange in this class follows the same order: clear both caches, send, then
            // wait once for a reply in buff.
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            L.d("FXWCardReader", "dirSendByte sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
            int len = SerialPort.recvData(buff, 0, 1024, 300, 30);
            if(len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
                L.d("FXWCardReader", "dirSendByte recvData " + strRecv);
            }

            return strRecv;
        }
    }

    @Override
    public String operationAPDU(String APDUHexStr) {
        String strRecv = "";
        String res = "";
        String apduHex = APDUHexStr.replace(" ", "");
        byte[] buff = new byte[1024];
        if(TextUtils.isEmpty(apduHex)) {
            return null;
        } else {
            L.d("FXWCardReader", "operationAPDU APDUHexStr " + APDUHexStr);
            byte[] APDU = CardReaderUtils.hexToByteArray(apduHex);
            // Frame layout: AA, 00, LEN, 28, 00, APDU length, APDU bytes, check, BB. For a 5-byte
            // APDU the array is 13 bytes and LEN is 8, counting the bytes from 28 through the end
            // of the APDU.
            byte[] cmd = new byte[7 + APDU.length + 1];
            cmd[0] = (byte)0xAA;
            cmd[1] = 0;
            // LEN is a single byte, so it only holds APDU.length + 3 correctly for APDUs of up to
            // 252 bytes.
            cmd[2] = (byte)(2 + APDU.length + 1);
            cmd[3] = 0x28;
            cmd[4] = 0;
            cmd[5] = (byte)(APDU.length & 255);
            System.arraycopy(APDU, 0, cmd, 6, APDU.length);
            // The check byte covers bytes 1 through length-3, so it leaves out the leading AA,
            // itself and the trailing BB.
            cmd[cmd.length - 2] = CardReaderUtils.getBBC(Arrays.copyOfRange(cmd, 1, cmd.length - 2));
            cmd[cmd.length - 1] = (byte)0xBB;
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            int len = SerialPort.recvData(buff, 0, 1024, 300, 25);
            if(len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
            }

            L.d("FXWCardReader", "operationAPDU strRecv " + strRecv);
            // More than 10 hex chars means at least 6 bytes, enough for the status substring at
            // chars 6–8 and the LEN at chars 4–6.
            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                L.d("FXWCardReader", "operationAPDU strRecv len " + strRecv.length() + " " + strRecv);
                int stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                Log.d("FXWCardReader", "operationAPDU stateByte " + Integer.toHexString(stateByte));
                if(stateByte == 0) {
                    String str_len = strRecv.substring(4, 6);
                    // The reply LEN counts the status, two more header bytes, the data and a
                    // 2-byte status word, so data is LEN-5 bytes starting at byte 6. Example: LEN
                    // 07 gives 2 data bytes at hex chars 12–16, followed by the status word, check
                    // and BB in a 24-char reply.
                    int dataLen = CardReaderUtils.hexToInt(str_len) - 2 - 3;
                    L.d("FXWCardReader", "str_len " + str_len + " len " + dataLen);
                    // Ensures the substring below stays inside the reply even when the reply is
                    // shorter than LEN claims.
                    if(dataLen >= 0 && strRecv.length() >= 10 + dataLen * 2 + 2) {
                        res = strRecv.substring(12, 12 + dataLen * 2);
                        L.d("FXWCardReader", "operationAPDU str_len " + str_len + "(" + CardReaderUtils.hexToInt(str_len) + ") len " + dataLen + " res " + res);
                        // A full reply is LEN + 5 bytes: AA, 00, LEN, check and BB are not counted
                        // in LEN. A mismatch is only logged, and the data already extracted is
                        // still returned.
                        int allLen = 5 * 2 + CardReaderUtils.hexToInt(str_len) * 2;
                        L.d("FXWCardReader", "operationAPDU allLen " + allLen + " length " + strRecv.length());
                        if(allLen != strRecv.length()) {
                            L.e("FXWCardReader", "operationAPDU package length error !");
                        }
                    }
                }
            }

            // An empty res stays "", which callers see as failure, distinct from the null returned
            // for empty input.
            if(!TextUtils.isEmpty(res)) {
                res = res.toLowerCase();
                L.d("FXWCardReader", "operationAPDU res length " + res.length());
            }

            L.d("FXWCardReader", "operationAPDU res " + res);
            return res;
        }
    }

    @Override
    public String operationAPDUTypeB(String APDUHexStr) {
        String strRecv = "";
        String res = "";
        String apduHex = APDUHexStr.replace(" ", "");
        byte[] buff = new byte[1024];
        if(TextUtils.isEmpty(apduHex)) {
            return null;
        } else {
            L.d("FXWCardReader", "operationAPDUTypeB APDUHexStr " + APDUHexStr);
            byte[] APDU = CardReaderUtils.hexToByteArray(apduHex);
            byte[] cmd = new byte[6 + APDU.length + 1];
            cmd[0] = (byte)0xAA;
            cmd[1] = 0;
            cmd[2] = (byte)(1 + APDU.length + 1);
            cmd[3] = (byte)0x8D;
            cmd[4] = (byte)(APDU.length & 255);
            System.arraycopy(APDU, 0, cmd, 5, APDU.length);
            cmd[cmd.length - 2] = CardReaderUtils.getBBC(Arrays.copyOfRange(cmd, 1, cmd.length - 2));
            cmd[cmd.length - 1] = (byte)0xBB;
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            L.d("FXWCardReader", "operationAPDUTypeB sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
            SerialPort.sendData(cmd, 0, cmd.length);
            int len = SerialPort.recvData(buff, 0, 1024, 300, 30);
            if(len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
            }

            // Starting at 1 means a missing or too-short reply never passes the status-0 test
            // below.
            int stateByte = 1;
            L.d("FXWCardReader", "operationAPDUTypeB strRecv " + strRecv);
            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                L.d("FXWCardReader", "operationAPDUTypeB strRecv.length() " + strRecv.length());
                if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                    stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                    Log.e("FXWCardReader", "operationAPDUTypeB stateByte " + Integer.toHexString(stateByte));
                }

                L.d("FXWCardReader", "operationAPDUTypeB strRecv len " + strRecv.length() + " " + strRecv);
                if(stateByte == 0) {
                    String str_len = strRecv.substring(4, 6);
                    // Here the data is LEN-1 bytes starting at byte 4. Example: LEN 05 gives 4
                    // bytes taken from hex chars 8–16.
                    int dataLen = CardReaderUtils.hexToInt(str_len) - 1;
                    L.d("FXWCardReader", "str_len " + str_len + " len " + dataLen + " strRecv.length() " + strRecv.length());
                    if(dataLen >= 0 && strRecv.length() >= 8 + dataLen * 2) {
                        res = strRecv.substring(8, 8 + dataLen * 2);
                        L.d("FXWCardReader", "operationAPDUTypeB str_len " + str_len + "(" + CardReaderUtils.hexToInt(str_len) + ") len " + dataLen + " res " + res);
                    }
                }
            }

            if(!TextUtils.isEmpty(res)) {
                res = res.toLowerCase();
                L.d("FXWCardReader", "operationAPDUTypeB res length " + res.length());
            }

            L.d("FXWCardReader", "operationAPDUTypeB res " + res);
            return res;
        }
    }

    @Override
    public byte[] resetCpuCard() {
        String strRecv = "";
        byte[] buff = new byte[512];
        // Fixed frame whose check byte is 00^03^27^26^00 = 02.
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x03, 0x27, 0x26, 0x00, 0x02, (byte)0xBB};
        int len = 0;

        for(int i = 0; i < 3; ++i) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            L.d("FXWCardReader", "resetCpuCard sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
            // A reply of len 0 leaves strRecv holding the previous attempt's text, but that text
            // already failed the status test, so it fails again.
            len = SerialPort.recvData(buff, 0, 512, 100, 10);
            if(len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
            }

            int stateByte = 1;
            L.d("FXWCardReader", "resetCpuCard recvData " + strRecv);
            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                L.d("FXWCardReader", "resetCpuCard stateByte " + Integer.toHexString(stateByte));
            }

            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10 && stateByte == 0) {
                L.d("FXWCardReader", "resetCpuCard SUCCESS " + i + " res " + strRecv);
                // The reply has 4 header bytes (AA, 00, LEN, status) and 2 trailer bytes (check,
                // BB), hence len-6 payload bytes copied from index 4. Example: a 14-byte reply
                // yields 8 bytes.
                byte[] atr = new byte[len - 6];
                System.arraycopy(buff, 4, atr, 0, atr.length);
                L.d("FXWCardReader", "resetCpuCard buff " + CardReaderUtils.byteArray2HexString(atr, atr.length));
                return atr;
            }

            Log.e("FXWCardReader", "resetCpuCard faild " + i + " len " + len + " res " + strRecv);
        }

        Log.e("FXWCardReader", "!!!! resetCpuCard error !!!! ");
        return null;
    }

    @Override
    public byte[] resetIdCard() {
        String strRecv = "";
        byte[] buff = new byte[512];
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x01, (byte)0x8E, (byte)0x8F, (byte)0xBB};
        int len = 0;

        for(int i = 0; i < 3; ++i) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            L.d("FXWCardReader", "resetIdCard sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
            len = SerialPort.recvData(buff, 0, 512, 200, 10);
            if(len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
            }

            int stateByte = 1;
            L.d("FXWCardReader", "resetIdCard recvData " + strRecv);
            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                Log.e("FXWCardReader", "resetIdCard stateByte " + Integer.toHexString(stateByte));
            }

            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10 && stateByte == 0) {
                L.d("FXWCardReader", "resetIdCard  SUCCESS " + i + " res " + strRecv);
                byte[] atr = new byte[len - 6];
                System.arraycopy(buff, 4, atr, 0, atr.length);
                L.d("FXWCardReader", "resetIdCard buff " + CardReaderUtils.byteArray2HexString(atr, atr.length));
                return atr;
            }

            Log.e("FXWCardReader", "resetIdCard faild " + i + " len " + len + " res " + strRecv);
        }

        Log.e("FXWCardReader", "!!!! resetIdCard error !!!! ");
        return null;
    }

    @Override
    public String[] CardCpuSendCosCmd(byte[] cosCmd) {
        String strRecv = "";
        String respData = "";
        String statusWord = "";
        byte[] buff = new byte[1024];
        L.d("FXWCardReader", "CardCpuSendCosCmd cosCmd " + CardReaderUtils.byteArray2HexString(cosCmd, cosCmd.length));
        byte[] cmd = new byte[8 + cosCmd.length];
        cmd[0] = (byte)0xAA;
        cmd[1] = 0;
        cmd[2] = (byte)(3 + cosCmd.length);
        cmd[3] = 0x28;
        cmd[4] = 0;
        cmd[5] = (byte)(cosCmd.length & 255);
        System.arraycopy(cosCmd, 0, cmd, 6, cosCmd.length);
        cmd[cmd.length - 2] = CardReaderUtils.getBBC(Arrays.copyOfRange(cmd, 1, cmd.length - 2));
        cmd[cmd.length - 1] = (byte)0xBB;
        L.d("FXWCardReader", "CardCpuSendCosCmd sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(cmd, 0, cmd.length);
        int len = SerialPort.recvData(buff, 0, 1024, 300, 30);
        if(len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(buff, len);
        }

        L.d("FXWCardReader", "CardCpuSendCosCmd byte len " + len + " strRecv " + strRecv);
        if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
            L.d("FXWCardReader", "CardCpuSendCosCmd strRecv len " + strRecv.length() + " " + strRecv);
            int stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
            L.d("FXWCardReader", "CardCpuSendCosCmd stateByte " + Integer.toHexString(stateByte));
            if(stateByte == 0) {
                String str_len = strRecv.substring(4, 6);
                // Example: LEN 09 gives 4 data bytes at hex chars 12–20, then the status word at
                // 20–24.
                int dataLen = CardReaderUtils.hexToInt(str_len) - 5;
                L.d("FXWCardReader", "CardCpuSendCosCmd str_len " + str_len + " len " + dataLen);
                // Checks that both the data and the 4 hex chars of status word are inside the
                // reply before cutting them out.
                if(dataLen >= 0 && strRecv.length() >= 12 + dataLen * 2 + 4) {
                    respData = strRecv.substring(12, 12 + dataLen * 2);
                    statusWord = strRecv.substring(12 + dataLen * 2, 12 + dataLen * 2 + 4);
                    L.d("FXWCardReader", "CardCpuSendCosCmd str_len " + str_len + "(" + CardReaderUtils.hexToInt(str_len) + ") len " + dataLen + " result1 " + respData);
                    int allLen = 5 * 2 + CardReaderUtils.hexToInt(str_len) * 2;
                    L.d("FXWCardReader", "CardCpuSendCosCmd allLen " + allLen + " length " + strRecv.length());
                    if(allLen != strRecv.length()) {
                        Log.e("FXWCardReader", "CardCpuSendCosCmd package length error !");
                    }

                    if(!TextUtils.isEmpty(respData)) {
                        respData = respData.toLowerCase();
                    }

                    if(!TextUtils.isEmpty(statusWord)) {
                        statusWord = statusWord.toLowerCase();
                    }

                    L.d("FXWCardReader", "CardCpuSendCosCmd result1 length " + respData.length() + " " + respData);
                    L.d("FXWCardReader", "CardCpuSendCosCmd result2 length " + statusWord.length() + " " + statusWord);
                    return new String[]{statusWord, respData};
                }
            }
        }

        return null;
    }

    @Override
    public String readCardNo() {
        String strRecv = "";
        String cardNum = "";
        byte[] buff = new byte[512];
        // Fixed frame with check byte 00^03^25^26^00 = 00.
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x03, 0x25, 0x26, 0x00, 0x00, (byte)0xBB};
        int len = 0;
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(cmd, 0, cmd.length);
        L.dCardNo("FXWCardReader", "readCardNo sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
        len = SerialPort.recvData(buff, 0, 512, 80, 10);
        if(len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(buff, len);
        }

        L.dCardNo("FXWCardReader", "readCardNo recvbuff len " + len + " res " + strRecv);
        if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
            String stateStr = strRecv.substring(0, 8);
            // Only a reply with LEN 06 and status 00 is accepted. Byte 4 is skipped and bytes 5–8
            // (hex 10–18) form the card number.
            if(stateStr.equals("AA000600")) {
                cardNum = strRecv.substring(10, 18);
            }
        }

        if(!TextUtils.isEmpty(cardNum)) {
            cardNum = cardNum.toLowerCase();
        }

        L.dCardNo("FXWCardReader", "readCardNo cardNum " + cardNum);
        // The number is suppressed only when ignoreTheSameCard is set and both lastCardNo and
        // cardNum are non-empty and equal; lastCardNo is then left as is. Every other case stores
        // cardNum, including "", so taking the card away and presenting it again reports it anew.
        if(TextUtils.isEmpty(this.lastCardNo) || TextUtils.isEmpty(cardNum) || !this.lastCardNo.equals(cardNum) || !this.ignoreTheSameCard) {
            this.lastCardNo = cardNum;
            // The beep is a separate exchange sent after this read's reply has been taken, so it
            // does not disturb it.
            if(this.isReadIdNeedBeep && !TextUtils.isEmpty(cardNum)) {
                this.beep();
            }

            L.dCardNo("FXWCardReader", "readCardNo return cardNum " + cardNum);
            return cardNum;
        } else {
            return "";
        }
    }

    @Override
    public byte[] readM1CardChunkData(int mode, int address, byte[] key) {
        String strRecv = "";
        int len = 0;
        L.d("FXWCardReader", "readM1CardChunkData mode " + mode + " chunk " + address + " key " + CardReaderUtils.byteArray2HexString(key));
        // Layout: AA, 00, LEN, 20, mode, 01, address, key bytes, check, BB. This is 9 bytes
        // besides the key; for a 6-byte key the frame is 15 bytes with LEN 0A.
        byte[] cmd = new byte[9 + key.length];
        byte[] buff = new byte[1024];
        cmd[0] = (byte)0xAA;
        cmd[1] = 0;
        cmd[2] = (byte)(4 + key.length);
        cmd[3] = 0x20;
        cmd[4] = (byte)(mode == 0?0:2);
        cmd[5] = 1;
        cmd[6] = (byte)(address & 255);
        System.arraycopy(key, 0, cmd, 7, key.length);
        cmd[cmd.length - 2] = CardReaderUtils.getBBC(Arrays.copyOfRange(cmd, 1, cmd.length - 2));
        cmd[cmd.length - 1] = (byte)0xBB;

        int i;
        for(i = 0; i < 3; ++i) {
            L.d("FXWCardReader", "readM1CardChunkData " + i + " sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            len = SerialPort.recvData(buff, 0, 1024, 200, 10);
            // A reply too short to hold the status byte counts as no reply.
            if(len > 3) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
                L.d("FXWCardReader", "readM1CardChunkData " + i + " recvData " + strRecv);
                int stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                L.d("FXWCardReader", "readM1CardChunkData time " + i + " stateByte " + Integer.toHexString(stateByte));
                if(stateByte == 0) {
                    String str_len = strRecv.substring(4, 6);
                    // The reply must hold the LEN-5 data bytes that start at byte 8.
                    if(CardReaderUtils.hexToInt(str_len) >= 5 && strRecv.length() >= 6 + CardReaderUtils.hexToInt(str_len) * 2) {
                        // Example: a 16-byte block arrives with LEN 0x15 = 21, so dataLen is 16,
                        // taken from hex 16–48 of a 52-char reply.
                        int dataLen = CardReaderUtils.hexToInt(str_len) - 5;
                        String blockHex = strRecv.substring(16, 16 + dataLen * 2);
                        L.d("FXWCardReader", "readM1CardChunkData str_len " + str_len + "(" + Integer.toHexString(CardReaderUtils.hexToInt(str_len)) + ") len " + Integer.toHexString(dataLen) + " res " + blockHex);
                        int allLen = 5 * 2 + CardReaderUtils.hexToInt(str_len) * 2;
                        L.d("FXWCardReader", "readM1CardChunkData allLen " + allLen + " length " + strRecv.length());
                        if(allLen != strRecv.length()) {
                            L.e("FXWCardReader", "readM1CardChunkData package length error !");
                        }

                        byte[] returnBuff = CardReaderUtils.hexToByteArr(blockHex);
                        L.d("FXWCardReader", "readM1CardChunkData returnBuff " + CardReaderUtils.byteArray2HexString(returnBuff, returnBuff.length) + " returnBuff " + returnBuff.length);
                        return returnBuff;
                    }

                    Log.e("FXWCardReader", "!!!!! readM1CardChunkData  " + i + " len stateByte " + Integer.toHexString(stateByte) + " error !!!!!  strRecv " + strRecv);
                } else {
                    Log.e("FXWCardReader", "!!!!! readM1CardChunkData time " + i + " error !!!!!");
                }
            }
        }

        // After three failed attempts i is 3, and strRecv holds the last reply that was longer
        // than 3 bytes, if any.
        Log.e("FXWCardReader", "readM1CardChunkData error time " + i + " recvData " + strRecv);
        return null;
    }

    @Override
    public boolean writeM1CardChunkData(int mode, int address, byte[] key, byte[] data) {
        String strRecv = "";
        int len = 0;
        L.d("FXWCardReader", "writeM1CardChunkData mode " + mode + " chunk " + address + " key " + CardReaderUtils.byteArray2HexString(key) + " chunkData " + CardReaderUtils.byteArray2HexString(data));
        // For a 6-byte key and 16-byte block the frame is 31 bytes with LEN 4+6+16 = 26.
        byte[] cmd = new byte[9 + key.length + data.length];
        byte[] buff = new byte[1024];
        cmd[0] = (byte)0xAA;
        cmd[1] = 0;
        cmd[2] = (byte)(4 + key.length + data.length);
        cmd[3] = 0x21;
        cmd[4] = (byte)(mode == 0?0:2);
        cmd[5] = 1;
        cmd[6] = (byte)(address & 255);
        System.arraycopy(key, 0, cmd, 7, key.length);
        System.arraycopy(data, 0, cmd, 7 + key.length, data.length);
        cmd[cmd.length - 2] = CardReaderUtils.getBBC(Arrays.copyOfRange(cmd, 1, cmd.length - 2));
        cmd[cmd.length - 1] = (byte)0xBB;

        int i;
        // A reply with a non-zero status makes the same write be sent again, up to three sends in
        // total.
        for(i = 0; i < 3; ++i) {
            L.d("FXWCardReader", "writeM1CardChunkData " + i + " sendData " + CardReaderUtils.byteArray2HexString(cmd, cmd.length));
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            len = SerialPort.recvData(buff, 0, 1024, 200, 10);
            if(len > 3) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
                L.d("FXWCardReader", "writeM1CardChunkData " + i + " recvData " + strRecv);
                // The status is taken from the raw byte here rather than from the hex text. Any
                // reply long enough to hold it and with status 0 counts as a successful write.
                int stateByte = buff[3];
                L.d("FXWCardReader", "writeM1CardChunkData stateByte " + stateByte);
                if(stateByte == 0) {
                    return true;
                }

                Log.e("FXWCardReader", "!!!! writeM1CardChunkData " + i + " error !!!! strRecv " + strRecv);
            }
        }

        Log.e("FXWCardReader", "writeM1CardChunkData error recvData " + strRecv);
        return false;
    }

    @Override
    public void powerOnAntenna() {
        byte[] buff = new byte[512];
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x01, 0x02, 0x03, (byte)0xBB};
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(cmd, 0, cmd.length);
        L.d("FXWCardReader", "powerOnAntenna sendData " + CardReaderUtils.byteArray2HexString(cmd));
        int len = SerialPort.recvData(buff, 0, 512, 300, 10);
        String strRecv = "";
        if(len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(buff, len);
        }

        L.d("FXWCardReader", "powerOnAntenna recvData " + strRecv);
    }

    @Override
    public void powerOffAntenna() {
        byte[] buff = new byte[512];
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x01, 0x01, 0x00, (byte)0xBB};
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(cmd, 0, cmd.length);
        L.d("FXWCardReader", "powerOffAntennaCmd sendData " + CardReaderUtils.byteArray2HexString(cmd));
        int len = SerialPort.recvData(buff, 0, 512, 300, 10);
        String strRecv = "";
        if(len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(buff, len);
        }

        L.d("FXWCardReader", "powerOffAntennaCmd recvData " + strRecv);
    }

    @Override
    public boolean modifyBaudpara(int baudRate) {
        return false;
    }

    @Override
    public String getNFCHWVersion() {
        String strRecv = "";
        String version = "";
        byte[] buff = new byte[512];
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x01, (byte)0x86, (byte)0x87, (byte)0xBB};
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(cmd, 0, cmd.length);
        L.d("FXWCardReader", "getNFCHWVersion sendData " + CardReaderUtils.byteArray2HexString(cmd));
        int len = SerialPort.recvData(buff, 0, 512, 80, 10);
        if(len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(buff, len);
            L.d("FXWCardReader", "getNFCHWVersion recvData " + strRecv);
            // More than 14 hex chars means at least 8 bytes, so len-6 below is at least 2.
            if(strRecv.length() > 14) {
                int state = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                if(state == 0) {
                    byte[] buff1 = new byte[len - 6];
                    System.arraycopy(buff, 4, buff1, 0, buff1.length);
                    version = CardReaderUtils.byteArray2HexString(buff1, buff1.length);
                    L.e("FXWCardReader", "getNFCHWVersion version len " + version.length());
                    // At least 28 hex chars means a payload of 14 or more bytes. Payload bytes 11
                    // and 12 are each cast to a char and appended in parentheses; for example,
                    // values 0x41 and 0x42 append "(AB)".
                    if(!TextUtils.isEmpty(version) && version.length() >= 28) {
                        int lab = CardReaderUtils.hexToInt(version.substring(22, 24));
                        int baudRate = CardReaderUtils.hexToInt(version.substring(24, 26));
                        version = version + "(" + (char)lab + (char)baudRate + ")";
                    }
                }
            }
        }

        L.e("FXWCardReader", "getNFCHWVersion version " + version);
        return version;
    }

    @Override
    public String readCpuCardNo() {
        return this.readCardNo();
    }

    @Override
    public String readM1CardNo() {
        return this.readCardNo();
    }

    @Override
    public String readIdCardHwNo() {
        String strRecv = "";
        String idCardNo = "";
        byte[] buff = new byte[512];
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x01, 0x0E, 0x0F, (byte)0xBB};
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(cmd, 0, cmd.length);
        L.d("FXWCardReader", "readIdCardHwNo sendData " + CardReaderUtils.byteArray2HexString(cmd));
        int len = SerialPort.recvData(buff, 0, 512, 150, 10);
        if(len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(buff, len);
        }

        L.d("FXWCardReader", "readIdCardHwNo recvData " + strRecv);
        if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
            int stateByte = buff[3];
            L.d("FXWCardReader", "readIdCardHwNo stateByte " + stateByte);
            if(stateByte == 0 && strRecv.length() > 24) {
                idCardNo = strRecv.substring(8, 24);
            }
        }

        L.d("FXWCardReader", "readIdCardHwNo idCardNo " + idCardNo);
        return idCardNo;
    }

    /**
     * Does nothing if the file is missing. IOExceptions are printed and swallowed, so callers
     * never learn that a power write failed.
     */
    public final void writeValueToFile(File file, String content) {
        if(!file.exists()) {
            return;
        }

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void beep() {
        byte[] buff = new byte[512];
        // The check byte is 00^03^89^18^01 = 93.
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x03, (byte)0x89, 0x18, 0x01, (byte)0x93, (byte)0xBB};
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(cmd, 0, cmd.length);
        L.d("FXWCardReader", "beep  cmd " + CardReaderUtils.byteArray2HexString(cmd));
        int len = SerialPort.recvData(buff, 0, 512, 80, 10);
        String strRecv = "";
        if(len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(buff, len);
        }

        L.d("FXWCardReader", "beep  res " + strRecv);
    }

    @Override
    public void setIsReadIdNeedBeep(boolean isReadIdNeedBeep) {
        this.isReadIdNeedBeep = isReadIdNeedBeep;
    }

    @Override
    public String getCardType() {
        String strRecv = "";
        String cardType = "";
        byte[] buff = new byte[512];
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x02, 0x03, 0x26, 0x27, (byte)0xBB};
        int len = 0;

        for(int i = 0; i < 3; ++i) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            L.d("FXWCardReader", "getCardType " + i + " sendData " + CardReaderUtils.byteArray2HexString(cmd));
            len = SerialPort.recvData(buff, 0, 512, 80, 10);
            if(len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
                L.d("FXWCardReader", "getCardType " + i + " recvData len " + strRecv.length() + " " + strRecv);
            }

            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 14) {
                L.d("FXWCardReader", "getCardType recvData card " + strRecv);
                int pkgLen = CardReaderUtils.hexToInt(strRecv.substring(4, 6));
                L.d("FXWCardReader", "getCardType recvData pkgLen " + pkgLen);
                // LEN 3 carries only the 2-byte ATQA. 0400 or 0200 gives "M1", 0800 falls through
                // to "CPU", and anything else stops with "".
                if(pkgLen == 3) {
                    String strType = strRecv.substring(8, 12);
                    L.d("FXWCardReader", "getCardType recvData strType " + strType);
                    if(!strType.equals("0400") && !strType.equals("0200")) {
                        if(!strType.equals("0800")) {
                            break;
                        }
                    } else {
                        cardType = "M1";
                        break;
                    }
                } else if(pkgLen == 4) {
                    String strType = strRecv.substring(8, 12);
                    // ATQA followed by SAK; an unrecognised code is returned as is
                    cardType = strType + strRecv.substring(12, 14);
                    L.d("FXWCardReader", "getCardType recvData strType " + cardType);
                    if(cardType.equals("040008")) {
                        cardType = "M1_S50";
                        break;
                    }

                    if(!cardType.equals("020008") && !cardType.equals("020018")) {
                        if(cardType.equals("040028")) {
                            cardType = "CPU_M1";
                            break;
                        }

                        // Codes 080020 and 080028, and any code whose ATQA is 0800, drop out of
                        // the branch and become "CPU" below.
                        if(!cardType.equals("080020") && !cardType.equals("080028") && !strType.equals("0800")) {
                            break;
                        }
                    } else {
                        cardType = "M1_S70";
                        break;
                    }
                } else {
                    // A reply whose LEN is neither 3 nor 4 is treated like no reply and the
                    // request is sent again.
                    continue;
                }

                cardType = "CPU";
                break;
            }
        }

        L.e("FXWCardReader", "getCardType cardType " + cardType);
        return cardType;
    }

    @Override
    public boolean getIsReadIdNeedBeep() {
        return this.isReadIdNeedBeep;
    }

    @Override
    public boolean getIgnoreTheSameCard() {
        return this.ignoreTheSameCard;
    }

    @Override
    public void setIgnoreTheSameCard(boolean ignoreTheSameCard) {
        this.ignoreTheSameCard = ignoreTheSameCard;
    }

    @Override
    public String getAtqaSak() {
        String strRecv = "";
        String codeAtqaSak = "";
        byte[] buff = new byte[512];
        byte[] cmd = new byte[]{(byte)0xAA, 0x00, 0x02, 0x03, 0x26, 0x27, (byte)0xBB};
        int len = 0;

        for(int i = 0; i < 3; ++i) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(cmd, 0, cmd.length);
            L.d("FXWCardReader", "getAtqaSak " + i + " sendData " + CardReaderUtils.byteArray2HexString(cmd));
            len = SerialPort.recvData(buff, 0, 512, 80, 10);
            if(len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(buff, len);
                L.d("FXWCardReader", "getAtqaSak " + i + " recvData len " + strRecv.length() + " " + strRecv);
            }

            if(!TextUtils.isEmpty(strRecv) && strRecv.length() > 14) {
                L.d("FXWCardReader", "getAtqaSak recvData card " + strRecv);
                int pkgLen = CardReaderUtils.hexToInt(strRecv.substring(4, 6));
                L.d("FXWCardReader", "getAtqaSak recvData pkgLen " + pkgLen);
                // With only an ATQA present there is no SAK to report, so the loop ends without
                // retrying.
                if(pkgLen == 3) {
                    break;
                }

                if(pkgLen == 4) {
                    codeAtqaSak = strRecv.substring(8, 12);
                    codeAtqaSak = codeAtqaSak + strRecv.substring(12, 14);
                    L.d("FXWCardReader", "getAtqaSak recvData strType " + codeAtqaSak);
                    break;
                }
            }
        }

        L.e("FXWCardReader", "getAtqaSak codeAtqaSak " + codeAtqaSak);
        return codeAtqaSak;
    }
}
