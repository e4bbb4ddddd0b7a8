package Comm_3761;

import cn.renbevex.serial.HexStringUtil;

/**
 * Hex and binary text conversions for the GW376.1 exchange.
 */
public class DecimalConversion {

    /** Upper-case hex, two digits a byte, no separators. */
    public static String byteToHexStr(byte[] bytes) {
        return HexStringUtil.bytesToHexString(bytes);
    }

    /** Four binary digits for each hex digit: "2A" gives "00101010". */
    public static String hex16tobin(String hex) {
        StringBuilder sb = new StringBuilder();
        for (char c : hex.toCharArray()) {
            sb.append(padLeft1(Integer.toBinaryString(Character.digit(c, 16)), 4, "0"));
        }
        return sb.toString();
    }

    /** Pads str on the left with pad until it is len characters long. */
    public static String padLeft1(String str, int len, String pad) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < len) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /** Hex text to bytes. */
    public static byte[] convertHexToImageBytes(String hex) {
        return HexStringUtil.hexToByte(hex);
    }
}
