// Stand-in for the USB-serial driver library's reader loop (the library is not served by any
// registry here): reads the port until stop() and hands each chunk to the listener.
package com.cbl.usbserial.util;

import com.cbl.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean stopped;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[port.getReadEndpoint().getMaxPacketSize()];
        try {
            while (!stopped) {
                int n = port.read(buffer);
                if (n > 0 && !stopped) listener.onNewData(Arrays.copyOf(buffer, n));
            }
        } catch (Exception e) {
            if (!stopped) listener.onRunError(e);
        }
    }

    public void stop() {
        stopped = true;
    }
}
