package cn.renbevex.serial.protocol.dlt645.comm;

import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

/**
 * DL/T 645 chain: a frame is 68 A0..A5 68 C L data CS 16, after any FE lead bytes.
 */
public class C645Chain extends AbsCommActionII {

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
        while (start < data.length && (data[start] & 0xFF) == 0xFE) {
            start++;
        }
        if (data.length - start < 12 || (data[start] & 0xFF) != 0x68 || (data[start + 7] & 0xFF) != 0x68) {
            return false;
        }
        int end = start + 11 + (data[start + 9] & 0xFF);
        return end < data.length && (data[end] & 0xFF) == 0x16;
    }
}
