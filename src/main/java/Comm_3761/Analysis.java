package Comm_3761;

/**
 * Field helpers for GW376.1 data.
 */
public class Analysis {

    /** Hex text with its byte order reversed: "123456" gives "563412"; null gives "". */
    public static String resverstr(String hex) {
        StringBuilder sb = new StringBuilder();
        if (hex == null) {
            return "";
        }
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }
}
