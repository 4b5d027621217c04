// Stand-in support, no outside library: the face a customer shows to the Alipay IoT face service
// stand-in (com.alipay.iot.bpaas.api.BPaaSApi). A person or a test presents a face as the code the
// service hands back (bar code for face pay, auth code for face sign-in).
package stubs.device;

public final class AlipayFace {

    private static String presented;
    private static long waitMillis = 10000;

    private AlipayFace() {
    }

    /** Shows a face: the next (or the waiting) face service call takes code and succeeds. */
    public static synchronized void present(String code) {
        presented = code;
        AlipayFace.class.notifyAll();
    }

    /** How long a face service call waits for a face before it fails (default 10000 ms). */
    public static synchronized void setWaitMillis(long millis) {
        waitMillis = millis;
    }

    /** Waits for a presented face and takes its code; null when none came in time. */
    public static synchronized String take() {
        long end = System.currentTimeMillis() + waitMillis;
        while (presented == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            try {
                AlipayFace.class.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        String code = presented;
        presented = null;
        return code;
    }
}
