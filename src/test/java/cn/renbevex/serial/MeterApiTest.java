/*
 * Runs meter API sessions over commMethod 6, with a loopback ServerSocket acting as the meter. The
 * meter is a background task: it answers the n-th chunk it reads with the n-th scripted hex reply.
 * Once the client closes, it returns everything it received as hex. session() shows that
 * openSerial delivers its listener events only when the Robolectric main looper is idled, and it
 * returns the open result together with the last event. The tests cover closing a session for each
 * protocol, the chain readers stopping at frame end, OBIS scale and unit parsing, and the
 * protected upgrade and test sends reached through a subclass.
 */
package cn.renbevex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.renbevex.serial.api.IBaseApiII;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.dlt645.comm.C645Chain;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iec21.comm.Iec21Chain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Meter API sessions over commMethod 6, with a ServerSocket on 127.0.0.1 as the meter. */
@RunWith(RobolectricTestRunner.class)
public class MeterApiTest {
    private final List<String> events = new ArrayList<>();
    private final IHexListener recorder = new IHexListener() {
        @Override
        public void onOpen(CommPara para, boolean ok) { events.add("open " + ok); }

        @Override
        public void onClose(CommPara para, boolean ok) { events.add("close " + ok); }

        @Override
        public void onFailure(String msg) { events.add("fail " + msg); }
    };

