// Stand-in for the vendor's native serial class com.android.SerialPort (static JNI calls, not
// served by any registry) that the galvefen card readers use: one port at a time, opened through
// stubs.device.PortLink (a virtual device attached with stubs.device.VirtualPorts, else the file).
package com.android;

import java.io.IOException;

import stubs.device.PortLink;

public class SerialPort {

    private static volatile PortLink link;

    /**
     * Opens path, closing the port opened before. Returns 0, or -1 when the path is neither an
     * attached virtual device nor an openable file. Line settings are not applied (see PortLink).
     */
    public static int init(String path, int baudRate, int flags, int dataBits, int stopBits, int parity) {
        deInit();
        try {
            link = PortLink.open(path);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static void deInit() {
        PortLink l = link;
        link = null;
        if (l != null) l.close();
    }

    // Writes leave at once, so nothing waits to be sent.
    public static void clearSendCache() {
    }

    public static void clearRecvCache() {
        PortLink l = link;
        if (l != null) l.clearInput();
    }

    /** Returns the count sent, or -1 when no port is open or the write fails. */
    public static int sendData(byte[] data, int offset, int length) {
        PortLink l = link;
        if (l == null) return -1;
        try {
            l.write(data, offset, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Waits up to timeoutMs for the first byte, then keeps reading until intervalMs pass without a
     * byte or maxLength bytes are in. Returns the count read, 0 when nothing came in time, -1 when
     * no port is open (after waiting timeoutMs, as a read on it would).
     */
    public static int recvData(byte[] buffer, int offset, int maxLength, int timeoutMs, int intervalMs) {
        PortLink l = link;
        if (l == null) {
            try {
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
        int total = l.read(buffer, offset, maxLength, timeoutMs);
        if (total <= 0) return total;
        while (total < maxLength) {
            int n = l.read(buffer, offset + total, maxLength - total, intervalMs);
            if (n <= 0) break;
            total += n;
        }
        return total;
    }
}
