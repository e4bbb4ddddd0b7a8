package cn.renbevex.serial.protocol.dlms.comm;

import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

/**
 * DLMS chain over HDLC: a frame runs from 7E to 7E, its length in the 11 low bits of the format
 * field (flags not counted).
 */
public class DlmsChain extends AbsCommActionII {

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
        int start = 0;
        while (start < data.length && (data[start] & 0xFF) != 0x7E) {
            start++;
        }
        if (data.length - start < 3) {
            return false;
        }
        int len = ((data[start + 1] & 0x07) << 8) | (data[start + 2] & 0xFF);
        int endFlag = start + len + 1;
        return endFlag < data.length && (data[endFlag] & 0xFF) == 0x7E;
    }
}
