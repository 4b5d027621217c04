/*
 * Controls a serial card reader through static state: it switches power by writing "1" or "0" to a
 * file path, creates a TmpSerialPortUtil on a UART path with a data callback, and forwards
 * outgoing bytes to it. On teardown it closes the port and writes "0". Both initCardReader
 * overloads first refresh the two paths from system properties, so a property value replaces the
 * defaults below. setDataCallBack and sendData do nothing until initCardReader has set serialPort,
 * and again after deInitCardReader clears it.
 */
package com.galvefen.nfc.uartnfc;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.android.TmpSerialPortDataCallBack;
import com.android.TmpSerialPortUtil;
import com.galvefen.util.L;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LFReader {
    private static final String TAG = "LFReader";
    public static volatile LFReader instance;

    /**
     * Null before initCardReader and after deInitCardReader; the methods that read it check for
     * null first.
     */
    public static TmpSerialPortUtil serialPort;

    /**
     * Default used when loadPathsFromProperties finds no value for the matching property.
     */
    public static String uartPath = "/dev/ttyS1";
    public static String powerPath = "/sys/class/gpio/gpio1191/value";


    /**
     * Writes nothing if the file does not exist, and an IOException is printed rather than thrown,
     * so callers never learn whether the write took effect.
     */
    public static void writeFile(File path, String value) {
        if (!path.exists()) {
            return;
        }
        try (FileWriter out = new FileWriter(path)) {
            out.write(value);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every member shown is static, so the returned object carries no state of its own.
     */
    public static LFReader getInstance() {
        if (instance == null) {
            synchronized (LFReader.class) {
                instance = new LFReader();
            }
        }
        return instance;
    }

    public static void setDataCallBack(TmpSerialPortDataCallBack callBack) {
        if (serialPort != null) serialPort.setSerialPortDataCallBack(callBack);

    }

    /**
     * Power is set to "0" even when no port was open, as long as powerPath is non-empty.
     */
    public static void deInitCardReader() {
        if (serialPort != null) {
            serialPort.closeSerialPort();
            serialPort = null;
        }

        if (!TextUtils.isEmpty(powerPath)) {
            writeFile(new File(powerPath), "0");
        }
    }

    /**
     * Power is switched on before the port is created, and the callback is set before
     * initSerialPort is called. The baud rate here is fixed at 9600.
     */
    public static void initCardReader(TmpSerialPortDataCallBack callBack) {
        loadPathsFromProperties();

        if (!TextUtils.isEmpty(powerPath)) {
            writeFile(new File(powerPath), "1");
        }
        serialPort = new TmpSerialPortUtil();
        serialPort.setSerialPortDataCallBack(callBack);
        serialPort.initSerialPort(uartPath, 9600, 0);
    }

    public static void initCardReader(int baudRate, TmpSerialPortDataCallBack callBack) {

        loadPathsFromProperties();

        if (!TextUtils.isEmpty(powerPath)) {
            writeFile(new File(powerPath), "1");
        }

        serialPort = new TmpSerialPortUtil();
        serialPort.setSerialPortDataCallBack(callBack);
        serialPort.initSerialPort(uartPath, baudRate, 0);
    }

    public static void sendData(byte[] data) {

        if (serialPort != null) serialPort.sendOrder(data);
    }

    // Overrides the UART and power paths from system properties when they are set.
    public static void loadPathsFromProperties() {
        // android.os.SystemProperties is reached through reflection. An empty property keeps the
        // current path, and any failure is only logged, leaving the path unchanged.
        try {
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = c.getMethod("get", String.class);
            String uartPathTmp = (String) get.invoke(null, "ro.nuart.path");
            if (!TextUtils.isEmpty(uartPathTmp)) {
                uartPath = uartPathTmp;
            }
            L.d(TAG, "LFReader UART_NFC_PATH : " + uartPath);
        } catch (Exception e) {
            L.d(TAG, "LFReader UART_NFC_PATH : " + e.getMessage());
        }
        // A separate try block, so a failure reading the UART property does not stop the power
        // property from being read.
        try {
            @SuppressLint("PrivateApi") Class<?> c = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = c.getMethod("get", String.class);
            String powerPathTmp = (String) get.invoke(null, "ro.nuart.power");
            if (!TextUtils.isEmpty(powerPathTmp)) {
                powerPath = powerPathTmp;
            }
            L.d(TAG, "LFReader UART_NFC_POWER : " + powerPath);
        } catch (Exception e) {
            L.d(TAG, "LFReader UART_NFC_POWER : " + e.getMessage());
        }
    }


}
