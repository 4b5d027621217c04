// Stand-in for the serial-port library's SerialPortFinder (android_serialport_api): lists the
// virtual ports attached with stubs.device.VirtualPorts, then the device files of the serial
// drivers named in /proc/tty/drivers.
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.VirtualPorts;

public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>(Arrays.asList(VirtualPorts.paths()));
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = r.readLine()) != null) {
                // driver name, device prefix, major, minor range, type
                String[] cols = line.trim().split(" +");
                if (cols.length < 5 || !cols[cols.length - 1].equals("serial")) continue;
                File[] files = new File("/dev").listFiles();
                if (files == null) continue;
                Arrays.sort(files);
                for (File f : files) {
                    String p = f.getAbsolutePath();
                    if (p.startsWith(cols[1]) && !paths.contains(p)) paths.add(p);
                }
            }
        } catch (IOException e) {
            // no driver list: only the virtual ports
        }
        return paths.toArray(new String[0]);
    }
}
