/*
 * Wraps the connection steps for one Bluetooth LE device behind a lazily created singleton. init
 * stores a listener and sets the initialize flag only when the phone reports the low-energy
 * feature. After that, connect and reconnect pass the stored address to the service held by
 * ServiceManager, and both do nothing until init has succeeded and that service exists.
 * verifyConnect looks up a fixed service and characteristic on an executor thread and requests a
 * read, while encryptionVerify reports success to the listener after a one-second sleep. onDestroy
 * disconnects and clears the flag and address, so init must run again before connecting.
 */
package com.renbevex.bluetooth.smartDeviceReader;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.renbevex.serial.IHexListener;

import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.services.BluetoothLeService;

import java.util.UUID;

/**
 * 说明：封装的蓝牙连接API
 */
public class ConnectAPI {
    private final String TAG = ConnectAPI.class.getName();
    /**
     * Listener given to init; encryptionVerify reports success to it and skips the report when it
     * is null.
     */
    private IHexListener callback;
    //单例
    static ConnectAPI instance;
    //Flag
    private boolean initialize = false;
    //蓝牙设备MAC地址
    private String mDeviceAddress;
    //验证连接的类型
    public static final String CONNECT_TYPE = "VERIFY_CONNECT";
    /**
     * Set to CONNECT_TYPE when the verifyConnect task starts running; nothing in this class resets
     * it.
     */
    public String ConnectType = null;
    //验证连接
    BluetoothGattCharacteristic verifyCharacteristic;

    /**
     * Creates the instance on first use; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static ConnectAPI getInstance() {
        if (instance == null) {
            synchronized (ConnectAPI.class) {
                if (instance == null) {
                    instance = new ConnectAPI();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化蓝牙
     */
    public boolean init(@NonNull Context context, IHexListener callBack) {
        // Stored before the feature check, so the listener is kept even when init returns false.
        callback = callBack;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        // connect and reconnect both test this flag, so they stay no-ops after a failed init.
        initialize = true;
        return true;
    }

    /**
     * 连接蓝牙设备
     */
    public void connect(String deviceName, @NonNull String deviceAddress) {
        // Needs both a successful init and a running service; otherwise only a log line is written
        // and the stored address is left unchanged.
        if (initialize && ServiceManager.getInstance().getService() != null) {
            Log.e(TAG, "Connect " + deviceAddress + " begin");
            // Saved before connecting so that reconnect can reuse the same address later.
            mDeviceAddress = deviceAddress;
            ServiceManager.getInstance().getService().connect(mDeviceAddress, false);
        } else {
            Log.e(TAG, "Connect Finish ||initialize=" + initialize + "||ServiceManager.getInstance().getService()=" + ServiceManager.getInstance().getService());
        }
    }

    /**
     * 重连
     */
    public void reconnect() {
        // Reuses the address from the last connect that passed its checks.
        if (ServiceManager.getInstance().getService() != null && initialize) {
            ServiceManager.getInstance().getService().connect(mDeviceAddress, false);
        }
    }

    /**
     * 获取蓝牙设备名称
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getConnectName() {
        // Returns the name of the device behind the service's current GATT object, or the string
        // -1 when there is no service, no GATT object or no device.
        if (ServiceManager.getInstance().getService() != null && ServiceManager.getInstance().getService().getBluetoothGatt() != null) {
            BluetoothDevice device = ServiceManager.getInstance().getService().getBluetoothGatt().getDevice();
            if (device != null) {
                return device.getName();
            }
        }
        return "-1";
    }

    /**
     * 验证连接：等待服务可用后读取验证特征值
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void verifyConnect(final BluetoothDevice device) {
        // Runs on the executor so the one-second sleeps between lookups don't block the caller's
        // thread.
        HexThreadManager.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ConnectType = CONNECT_TYPE;
                // Polls once per second on the executor thread, up to three lookups, until the
                // service with this UUID appears. Without it the task ends without any callback.
                BluetoothGattService service = BluetoothLeService.getInstance().getService(UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"));
                // Trace: the first lookup counts as try 1; a null result sleeps and looks again as
                // try 2, then try 3, and a third null returns at the check, so the task sleeps at
                // most two seconds.
                int tries = 1;
                while (service == null) {
                    if (tries++ >= 3) {
                        return;
                    }
                    SystemClock.sleep(1000);
                    service = BluetoothLeService.getInstance().getService(UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb"));
                }

                // Only the read request is issued here; this method neither waits for nor handles
                // the returned value.
                verifyCharacteristic = BluetoothLeService.getInstance().getCharacteristic(service, UUID.fromString("0000ff89-0000-1000-8000-00805f9b34fb"));
                if (verifyCharacteristic != null) {
                    BluetoothLeService.getInstance().readCharacteristic(verifyCharacteristic);
                }
            }
        });
    }

    /**
     * 延时后回调连接成功
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void encryptionVerify(final byte[] value) {
        // Blocks the calling thread for one second; the bytes passed in are not examined, and
        // success is reported whenever a listener is set.
        SystemClock.sleep(1000);
        // 回调连接成功
        if (callback != null) {
            callback.onConnectSuccess();
        }
    }

    /**
     * 查询蓝牙是否开启
     */
    public boolean isEnabled() {
        // Reports false when ServiceManager has no adapter.
        if (ServiceManager.getInstance().getAdapter() != null) {
            return ServiceManager.getInstance().getAdapter().isEnabled();
        }
        return false;
    }

    /**
     * 销毁
     */
    public void onDestroy() {
        // Disconnects first, then clears the flag and address so connect and reconnect do nothing
        // until init runs again.
        disConnect();
        initialize = false;
        mDeviceAddress = null;
    }

    /**
     * 断开连接
     */
    public void disConnect() {
        // Only asks the service to disconnect; the flag and address stay set, so reconnect can
        // still reuse them.
        if (ServiceManager.getInstance().getService() != null) {
            ServiceManager.getInstance().getService().disconnect();
        }
    }
}
