// Stand-in for the USB-serial driver library's permission helper (the library is not served by
// any registry here); it asks Android's UsbManager for access to attached devices.
package com.cbl.usbserial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

public class Permission {

    public static final String ACTION_USB_PERMISSION = "com.cbl.usbserial.USB_PERMISSION";
    private static final Permission INSTANCE = new Permission();
    private UsbManager usbManager;

    public static Permission getInstance() {
        return INSTANCE;
    }

    /** Asks for permission on each attached device that has none yet. */
    public void openUsbDevice(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return;
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, pi);
            }
        }
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager != null && usbManager.hasPermission(device);
    }
}
