package cn.renbevex.serial.protocol.zigbee.comm;

import cn.renbevex.serial.protocol.dlt645.comm.C645Chain;

/**
 * Zigbee link: the module passes DL/T 645 frames through, so frames end as C645Chain's do.
 */
public class ZigbeeChain extends C645Chain {
}
