// Stand-in for a GW376.1 concentrator (a device on the handheld's RF link). A single-file program:
//   java stubs/Concentrator.java PTY [ADDR]
// It sits on one end of a pty pair and answers each request frame it reads: AFN 0A F89 (address
// search) with its own address ADDR (8 hex digits, default 12345678), AFN 01/04/05 with an AFN 00
// F1 confirm, anything else with an AFN 00 F2 deny.
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class Concentrator {
    public static void main(String[] args) throws Exception {
        String addr = args.length > 1 ? args[1] : "12345678";
        byte[] own = new byte[4];
        for (int i = 0; i < 4; i++) {
            own[i] = (byte) Integer.parseInt(addr.substring(2 * i, 2 * i + 2), 16);
        }
        try (RandomAccessFile port = new RandomAccessFile(args[0], "rw")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[600];
            int n;
            while ((n = port.read(b)) > 0) {
                buf.write(b, 0, n);
                byte[] req;
                while ((req = takeFrame(buf)) != null) {
                    int afn = req[12] & 0xff;
                    int fn = (req[16] == 0 ? 0 : Integer.numberOfTrailingZeros(req[16] & 0xff) + 1) + (req[17] & 0xff) * 8;
                    byte[] reply;
                    if (afn == 0x0A && fn == 89) {
                        reply = frame(own, 0x0A, req[13], Arrays.copyOfRange(req, 14, 18), own);
                    } else {
                        boolean ok = afn == 0x01 || afn == 0x04 || afn == 0x05;
                        reply = frame(own, 0x00, req[13], new byte[]{0, 0, (byte) (ok ? 1 : 2), 0}, new byte[0]);
                    }
                    System.out.println("request AFN " + String.format("%02X", afn) + " F" + fn
                            + (reply[12] == 0 ? (reply[16] == 1 ? " -> confirm" : " -> deny") : " -> address " + addr));
                    port.write(reply);
                }
            }
        }
    }

    /** Takes one whole frame (68 L L 68 ... CS 16) off the front of buf, dropping bytes before a 68. */
    static byte[] takeFrame(ByteArrayOutputStream buf) {
        byte[] all = buf.toByteArray();
        int s = 0;
        while (s < all.length && all[s] != 0x68) {
            s++;
        }
        if (all.length - s < 6) {
            return null;
        }
        int len = ((all[s + 1] & 0xff) | (all[s + 2] & 0xff) << 8) >> 2;
        if (all.length - s < len + 8) {
            return null;
        }
        buf.reset();
        buf.write(all, s + len + 8, all.length - s - len - 8);
        return Arrays.copyOfRange(all, s, s + len + 8);
    }

    /** A reply frame: C 88 (from the terminal), A1 A2 low byte first, A3 00, one frame (FIR, FIN). */
    static byte[] frame(byte[] own, int afn, byte reqSeq, byte[] daDt, byte[] data) {
        byte[] u = new byte[12 + data.length];
        u[0] = (byte) 0x88;
        u[1] = own[1];
        u[2] = own[0];
        u[3] = own[3];
        u[4] = own[2];
        u[5] = 0;
        u[6] = (byte) afn;
        u[7] = (byte) (0x60 | (reqSeq & 0x0f));
        System.arraycopy(daDt, 0, u, 8, 4);
        System.arraycopy(data, 0, u, 12, data.length);
        int l = u.length << 2 | 2;
        byte[] f = new byte[u.length + 8];
        f[0] = f[5] = 0x68;
        f[1] = f[3] = (byte) l;
        f[2] = f[4] = (byte) (l >> 8);
        int cs = 0;
        for (int i = 0; i < u.length; i++) {
            f[6 + i] = u[i];
            cs += u[i];
        }
        f[f.length - 2] = (byte) cs;
        f[f.length - 1] = 0x16;
        return f;
    }
}