    /** Accepts one client, answers its n-th chunk with replies[n] ("" = silence), keeps all it got. */
    private static Future<String> meter(ServerSocket ss, String... replies) {
        // Accepting and reading run on a separate thread so the test thread can drive the client.
        // Future.get in the tests waits until the client closes and read returns -1.
        return Executors.newSingleThreadExecutor().submit(() -> {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                byte[] buf = new byte[256];
                int n, i = 0;
                while ((n = in.read(buf)) > 0) {
                    got.write(buf, 0, n);
                    // A chunk is whatever one read returns. A request split across two reads would
                    // use up two replies, and chunks beyond the scripted list get no answer.
                    if (i < replies.length) s.getOutputStream().write(HexStringUtil.hexToByte(replies[i++]));
                }
            }
            return HexStringUtil.bytesToHexString(got.toByteArray());
        });
    }

    private static ServerSocket server() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private static ParaConfig.Builder builder(ServerSocket ss) {
        // A 300 ms frame wait keeps unanswered reads short; the DLMS test raises it to 5000 to
        // show the read ends early.
        return new ParaConfig.Builder().setCommMethod(6).setDataFrameWaitTime(300)
                .setIpAndPort("127.0.0.1", ss.getLocalPort());
    }

    private String session(IBaseApiII api) {
        api.setContext(RuntimeEnvironment.getApplication());
        api.addListener(recorder);
        int before = events.size();
        boolean open = api.openSerial();
        // openSerial must not call the listener directly: its events are posted to the main
        // looper, so none appear before idle.
        assertEquals("events wait for the main looper", before, events.size());
        // idle runs the posted callbacks, so the last event is the one this open produced.
        shadowOf(Looper.getMainLooper()).idle();
        return open + " " + events.get(events.size() - 1);
    }

    private String lastEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        return events.get(events.size() - 1);
    }

    @Test
    public void dlmsSessionOpensThenDisconnectsOnClose() throws Exception {
        try (ServerSocket ss = server()) {
            Future<String> wire = meter(ss, "7EA00703037300007E");
            IBaseApiII api = builder(ss).setDataFrameWaitTime(5000).buildDlmsApi();
            // The expected string means openSerial returned true and the last event was "open
            // true".
            assertEquals("true open true", session(api));
            long t0 = System.currentTimeMillis();
            api.closeSerial();
            // the UA reply is a complete HDLC frame, so the read does not wait for the timeout
            assertTrue(System.currentTimeMillis() - t0 < 4000);
            assertEquals("close true", lastEvent());
            // The meter holds the disconnect request it read during closeSerial. get waits up to 5
            // s for the socket to close.
            assertEquals("7EA00703035380D77E", wire.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void eachProtocolEndsItsOwnSessionAndAnUnknownOneFails() throws Exception {
        // Each case gives a protocol number and the hex the meter must have received over the
        // whole session. Protocol 2 sends nothing. The meter here has no replies, so every read
        // runs into the 300 ms wait.
        String[][] cases = {{"1", "0142300371"}, {"2", ""}, {"7", "7EA00703035380D77E"}};
        for (String[] c : cases) {
            try (ServerSocket ss = server()) {
                Future<String> wire = meter(ss);
                ParaConfig.Builder b = builder(ss).setProtocol(Integer.parseInt(c[0]));
                IBaseApiII api = c[0].equals("1") ? b.build21Api() : c[0].equals("2") ? b.build645Api() : b.buildOpenApi();
                assertEquals("true open true", session(api));
                api.closeSerial();
                assertEquals(c[1], wire.get(5, TimeUnit.SECONDS));
            }
        }
        // This builder has no address set. With protocol 9, openSerial returns false and the last
        // event is the listener's failure message.
        IBaseApiII api = new ParaConfig.Builder().setCommMethod(6).setProtocol(9).buildOpenApi();
        assertEquals("false fail 参数协议不支持", session(api));
    }

    @Test
    public void chainsReturnAtTheirProtocolsFrameEnd() throws Exception {
        // Iec21Chain is used twice because the second and third frames are two different frame
        // shapes that it must both end on.
        AbsCommActionII[] chains = {new C645Chain(), new Iec21Chain(), new Iec21Chain()};
        String[] frames = {"FEFE680100000000006891023333CA16", "2F4142433543310D0A", "0228312E382E3029210D0A0375"};
        for (int i = 0; i < chains.length; i++) {
            try (ServerSocket ss = server()) {
                Future<String> wire = meter(ss, frames[i]);
                CommPara para = new CommPara();
                para.commMethod = 6;
                para.ip = "127.0.0.1";
                para.port = ss.getLocalPort();
                chains[i].setCommPara(para);
                assertTrue(chains[i].openDevice());
                chains[i].sendByt(new byte[]{0x06});
                long t0 = System.currentTimeMillis();
                // The 4000 ms check shows receiveByt returned as soon as the frame was complete,
                // well before the 5000 passed in.
                assertEquals(frames[i], HexStringUtil.bytesToHexString(chains[i].receiveByt(0, 5000)));
                assertTrue(System.currentTimeMillis() - t0 < 4000);
                chains[i].closeDevice();
                // Waits for the meter task to end, so the next iteration's server starts clean.
                wire.get(5, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void obisScaleUnitIsReadFromTheStructure() {
        IBaseApiII api = new ParaConfig.Builder().buildDlmsApi();
        // In "02020FFE161E" the scaler byte FE is read as a signed byte, giving -2, and the unit
        // byte 1E gives 30. The second input has a prefix before the 0202 structure, and 03 and 1b
        // give "3,27". The truncated "0203" gives an empty string.
        assertEquals("-2,30", api.getObisScaleUnit("02020FFE161E"));
        assertEquals("3,27", api.getObisScaleUnit("C401C10002020f03161b"));
        assertEquals("", api.getObisScaleUnit("0203"));
    }

    /** A subclass of the kind a product API is, reaching the protected sends. */
    static class Upgrader extends IBaseApiII {
        /**
         * Sets the protected config field directly, so the builder's settings reach the API
         * without building one.
         */
        Upgrader(ParaConfig c) { config = c; }

        TranXADRAssist upgrade(String data, String expect) {
            TranXADRAssist a = new TranXADRAssist();
            a.writeData = data;
            a.expectValue = expect;
            return sendUpgrade(a);
        }

        TranXADRAssist test(String value) {
            TranXADRAssist a = new TranXADRAssist();
            a.value = value;
            return sendTest(a);
        }
    }

    @Test
    public void upgradeSendsEncryptedShiftedDataAndChecksTheReply() throws Exception {
        try (ServerSocket ss = server()) {
            ParaConfig.Builder b = builder(ss).setProtocol(2).setNeedMoveData(true);
            Upgrader api = new Upgrader(b.config);
            // Sending before any session is open fails at once with the port-not-open message, and
            // no socket is touched.
            TranXADRAssist early = api.test("0102");
            assertFalse(early.aResult);
            assertEquals("串口未开启", early.errMsg);

            // 00 11 CD +33 -> 33 44 00, rotated left 3 bits -> 9A 20 01; reply C6 undoes to A5
            Future<String> wire = meter(ss, "C6", "C7", "", "AABB");
            assertEquals("true open true", session(api));
            TranXADRAssist ok = api.upgrade("0011CD", "A5");
            assertEquals("9A2001", ok.processWriteData);
            assertTrue(ok.aResult);
            // The C7 reply does not match the expected A5, so this upgrade fails even though the
            // meter answered.
            assertFalse(api.upgrade("0011CD", "A5").aResult);
            TranXADRAssist silent = api.upgrade("0011CD", "A5");
            assertFalse(silent.aResult);
            // With no reply, the failure is also reported to the listener, carrying the same
            // errMsg.
            assertEquals("fail " + silent.errMsg, lastEvent());
            TranXADRAssist test = api.test("0102");
            assertTrue(test.aResult);
            assertEquals("AABB", HexStringUtil.bytesToHexString(test.recBytes));
            api.closeSerial();
            // The meter received three shifted upgrade writes followed by the test value 0102,
            // unchanged.
            assertEquals("9A20019A20019A20010102", wire.get(5, TimeUnit.SECONDS));
        }
    }
}
