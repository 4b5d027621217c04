package stubs.start;

import com.example.datalibrary.gatecamera.CameraPreviewManager;
import com.galvefen.util.CardReaderUtils;

import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.AlipayFace;
import stubs.device.VirtualPorts;

/**
 * The devices a person handles at the terminal, played by the start on the serial-port stand-ins.
 * The RFID reader under the counter (dish tags and trays) sits on /dev/ttyUSB0 and, while tags lie on
 * it, sends each tag's 16-character uid as a line ten times a second.
 * The 捷宝 serial NFC card reader and barcode scanner sit on their own virtual ports, which the
 * hardware settings ro.nuart.path and ro.suart.path name. The NFC reader answers the card-number
 * request of the model the app drives (FXW, CR or ICM; ro.txwx.key names the model) with the card on
 * it, or with a bad status when there is none; the scanner sends a code's raw text.
 * Actions: tags UID... (what lies on the reader now; none: nothing), reader on|off (plug it in or out),
 * nfc UID (a card tapped on the NFC reader: on it for TAP_MS), nfc model 12|13|14 (the terminal's NFC
 * module: FXW, CR, ICM; the app picks it when it first opens the reader), scan CODE (the scanner reads
 * a code), face FILE|none (the picture before the camera), alipay CODE (a face shown to the Alipay
 * face service: its bar or auth code), display (a customer display and the overlay permission; the
 * main screen shows on it from its next start).
 * reader zq plugs in the ZQ tray reader instead (the bind app's agreement_mode 1): it sends one 21-byte
 * frame when a tag is laid on it and one when it is taken off (see zqFrame), none in between.
 */
public class Devices {
    public static final String READER = "/dev/ttyUSB0";
    public static final String NFC = "/dev/stub-ttyNFC";
    public static final String SCANNER = "/dev/stub-ttySCAN";
    /** How long a tapped card stays on the NFC reader. */
    public static final long TAP_MS = 500;
    /** How long the NFC reader takes to answer a request (its search for a card). */
    static final long NFC_ANSWER_MS = 30;

    private volatile List<String> placed = new ArrayList<>();
    private volatile boolean zq;
    private Thread streaming;
    private volatile String card;
    private volatile long cardUntil;

    public Devices() {
        plugReader();
        ShadowSystemProperties.override("ro.nuart.path", NFC);
        ShadowSystemProperties.override("ro.suart.path", SCANNER);
        VirtualPorts.attach(NFC, this::nfcAnswer);
        VirtualPorts.attach(SCANNER, data -> null);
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
            case "nfc":
                if (arg.startsWith("model ")) {
                    ShadowSystemProperties.override("ro.txwx.key", "N" + arg.substring(6).trim());
                } else {
                    card = arg;
                    cardUntil = System.currentTimeMillis() + TAP_MS;
                }
                return true;
            case "scan":
                VirtualPorts.feed(SCANNER, arg.getBytes(StandardCharsets.UTF_8));
                return true;
            case "face":
                CameraPreviewManager.setPicture(arg.equals("none") ? null : new File(arg));
                return true;
            case "alipay":
                AlipayFace.present(arg);
                return true;
            case "display":
                // type 2: Display.TYPE_EXTERNAL (hidden), which makes it a presentation display
                ShadowDisplayManager.addDisplay("w800dp-h480dp", 2);
                ShadowSettings.setCanDrawOverlays(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * The NFC reader's answer to a card-number request, in the frames of the model that asked: FXW
     * (AA 00 LEN status ... BCC BB), CR (AA BB LEN-LE ... XOR, every later AA sent as AA 00) or ICM
     * (00 00 cmd ...). Other requests get no answer.
     */
    byte[] nfcAnswer(byte[] request) {
        try {
            Thread.sleep(NFC_ANSWER_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String hex = CardReaderUtils.byteArray2HexString(request);
        byte[] uid = System.currentTimeMillis() < cardUntil ? CardReaderUtils.hexToByteArr(card) : null;
        if (hex.equals("AA000325260000BB")) {
            // status 00, one byte before the uid
            return uid == null ? fxw(1) : fxw(0, 0, uid[0], uid[1], uid[2], uid[3]);
        }
        if (hex.equals("AABB05000000050207")) {
            return uid == null ? cr(0, 0, 5, 2, 1) : cr(0, 0, 5, 2, 0, uid[0], uid[1], uid[2], uid[3]);
        }
        if (hex.equals("000003030000")) {
            // the command echoed, ATQA, SAK, the uid
            return uid == null ? null : new byte[]{0, 0, 3, 4, 0, 8, uid[0], uid[1], uid[2], uid[3]};
        }
        return null;
    }

    private static byte[] fxw(int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0);
        out.write(body.length);
        int bcc = body.length;
        for (int b : body) {
            out.write(b);
            bcc ^= b & 0xFF;
        }
        out.write(bcc);
        out.write(0xBB);
        return out.toByteArray();
    }

    private static byte[] cr(int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xBB);
        int[] frame = new int[body.length + 3];
        frame[0] = body.length + 1;
        int xor = 0;
        for (int i = 0; i < body.length; i++) {
            frame[i + 2] = body[i] & 0xFF;
            xor ^= body[i] & 0xFF;
        }
        frame[frame.length - 1] = xor;
        for (int b : frame) {
            out.write(b);
            if (b == 0xAA) {
                out.write(0);
            }
        }
        return out.toByteArray();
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

    /** Unplugs every device and takes the card, the picture and the Alipay face away. */
    public void stop() {
        streaming.interrupt();
        VirtualPorts.detach(READER);
        VirtualPorts.detach(NFC);
        VirtualPorts.detach(SCANNER);
        CameraPreviewManager.setPicture(null);
        AlipayFace.present(null);
    }
}
