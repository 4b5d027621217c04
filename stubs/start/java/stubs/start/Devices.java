package stubs.start;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.VirtualPorts;

/**
 * The devices a person handles at the terminal, played by the start on the serial-port stand-ins.
 * The RFID reader under the counter (dish tags and trays) sits on /dev/ttyUSB0 and, while tags lie on
 * it, sends each tag's 16-character uid as a line ten times a second.
 * Actions: tags UID... (what lies on the reader now; none: nothing), reader on|off (plug it in or out).
 * reader zq plugs in the ZQ tray reader instead (the bind app's agreement_mode 1): it sends one 21-byte
 * frame when a tag is laid on it and one when it is taken off (see zqFrame), none in between.
 */
public class Devices {
    public static final String READER = "/dev/ttyUSB0";

    private volatile List<String> placed = new ArrayList<>();
    private volatile boolean zq;
    private Thread streaming;

    public Devices() {
        plugReader();
        streaming = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                List<String> tags = placed;
                if (!tags.isEmpty() && !zq) {
                    VirtualPorts.feed(READER, (String.join("\r\n", tags) + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stub-rfid-reader");
        streaming.setDaemon(true);
        streaming.start();
    }

    void plugReader() {
        VirtualPorts.attach(READER, data -> null);
    }

    /** Plays a device action; false when the action is not a device's. */
    public boolean act(String action, String arg) {
        switch (action) {
            case "tags":
                List<String> now = arg.isEmpty() ? new ArrayList<>() : Arrays.asList(arg.split("\\s+"));
                if (zq) {
                    for (String t : placed) {
                        if (!now.contains(t)) VirtualPorts.feed(READER, zqFrame(2, t));
                    }
                    for (String t : now) {
                        if (!placed.contains(t)) VirtualPorts.feed(READER, zqFrame(1, t));
                    }
                }
                placed = now;
                return true;
            case "reader":
                if (arg.equals("off")) {
                    VirtualPorts.detach(READER);
                } else {
                    zq = arg.equals("zq");
                    plugReader();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A ZQ reader frame: a lead byte, 01 laid on / 02 taken off, the uid's 16 characters with their
     * two-character pairs in reverse order, three closing bytes (the app reads neither end).
     */
    public static byte[] zqFrame(int event, String uid) {
        byte[] f = new byte[21];
        f[0] = 0x02;
        f[1] = (byte) event;
        for (int i = 0; i < 16; i += 2) {
            f[2 + i] = (byte) uid.charAt(14 - i);
            f[3 + i] = (byte) uid.charAt(15 - i);
        }
        f[20] = 0x03;
        return f;
    }

    /** Unplugs every device. */
    public void stop() {
        streaming.interrupt();
        VirtualPorts.detach(READER);
    }
}
