/*
 * Turns a hex string into the bytes of a Bluetooth command by delegating to HexStringUtil.
 */
package com.renbevex.bluetooth.util;

import cn.renbevex.serial.HexStringUtil;

/**
 * 蓝牙命令的十六进制转换
 */
public class CRCUtil {
    //"68AA" -> {0x68, 0xAA}
    public static byte[] hexStringToByte(String hex) {
        return HexStringUtil.hexToByte(hex);
    }
}
