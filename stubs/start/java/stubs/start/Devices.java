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
 */
public class Devices {
    public static final String READER = "/dev/ttyUSB0";

    private volatile List<String> placed = new ArrayList<>();
    private Thread streaming;

    public Devices() {
        plugReader();
        streaming = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                List<String> tags = placed;
                if (!tags.isEmpty()) {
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
                placed = arg.isEmpty() ? new ArrayList<>() : Arrays.asList(arg.split("\\s+"));
                return true;
            case "reader":
                if (arg.equals("off")) {
                    VirtualPorts.detach(READER);
                } else {
                    plugReader();
                }
                return true;
            default:
                return false;
        }
    }

    /** Unplugs every device. */
    public void stop() {
        streaming.interrupt();
        VirtualPorts.detach(READER);
    }
}
