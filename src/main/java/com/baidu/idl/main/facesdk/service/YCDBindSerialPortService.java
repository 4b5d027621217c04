/*
 * Reads 16-character lines from the first /dev/ttyUSB serial port and reports a value only when
 * all readings in a five-frame window are identical. The constructor searches for the port right
 * away, so the error callback can fire before open() is ever called, and open() searches again if
 * that failed. Frames are handled on the UI thread. After two seconds without frames the callback
 * receives an empty string, but listData and the frame counter are left as they are.
 */
package com.baidu.idl.main.facesdk.service;

import android.os.Handler;

import android_serialport_api.SerialPortFinder;

import com.baidu.idl.main.facesdk.utils.CRCUtils;
import com.blankj.utilcode.util.ViewUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;

public class YCDBindSerialPortService {

    private SerialHelper serialHelper;
    private SerialPortFinder serialPortFinder;

    /**
     * May be null; every call on it is guarded.
     */
    private final YCDBindSerialPortServiceCallback serialPortDataCallback;
    private final Handler handler = new Handler();
    /**
     * Idle time before the empty-string notice is sent.
     */
    private final long DELAY_MILLIS = 2000; // 延迟2秒

    private Runnable updateRunnable;

    private ArrayList<String> listData = new ArrayList<>();
    /**
     * Frames in the current window, from 1 to 5; reset on the frame after it reaches 5, not by the
     * idle timer.
     */
    private int number = 0;

    public YCDBindSerialPortService(YCDBindSerialPortServiceCallback serialPortDataCallback) {
        this.serialPortDataCallback = serialPortDataCallback;
        // Searching here means a missing device is reported while the object is being constructed.
        initSerialPort();
    }

    private void initSerialPort() {
        if(serialPortFinder == null)
            serialPortFinder = new SerialPortFinder();
        String[] all_devices_path = serialPortFinder.getAllDevicesPath();
        boolean found = false;
        String serialPort_str = "";
        for (String path : all_devices_path) {
            // Only the first matching path is used.
            if (path.contains("/dev/ttyUSB")) {
                found = true;
                serialPort_str = path;
                break;
            }
        }
        if (found) {
            this.serialHelper = new SerialHelper(serialPort_str, 38400) {
                @Override
                protected void onDataReceived(final ComBean comBean) {
                    ViewUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //每解析五次数据，就取出重复数字
                                if (number == 5) {
                                    number = 0;
                                    listData.clear();
                                }
                                // 读取接收到的数据
                                String rec = new String(comBean.bRec, "UTF-8");
                                // 截取\r符号
                                String cleanText = CRCUtils.stringRemoveR(rec);
                                // A 16-character frame is one reading; otherwise only the
                                // 16-character pieces between newlines are kept.
                                String[] lists = cleanText.length() == 16 ? new String[]{cleanText} : cleanText.split("\n");
                                for (String rawData : lists) {
                                    String data = CRCUtils.stringRemoveN(rawData);
                                    if (data.length() == 16)
                                        listData.add(data);
                                }

                                number = number + 1;
                                // Only the fifth frame of each window can report. For example,
                                // five frames each holding A report A once, while A,A,B,A,A
                                // reports nothing for that window.
                                if (number == 5) {
                                    if (!listData.isEmpty()) {
                                        if (areAllStringsEqual(listData)) {
                                            // The value is read from listData when the posted task
                                            // runs, not when it is posted.
                                            ViewUtils.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (serialPortDataCallback != null)
                                                        serialPortDataCallback.onDataReceived(listData.get(0));
                                                }
                                            });
                                        }
                                    }
                                }

                                // Restarting the two-second task on every frame delays the empty
                                // notice until the data stops.
                                if (updateRunnable != null) {
                                    handler.removeCallbacks(updateRunnable);
                                }
                                updateRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 超过2秒没有收到新数据，通知空值
                                        if (serialPortDataCallback != null)
                                            serialPortDataCallback.onDataReceived("");
                                    }
                                };
                                handler.postDelayed(updateRunnable, DELAY_MILLIS);
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is always supported, so this only wraps the checked
                                // exception.
                                throw new RuntimeException(e);
                            }
                        }
                    });

                }
            };
            serialHelper.setDataBits(8);
            serialHelper.setStopBits(1);
            serialHelper.setParity(2);
            byte[] btTest = new byte[]{0x7F};
            serialHelper.setbLoopData(btTest);
        } else {
            // No device: serialHelper stays null, onErrorReceived is delivered through the UI
            // thread, and open() will search again.
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (serialPortDataCallback != null)
                        serialPortDataCallback.onErrorReceived();
                }
            });

        }
    }

    /**
     * Uses the helper built in the constructor, or searches again if none was found; an
     * IOException is rethrown unchecked.
     */
    public void open() {
        try {
            if (serialHelper != null) {
                serialHelper.open();
            } else {
                initSerialPort();
                if (serialHelper != null)
                    serialHelper.open();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        if (serialHelper != null)
            serialHelper.close();
    }

    //判断一个字符串List是否相等
    public static boolean areAllStringsEqual(List<String> stringArray) {
        // 检查数组是否为空
        if (stringArray.isEmpty()) {
            return true; // 如果数组为空，视为都相等
        }

        // 获取数组的第一个字符串，作为基准
        String firstString = stringArray.get(0);

        // 遍历数组，比较每个字符串与基准字符串是否相等
        for (int i = 1; i < stringArray.size(); i++) {
            // Example: [A, A, A] returns true, while [A, B] stops at index 1 and returns false.
            if (!stringArray.get(i).equals(firstString)) {
                return false; // 如果有不相等的字符串，返回false
            }
        }
        return true; // 所有字符串都相等
    }

    /**
     * onDataReceived gets the agreed reading, or an empty string after two idle seconds;
     * onErrorReceived means no USB serial device was found.
     */
    public interface YCDBindSerialPortServiceCallback {

        void onDataReceived(String number);

        void onErrorReceived();
    }
}
