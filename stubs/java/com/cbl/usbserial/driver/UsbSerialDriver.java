// Stand-in for the USB-serial driver library's driver (the library is not served by any
// registry here): one device with a single serial port.
package com.cbl.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

public class UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port;

    public UsbSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new UsbSerialPort(this);
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }
}
