// Stand-in for the serial-port library's ComBean (tp.xmaihh.serialport.bean): one chunk of bytes
// received on a port, as SerialHelper hands it to onDataReceived.
package tp.xmaihh.serialport.bean;

public class ComBean {
    public byte[] bRec;

    public ComBean(byte[] bRec) {
        this.bRec = bRec;
    }
}
