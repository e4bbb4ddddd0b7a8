/*
 * Serves as the entry point for scanning for, connecting to and tracking one named Bluetooth
 * device, built on ConnectAPI and ServiceManager. init wires the private iCallback bridge into
 * ConnectAPI and the service receiver; iCallback updates the shared ConnectBean and then forwards
 * each event to the registered listeners. connect(name) disconnects, turns on auto
 * scan-and-connect and starts a 30-second scan; a result with that name stops scanning and
 * connects by address, and unexpected failures retry up to RETRY_CONNECT times. A countdown on a
 * scheduled pool reports connect or command timeouts as errors.
 */
package com.renbevex.bluetooth.smartDeviceReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.renbevex.serial.IHexListener;

import com.renbevex.bluetooth.HexBluetoothConstant;
import com.renbevex.bluetooth.HexBluetoothManager;
import com.renbevex.bluetooth.HexCallback;
import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.bean.ConnectBean;
import com.renbevex.bluetooth.bean.DeviceInfoBean;
import com.renbevex.bluetooth.util.DateTimeTool;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 说明： 蓝牙连接服务模块入口类，封装API
 */
public class HexClientAPI {
    private final String TAG = HexClientAPI.class.getName();//标识TAG

    private static HexClientAPI instance;//单例

    //State Flag
    private boolean initialize = false;//蓝牙模块是否初始化完成
    /**
     * Set when a scan result starts an auto-connect, so later matching results don't connect
     * again; every scanDevice(int) call clears it.
     */
    private boolean isConning = false;//是否正在连接中，避免多次连接
    /**
     * Blocks a second scan while one runs; cleared by the delayed stop message or by onScanFinish.
     */
    private boolean mScanning = false;//是否正在扫描中

    /**
     * 返回回调的监听器List
     */
    private List<IHexListener> listeners = new ArrayList<>();//监听器

    /**
     * 扫描结果List
     */
    private List<DeviceInfoBean> deviceInfoBeanList = new ArrayList<>();//扫描的结果保存
    /**
     * Shared connection state read and written by the connect methods, disConnect, verifyConnect
     * and iCallback; getConnectBean returns this same object.
     */
    private ConnectBean connectBean = new ConnectBean();//连接信息的封装类
    //扫描到的设备列表
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    public static final String ACTION_METER_NOTIFY = "HEX.Meter.NOTIFY.ACTION";//表端正向通知
    public static final String ACTION_RELAY_NOTIFY = "HEX.Relay.NOTIFY.ACTION";//继电器开关状态通知
    public static final String ACTION_METER_FREEZE = "HEX.Meter.NOTIFY.FREEZE";//冻结到表端通知
    public static final String ACTION_GET_FREEZE_DEVICE = "HEX.SYNCHRONIZE.DEVICE.FREEZE";//申请集中器抄表
    //尝试连接次数
    private final int RETRY_CONNECT = 3;

    //超时类型
    public static final int TYPE_CONNECT_TIMEOUT = 24;//连接超时
    /**
     * startCountDownTime reports TYPE_CONNECT_TIMEOUT as error 20003 and this type as 20004; any
     * other type counts down and reports nothing.
     */
    public static final int TYPE_COMMAND_TIMEOUT = 25;//命令超时

    /**
     * Same lazy singleton with a second null check inside the lock.
     */
    public static HexClientAPI getInstance() {
        if (instance == null) {
            synchronized (HexClientAPI.class) {
                if (instance == null) {
                    instance = new HexClientAPI();
                }
            }
        }
        return instance;
    }

