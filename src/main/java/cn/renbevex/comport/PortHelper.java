/*
 * Chooses the port implementation by paraModelSerial.commMethod and keeps it in a static field: 1
 * selects USBport, 2 BluetoothPort, 3 to 5 the same Comport, and 6 Wifiport. Each helper returns
 * its shared instance updated with the given parameters.
 */
package cn.renbevex.comport;

import android.content.Context;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

public class PortHelper {

    private static ICommPortable iCommPortable;

    public static ICommPortable getPort(CommPara paraModelSerial, Context context) {

        switch (paraModelSerial.commMethod) {
            case 1:
                iCommPortable = USBport.getComportHelper(paraModelSerial, context);
                break;
            case 2:
                iCommPortable = BluetoothPort.getBluethPortHelper(paraModelSerial, context);
                break;
            case 3:
                iCommPortable = Comport.getComportHelper(paraModelSerial);
                break;
            case 4:
                iCommPortable = Comport.getComportHelper(paraModelSerial);
                break;
            case 5:
                iCommPortable = Comport.getComportHelper(paraModelSerial);
                break;
            case 6:
                iCommPortable = Wifiport.getComportHelper(paraModelSerial);
                break;
            // Any other value leaves the field as it was, so the previous port, or null before any
            // match, is returned.
            default:

                break;
        }
        return iCommPortable;
    }
}
