package cn.renbevex.serial.protocol.dlt645.services;

import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;

/**
 * DL/T 645 server (also used over Zigbee).
 */
public class CommServerC645II extends AbsCommServerII {

    /** DL/T 645 has no session to end, so nothing is sent. */
    @Override
    public void discFrame(HXFramePara framePara, AbsCommActionII iComm) {
    }
}
