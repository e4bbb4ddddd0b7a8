/*
 * Exercises the serial port that PortHelper returns for a path-based CommPara over a socat pty
 * pair. It opens, sends, receives, reopens on new line settings, closes and fails to open a
 * missing path, checking each step through the listener's open and close events. A second test
 * checks that power switching follows HHUType. Type 2 switches RS232Controller's power flag, while
 * type 1 leaves the flag alone when the GPIO write fails.
 */
package cn.renbevex.comport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.RS232Controller;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComportTest {

    @Test
    public void serialPortOpensSendsReceivesReopensAndCloses() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File hhu = new File(dir, "hhu"), far = new File(dir, "far");
        Process socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + hhu,
                "pty,raw,echo=0,link=" + far).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        // Destroys socat even when an assertion fails.
        try (AutoCloseable stop = socat::destroy) {
            // Waits up to 100 × 50 ms = 5 s for both links to appear.
            for (int i = 0; i < 100 && !(hhu.exists() && far.exists()); i++) Thread.sleep(50);
            List<String> events = new ArrayList<>();
            CommPara para = new CommPara();
            // PortHelperTest shows commMethod 4 returns the same object as 3, the serial port.
            para.commMethod = 4;
            para.ComName = hhu.getPath();
            para.BRate = 9600;
            para.DBit = 8;
            // Parity is held as a char; the four-setting call later changes it to 'O'.
            para.Pty = 'E';
            para.Sbit = 1;
            ICommPortable port = PortHelper.getPort(para, RuntimeEnvironment.getApplication());
            port.setListener(new IHexListener() {
                @Override
                public void onOpen(CommPara p, boolean ok) {
                    events.add("open:" + p.BRate + ":" + ok);
                }

                @Override
                public void onClose(CommPara p, boolean ok) {
                    events.add("close:" + ok);
                }
            });
            assertTrue(port.openDevice());
            try (RandomAccessFile end = new RandomAccessFile(far, "rw")) {
                byte[] frame = {0x68, 0x01, 0x02, 0x16};
                assertTrue(port.sendByt(frame));
                byte[] got = new byte[frame.length];
                // readFully blocks until all four bytes arrive, proving the frame passed through
                // unchanged.
                end.readFully(got);
                assertArrayEquals(frame, got);

                // a reopen releases the descriptor it replaces
                FileDescriptor first = Comport.mfd;
                port.setBaudRate(2400);
                // Changing the rate on an open port reopens it, which invalidates the saved
                // descriptor and adds the event "open:2400:true".
                assertFalse(first.valid());
                byte[] reply = {0x68, (byte) 0x81, 0x00, 0x16};
                end.write(reply);
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                byte[] buf = new byte[64];
                for (long t = System.currentTimeMillis() + 5000; in.size() < reply.length && System.currentTimeMillis() < t; Thread.sleep(20)) {
                    // receiveByt returns how many bytes it placed in buf, possibly zero, so the
                    // loop polls every 20 ms for up to 5 s.
                    in.write(buf, 0, port.receiveByt(buf));
                }
                assertArrayEquals(reply, in.toByteArray());
                // the four settings reach the fields that openDevice reads
                port.setBaudRate(2400, 'O', 8, 1);
                assertEquals('O', para.Pty);
            }
            assertTrue(port.closeDevice());
            // Sending after close returns false rather than throwing.
            assertFalse(port.sendByt(new byte[]{1}));
            para.ComName = new File(dir, "absent/tty").getPath();
            // A path in a directory that does not exist makes the open fail and report
            // "open:2400:false".
            assertFalse(port.openDevice());
            assertEquals(List.of("open:9600:true", "open:2400:true", "open:2400:true", "close:true", "open:2400:false"), events);
        }
    }

    @Test
    public void powerSwitchFollowsHandheldType() {
        CommPara para = new CommPara();
        para.commMethod = 3;
        // commMethod 3 gives the serial port; HHUType chooses how power is switched.
        para.HHUType = 2;
        ICommPortable port = PortHelper.getPort(para, RuntimeEnvironment.getApplication());
        port.powerOn();
        assertTrue(RS232Controller.getInstance().isPowered());
        port.powerOff();
        assertFalse(RS232Controller.getInstance().isPowered());
        // type 1 drives the GPIO pin, absent here: the failure is caught and the switch is untouched
        RS232Controller.getInstance().Rs232_PowerOn();
        para.HHUType = 1;
        port.powerOn();
        port.powerOff();
        assertTrue(RS232Controller.getInstance().isPowered());
    }
}