    /**
     * HexClientAPI的初始化
     */
    public boolean init(@NonNull Context context) {
        // After a successful init, later calls return true without touching the context or
        // listeners; onDestroy clears the flag so init runs in full again.
        if (initialize) {
            return true;
        }
        // Kept even when the feature check below fails.
        mContext = context;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "Bluetooth not supported", Toast.LENGTH_SHORT).show();
            return false;
        }
        //初始化蓝牙
        initialize = ConnectAPI.getInstance().init(context, iCallback);
        //开启服务
        ServiceManager.getInstance().initService(context);
        //添加蓝牙的回调
        ServiceManager.getInstance().getReceiver().addListener(iCallback);
        // The result is that of ConnectAPI.init, yet the service is started and iCallback
        // registered whatever that result was.
        return initialize;
    }


    /**
     * 连接蓝牙设备
     */
    public void connect(@NonNull String deviceName) {
        // Defaults to auto scan-and-connect, so this returns before any connection exists; the
        // connection starts later from onScanResult.
        connect(deviceName, true);
    }

    /**
     * 蓝牙连接
     */
    public void connect(@NonNull String deviceName, boolean isAutoScanAndConnect) {
        Log.e(TAG, "蓝牙连接操作" + isAutoScanAndConnect);
        if (isAutoScanAndConnect) {//自动扫描、连接
            // disConnect sets controlDisConnect, so the drop of the old link is not retried;
            // connect(name, address) clears it again once the device is found.
            disConnect();//断开当前的连接
            connectBean.autoScanAndConnect = true;
            connectBean.deviceName = deviceName;
            // Scans for 30 seconds; onScanResult connects when a device named deviceName appears.
            scanDevice(30);
        } else {//不自动扫描
            // Passing false always throws, because this overload has no address to connect with.
            throw new InvalidParameterException("请先调用蓝牙扫描API或者设置自动扫描");
        }
    }

    /**
     * 连接蓝牙设备
     */
    public void connect(@NonNull String deviceName, @NonNull String deviceAddress) {
        // Without init, listeners get error 20002; with init, a disabled adapter or an empty name
        // or address returns silently.
        if (initialize) {
            if (!HexBluetoothManager.isBluetoothEnabled()) {
                Log.e(TAG, "手机不支持蓝牙或未开启蓝牙权限");
                return;
            }
            if (deviceName.length() == 0 || TextUtils.isEmpty(deviceAddress)) {
                return;
            }
            //停止扫描
            stopScanDevice();
            //连接操作
            Log.e(TAG, "蓝牙名称" + deviceName + "||地址=" + deviceAddress + "||正在连接..->" + DateTimeTool.getTime());
            connectBean.connecting = true;//正在连接中
            connectBean.findDevice = true;//找到指定蓝牙设备
            // Cleared so that connectFail treats a later drop as unexpected, forwarding it and
            // retrying, instead of as a requested disconnect.
            connectBean.controlDisConnect = false;//清除主动断开连接操作
            connectBean.deviceName = deviceName;//连接的设备名称
            // Each fresh connect gets the full RETRY_CONNECT retries in connectFail.
            connectBean.connectFailCount = 0;//新的连接重新计数
            ConnectAPI.getInstance().connect(deviceName, deviceAddress);
        } else {
            Log.e(TAG, "HexClient Not Uninitialized");
            for (IHexListener listener : listeners) {
                listener.onError(20002);
            }
        }
    }

    /**
     * 蓝牙扫描
     *
     * @param scanTime 扫描时长（秒），小于等于0时为6秒
     */
    public void scanDevice(int scanTime) {
        // Reset even when a scan is already running and the call returns early below.
        isConning = false;
        if (scanTime <= 0) {
            scanTime = 6;
        }
        // A call during a scan returns without restarting the timer, so the first scan's length
        // stands.
        if (mScanning) {
            return;
        }
        if (ServiceManager.getInstance().getReceiver() != null) {
            ServiceManager.getInstance().getReceiver().clear();
        }
        //扫描
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18 nothing beyond the resets above happens, and no onScanFinish is
            // delivered.
            final ArrayList<BluetoothDevice> scanResult = new ArrayList<>();
            // Below API 21, results from startLeScan are kept in arrival order without removing
            // repeats. Each also goes to onScanResult, which auto-connects on a matching name, and
            // the list is handed to onScanFinish when the delay expires.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        scanResult.add(device);
                        iCallback.onScanResult(device);
                    }
                };
                mScanning = true;
                ServiceManager.getInstance().getAdapter().startLeScan(mLeScanCallback);
                //5.0以下..
                final HandlerThread mHandlerThread = new HandlerThread("handlerThread");
                // Each scan starts its own handler thread to deliver the delayed stop message, and
                // the thread ends once it has.
                mHandlerThread.start();
                final Handler workHandler = new Handler(mHandlerThread.getLooper()) {
                    public void handleMessage(Message msg) {
                        mScanning = false;
                        ServiceManager.getInstance().getAdapter().cancelDiscovery();
                        ServiceManager.getInstance().getAdapter().stopLeScan(mLeScanCallback);
                        // iCallback.onScanFinish forwards the list and sends error 20000 when no
                        // listed device has the wanted name and none was matched earlier.
                        iCallback.onScanFinish(scanResult);
                        mHandlerThread.quit();
                    }
                };
                // 扫描scanTime秒
                workHandler.sendEmptyMessageDelayed(0, scanTime * 1000);
            } else {
                //5.0以上.
                mScanning = true;
                // From API 21 classic discovery runs instead; this branch itself delivers no
                // results and no onScanFinish, and its stop message only clears mScanning and
                // cancels discovery.
                ServiceManager.getInstance().getAdapter().startDiscovery();

                final HandlerThread mHandlerThread = new HandlerThread("handlerThread");
                mHandlerThread.start();
                final Handler workHandler = new Handler(mHandlerThread.getLooper()) {
                    public void handleMessage(Message msg) {
                        mScanning = false;
                        ServiceManager.getInstance().getAdapter().cancelDiscovery();
                        mHandlerThread.quit();
                    }
                };
                // 扫描scanTime秒
                workHandler.sendEmptyMessageDelayed(0, scanTime * 1000);
            }
        }
    }

    private HashMap<String, Object> parseBtDevice2Map(BluetoothDevice device) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(device.getName(), device);
        return map;
    }

    /**
     * Hands the scan to ServiceManager without touching mScanning or isConning.
     */
    public void scanDevice() {
        ServiceManager.getInstance().scanDevice();
    }

    /**
     * Leaves mScanning unchanged; it is cleared by the delayed stop message or by onScanFinish.
     */
    public void stopScanDevice() {
        Log.e(TAG, "关闭蓝牙扫描");
        ServiceManager.getInstance().stopScanDevice();
    }

    //是否开启蓝牙模块
    public boolean isEnabled() {
        return ConnectAPI.getInstance().isEnabled();
    }

    //获取连接信息
    public ConnectBean getConnectBean() {
        return connectBean;
    }

    //添加蓝牙连接状态回调
    public void addListener(IHexListener listener) {
        // A listener that is already present (by equals) is not added again, so it is notified
        // once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    //移除蓝牙连接状态回调
    public void removeListener(HexCallback listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * 检查蓝牙连接状态
     */
    public boolean verifyConnect() {
        // getConnectName returns the stored connectBean.deviceName, so this compares that name
        // with -1 and also requires status to be true.
        String verify = getConnectName();
        if (!"-1".equals(verify) && connectBean.status) {
            return true;
        } else {
            Log.e(TAG, "发送指令,蓝牙已经断开连接");
            //非主动断开时自动重连
            if (connectBean.autoConnect) {
                if (!connectBean.controlDisConnect) {
                    ConnectAPI.getInstance().reconnect();
                }
            }
            return false;
        }
    }


    /**
     * 蓝牙连接销毁
     */
    public void onDestroy() {
        // Replaced with a new list; controlDisConnect is set so a connectFail during teardown is
        // neither forwarded nor retried.
        listeners = new ArrayList<>();
        initialize = false;
        connectBean.controlDisConnect = true;
        connectBean.autoScanAndConnect = false;
        connectBean.connecting = false;
        connectBean.findDevice = false;
        deviceList.clear();
        ConnectAPI.getInstance().onDestroy();
    }

    /**
     * 主动断开蓝牙连接
     */
    public void disConnect() {
        // Set before disconnecting so the connectFail this triggers is treated as requested: not
        // forwarded and not retried.
        connectBean.controlDisConnect = true;
        connectBean.findDevice = false;
        connectBean.status = false;
        connectBean.connecting = false;
        ConnectAPI.getInstance().disConnect();
    }

    /**
     * 获取连接设备名称
     */
    public String getConnectName() {
        // Returns the last requested name, which error 10001 resets to empty; it is not read from
        // the connected device.
        return connectBean.deviceName;
    }

    /**
     * 接收蓝牙列表回调->桥接API
     */
    private IHexListener iCallback = new IHexListener() {

        @Override
        public void onReceive(String data) {
            super.onReceive(data);
            Log.e(TAG, "收到蓝牙返回" + data);
            for (IHexListener lis : listeners) {
                lis.onReceive(data);
            }
        }

        @Override
        public void connectFail() {
            super.connectFail();
            //蓝牙断开重连
            connectBean.status = false;
            connectBean.connecting = false;
            // A requested disconnect ends here without telling listeners.
            if (connectBean.controlDisConnect) {
                connectBean.connecting = false;
                Log.e(TAG, "主动断开蓝牙设备连接" + connectBean.deviceName);
            } else {
                for (IHexListener listener : listeners) {
                    listener.connectFail();
                }
                Log.e(TAG, "蓝牙设备连接异常失败" + connectBean.deviceName);
                // Retries only in auto scan-and-connect mode. Example: starting from 0, the first
                // three failures reconnect at counts 0, 1 and 2, and the fourth only forwards
                // connectFail; connectFailCount is reset by connect and onConnectSuccess, while
                // failNum keeps growing.
                if (connectBean.connectFailCount < RETRY_CONNECT && connectBean.autoScanAndConnect) {
                    Log.e(TAG, "蓝牙设备连接失败..重连次数=" + connectBean.connectFailCount);
                    connectBean.failNum++;
                    connectBean.connectFailCount++;
                    ConnectAPI.getInstance().reconnect();
                }
            }
        }

        @Override
        public void onConnectSuccess() {
            super.onConnectSuccess();
            Log.e(TAG, "蓝牙设备连接成功->");
            // Marks the link as up and resets the failure count, so a later drop gets the full
            // retries again.
            connectBean.status = true;
            connectBean.connectFailCount = 0;//连接成功，连续失败次数清零
            if (connectBean.connecting) {
                connectBean.connecting = false;
            }
            for (IHexListener listener : listeners) {
                listener.onConnectSuccess();
            }
        }

        @Override
        public void onScanFinish(List<BluetoothDevice> list) {
            // The scan has ended, so a new one may start.
            mScanning = false;
            for (IHexListener listener : listeners) {
                listener.onScanFinish(list);
            }
            //是否扫描不到指定设备
            if (list != null && list.size() > 0) {
                for (BluetoothDevice d : list) {
                    // The name match is exact and case-sensitive.
                    if (d != null && d.getName() != null && d.getName().equals(connectBean.deviceName)) {
                        connectBean.findDevice = true;
                        break;
                    }
                }
            }
            // findDevice may already be true from onScanResult or an earlier connect, in which
            // case no error is sent.
            if (!connectBean.findDevice) {
                for (IHexListener listener : listeners) {
                    listener.onError(20000);
                }
            }
        }

        @Override
        public void onScanResult(BluetoothDevice device) {
            for (IHexListener listener : listeners) {
                listener.onScanResult(device);
            }

            // Every result is forwarded first; auto-connect happens only when the scan came from
            // connect(name) and the device has a non-empty name.
            if (connectBean.autoScanAndConnect && device != null && !TextUtils.isEmpty(device.getName())) {
                if (device.getName().equals(connectBean.deviceName)) {
                    //开启连接
                    connectBean.findDevice = true;
                    // Keeps repeated results for the same device from starting several connects.
                    if (!isConning) {
                        Log.e(TAG, "蓝牙扫描成功准备连接" + connectBean.deviceName);
                        isConning = true;
                        // Discovery is stopped here; connect(name, address) stops it again before
                        // connecting. A low-energy scan below API 21 runs until its delay ends.
                        stopScanDevice();
                        connect(device);
                    }
                }
            }
        }

        @Override
        public void onSendResult(String data) {
            super.onSendResult(data);
            for (IHexListener ld : listeners) {
                ld.onSendResult(data);
            }
        }

        @Override
        public void onSend(String data) {
            super.onSend(data);
            for (IHexListener ld : listeners) {
                ld.onSend(data);
            }
        }

        @Override
        public void onError(int msg) {
            super.onError(msg);
            Log.e(TAG, "蓝牙错误信息=" + msg);
            // 20003, sent by the connect countdown, clears connecting; 10001 clears the device
            // name and reaches listeners as connectFail, not as an error; 20000 clears findDevice.
            // Every code except 10001 is then forwarded.
            if (msg == 20003) {
                connectBean.connecting = false;
            } else if (msg == 10001) {//关闭蓝牙
                connectBean.deviceName = "";
                for (IHexListener listener : listeners) {
                    listener.connectFail();
                }
                return;
            } else if (msg == 20000) {
                connectBean.findDevice = false;
            }
            for (IHexListener listener : listeners) {
                listener.onError(msg);
            }
        }
    };

    /**
     * 获取扫描到的蓝牙设备
     */
    private List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    /**
     * 连接操作->通过蓝牙对象连接
     */
    public void connect(BluetoothDevice device) {
        // Devices without a name or address are ignored; otherwise connect(name, address) stops
        // scanning and starts the connection.
        if (device.getAddress() != null && device.getName() != null) {
            Log.e(TAG, "扫描到匹配的蓝牙设备,正在准备自动连接" + device.getName());
            connect(device.getName(), device.getAddress());
        }
    }

    /*超时计时*/
    private TimerTask timerTask;
    //线程管理
    private ScheduledFuture future;

    /**
     * 开启定时器，是否收到连接超时、命令超时
     *
     * @param time     超时时间（秒）
     * @param taskType 超时类型
     */
    public synchronized void startCountDownTime(final long time, final int taskType) {
        //清除所有任务
        if (timerTask != null) {
            // Cancels any earlier countdown, so only one stays live; the task runs on a scheduled
            // pool, so cancelling the future is what stops its ticks.
            timerTask.cancel();
            timerTask = null;
        }
        if (future != null) {
            future.cancel(true);
            future = null;
        }
        /*开始一个新的计时器线程*/
        timerTask = new TimerTask() {

            // Counts elapsed milliseconds. Ticks come one second after start and then every
            // second, so with time 10 the tenth tick, about 10 s in, reports the timeout; with
            // time 0 the first tick does.
            long taskTime = 0;//已计时时长（毫秒）

            @Override
            public void run() {
                Log.d(TAG, "onTick  " + taskTime / 1000);
                taskTime += 1000;
                if (taskTime / 1000 >= time) {  //计时结束
                    // Only a tick of the countdown still set in timerTask reports the timeout, so a
                    // newer countdown is left running. Both handles are cleared under the lock
                    // that startCountDownTime holds, so the error is delivered once.
                    synchronized (HexClientAPI.this) {
                        if (timerTask != this) {
                            return;
                        }
                        timerTask.cancel();
                        timerTask = null;
                        future.cancel(true);
                        future = null;
                    }
                    if (taskType == TYPE_CONNECT_TIMEOUT) {
                        //回调超时提示
                        iCallback.onError(20003);
                    } else if (taskType == TYPE_COMMAND_TIMEOUT) {
                        iCallback.onError(20004);
                    }
                }
            }
        };
        //以线程池去跑定时器任务
        future = HexThreadManager.getInstance().getScheduledThreadPool().scheduleAtFixedRate(timerTask, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * 清除所有任务
     */
    private void clearTimerTask() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * 验证蓝牙名称是否等于当前连接的蓝牙
     */
    public boolean isConnected(String name) {
        // True only when status is set and the stored name equals name exactly.
        return connectBean.status && getConnectName().equals(name);
    }

    /**
     * These static accessors pass straight through to HexBluetoothConstant and keep no copy here.
     */
    public static String getMeterNotifyCharacteristic() {
        return HexBluetoothConstant.getMeterNotifyCharacteristic();
    }

    public static void setMeterNotifyCharacteristic(String meterNotifyCharacteristic) {
        HexBluetoothConstant.setMeterNotifyCharacteristic(meterNotifyCharacteristic);
    }

    public static String getMeterWriteCharacteristic() {
        return HexBluetoothConstant.getMeterWriteCharacteristic();
    }

    public static void setMeterWriteCharacteristic(String meterWriteCharacteristic) {
        HexBluetoothConstant.setMeterWriteCharacteristic(meterWriteCharacteristic);
    }

    public static UUID getUuidService() {
        return HexBluetoothConstant.UUID_SERVICE;
    }

    public static void setUuidService(UUID uuidServiceArg) {
        HexBluetoothConstant.setUuidService(uuidServiceArg);
    }

    private Context mContext;
}
