/*
 * Base class for tests that need a fake concentrator on a serial line. Before each test it links
 * two ptys with socat, which must be on the path. It points the /dev/ttyMT2 system property at one
 * end and opens the other end for the test. After each test it closes that end and stops socat.
 * exchange runs the call under test while a helper thread captures the request and writes scripted
 * replies, and callback records each outcome into got.
 */
package Comm_3761;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import cn.renbevex.serial.HexStringUtil;

/**
 * A socat pty pair: CommRF's /dev/ttyMT2 points at one end, the test plays the concentrator on
 * the other.
 */
public abstract class PtyConcentrator {
    private Process socat;
    private RandomAccessFile con;
    /**
     * JUnit creates a new instance for each test, so got holds the outcomes of one test, in order.
     */
    protected final List<String> got = new ArrayList<>();
    protected final AbsCallback callback = new AbsCallback() {
        @Override
        public void succeed(String res) {
            got.add("ok " + res);
        }

        @Override
        public void failed(String err) {
            got.add("fail " + err);
        }
    };

    @Before
    public void startPty() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File hhu = new File(dir, "hhu");
        File other = new File(dir, "con");
        // raw,echo=0 stops the line from altering or echoing bytes, and link= creates the symlinks
        // waited on below.
        socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + hhu,
                "pty,raw,echo=0,link=" + other).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        // Waits up to 100 × 50 ms = 5 s for socat to create both links.
        for (int i = 0; i < 100 && !(hhu.exists() && other.exists()); i++) {
            Thread.sleep(50);
        }
        assertTrue(hhu.exists() && other.exists());
        // CommRF finds its port path through this property, so the code under test opens the pty
        // end.
        System.setProperty("/dev/ttyMT2", hhu.getPath());
        con = new RandomAccessFile(other, "rw");
    }

    @After
    public void stopPty() throws Exception {
        con.close();
        socat.destroy();
        // Waiting for exit frees the ptys before the next test starts a new pair.
        socat.waitFor();
    }

    /**
     * Runs call while a thread reads the request and writes each reply hex, 300 ms apart; returns
     * the request as hex.
     */
    protected String exchange(Runnable call, String... replies) throws Exception {
        StringBuilder request = new StringBuilder();
        Thread peer = new Thread(() -> {
            try {
                // Reads through con's descriptor, so the peer and the reply writes share one open
                // end.
                FileInputStream in = new FileInputStream(con.getFD());
                byte[] b = new byte[600];
                // The first read returns whatever has arrived. After 100 ms the rest that came in
                // is appended, so a request sent in pieces is caught whole if it completes within
                // that pause. The buffer holds up to 600 bytes.
                int n = in.read(b);
                Thread.sleep(100);
                n += in.read(b, n, in.available());
                request.append(HexStringUtil.bytesToHexString(java.util.Arrays.copyOf(b, n)));
                for (String r : replies) {
                    // Replies are 300 ms apart, giving the code time to handle one frame before
                    // the next arrives.
                    con.write(HexStringUtil.hexToByte(r));
                    Thread.sleep(300);
                }
            } catch (Exception ignored) {
            }
        });
        peer.start();
        // The call runs on the test thread; after it returns, the peer gets at most 5 s more
        // before the request text is read.
        call.run();
        peer.join(5000);
        return request.toString();
    }

    /** A terminal reply: C 88, address 12345678, FIR and FIN from seq, checksum over C..data. */
    protected static String reply(String afn, String seq, String daDt, String data) {
        // The control byte 88, the address bytes 34 12 78 56 00, AFN, SEQ, data unit and data form
        // the user data.
        byte[] u = HexStringUtil.hexToByte("883412785600" + afn + seq + daDt + data);
        // Example: 16 user bytes give 16 << 2 | 2 = 66 = 0x42; 12 bytes give 0x32, matching the
        // broadcast request header.
        int l = u.length << 2 | 2;
        int cs = 0;
        for (byte b : u) {
            // & 0xff counts each byte as 0 to 255; only the low eight bits of the sum are written.
            cs += b & 0xff;
        }
        // The length goes into both copies of the two-byte field, low byte first, so 0x42 becomes
        // 42 00 42 00.
        byte[] head = {0x68, (byte) l, (byte) (l >> 8), (byte) l, (byte) (l >> 8), 0x68};
        return HexStringUtil.bytesToHexString(head) + HexStringUtil.bytesToHexString(u)
                + String.format("%02X16", cs & 0xff);
    }
}
