package cn.renbevex.serial.protocol.iec21.comm;

import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

/**
 * IEC 62056-21 chain: a message opened by SOH or STX ends with ETX and its BCC; any other reply
 * (the identification line) ends with CR LF.
 */
public class Iec21Chain extends AbsCommActionII {

    @Override
    public byte[] receiveByt(int waitStyle, int waitT) {
        return readFrame(waitT, waitStyle == 1, 0);
    }

    @Override
    public byte[] receiveByt(int sleepT, int waitT, int byteLen) {
        pause(sleepT);
        return readFrame(waitT, false, byteLen);
    }

    @Override
    protected boolean isFrameEnd(byte[] data) {
        int n = data.length;
        if (data[0] == 0x01 || data[0] == 0x02) {
            return n >= 3 && data[n - 2] == 0x03;
        }
        return n >= 2 && data[n - 2] == 0x0D && data[n - 1] == 0x0A;
    }
}
