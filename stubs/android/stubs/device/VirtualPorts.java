// Stand-in support, no outside library: the registry of virtual serial devices. Every serial-port
// stand-in (tp.xmaihh.serialport.SerialHelper, com.android.SerialPort, com.android.TmpSerialPortUtil,
// com.lanritor.SerialPort) opens the path it is given through PortLink: a device attached here at
// that path answers it; otherwise the path is opened as a file (a real tty).
package stubs.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VirtualPorts {

    /**
     * A device behind a virtual port. onWrite gets the bytes the app writes and returns the bytes
     * it answers with (null for no answer); they reach only the port that wrote.
     */
    public interface Device {
        byte[] onWrite(byte[] data);
    }

    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Map<String, List<PortLink>> links = new HashMap<>();

    private VirtualPorts() {
    }

    /** Ports opened at path from now on talk to d (an earlier device there is replaced). */
    public static synchronized void attach(String path, Device d) {
        devices.put(path, d);
    }

    /** Unplugs the device: ports open on it are closed, later opens use the file at path. */
    public static void detach(String path) {
        List<PortLink> open;
        synchronized (VirtualPorts.class) {
            devices.remove(path);
            open = links.remove(path);
        }
        if (open != null) {
            for (PortLink l : open) l.close();
        }
    }

    /**
     * The device sends bytes unprompted (a tag placed on a reader, a scanned code): every port open
     * on path receives them. Returns how many open ports received them.
     */
    public static int feed(String path, byte[] data) {
        List<PortLink> open;
        synchronized (VirtualPorts.class) {
            List<PortLink> l = links.get(path);
            open = l == null ? new ArrayList<PortLink>() : new ArrayList<>(l);
        }
        for (PortLink l : open) l.push(data, 0, data.length);
        return open.size();
    }

    /** The attached paths, in attach order. */
    public static synchronized String[] paths() {
        return devices.keySet().toArray(new String[0]);
    }

    static synchronized Device device(String path) {
        return devices.get(path);
    }

    static synchronized void opened(String path, PortLink l) {
        List<PortLink> list = links.get(path);
        if (list == null) {
            list = new ArrayList<>();
            links.put(path, list);
        }
        list.add(l);
    }

    static synchronized void closed(String path, PortLink l) {
        List<PortLink> list = links.get(path);
        if (list != null) list.remove(l);
    }
}
