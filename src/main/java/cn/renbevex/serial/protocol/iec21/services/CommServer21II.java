package cn.renbevex.serial.protocol.iec21.services;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;

/**
 * IEC 62056-21 server.
 */
public class CommServer21II extends AbsCommServerII {

    /** Sends the break command SOH B0 ETX BCC; the meter does not answer it. */
    @Override
    public void discFrame(HXFramePara framePara, AbsCommActionII iComm) {
        iComm.sendByt(HexStringUtil.hexToByte("0142300371"));
    }
}
