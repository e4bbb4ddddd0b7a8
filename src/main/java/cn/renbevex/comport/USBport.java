/*
 * Talks to an external USB serial adapter through the usb-serial driver classes. The constructor
 * registers a broadcast receiver for attach and detach. openDevice asks for USB permission, takes
 * the first port the prober finds, opens and configures it from para, and starts a
 * SerialInputOutputManager on a single-thread executor. That manager's listener appends each
 * incoming chunk as hex text to the static receiveByteData, which receiveByt decodes into the
 * caller's array and then replaces. Port, open flag, listener and buffer are static and shared by
 * all instances; detaching the device closes the port on a new thread and reports a failure.
 */
package cn.renbevex.comport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.android.SerialPort.SerialPort;
import com.cbl.usbserial.Permission;
import com.cbl.usbserial.driver.UsbSerialDriver;
import com.cbl.usbserial.driver.UsbSerialPort;
import com.cbl.usbserial.driver.UsbSerialProber;
import com.cbl.usbserial.util.SerialInputOutputManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class USBport implements ICommPortable {

    private static final String TAG = USBport.class.getSimpleName();
    CommPara para = null;
    static boolean isExternalDevice = false;
    static boolean aOpenStatus = false;
    /**
     * Static: set through any instance and used by every instance and by the static reader
     * listener.
     */
    protected static IHexListener listener;
    static UsbSerialPort serialPort;
    static Socket socket;
    static FileDescriptor mfd;
    static OutputStream mOutputStream;
    static InputStream mInputStream;
    static SerialPort mSerialPort = new SerialPort();
    /**
     * Static context used by registerUsb, openDevice and getUsbSerialPort; it must be set before
     * construction, and onDestroy clears it.
     */
    private static Context mcontext;
    private static SerialInputOutputManager mSerialIoManager;
    static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    // Static, so the static reader below takes the same lock as receiveByt.
    protected static final Object lock = new Object();
    static volatile StringBuffer receiveByteData = new StringBuffer(1000);//初始化

    @Override
    public void setListener(IHexListener mlistener) {
        listener = mlistener;
    }

    public void setpara(CommPara cpara) {
        this.para = cpara;
    }

    private static USBport commActionHelper = null;

    /**
     * mcontext is assigned before the constructor runs because the constructor registers the USB
     * receiver with it. Later calls only replace para and the stored context, and the receiver is
     * not registered again.
     */
    public static USBport getComportHelper(CommPara cpara, Context context) {
        mcontext = context;
        if (commActionHelper == null) {
            commActionHelper = new USBport(cpara);
        } else {
            commActionHelper.setpara(cpara);
        }

        return commActionHelper;
    }

    public USBport(CommPara cpara) {
        this.para = cpara;
        registerUsb();
    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        boolean result = false;
        if (!aOpenStatus)
            return false;
        try {
            // A synchronous write; result turns true only when it returns without exception.
            serialPort.write(sndByte, 0);
            result = true;
            String res = HexStringUtil.bytesToHexString(sndByte);
            System.out.println("HexUsbSerial Send:" + res);
            if (listener != null)
                listener.onSend(res);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int receiveByt(byte[] rBuffers) {
        int size = 0;
        // The buffered hex text, e.g. "0102" from one two-byte chunk, decodes to 2 bytes that are
        // copied into rBuffers, which must be long enough. The buffer is then replaced by an empty
        // one. With nothing buffered the method returns 0.
        if (receiveByteData.length() > 0) {
            synchronized (USBport.this.lock) {
                byte[] rtnByt = HexStringUtil.hexToByte(receiveByteData.toString());
                for (int i = 0; i < rtnByt.length; i++) {
                    rBuffers[i] = rtnByt[i];
                    size++;
                }
                //清空之前数据
                receiveByteData = new StringBuffer();
            }
        }
        //返回数据大小
        return size;
    }

    @Override
    public void powerOn() {
    }

    @Override
    public void powerOff() {
    }

    /*注册广播接收者*/
    protected void registerUsb() {
        // Listens for both attach and detach. mcontext must be non-null here, and onDestroy
        // unregisters this same receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mcontext.registerReceiver(mUsbReceiver, intentFilter);
    }

    /* 广播接收者接口 */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Only a detach acts on the port; both cases log the device ids when the intent carries a
        // device.
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.e(TAG, "拔出usb了");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.e(TAG, "设备的VendorId值为：" + device.getVendorId() + "||ProductId值为:" + device.getProductId());
                }
                // closeDevice stops the reader and closes the port on a separate thread, so the
                // receiver returns at once; the listener's failure report can therefore arrive
                // before the close completes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeDevice();
                    }
                }).start();

                if (listener != null)
                    listener.onFailure("USB DEVICE DETACHED");
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Attaching only logs; the port is not reopened until openDevice is called again.
                Log.e(TAG, "插入usb了");
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    Log.e(TAG, "设备的VendorId值为：" + device.getVendorId() + "||ProductId值为:" + device.getProductId());
                }

            }
        }
    };

    @Override
    public boolean openDevice() {
        //申请权限
        Permission.getInstance().openUsbDevice(mcontext);
        // The first permission request gets 1.5 s before the ports are listed. A still-missing
        // permission triggers a second request and a 10 s wait below, so this call can block its
        // thread for over 11 s.
        SystemClock.sleep(1500);
        //获取外置设备
        List<UsbSerialPort> usbSerialPortList = getUsbSerialPort();
        // No ports means onFailure and false, with no onOpen notice.
        if (usbSerialPortList.size() == 0) {
            Log.e(TAG, "未检测到任何外置设备");
            if (listener != null) listener.onFailure("No external equipment was detected");
            return false;
        } else {
            //获取可用第一外置设备
            serialPort = usbSerialPortList.get(0);
            if (!Permission.getInstance().hasPermission(serialPort.getDriver().getDevice())) {//没有权限
                //重新请求
                Permission.getInstance().openUsbDevice(mcontext);
                Log.e(TAG, "usb 申请权限开始");
                //等待用户处理权限申请
                SystemClock.sleep(10 * 1000);

                Log.e(TAG, "usb 申请权限结束");
            }
            //使用外置设备
            isExternalDevice = true;
            UsbDeviceConnection connection;

            UsbManager usbManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
            // Returns false without any listener call; the null-connection case below does the
            // same.
            if (usbManager == null) {

                System.out.println("HexUsbSerialBase 开串口，usbManager is null");
                return false;
            }
            try {
                connection = usbManager.openDevice(serialPort.getDriver().getDevice());
            } catch (SecurityException ex) {
                if (listener != null) listener.onFailure("User has not given permission to device UsbDevice");
                return false;
            }
            if (connection == null) {
                Log.v("Base 开串口", "Opening device failed");
                return false;
            }

            try {
                try {
                    serialPort.open(connection);
                } catch (IOException ex) {
                    Log.e("Base 开串口", "open failed ex " + ex.getMessage());
                    // The connection is closed so that a failed open does not leave it held.
                    connection.close();
                    if (listener != null) {
                        listener.onFailure(ex.getMessage());
                    }
                    aOpenStatus = false;

                    return false;
                }
                // Parity comes from para.nPty here. A failure in this call or in starting the
                // reader lands in the outer catch, which clears the flag, reports onFailure and
                // still falls through to onOpen(false).
                serialPort.setParameters(para.BRate, para.DBit, para.Sbit, para.nPty);
                aOpenStatus = true;

                // Reading starts only after the port is configured and flagged open; any earlier
                // reader is stopped first.
                onDeviceStateChange();
                Log.e(TAG, "外置设备开串口成功");
            } catch (Exception ex) {
                System.out.println("HexUsbSerial 外置设备开串口异常 open failed ex " + ex.getMessage());
                aOpenStatus = false;
                if (listener != null) {
                    listener.onFailure(ex.getMessage());
                }
            }

        }
        // Reached after a success or a configuration failure; the early returns above skip it.
        if (listener != null && this.para != null)
            listener.onOpen(this.para, aOpenStatus);

        return aOpenStatus;
    }

    /**
     * Flattens every port of every driver the default prober finds, driver by driver; an empty
     * list comes back when there is no UsbManager.
     */
    public List<UsbSerialPort> getUsbSerialPort() {

        UsbManager mUsbManager = ((UsbManager) mcontext.getSystemService(Context.USB_SERVICE));
        if (mUsbManager == null) return new ArrayList<>();
        final List<UsbSerialDriver> drivers =
                UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);

        final List<UsbSerialPort> result = new ArrayList<>();
        for (final UsbSerialDriver driver : drivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            // The suffix is "s" for any count but 1, e.g. 0 ports, 1 port, 2 ports.
            Log.d("Base Api", String.format("+ %s: %s port%s",
                    driver, ports.size(), ports.size() == 1 ? "" : "s"));
            result.addAll(ports);
        }
        return result;

    }

    @Override
    public boolean closeDevice() {
        boolean isSucc;
        // The flag is cleared first so sendByt refuses at once, and the reader is stopped before
        // the port it reads is closed. isSucc is false only when stopping or closing throws.
        aOpenStatus = false;
        try {
            stopIoManager();
            if (serialPort != null) {
                aOpenStatus = false;
                serialPort.close();
            }
            isSucc = true;
        } catch (Exception ex) {
            isSucc = false;
        }
        if (listener != null && this.para != null)
            listener.onClose(this.para, isSucc);
        System.out.println("HexUsbSerial closeDevice-串口关闭操作");
        return isSucc;
    }

    @Override
    public boolean getSerialStatus() {
        return aOpenStatus;
    }

    @Override
    public void setBaudRate(int brate) {
        this.para.BRate = brate;
        try {
            // Reconfigures the open port in place without reopening. If no port was ever opened
            // the call fails, and the error is only logged.
            serialPort.setParameters(para.BRate, para.DBit, para.Sbit, para.nPty);
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }

    /**
     * Drops the reference after stop(), so a repeated call does nothing.
     */
    private static void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "串口关闭数据接收,Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private static void startIoManager() {
        if (serialPort != null) {
            Log.i(TAG, "串口开始数据接收,Starting io manager ..");
            // The new manager is queued on the single-thread executor, so it runs only after any
            // earlier manager's run has returned.
            mSerialIoManager = new SerialInputOutputManager(serialPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private static void onDeviceStateChange() {
        // Stop comes before start so that only one manager is active for the port.
        stopIoManager();
        startIoManager();
    }

    /**
     * Static and shared. A reader error is forwarded to the listener as onFailure, and the reader
     * is not restarted here.
     */
    private static final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                    Log.d(TAG, "Runner stopped.");
                    if (listener != null)
                        listener.onFailure(e.getMessage());
                }

                @Override
                public void onNewData(final byte[] data) {
                    // Kept as hex text; receiveByt decodes it back to bytes. Appended under the lock
                    // that receiveByt holds while it drains and replaces the buffer.
                    synchronized (lock) {
                        receiveByteData.append(HexStringUtil.bytesToHexString(data));
                    }
                }
            };

    @Override
    public void onDestroy() {
        // Unregisters the receiver and clears the static context; opening needs a context again,
        // which only getComportHelper supplies.
        if (mcontext != null) {
            mcontext.unregisterReceiver(mUsbReceiver);
            mcontext = null;
        }
    }

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
        // All four settings are stored in para before the reopen, which repeats openDevice's
        // permission waits.
        this.para.BRate = baudRate;
        this.para.nPty = parity;
        this.para.DBit = dataBit;
        this.para.Sbit = stopBit;
        try {
            // An open port is closed first, since opening it again fails.
            if (aOpenStatus)
                closeDevice();
            this.openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }
}
