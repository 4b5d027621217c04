/*
 * Drives a serial barcode scanner. startScan powers the module by writing GPIO control files,
 * opens its UART at 115200 baud, and discards stale input. It then starts a ReadThread that polls
 * the port and hands each settled burst of bytes to the OnDecodeCallback as a String. stopScan
 * reverses this: it stops the thread, closes the port, cuts power and drops the callback.
 * sendOrder writes raw command bytes to the open port. The serialPort, decodeThread and callback
 * fields are shared between the caller's thread and the reader thread.
 */
package com.lanritor;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class JBScanner {

    private static final String TAG = "JBScanner";

    /**
     * Paths to GPIO control files and the UART device. The constructor sets defaults, and
     * initSerialPort may replace the scanner power and UART paths with values from system
     * properties.
     */
    private String IO_OE;
    private String IO_CS0;
    private String IO_CS1;
    private String POWER;
    private String SCANNER_POWER;
    private String SCANNER_UART;

    private ReadThread decodeThread;
    private SerialPort serialPort = null;

    private OnDecodeCallback onDecodeCallback = null;

    public JBScanner(OnDecodeCallback onDecodeCallback) {
        IO_OE = "/proc/jbcommon/gpio_control/UART3_EN";
        IO_CS0 = "/proc/jbcommon/gpio_control/UART3_SEL0";
        IO_CS1 = "/proc/jbcommon/gpio_control/UART3_SEL1";
        POWER = "/proc/jbcommon/gpio_control/ICCard_CTL";
        SCANNER_POWER = "/sys/class/gpio/gpio1014/value";
        SCANNER_UART = "/dev/ttyS4";
        this.onDecodeCallback = onDecodeCallback;
    }

    public void setOnDecodeCallback(OnDecodeCallback onDecodeCallback) {
        this.onDecodeCallback = onDecodeCallback;
    }

    /**
     * Leaves serialPort null if opening the port throws, because every exception is caught and
     * only printed.
     */
    private void initSerialPort() {
        try {
            // One device model switches its UART through three select lines plus a separate power
            // file. stopScan repeats this model check to pick which power file to clear.
            if (Build.MODEL.equals("JP762AC")) {
                writeFile(new File(IO_OE), "0");
                writeFile(new File(IO_CS0), "1");
                writeFile(new File(IO_CS1), "1");
                writeFile(new File(POWER), "1");
                SCANNER_UART = "/dev/ttyS4";
            } else {
                // Other devices publish the scanner power switch and UART path as system properties
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                // SystemProperties is not public API, so it is reached by reflection.
                Method get = systemProperties.getMethod("get", String.class);
                try {
                    String powerPath = (String) get.invoke(null, "ro.suart.power");
                    Log.d(TAG, "ro.suart.power :" + powerPath);
                    // An empty or missing property keeps the default path set in the constructor.
                    if (!TextUtils.isEmpty(powerPath)) {
                        SCANNER_POWER = powerPath;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "get POWER_3288 : " + e.getMessage());
                }

                try {
                    String serialPortPath = (String) get.invoke(null, "ro.suart.path");
                    Log.d(TAG, "ro.suart.path :" + serialPortPath);
                    if (!TextUtils.isEmpty(serialPortPath)) {
                        SCANNER_UART = serialPortPath;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "get serialPort : " + e.getMessage());
                }
                writeFile(new File(SCANNER_POWER), "1");
            }
            serialPort = new SerialPort(new File(SCANNER_UART), 115200, 0);
            InputStream inputStream = serialPort.getInputStream();
            // Bytes already waiting in the UART buffer are read and discarded so they are not
            // reported as a scan.
            int size = inputStream.available();
            if (size > 0) {
                byte[] bytes = new byte[size];
                inputStream.read(bytes);
                Log.e(TAG, "initSerialPort read available " + size);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips paths that do not exist on this device, so writing another model's GPIO files is a
     * silent no-op.
     */
    private void writeFile(File file, String content) {
        if (!file.exists()) {
            return;
        }
        try (FileWriter mFileWriter = new FileWriter(file)) {
            mFileWriter.write(content);
            mFileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called while already scanning: the old reader is stopped and a fresh one is started
     * on the same port.
     */
    public void startScan() {
        if (serialPort == null) {
            initSerialPort();
        }

        try {
            if (serialPort != null) {
                InputStream inputStream = serialPort.getInputStream();
                int size = inputStream.available();
                if (size > 0) {
                    byte[] bytes = new byte[size];
                    inputStream.read(bytes);
                    Log.e(TAG, "startScan read available " + size);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (null != decodeThread) {
            decodeThread.stopDecode();
            decodeThread = null;
        }
        // ReadThread copies serialPort when it is constructed, so the port must be opened above
        // before this line.
        decodeThread = new ReadThread();
        decodeThread.start();
    }

    /**
     * After this the callback is null, so a later startScan reads but delivers nothing until
     * setOnDecodeCallback is called again.
     */
    public void stopScan() {
        if (null != decodeThread) {
            decodeThread.stopDecode();
            decodeThread = null;
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        if (Build.MODEL.equals("JP762AC")) {
            writeFile(new File(POWER), "0");
        } else {
            writeFile(new File(SCANNER_POWER), "0");
        }
        onDecodeCallback = null;
    }

    /**
     * Clamps iLen to the array length and formats each byte as two uppercase hex digits plus two
     * spaces. For {0x0A, (byte)0xFF} with iLen 5, the result is "0A  FF  ", and negative bytes
     * print as unsigned.
     */
    public static String byte2hexString(byte[] bytes, int iLen) {
        if (bytes.length < iLen) {
            iLen = bytes.length;
        }
        String ret = "";
        for (int i = 0; i < iLen; i++) {
            String hex = String.format("%02X  ", bytes[i]);
            ret += hex;
        }
        return ret;
    }

    /**
     * Does nothing until startScan has opened the port. Write errors are printed, not thrown.
     */
    public void sendOrder(byte[] bytes) {
        if (serialPort == null) {
            return;
        }

        //send command
        try {
            ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
            mByteArrayOutputStream.write(bytes);
            OutputStream mOutputStream = serialPort.getOutputStream();
            mOutputStream.write(mByteArrayOutputStream.toByteArray());
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class ReadThread extends Thread {
        private volatile boolean stopRead = false;
        // The port this thread reads, so stopScan nulling the field cannot fail a read midway.
        private final SerialPort port = serialPort;

        public void stopDecode() {
            stopRead = true;
        }

        @Override
        public void run() {
            super.run();
            // Ends on stopDecode, which stopScan calls before closing the port, or at once when
            // the port did not open.
            while (!stopRead && port != null && port.getInputStream() != null) {
                decode();
            }
        }

        /**
         * One poll step. With nothing pending, it sleeps 100 ms. Otherwise it samples available(),
         * waits 100 ms, and reads only if the count is unchanged. For example, 12 then 12 reads 12
         * bytes, while 12 then 20 reads nothing and the next pass samples again.
         */
        private void decode() {
            try {
                int size;
                InputStream inputStream = port.getInputStream();
                size = inputStream.available();
                if (size > 0) {
                    // Wait briefly and only read once the incoming data has stopped growing
                    Thread.sleep(100);
                    // Rechecks the stop flag after the wait, so a stop during the sleep skips the
                    // read and the delivery.
                    if (stopRead) {
                        return;
                    }
                    int newSize = inputStream.available();
                    if (newSize > 0 && size == newSize) {
                        byte[] bytes = new byte[newSize];
                        int read = inputStream.read(bytes);
                        if (stopRead) {
                            return;
                        }
                        if (read > 0) {
                            // Bytes are decoded with the platform default charset, and the
                            // callback runs on this reader thread, not the caller's.
                            onDecode(new String(bytes));
                        }
                    }
                } else {
                    Thread.sleep(100);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void onDecode(String code) {
        if(onDecodeCallback != null){
            Log.d(TAG, "onDecode onDecodeCallback code = " + code);
            onDecodeCallback.onDecode(code);
        }else{
            Log.d(TAG, "onDecode onDecodeCallback is null code = " + code);
        }
    }
}
