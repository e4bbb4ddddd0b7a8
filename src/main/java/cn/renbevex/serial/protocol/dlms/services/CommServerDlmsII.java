package cn.renbevex.serial.protocol.dlms.services;

import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;

/**
 * DLMS server over HDLC.
 */
public class CommServerDlmsII extends AbsCommServerII {

    /** Sends the HDLC DISC frame (control 53) and reads the UA reply. */
    @Override
    public void discFrame(HXFramePara framePara, AbsCommActionII iComm) {
        byte[] frame = {0x7E, (byte) 0xA0, 0x07, 0x03, framePara.SourceAddr, 0x53, 0, 0, 0x7E};
        int fcs = fcs16(frame, 1, 5);
        frame[6] = (byte) fcs;
        frame[7] = (byte) (fcs >> 8);
        iComm.sendByt(frame);
        iComm.receiveByt(0, framePara.dataFrameWaitTime);
    }

    /** HDLC frame check sequence (CRC-16/X.25), low byte first on the wire. */
    static int fcs16(byte[] data, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
