/*
 * Owns the one BluetoothGatt connection and turns its callbacks into events. connect closes any
 * earlier GATT and opens a new one with the shared callback. Once connected, the callback starts
 * service discovery, and a successful discovery passes the device to ConnectAPI.verifyConnect. A
 * characteristic read goes to ConnectAPI.encryptionVerify only while ConnectType equals
 * CONNECT_TYPE. Notified values become hex strings for every listener held by ServiceManager's
 * receiver, and a disconnect reaches them as connectFail. initialize must run before connect, so
 * that connectGatt gets a context.
 */
package com.renbevex.bluetooth.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;

import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.smartDeviceReader.ConnectAPI;

import java.util.List;
import java.util.UUID;

/**
 * BLE 连接：GATT 连接、服务与特征值读写。GATT 事件经 ServiceManager 的广播接收器的监听器发出。
 */
public class BluetoothLeService {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    //Client Characteristic Configuration
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BluetoothLeService instance;
    private Context mContext;
    private BluetoothGatt mBluetoothGatt;

    public static synchronized BluetoothLeService getInstance() {
        if (instance == null) {
            instance = new BluetoothLeService();
        }
        return instance;
    }

    public void initialize(Context context) {
        mContext = context;
    }

    /**
     * 连接指定地址的蓝牙设备，先关闭之前的 GATT
     */
    public boolean connect(String address, boolean autoConnect) {
        BluetoothAdapter adapter = ServiceManager.getInstance().getAdapter();
        if (adapter == null || address == null) {
            Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Closing, not just disconnecting, releases the earlier client before the field is
        // overwritten with the new one.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect false asks for a direct connection attempt now; true lets the system connect
        // whenever the device becomes available.
        mBluetoothGatt = adapter.getRemoteDevice(address).connectGatt(mContext, autoConnect, mGattCallback);
        return mBluetoothGatt != null;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Only requests the disconnect and keeps the GATT object; the result arrives as
     * STATE_DISCONNECTED, which then notifies the listeners.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    //未连接时为 null
    public BluetoothGattService getService(UUID uuid) {
        // The result is also null before discovery has finished or when the device lacks the
        // service.
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getService(uuid);
    }

    /**
     * service must not be null, so a null from getService has to be checked before calling this.
     */
    public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, UUID uuid) {
        return service.getCharacteristic(uuid);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * 开关特征值通知，有 CCC 描述符时一并写入
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // This only enables local delivery; the remote side sends notifications after the CCC
        // descriptor is written below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
        // A characteristic without the descriptor gets the local switch only.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // False when there is no GATT or when the stack does not accept the write; success here
        // means the write was queued, not yet acknowledged.
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Looked up on each event, so listeners added after connect still receive events.
     */
    private List<IHexListener> listeners() {
        return ServiceManager.getInstance().getReceiver().getListeners();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server, discovering services");
                // Discovery runs on every connect; services and characteristics can only be found
                // after onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                // Every disconnect, requested or not, reaches the listeners as connectFail.
                for (IHexListener listener : listeners()) {
                    listener.connectFail();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is dropped, so no verification starts and nothing is reported.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ConnectAPI.getInstance().verifyConnect(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            //验证连接的读取
            if (ConnectAPI.CONNECT_TYPE.equals(ConnectAPI.getInstance().ConnectType)) {
                // Cleared before verifying, so only the first read after ConnectType was set goes
                // to encryptionVerify; other reads are ignored, including any while ConnectType is
                // null.
                ConnectAPI.getInstance().ConnectType = null;
                ConnectAPI.getInstance().encryptionVerify(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Converted once, so every listener receives the same hex string.
            String data = HexStringUtil.bytesToHexString(characteristic.getValue());
            for (IHexListener listener : listeners()) {
                listener.onReceive(data);
            }
        }
    };
}
