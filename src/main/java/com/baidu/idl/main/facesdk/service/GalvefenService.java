/*
 * Reads codes from a scanner and card numbers from a UART NFC reader, then delivers them one at a
 * time to a single callback. Each NFC card number is converted from hex to a decimal string before
 * delivery. Both hardware callbacks run on the UI thread and share the acceptCodes gate. The first
 * code through closes the gate, and the 3.5-second timer reopens it, so reads during that window
 * are dropped. createJBTimer must run for the gate to reopen on its own; otherwise only
 * createScannerAndNfc reopens it.
 */
package com.baidu.idl.main.facesdk.service;

import android.os.CountDownTimer;

import com.baidu.idl.main.facesdk.utils.HexUtil;
import com.blankj.utilcode.util.ViewUtils;
import com.lanritor.JBScanner;
import com.lanritor.JBUartNfc;
import com.lanritor.OnDecodeCallback;
import com.lanritor.OnUartNfcCallback;

import java.math.BigInteger;

/**
 * 捷保设备服务
 */
public class GalvefenService {
    private CountDownTimer jbTimer;
    private JBScanner scanner = null;
    private JBUartNfc uartNfc = null;
    /**
     * Gate shared by both readers; read and written only inside the UI-thread Runnables, the
     * timer's onFinish, and createScannerAndNfc.
     */
    private boolean acceptCodes = true;
    private final GalvefenServiceCallback galvefenServiceCallback;

    public interface GalvefenServiceCallback {
        void onDataReceivedCode(String code);
    }

    public GalvefenService(GalvefenServiceCallback galvefenServiceCallback) {
        this.galvefenServiceCallback = galvefenServiceCallback;
    }

    /**
     * Reopens the gate. It reuses an existing scanner or reader, or creates one, then starts
     * scanning and card reading.
     */
    public void createScannerAndNfc() {
        acceptCodes = true;
        if (scanner == null) {
            scanner = new JBScanner(scannerCallback);
        }
        scanner.startScan();
        if (uartNfc == null) {
            uartNfc = new JBUartNfc(uartNfcCallback);
        }
        uartNfc.initUartNfc();
        uartNfc.startReadCardNum();
    }

    /**
     * Stops and releases both devices and nulls them, so the next createScannerAndNfc builds new
     * instances.
     */
    public void removeScannerAndNfc() {
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
        if (uartNfc != null) {
            uartNfc.stopReadCardNum();
            uartNfc.deInitUartNfc();
            uartNfc = null;
        }
    }

    public void createJBTimer() {
        // Ticks are ignored; only onFinish matters. It reopens the gate 3500 ms after start, on
        // the looper of the thread that created the timer.
        jbTimer = new CountDownTimer(3500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                acceptCodes = true;
            }
        };
    }

    public void cancelJBTimer() {
        // jbTimer is dereferenced directly, so createJBTimer must have been called first.
        jbTimer.cancel();
    }

    private OnDecodeCallback scannerCallback = new OnDecodeCallback() {
        @Override
        public void onDecode(final String code) {
            ViewUtils.runOnUiThread(() -> {
                // The gate closes after every read, accepted or not, and only an accepted read
                // restarts the timer.
                if (acceptCodes) {
                    galvefenServiceCallback.onDataReceivedCode(code);
                    if (jbTimer != null) {
                        jbTimer.start();
                    }
                }
                acceptCodes = false;
            });
        }
    };

    private OnUartNfcCallback uartNfcCallback = new OnUartNfcCallback() {
        @Override
        public void onReadCardNum(final String code) {
            ViewUtils.runOnUiThread(() -> {
                // 反序，转换十六进制转换成十进制
                String revertNfc = HexUtil.reverseHex(code);
                String idStr = revertNfc.toLowerCase();
                // The reversed string is parsed as base-16, so a reversed value "0A1B" becomes
                // 10×256+27, delivered as "2587".
                BigInteger idData = new BigInteger(idStr, 16);
                String codeData = String.valueOf(idData);
                if (acceptCodes) {
                    galvefenServiceCallback.onDataReceivedCode(codeData);
                    if (jbTimer != null) {
                        jbTimer.start();
                    }
                }
                acceptCodes = false;
            });
        }
    };
}
