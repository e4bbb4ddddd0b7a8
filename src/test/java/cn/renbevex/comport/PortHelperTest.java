/*
 * Checks how PortHelper.getPort maps commMethod to a port: 1 gives USB, 2 Bluetooth, 3 the serial
 * port and 6 Wi-Fi. Methods 4 and 5 return the same object as 3, and 0 and 7 return the same
 * object as 6.
 */
package cn.renbevex.comport;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortHelperTest {

    /**
     * Each call builds a fresh CommPara with only commMethod set.
     */
    private static ICommPortable port(int commMethod, Context context) {
        CommPara para = new CommPara();
        para.commMethod = commMethod;
        return PortHelper.getPort(para, context);
    }

    @Test
    public void commMethodPicksThePortAndAnUnknownOneKeepsThePrevious() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(port(1, context) instanceof USBport);
        assertTrue(port(2, context) instanceof BluetoothPort);
        ICommPortable serial = port(3, context);
        assertTrue(serial instanceof Comport);
        // assertSame demands the very object, so getPort hands back the existing serial port
        // instead of creating another.
        assertSame(serial, port(4, context));
        assertSame(serial, port(5, context));
        ICommPortable tcp = port(6, context);
        assertTrue(tcp instanceof Wifiport);
        // The object from the latest 6 comes back, so these methods follow the previous choice
        // rather than any fixed one.
        assertSame(tcp, port(0, context));
        assertSame(tcp, port(7, context));
    }
}
