// Stand-in for the USB-serial driver library's port (the library is not served by any registry
// here): a CDC-ACM style port on Android's USB classes. Bulk OUT for writes, a UsbRequest on the
// bulk IN endpoint for reads, SET_LINE_CODING for the line settings.
package com.cbl.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

public class UsbSerialPort {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQTYPE_HOST_TO_DEVICE = 0x21;

    private final UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private int controlIndex;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    UsbSerialPort(UsbSerialDriver driver) {
        this.driver = driver;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    /** Claims the first interface with bulk IN and OUT endpoints and queues reads on its IN. */
    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Already open");
        UsbDevice device = driver.getDevice();
        int comm = -1;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (comm < 0 && intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) comm = intf.getId();
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (dataInterface == null && in != null && out != null) {
                dataInterface = intf;
                readEndpoint = in;
                writeEndpoint = out;
            }
        }
        if (dataInterface == null) throw new IOException("No bulk endpoints on " + device.getDeviceName());
        if (!connection.claimInterface(dataInterface, true)) throw new IOException("Could not claim data interface");
        readRequest = new UsbRequest();
        readRequest.initialize(connection, readEndpoint);
        controlIndex = comm >= 0 ? comm : dataInterface.getId();
        this.connection = connection;
    }

    /** dataBits 5-8; stopBits 1, 2 or 3 (1.5); parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) throw new IOException("Not open");
        // Any stop-bits value other than 2 or 3 is sent as one stop bit, and baud rate, data bits
        // and parity go into the line coding unchecked. This differs from the library's CDC
        // driver, which throws IllegalArgumentException for a non-positive baud rate, data bits
        // outside 5 to 8, or an unknown stop-bits or parity value.
        byte stop = (byte) (stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0);
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
        if (connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SET_LINE_CODING, 0, controlIndex,
                coding, coding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        if (connection == null) throw new IOException("Not open");
        int offset = 0;
        while (offset < src.length) {
            int n = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
            byte[] chunk = new byte[n];
            System.arraycopy(src, offset, chunk, 0, n);
            int sent = connection.bulkTransfer(writeEndpoint, chunk, n, timeout);
            if (sent <= 0) throw new IOException("Write failed after " + offset + " of " + src.length);
            offset += sent;
        }
    }

    /** Blocks until the IN endpoint completes a request; returns the bytes it put in dest. */
    public int read(byte[] dest) throws IOException {
        UsbDeviceConnection conn = connection;
        if (conn == null) throw new IOException("Not open");
        ByteBuffer buf = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readEndpoint.getMaxPacketSize()));
        if (!readRequest.queue(buf)) throw new IOException("Queueing USB request failed");
        if (conn.requestWait() == null) throw new IOException("Waiting for USB request failed");
        return buf.position();
    }

    public void close() throws IOException {
        if (connection == null) throw new IOException("Already closed");
        readRequest.close();
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        dataInterface = null;
    }
}
