/*
 * Reads fixed-length records from a USB serial device and reports start and end codes to a
 * callback. initSerialPort picks the first device path containing "/dev/ttyUSB0" and opens it at
 * 19200 baud, 8 data bits, 1 stop bit, no parity; if none is found it posts onError instead. Each
 * received packet becomes hex, passes through CRCUtils.stringRemoveR and stringRemoveN, and is cut
 * or buffered into a 42-character record. Bytes two and three through eighteen become a flag and a
 * code. Flag "01" goes to onStartReceived and "02" to onEndReceived. listData and pendingHex are
 * shared between packets and only touched inside runnables posted through ViewUtils.runOnUiThread.
 */
package com.baidu.idl.main.facesdk.service;

import android_serialport_api.SerialPortFinder;

import com.baidu.idl.main.facesdk.utils.CRCUtils;
import com.blankj.utilcode.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;
import tp.xmaihh.serialport.utils.ByteUtil;

public class ZQBindSerialPortService {
    private SerialHelper serialHelper;
    private SerialPortFinder serialPortFinder;
    /**
     * Holds at most one record: the receive handler clears it when it has one element, then adds
     * at most one.
     */
    private ArrayList<String> listData = new ArrayList<>();
    /**
     * Collects short hex fragments until they reach 42 characters; anything past 42 is dropped on
     * reset, e.g. fragments of 30 and 20 characters yield one 42-character record and lose the
     * last 8.
     */
    private String pendingHex = "";

    private final ZQBindSerialPortServiceCallback serialPortDataCallback;

    public ZQBindSerialPortService(ZQBindSerialPortServiceCallback callback) {
        serialPortDataCallback = callback;
        initSerialPort();
    }

    public void open() {
        try {
            if (serialHelper != null) {
                serialHelper.open();
            } else {
                // If no device was found at construction, the ports are scanned again; when still
                // none exists, nothing opens and onError is posted once more.
                initSerialPort();
                if (serialHelper != null) {
                    serialHelper.open();
                }
            }
        } catch (IOException e) {
            // An IOException from opening the port surfaces to the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    public void close() {
        if (serialHelper != null) {
            serialHelper.close();
        }
    }

    public void initSerialPort() {
        // 初始化串口设备查找器
        if (serialPortFinder == null) {
            serialPortFinder = new SerialPortFinder();
        }
        // 获取所有可用的串口设备路径
        String[] allDevicesPath = serialPortFinder.getAllDevicesPath();
        String devicePath = "";
        boolean isContainsDevicePath = false;
        // 遍历设备路径，检查是否包含目标设备路径
        for (String avdpath : allDevicesPath) {
            // Substring match on the first path in finder order, so any path containing this text
            // is accepted.
            if (avdpath.contains("/dev/ttyUSB0")) {
                devicePath = avdpath;
                isContainsDevicePath = true;
                break;
            }
        }

        if (isContainsDevicePath) {

            // 创建 SerialHelper 实例，设置串口数据接收监听器
            serialHelper = new SerialHelper(devicePath, 19200) {
                @Override
                protected void onDataReceived(final ComBean comBean) {
                    // 在主线程中执行数据处理
                    ViewUtils.runOnUiThread(new Runnable() {
                        public void run() {
                            // Clears the previous packet's record, so each packet is judged on its
                            // own.
                            if (listData.size() == 1) {
                                listData.clear();
                            }
                            String data = ByteUtil.ByteArrToHex(comBean.bRec);
                            String withoutR = CRCUtils.stringRemoveR(data);
                            String hex = CRCUtils.stringRemoveN(withoutR);
                            // A packet of 42 or more characters supplies its first 42 directly;
                            // the rest and pendingHex are left untouched.
                            if (hex.length() >= 42) {
                                String substring = hex.substring(0, 42);
                                listData.add(substring);
                            } else {
                                pendingHex = pendingHex + hex;
                                if (pendingHex.length() >= 42) {
                                    String substring = pendingHex.substring(0, 42);
                                    listData.add(substring);
                                    pendingHex = "";
                                }
                            }
                            // On a one-element list the equality check always holds, so this runs
                            // whenever the current packet produced a record.
                            if (listData.size() == 1 && areAllStringsEqual(listData)) {
                                String record = listData.get(0);
                                // Always true here, since every stored record is a 42-character
                                // substring.
                                if (record.length() == 42) {
                                    // Characters 2–3 hold the second byte (the flag); characters
                                    // 4–35 hold sixteen bytes of code; the last six characters are
                                    // not read.
                                    String start_end = record.substring(2, 4);
                                    String code = record.substring(4, 36);
                                    String codeId = getCodeId(CRCUtils.hexToString(code));
                                    if (start_end.equals("01")) {
                                        ViewUtils.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (serialPortDataCallback != null) {
                                                    serialPortDataCallback.onStartReceived(codeId);
                                                }
                                            }
                                        });
                                    }
                                    if (start_end.equals("02")) {
                                        ViewUtils.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (serialPortDataCallback != null) {
                                                    serialPortDataCallback.onEndReceived(codeId);
                                                }
                                            }
                                        });

                                    }
                                }
                            }
                        }
                    });
                }
            };
            // 设置串口的数据位、停止位和校验位
            serialHelper.setDataBits(8);
            serialHelper.setStopBits(1);
            serialHelper.setParity(0);
            // 设置回环数据
            byte[] data = {(byte) 0x7F};
            serialHelper.setbLoopData(data);
        } else {
            // 如果未找到串口设备，返回错误信息
            ViewUtils.runOnUiThread(new Runnable() {
                public void run() {
                    if (serialPortDataCallback != null) {
                        serialPortDataCallback.onError();
                    }
                }
            });

        }

    }

    // 判断列表中所有字符串是否相同
    public static boolean areAllStringsEqual(List<String> array) {
        // An empty list counts as all equal.
        if (array.isEmpty()) {
            return true;
        }
        String firstString = array.get(0);
        for (int i = 1; i < array.size(); i++) {
            if (!array.get(i).equals(firstString)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reverses the string two characters at a time and lowercases it, e.g. "a1B2c3" yields "c3",
     * "B2", "a1" → "c3b2a1"; with odd length the first character is skipped, so "abcde" gives
     * "debc".
     */
    private String getCodeId(String codeId) {
        StringBuilder codeStr = new StringBuilder();
        for (int i = codeId.length() - 2; i >= 0; i = i - 2) {
            codeStr.append(codeId.substring(i, i + 2));
        }
        return codeStr.toString().toLowerCase();
    }

    /**
     * Callbacks are posted through ViewUtils.runOnUiThread; codeId is the pair-reversed,
     * lowercased code.
     */
    public interface ZQBindSerialPortServiceCallback {

        void onStartReceived(String codeId);

        void onEndReceived(String codeId);

        void onError();

    }

}
