// Stand-in for the serial-port library's SerialHelper (tp.xmaihh.serialport, not served by any
// registry): opens the port at its path through stubs.device.PortLink (a virtual device attached
// with stubs.device.VirtualPorts, else the file) and hands each received chunk to onDataReceived on
// its reader thread.
package tp.xmaihh.serialport;

import java.io.IOException;

import stubs.device.PortLink;
import tp.xmaihh.serialport.bean.ComBean;

public abstract class SerialHelper {

    private final String sPort;
    private PortLink link;

    // The baud rate is a line setting: PortLink applies none (see there).
    public SerialHelper(String sPort, int iBaudRate) {
        this.sPort = sPort;
    }

    // Line settings: PortLink applies none (see there), so these only accept the callers' values.
    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    // The loop data goes out only from a periodic send, which no caller starts.
    public void setbLoopData(byte[] bLoopData) {
    }

    /**
     * IOException when the path is neither an attached virtual device nor an openable file. An
     * open port stays as it is (one reader thread).
     */
    public void open() throws IOException {
        if (link != null && !link.isClosed()) return;
        link = PortLink.open(sPort);
        link.pump(new PortLink.Receiver() {
            @Override
            public void onData(byte[] data) {
                onDataReceived(new ComBean(data));
            }
        });
    }

    public void close() {
        if (link != null) {
            link.close();
            link = null;
        }
    }

    protected abstract void onDataReceived(ComBean comBean);
}
