// Stand-in for the vendor's com.android.TmpSerialPortUtil (not served by any registry), which
// LFReader drives: opens the port through stubs.device.PortLink (a virtual device attached with
// stubs.device.VirtualPorts, else the file) and hands received chunks to the callback.
package com.android;

import java.io.IOException;

import stubs.device.PortLink;

public class TmpSerialPortUtil {

    private PortLink link;
    private volatile TmpSerialPortDataCallBack callBack;

    public void setSerialPortDataCallBack(TmpSerialPortDataCallBack callBack) {
        this.callBack = callBack;
    }

    /** A port that fails to open leaves sends as no-ops. Line settings are not applied. */
    public void initSerialPort(String path, int baudRate, int flags) {
        try {
            link = PortLink.open(path);
        } catch (IOException e) {
            link = null;
            return;
        }
        link.pump(new PortLink.Receiver() {
            @Override
            public void onData(byte[] data) {
                TmpSerialPortDataCallBack cb = callBack;
                if (cb != null) cb.onDataReceived(data);
            }
        });
    }

    public void sendOrder(byte[] data) {
        if (link == null) return;
        try {
            link.write(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeSerialPort() {
        if (link != null) {
            link.close();
            link = null;
        }
    }
}
