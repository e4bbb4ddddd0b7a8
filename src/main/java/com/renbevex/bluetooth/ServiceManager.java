/*
 * Process-wide singleton that ties together the BLE connection object, one broadcast receiver and
 * the default Bluetooth adapter. initService must run first: it hands the context to
 * BluetoothLeService and registers the receiver for device-found, discovery-finished and
 * adapter-state broadcasts, and until then getService returns null. scanDevice and stopScanDevice
 * start and cancel classic discovery, whose results arrive through those broadcasts. Both do
 * nothing when there is no adapter.
 */
package com.renbevex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import com.renbevex.bluetooth.services.BluetoothLeService;

/**
 * 蓝牙服务管理：BluetoothLeService、广播接收器与蓝牙适配器
 */
public class ServiceManager {
    private static ServiceManager instance;
    private Context mContext;
    private BluetoothLeService service;
    /**
     * A single receiver for the process; BluetoothLeService reaches its listeners through
     * getReceiver, so GATT events and scan broadcasts share one listener list.
     */
    private final BluetoothReceiver receiver = new BluetoothReceiver();

    public static synchronized ServiceManager getInstance() {
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * 准备 BluetoothLeService，注册扫描与蓝牙开关的广播
     */
    public void initService(Context context) {
        service = BluetoothLeService.getInstance();
        service.initialize(context);
        //同一个 context 只注册一次
        if (context != mContext) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
        }
        // Remembered only to detect repeat calls with the same context.
        mContext = context;
    }

    //initService 之前为 null
    public BluetoothLeService getService() {
        return service;
    }

    public BluetoothReceiver getReceiver() {
        return receiver;
    }

    /**
     * Fetched on each call rather than cached, so every caller sees the current default adapter.
     */
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public void scanDevice() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.startDiscovery();
        }
    }

    public void stopScanDevice() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }
}
