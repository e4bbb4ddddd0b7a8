package com.renbevex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.renbevex.serial.IHexListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙广播接收：扫描结果、扫描结束、蓝牙关闭。BluetoothLeService 的 GATT 事件也经这里的监听器发出。
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private final List<IHexListener> listeners = new CopyOnWriteArrayList<>();
    //本次扫描到的设备
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public void addListener(IHexListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<IHexListener> getListeners() {
        return listeners;
    }

    //清空扫描结果
    public void clear() {
        devices.clear();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null && !devices.contains(device)) {
                devices.add(device);
            }
            for (IHexListener listener : listeners) {
                listener.onScanResult(device);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            List<BluetoothDevice> found = new ArrayList<>(devices);
            for (IHexListener listener : listeners) {
                listener.onScanFinish(found);
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            //蓝牙已关闭
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                for (IHexListener listener : listeners) {
                    listener.onError(10001);
                }
            }
        }
    }
}
