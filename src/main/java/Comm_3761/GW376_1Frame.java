package Comm_3761;

import java.io.ByteArrayOutputStream;

/**
 * Builds GW376.1 request frames: 68 L L 68 | C | A1 A2 A3 | AFN SEQ DA1 DA2 DT1 DT2 | data | PW |
 * EC | Tp | CS 16.
 */
public class GW376_1Frame {

    /** Pads str on the left with c until it is len characters long. */
    public String padLeft(String str, int len, char c) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < len) {
            sb.insert(0, c);
        }
        return sb.toString();
    }

    public byte[] BuildTermiFrame(HXFramePara para) {
        int afn = Integer.parseInt(para.TermiAFN, 16);
        // Password for AFN 01, 04, 05, 0F and 10, whose C function is 10 (01 uses 1).
        boolean pwd = afn == 0x01 || afn == 0x04 || afn == 0x05 || afn == 0x0F || afn == 0x10;
        int func = afn == 0x01 ? 1 : (pwd ? 10 : 11);
        boolean hasTp = !isEmpty(para.TermiTP);

        ByteArrayOutputStream user = new ByteArrayOutputStream();
        user.write(0x70 | func);
        // A1 and A2: two bytes each, low byte first; A3 = 02.
        String addr = padLeft(para.TermiAddr, 8, '0');
        user.write(Integer.parseInt(addr.substring(2, 4), 16));
        user.write(Integer.parseInt(addr.substring(0, 2), 16));
        user.write(Integer.parseInt(addr.substring(6, 8), 16));
        user.write(Integer.parseInt(addr.substring(4, 6), 16));
        user.write(0x02);
        user.write(afn);
        int seq = isEmpty(para.TermiSEQ) ? 0x60 : Integer.parseInt(para.TermiSEQ, 16);
        user.write(hasTp ? seq | 0x80 : seq);
        int pn = isEmpty(para.TermiPN) ? 0 : Integer.parseInt(para.TermiPN);
        user.write(pn == 0 ? 0 : 1 << ((pn - 1) % 8));
        user.write(pn == 0 ? 0 : (pn - 1) / 8 + 1);
        int fn = Integer.parseInt(para.TermiFN);
        user.write(1 << ((fn - 1) % 8));
        user.write((fn - 1) / 8);
        write(user, para.TermiDATA);
        if (pwd) {
            write(user, padLeft(para.TermiPWD == null ? "" : para.TermiPWD, 32, '0'));
        }
        if (!isEmpty(para.TermiEC)) {
            write(user, para.TermiEC);
        }
        if (hasTp) {
            write(user, para.TermiTP);
        }

        byte[] u = user.toByteArray();
        int len = (u.length << 2) | 2;
        byte[] frame = new byte[u.length + 8];
        frame[0] = 0x68;
        frame[1] = (byte) len;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) (len >> 8);
        frame[5] = 0x68;
        int cs = 0;
        for (int i = 0; i < u.length; i++) {
            frame[6 + i] = u[i];
            cs += u[i] & 0xff;
        }
        frame[frame.length - 2] = (byte) cs;
        frame[frame.length - 1] = 0x16;
        return frame;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void write(ByteArrayOutputStream out, String hex) {
        if (!isEmpty(hex)) {
            byte[] b = DecimalConversion.convertHexToImageBytes(hex);
            out.write(b, 0, b.length);
        }
    }
}
