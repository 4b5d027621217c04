// Stand-in support, no outside library: one open serial line, shared by the serial-port stand-ins.
// It talks to the VirtualPorts device attached at its path, or else to the file at that path (a
// real tty, read on its own thread). Line settings (baud, bits, parity) are not applied: a virtual
// device needs none and a real tty keeps the settings it was given (e.g. by stty).
package stubs.device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class PortLink {

    /** Gets each chunk of received bytes, on the link's reader thread. */
    public interface Receiver {
        void onData(byte[] data);
    }

    private final String path;
    private final VirtualPorts.Device device;
    private final RandomAccessFile file;
    private byte[] buf = new byte[256];
    private int count;
    private boolean closed;

    private PortLink(String path, VirtualPorts.Device device, RandomAccessFile file) {
        this.path = path;
        this.device = device;
        this.file = file;
    }

    /** Opens path: the attached virtual device, else the existing file; IOException when neither. */
    public static PortLink open(String path) throws IOException {
        VirtualPorts.Device d = VirtualPorts.device(path);
        if (d != null) {
            PortLink l = new PortLink(path, d, null);
            VirtualPorts.opened(path, l);
            return l;
        }
        File f = new File(path);
        if (!f.exists()) throw new FileNotFoundException(path + " (No such file or directory)");
        // One read-write handle: no truncation, and opening a FIFO does not wait for a peer.
        final RandomAccessFile file = new RandomAccessFile(f, "rw");
        final PortLink l = new PortLink(path, null, file);
        Thread t = new Thread(() -> {
            byte[] b = new byte[1024];
            try {
                int n;
                while ((n = file.read(b)) > 0) l.push(b, 0, n);
            } catch (IOException ignored) {
                // closed
            }
        }, "PortLink " + path);
        t.setDaemon(true);
        t.start();
        return l;
    }

    /** Sends bytes; a virtual device's answer is queued for reading at once. */
    public void write(byte[] b, int off, int len) throws IOException {
        if (isClosed()) throw new IOException(path + " closed");
        if (device != null) {
            byte[] reply = device.onWrite(Arrays.copyOfRange(b, off, off + len));
            if (reply != null) push(reply, 0, reply.length);
        } else {
            file.write(b, off, len);
        }
    }

    synchronized void push(byte[] b, int off, int len) {
        if (closed) return;
        if (count + len > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + len));
        System.arraycopy(b, off, buf, count, len);
        count += len;
        notifyAll();
    }

    /**
     * Takes up to len received bytes, waiting up to waitMs (waitMs < 0: without limit) for the
     * first. Returns the count, 0 when nothing came in time, -1 once the link is closed.
     */
    public synchronized int read(byte[] b, int off, int len, long waitMs) {
        long end = System.currentTimeMillis() + waitMs;
        while (count == 0 && !closed) {
            long left = end - System.currentTimeMillis();
            if (waitMs >= 0 && left <= 0) return 0;
            try {
                wait(waitMs < 0 ? 0 : left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        if (closed) return -1;
        int n = Math.min(len, count);
        System.arraycopy(buf, 0, b, off, n);
        System.arraycopy(buf, n, buf, 0, count - n);
        count -= n;
        return n;
    }

    public synchronized int available() {
        return count;
    }

    /** Drops the bytes received and not yet read. */
    public synchronized void clearInput() {
        count = 0;
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Delivers every received chunk to r on a new thread until the link closes. */
    public void pump(final Receiver r) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[1024];
            int n;
            while ((n = read(b, 0, b.length, -1)) >= 0) {
                if (n > 0) r.onData(Arrays.copyOf(b, n));
            }
        }, "PortLink reader " + path);
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            count = 0;
            notifyAll();
        }
        if (device != null) {
            VirtualPorts.closed(path, this);
        } else {
            try {
                file.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
    }
}
