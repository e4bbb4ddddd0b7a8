package cn.renbevex.serial.protocol.dlms.services;

/**
 * DLMS data decoding.
 */
public class dlmsService {

    /**
     * Reads a scaler_unit structure 02 02 0F scaler 16 unit and returns "scaler,unit" in decimal,
     * the scaler signed; "" when the data holds no such structure.
     */
    public static String GetObisScaleUnit(String hex) {
        String data = hex.toUpperCase();
        int i = data.indexOf("02020F");
        while (i >= 0 && i % 2 != 0) {
            i = data.indexOf("02020F", i + 1);
        }
        if (i < 0 || data.length() < i + 12 || !data.startsWith("16", i + 8)) {
            return "";
        }
        int scaler = (byte) Integer.parseInt(data.substring(i + 6, i + 8), 16);
        int unit = Integer.parseInt(data.substring(i + 10, i + 12), 16);
        return scaler + "," + unit;
    }
}
