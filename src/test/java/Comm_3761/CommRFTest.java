/*
 * Checks CommRF's RF exchange over a pty pair in which the test plays the concentrator. A reply to
 * setRF_SD yields its seventh byte. A missing reply ends in a timeout failure, and a port path
 * that does not exist makes getData fail on opening.
 */
package Comm_3761;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.renbevex.serial.HexStringUtil;

@RunWith(RobolectricTestRunner.class)
public class CommRFTest extends PtyConcentrator {
    private final CommRF comm = new CommRF(RuntimeEnvironment.getApplication());

    @Test
    public void setRfReturnsByteSeven() throws Exception {
        // Reply bytes AF 01 01 00 00 00 00 C3 F3: zero-based index 7 is C3, so the callback
        // records "ok C3".
        String sent = exchange(() -> comm.setRF_SD(HexStringUtil.hexToByte("AF0101F3"), callback),
                "AF010100000000C3F3");
        // The command reaches the line byte for byte, with no framing added.
        assertEquals("AF0101F3", sent);
        assertEquals(Arrays.asList("ok C3"), got);
    }

    @Test
    public void noReplyTimesOutAndMissingPortFails() throws Exception {
        // No replies are scripted, so the call waits until it gives up with "Timed out".
        exchange(() -> comm.setRF_SD(HexStringUtil.hexToByte("AF0101F3"), callback));
        // The property keyed by the device path now names a missing file, so the next open fails.
        System.setProperty("/dev/ttyMT2", "/nonexistent/ttyMT2");
        comm.getData(HexStringUtil.hexToByte("68"), new DataParametersBean_3761(), callback);
        assertEquals(Arrays.asList("fail Timed out", "fail Failed to open the serial port"), got);
    }
}
