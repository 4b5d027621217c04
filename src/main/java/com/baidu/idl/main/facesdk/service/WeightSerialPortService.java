/*
 * Reads 16-character values from the first /dev/ttyUSB serial port and reports a value whenever
 * every reading collected in the current window agrees. Frames are handled on the UI thread,
 * appended to listData and checked with areAllStringsEqual. A ten-frame counter and a one-second
 * idle timer both empty the window, and the timer also reports an empty string. open() finds and
 * configures the port on first use, and close() releases it.
 */
package com.baidu.idl.main.facesdk.service;

import android.app.Activity;
import android.os.Handler;

import android_serialport_api.SerialPortFinder;

import com.baidu.idl.main.facesdk.activity.gate.MainActivity;
import com.baidu.idl.main.facesdk.utils.CRCUtils;
import com.blankj.utilcode.util.ViewUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;

public class WeightSerialPortService {

    private MainActivity mActivity;
    private final WeightSerialPortServiceCallback weightSerialPortServiceCallback;
    private SerialHelper serialHelper;
    private SerialPortFinder serialPortFinder;
    /**
     * Readings of the current window; emptied every ten frames and by the idle timer.
     */
    private ArrayList<String> listData = new ArrayList<>();
    private final Handler handler = new Handler();
    private final long DELAY_MILLIS = 1000; // 延迟1秒
    /**
     * Frames in the current window, from 1 to 10; reset at the start of the frame after it reaches
     * 10, but not by the idle timer.
     */
    private int number = 0;
    /**
     * The pending idle task, replaced on every frame.
     */
    private Runnable updateRunnable;

    public WeightSerialPortService(Activity activity, WeightSerialPortServiceCallback weightSerialPortServiceCallback) {
        // Throws ClassCastException unless the Activity is a MainActivity.
        mActivity = (MainActivity) activity;
        this.weightSerialPortServiceCallback = weightSerialPortServiceCallback;
    }

    private void initSerialPort() {
        if(serialPortFinder == null)
            serialPortFinder = new SerialPortFinder();
        String[] all_devices_path = serialPortFinder.getAllDevicesPath();
        boolean found = false;
        String serialPort_str = "";
        // Only the first path containing /dev/ttyUSB is taken.
        for (String path : all_devices_path) {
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
                                //计数达到10次时清除临时数据集合
                                if (number == 10) {
                                    listData.clear();
                                    number = 0;
                                }
                                // 读取接收到的数据
                                String rec = new String(comBean.bRec, "UTF-8");
                                // 截取\r符号
                                String cleanText = CRCUtils.stringRemoveR(rec);
                                // A 16-character frame is one reading; otherwise the frame is
                                // split on newlines and only 16-character pieces are kept, so
                                // partial lines are dropped.
                                String[] lists = cleanText.length() == 16 ? new String[]{cleanText} : cleanText.split("\n");
                                for (String rawData : lists) {
                                    String data = CRCUtils.stringRemoveN(rawData);
                                    if (data.length() == 16)
                                        listData.add(data);
                                }
                                ++number;
                                // The callback fires on every frame while all collected readings
                                // agree. A single different reading blocks it until the tenth
                                // frame or the timer clears listData.
                                if (!listData.isEmpty()) {
                                    if (areAllStringsEqual(listData)) {
                                        weightSerialPortServiceCallback.onDataReceived(listData.get(0));
                                    }
                                }

                                // Restarting the one-second task on each frame means it only fires
                                // after a pause in data.
                                if (updateRunnable != null) {
                                    handler.removeCallbacks(updateRunnable);
                                }
                                updateRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 超过1秒没有收到新数据，清空并通知
                                        listData.clear();
                                        // An empty string tells the callback that no reading is
                                        // present.
                                        weightSerialPortServiceCallback.onDataReceived("");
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
            // No device: serialHelper stays null, and the next open() searches again.
            if (weightSerialPortServiceCallback != null)
                weightSerialPortServiceCallback.onDataReceivedError();
        }
    }

    /**
     * Finds and configures the port on first use; an IOException from opening is rethrown
     * unchecked.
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
            // Example: [A, A] returns true, and [A, B] returns false at index 1. A null element at
            // index 1 or later would throw, but listData only ever receives non-null 16-character
            // strings.
            if (!stringArray.get(i).equals(firstString)) {
                return false; // 如果有不相等的字符串，返回false
            }
        }
        return true; // 所有字符串都相等
    }

    /**
     * onDataReceived gets the agreed reading, or an empty string after one idle second;
     * onDataReceivedError means no USB serial device was found.
     */
    public interface WeightSerialPortServiceCallback {

        void onDataReceived(String number);

        void onDataReceivedError();
    }
}
