/*
 * Runs the USB port that PortHelper gives for commMethod 1 against Robolectric's USB manager.
 * Opening first fails with no device attached. After a simulated CDC-ACM adapter is attached, the
 * test sends a frame, feeds a reply back and changes line settings, then broadcasts a detach. A
 * shadow UsbManager keeps the last connection the port opened, so the test can read what the port
 * wrote and inject what the device sends. Events go into a thread-safe list because the close
 * after detach comes from another thread.
 */
package cn.renbevex.comport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = USBportTest.KeepingUsbManager.class)
public class USBportTest {

    /** Keeps the connection the port opened, so the test can play the device's side of it. */
    @Implements(UsbManager.class)
    public static class KeepingUsbManager extends ShadowUsbManager {
        /**
         * Replaced on every open, so after a reopen it points at the new connection.
         */
        static UsbDeviceConnection last;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return last = super.openDevice(device);
        }
    }

    /** A CDC-ACM adapter: control interface, then a data interface with 8-byte bulk endpoints. */
    private static UsbDevice cdcDevice() {
        // Class COMM with subclass 2 and protocol 1 is the CDC abstract control model layout. Its
        // interrupt IN endpoint 0x83 carries status notifications.
        UsbInterface control = new UsbInterface(0, 0, "ctl", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Bit 7 set in 0x81 makes it the bulk IN endpoint, and 0x02 is bulk OUT; both have 8-byte
        // packets.
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 2, 0, 0, "maker", "adapter", "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Polls the port for up to 5 s until length bytes have come in. */
    private static byte[] receive(ICommPortable port, int length) throws InterruptedException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[64];
        for (long end = System.currentTimeMillis() + 5000; got.size() < length && System.currentTimeMillis() < end; ) {
            // The count from receiveByt is written as is, so it must not be negative or the write
            // throws.
            got.write(buf, 0, port.receiveByt(buf));
            Thread.sleep(20);
        }
        return got.toByteArray();
    }

    @Test
    public void usbPortOpensMovesBytesAndClosesOnDetach() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> events = new CopyOnWriteArrayList<>();
        CommPara para = new CommPara();
        para.commMethod = 1;
        para.BRate = 9600;
        para.DBit = 8;
        para.Sbit = 1;
        ICommPortable port = PortHelper.getPort(para, context);
        port.setListener(new IHexListener() {
            @Override
            public void onFailure(String s) {
                events.add("failure:" + s);
            }

            @Override
            public void onOpen(CommPara p, boolean ok) {
                events.add("open:" + ok);
            }

            @Override
            public void onClose(CommPara p, boolean ok) {
                events.add("close:" + ok);
            }
        });

        // With no device attached, only a failure event is reported and no open event.
        assertFalse(port.openDevice());
        assertEquals(List.of("failure:No external equipment was detected"), events);

        UsbDevice device = cdcDevice();
        // true grants permission up front, so the port can open the device without a permission
        // request.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        assertTrue(port.openDevice());
        assertTrue(port.getSerialStatus());
        // Index 1 because index 0 holds the earlier failure.
        assertEquals("open:true", events.get(1));
        ShadowUsbDeviceConnection usb = shadowOf(KeepingUsbManager.last);

        byte[] frame = {0x68, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x68, 0x11, 0x16};
        assertTrue(port.sendByt(frame));
        byte[] written = new byte[frame.length];
        // Takes exactly what the port pushed to the device, so any change or split of the frame
        // would show here.
        usb.readOutgoingData(written);
        assertArrayEquals(frame, written);

        byte[] reply = {0x68, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x68, (byte) 0x91, 0x04, 0x33, 0x34, 0x35, 0x36, 0x7f, 0x16};
        // Plays the device's reply, which the port must surface through receiveByt.
        usb.writeIncomingData(reply);
        assertArrayEquals(reply, receive(port, reply.length));

        // new line settings on an open port close it and open it again, and bytes still come in
        port.setBaudRate(19200, (char) 2, 8, 1);
        assertEquals(List.of("close:true", "open:true"), events.subList(2, 4));
        // Uses the connection saved by the reopen, not the usb shadow from before it.
        shadowOf(KeepingUsbManager.last).writeIncomingData(reply);
        assertArrayEquals(reply, receive(port, reply.length));

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The broadcast is queued on the main looper, and idling it delivers the detach to the
        // port.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 5 s for the failure and close events to join the four already recorded.
        for (long end = System.currentTimeMillis() + 5000; events.size() < 6 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // the close runs on its own thread, so it may come before or after the failure
        assertEquals(Set.of("failure:USB DEVICE DETACHED", "close:true"), Set.copyOf(events.subList(4, events.size())));
        assertEquals(6, events.size());
        // After detach the port reports closed and refuses to send.
        assertFalse(port.getSerialStatus());
        assertFalse(port.sendByt(frame));
    }
}
