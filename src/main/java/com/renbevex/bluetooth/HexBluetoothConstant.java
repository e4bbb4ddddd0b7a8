/*
 * Holds the BLE service UUID and the notify and write characteristic identifiers as public mutable
 * static fields, so every caller in the process reads the same values. The setters replace them
 * process-wide. The service is kept as a UUID, while both characteristics are kept as strings.
 */
package com.renbevex.bluetooth;

import java.util.UUID;

/**
 * 蓝牙服务与特征值的 UUID 设置
 */
public class HexBluetoothConstant {
    //数据服务
    public static UUID UUID_SERVICE = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");
    //通知特征值
    public static String METER_NOTIFY_CHARACTERISTIC = "0000ff91-0000-1000-8000-00805f9b34fb";
    //写入特征值
    public static String METER_WRITE_CHARACTERISTIC = "0000ff92-0000-1000-8000-00805f9b34fb";

    /**
     * Affects only lookups made after the call; a UUID a caller has already read keeps its old
     * value.
     */
    public static void setUuidService(UUID uuidService) {
        UUID_SERVICE = uuidService;
    }

    public static String getMeterNotifyCharacteristic() {
        return METER_NOTIFY_CHARACTERISTIC;
    }

    public static void setMeterNotifyCharacteristic(String meterNotifyCharacteristic) {
        METER_NOTIFY_CHARACTERISTIC = meterNotifyCharacteristic;
    }

    public static String getMeterWriteCharacteristic() {
        return METER_WRITE_CHARACTERISTIC;
    }

    public static void setMeterWriteCharacteristic(String meterWriteCharacteristic) {
        METER_WRITE_CHARACTERISTIC = meterWriteCharacteristic;
    }
}
