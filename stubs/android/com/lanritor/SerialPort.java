// Stand-in for the vendor's com.lanritor.SerialPort (native serial port, not served by any
// registry) that JBScanner uses: opens the device through stubs.device.PortLink (a virtual device
// attached with stubs.device.VirtualPorts, else the file) and offers it as streams.
package com.lanritor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import stubs.device.PortLink;

public class SerialPort {

    private final PortLink link;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    /** IOException when the path is neither an attached virtual device nor an openable file. */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        link = PortLink.open(device.getPath());
        inputStream = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                return link.read(b, off, len, -1);
            }

            @Override
            public int available() {
                return link.available();
            }
        };
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                link.write(b, off, len);
            }
        };
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        link.close();
    }
}
