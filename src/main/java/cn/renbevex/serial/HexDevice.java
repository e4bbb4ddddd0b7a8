package cn.renbevex.serial;

/**
 * Names of the device settings kept as numbers in ParaConfig.
 */
public class HexDevice {

    /** Parity code of ParaConfig.mVerify. */
    public static class VerifySource {
        public char getType(int verify) {
            switch (verify) {
                case 1:
                    return 'O';
                case 2:
                    return 'E';
                default:
                    return 'N';
            }
        }
    }

    /** Name of PortHelper's commMethod. */
    public static class CommSource {
        public static String getComm(int commMethod) {
            switch (commMethod) {
                case 1:
                    return "USB";
                case 2:
                    return "Bluetooth";
                case 3:
                case 4:
                case 5:
                    return "Serial";
                case 6:
                    return "Socket";
                default:
                    return "Unknown";
            }
        }
    }
}
