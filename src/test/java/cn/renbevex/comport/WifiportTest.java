/*
 * Tests the TCP port that PortHelper returns for commMethod 6, using a loopback ServerSocket as
 * the meter. The port opens, sends a frame that the server reads back byte for byte, and polls for
 * the server's reply. It then closes and must refuse any further send. Two failed opens follow. A
 * listener records each onOpen and onClose, and the last assertion fixes the exact order of those
 * events.
 */
package cn.renbevex.comport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiportTest {

    @Test
    public void tcpPortOpensSendsReceivesAndRefusesBadAddresses() throws Exception {
        List<String> events = new ArrayList<>();
        CommPara para = new CommPara();
        // 6 is the value this test gives PortHelper to get the TCP port.
        para.commMethod = 6;
        ICommPortable port = PortHelper.getPort(para, RuntimeEnvironment.getApplication());
        port.setListener(new IHexListener() {
            @Override
            public void onOpen(CommPara p, boolean ok) {
                events.add("open:" + ok);
            }

            @Override
            public void onClose(CommPara p, boolean ok) {
                events.add("close:" + ok);
            }
        });
        int closedPort;
        // Port 0 lets the system pick a free port and backlog 1 queues the single client. The
        // chosen number is kept in closedPort so it can be tried again once the server is gone.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            para.ip = "127.0.0.1";
            para.port = closedPort = server.getLocalPort();
            // openDevice connects before accept runs, and the backlog holds that connection until
            // accept picks it up.
            assertTrue(port.openDevice());
            try (Socket meter = server.accept()) {
                byte[] frame = {0x68, 0x10, 0x20, 0x16};
                assertTrue(port.sendByt(frame));
                byte[] got = new byte[frame.length];
                // readFully blocks until all four bytes arrive, so a short send cannot pass the
                // comparison.
                new DataInputStream(meter.getInputStream()).readFully(got);
                assertArrayEquals(frame, got);

                byte[] reply = {0x68, (byte) 0x90, 0x00, 0x16};
                meter.getOutputStream().write(reply);
                byte[] buf = new byte[64];
                int n = 0;
                // receiveByt returns 0 while nothing has arrived, so the loop polls every 20 ms
                // for up to 5 s. It stops at the first nonzero count, which assumes the four reply
                // bytes come in one read.
                for (long end = System.currentTimeMillis() + 5000; n == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
                    n = port.receiveByt(buf);
                }
                assertArrayEquals(reply, Arrays.copyOf(buf, n));
            }
            assertTrue(port.closeDevice());
            // Once closed, the port reports a send as failed instead of writing.
            assertFalse(port.sendByt(new byte[]{1}));
        }
        para.ip = null;
        // An open with a null ip fails and leaves a single open:false event.
        assertFalse(port.openDevice());
        // the server is gone: the connection is refused
        para.ip = "127.0.0.1";
        para.port = closedPort;
        assertFalse(port.openDevice());
        // The open:false right after the second close:true comes from the null-ip attempt. The
        // last close:true/open:false pair comes from the refused connection.
        assertEquals(List.of("close:true", "open:true", "close:true", "open:false", "close:true", "open:false"), events);
    }
}
