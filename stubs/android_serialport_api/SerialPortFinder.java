/*
 * Stand-in for android_serialport_api.SerialPortFinder, which no registry here serves. It lists
 * the devices under /dev that belong to the serial drivers named in /proc/tty/drivers, by name
 * relative to /dev (for example "ttyS0").
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {

    public String[] getAllDevices() {
        List<String> devices = new ArrayList<>();
        try {
            // each line: driver name, device root, major, minor range, type
            for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
                    continue;
                }
                File root = new File(fields[1]);
                String[] names = root.getParentFile().list();
                for (String name : names == null ? new String[0] : names) {
                    String path = new File(root.getParentFile(), name).getPath();
                    if (path.startsWith(root.getPath())) {
                        devices.add(path.substring("/dev/".length()));
                    }
                }
            }
        } catch (IOException ignored) {
            // no /proc/tty/drivers: no serial devices
        }
        return devices.toArray(new String[0]);
    }
}
