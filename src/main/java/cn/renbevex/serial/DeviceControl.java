package cn.renbevex.serial;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Power switch of a device on the handheld through its GPIO control file
 * (e.g. /sys/class/misc/mtgpio/pin): commands such as "-wdout94 1" are written to it.
 */
public class DeviceControl {
    private final BufferedWriter writer;

    public DeviceControl(String path) throws IOException {
        writer = new BufferedWriter(new FileWriter(path, false));
    }

    public void PowerOnDevice(String cmd) throws IOException {
        writer.write(cmd);
        writer.flush();
    }

    public void PowerOffDevice(String cmd) throws IOException {
        writer.write(cmd);
        writer.flush();
    }
}
