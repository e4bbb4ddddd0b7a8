// Stand-in for the native serial-port library (JNI) of the handheld. It opens the device node it is
// given; a system property named as the path (e.g. -D/dev/ttyMT2=/tmp/hhu) points it at another
// node, such as one end of a socat pty pair. Line settings are not applied.
package com.android.SerialPort;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private RandomAccessFile file;

    public FileDescriptor open(String path, int baudRate, int dataBits, char parity, int stopBits)
            throws IOException {
        String node = System.getProperty(path, path);
        if (!new File(node).exists()) {
            throw new FileNotFoundException(node);
        }
        file = new RandomAccessFile(node, "rw");
        return file.getFD();
    }

    public InputStream getInputStream(FileDescriptor fd) {
        return new FileInputStream(fd);
    }

    public OutputStream getOutputStream(FileDescriptor fd) {
        return new FileOutputStream(fd);
    }

    public void close() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        }
        file = null;
    }

    public void Close() {
        close();
    }
}
