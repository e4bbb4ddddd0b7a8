/*
 * Reports whether the phone has a default Bluetooth adapter that is switched on.
 */
package com.renbevex.bluetooth;

import android.bluetooth.BluetoothAdapter;

/**
 * 蓝牙开关状态
 */
public class HexBluetoothManager {
    //手机支持蓝牙并且已开启
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = ServiceManager.getInstance().getAdapter();
        // A device without Bluetooth has no default adapter (null), so it reports false instead of
        // throwing.
        return adapter != null && adapter.isEnabled();
    }
}
