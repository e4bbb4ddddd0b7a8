/*
 * Drives GetDataForPara against a fake concentrator on a pty, checking both the frames it sends
 * and how it reads replies. A broadcast address search joins the addresses from several replies,
 * and AFN 0C data are returned as they are. Multi-frame AFN 0E replies are joined with ";". AFN 00
 * replies with Fn 1 and Fn 2 report success and failure. A bad checksum or a too-short confirm
 * frame fails with its own message.
 */
package Comm_3761;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import cn.renbevex.serial.HexStringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetDataForParaTest extends PtyConcentrator {
    private final GetDataForPara para = new GetDataForPara(RuntimeEnvironment.getApplication());

    /**
     * Pn is always empty. An empty seq gives SEQ byte 60 in the sent frame, as the asserted set
     * request shows.
     */
    private DataParametersBean_3761 bean(String addr, String afn, String fn, String seq, String pwd) {
        DataParametersBean_3761 b = new DataParametersBean_3761();
        b.setAddr(addr);
        b.setAfn(afn);
        b.setFn(fn);
        b.setPn("");
        b.setSeq(seq);
        b.setPwd(pwd);
        return b;
    }

    @Test
    public void broadcastSearchJoinsTheConcentratorsAddresses() throws Exception {
        DataParametersBean_3761 b = bean(Constant.BROADCAST, "0A", "89", "6E", null);
        String sent = exchange(() -> para.communication(b, callback),
                reply("0A", "6E", "00000100", "11223344"), reply("0A", "6E", "00000100", "55667788"));
        // The length field 3200 gives 0x32 >> 2 = 12 user bytes. Fn 89 is coded as DT 01 0B, since
        // 1 << ((89 - 1) % 8) = 01 and (89 - 1) / 8 = 11.
        assertEquals("6832003200687BFFFFFFFF020A6E0000010BFD16", sent);
        // The two four-byte addresses are joined in the order their replies arrived.
        assertEquals(Arrays.asList("ok 1122334455667788"), got);
    }

    @Test
    public void dataRepliesAreParsedAndFramesJoined() throws Exception {
        // A single-frame AFN 0C reply returns its data unit unchanged.
        exchange(() -> para.communication(bean("12345678", "0C", "2", "61", null), callback),
                reply("0C", "61", "00000200", "301217010126"));
        // Frames of a multi-frame reply (FIR, then FIN) are joined; AFN 0E data end with ";".
        // GetDataForPara checks the sum over the joined reply, so the last frame's CS covers it.
        String first = reply("0E", "42", "00000100", "AA01");
        String last = reply("0E", "22", "00000100", "BB02");
        byte[] all = HexStringUtil.hexToByte(first + last);
        int cs = 0;
        // Starting at index 6 skips the first frame's six header bytes. Stopping before the last
        // two bytes leaves out the last checksum and end byte. The sum thus also covers the first
        // frame's checksum and end byte and the last frame's header.
        for (int i = 6; i < all.length - 2; i++) {
            // Bytes are added as signed values, but only the low eight bits are kept, which equal
            // the unsigned sum modulo 256.
            cs += all[i];
        }
        // The last four hex characters, the checksum and 16, are replaced by the new sum and 16.
        last = last.substring(0, last.length() - 4) + String.format("%02X16", cs & 0xff);
        exchange(() -> para.communication(bean("12345678", "0E", "1", "62", null), callback), first, last);
        // The AFN 0E data come back lowercase and joined with ";".
        assertEquals(Arrays.asList("ok 301217010126", "ok aa01;bb02"), got);
    }

    @Test
    public void setIsConfirmedOrDeniedAndBadChecksumRejected() throws Exception {
        String sent = exchange(() -> para.communication(bean("12345678", "04", "1", "", Constant.PASSWORD), callback),
                reply("00", "60", "00000100", ""));
        // Length 7200 gives 0x72 >> 2 = 28 user bytes: 12 for control, address, AFN, SEQ and data
        // unit, then 16 more before checksum E5.
        assertEquals("6872007200687A3412785602046000000100" + "0000000000000000000000000000" + "8967E516", sent);
        // An AFN 00 reply with DT 02 (Fn 2) is reported as "fail failed".
        exchange(() -> para.communication(bean("12345678", "0A", "3", "", null), callback),
                reply("00", "60", "00000200", ""));
        String bad = reply("0C", "60", "00000200", "30");
        // The real checksum of this reply is 3A, since 88+34+12+78+56+0C+60+02+30 = 570 and 570
        // mod 256 = 0x3A. Forcing it to 00 gives "Wrong frame".
        exchange(() -> para.communication(bean("12345678", "0C", "2", "", null), callback),
                bad.substring(0, bad.length() - 4) + "0016");
        // a confirm frame too short to hold its result byte fails once, with no success after it
        exchange(() -> para.communication(bean("12345678", "04", "1", "", Constant.PASSWORD), callback),
                reply("00", "60", "", ""));
        // One outcome per exchange, in call order.
        assertEquals(Arrays.asList("ok success", "fail failed", "fail Wrong frame", "fail Parsing error"), got);
    }
}
