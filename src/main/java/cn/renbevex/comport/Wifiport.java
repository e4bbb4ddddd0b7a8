/*
 * Opens a TCP socket to the ip and port in CommPara and exposes it through the ICommPortable
 * calls, so callers send and poll bytes as they would on a serial port. The socket, its streams,
 * the open flag and the listener are static, so every instance shares one connection;
 * getComportHelper hands out one shared instance and only swaps its parameters. openDevice must
 * succeed before sendByt will write or receiveByt can read, and closeDevice drops the socket so
 * the next open connects again. powerOn and powerOff switch the handheld's hardware power, chosen
 * by para.HHUType.
 */
package cn.renbevex.comport;

import android.os.SystemClock;
import android.util.Log;

import cn.renbevex.serial.DeviceControl;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.RS232Controller;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.android.SerialPort.SerialPort;
import com.cbl.usbserial.driver.UsbSerialPort;
import com.cbl.usbserial.util.SerialInputOutputManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Wifiport implements ICommPortable {
    private static final String TAG = Wifiport.class.getSimpleName();

    private static Wifiport commActionHelper = null;

    /**
     * The first call creates the shared instance, and later calls only replace its para, so a
     * caller changing ip or port must then call openDevice to reconnect.
     */
    public static Wifiport getComportHelper(CommPara cpara) {
        if (commActionHelper == null) {
            commActionHelper = new Wifiport(cpara);
        } else {
            commActionHelper.setpara(cpara);
        }
        return commActionHelper;
    }

    /**
     * Holds ip and port for the socket and HHUType for the power methods; the setBaudRate
     * overloads write serial settings into it as well.
     */
    CommPara para = null;

    public void setpara(CommPara cpara) {
        this.para = cpara;
    }

    public Wifiport(CommPara cpara) {
        this.para = cpara;
    }

    static boolean isExternalDevice = false;
    /**
     * Set true only by a successful openDevice; closeDevice, a failed open or a failed read set it
     * false, and sendByt refuses to write while it is false.
     */
    static boolean aOpenStatus = false;

    static UsbSerialPort serialPort;
    /**
     * Created only by startSocket when null and set back to null by closeDevice, which is how a
     * reopen forces a new connection.
     */
    static Socket socket = null;
    static FileDescriptor mfd;
    static OutputStream mOutputStream;
    static InputStream mInputStream;
    static SerialPort mSerialPort = new SerialPort();
    protected DeviceControl deviceControl;
    /**
     * Static, so a listener set through any instance receives the open, close and send events of
     * the shared connection.
     */
    protected static IHexListener listener = null;

    @Override
    public void setListener(IHexListener iListener) {
        listener = iListener;
    }

    @Override
    public boolean openDevice() {

        isExternalDevice = false;
        try {
            // With no parameters it returns before the listener is told, so onOpen is not called
            // in this case.
            if (para == null) {
                return false;
            }
            if (para != null && para.ip != null && para.ip.length() > 0) {
                // Closing first matters because startSocket keeps any socket already present; this
                // also fires onClose before the onOpen below.
                closeDevice();
                // connect the socket and take its streams
                if (startSocket()) {
                    // These streams are the ones sendByt writes to and receiveByt polls.
                    mOutputStream = socket.getOutputStream();
                    mInputStream = socket.getInputStream();
                    aOpenStatus = true;
                } else {
                    aOpenStatus = false;
                }
                System.out.println("HexUsbSerial socket 通讯=" + aOpenStatus);
            } else {
                System.out.println("HexUsbSerial socket 通讯参数错误");
            }
        } catch (Exception ex) {
            aOpenStatus = false;
        }
        if (listener != null) {
            listener.onOpen(para, aOpenStatus);
        }
        System.out.println("HexUsbSerial socket-openDevice-串口打开操作" + aOpenStatus);
        return aOpenStatus;
    }

    @Override
    public boolean closeDevice() {
        // Cleared before the close is attempted, so the port reads as closed even when close
        // throws.
        aOpenStatus = false;
        boolean isSuccClose = false;
        try {
            if (null != socket) {
                socket.close();
                socket = null;
            }
            // Counts as success when no socket existed at all.
            isSuccClose = true;
        } catch (Exception ex) {
            isSuccClose = false;
        }

        if (listener != null && para != null) {
            listener.onClose(para, isSuccClose);
        }
        System.out.println("HexUsbSerial closeDevice-串口关闭操作");
        return isSuccClose;
    }

    @Override
    public boolean getSerialStatus() {
        return aOpenStatus;
    }

    @Override
    public int receiveByt(byte[] rBuffer) {
        int len = 0;
        try {
            // Polls without blocking: the socket has no read timeout, so read runs only when bytes
            // are already waiting. Returns 0 when nothing is pending, when the device was never
            // opened, or when reading fails; a failed read also marks the port closed.
            if (mInputStream.available() > 0) {
                len = mInputStream.read(rBuffer);
            }
        } catch (Exception ex) {
            aOpenStatus = false;
        }
        return len;
    }

    @Override
    public boolean sendByt(byte[] sndByte) {

        boolean isSuccSend = false;

        if (!aOpenStatus) {
            return false;
        }

        try {
            if (para.ip != null && para.ip.length() > 0) {// socket 写入方式
                // startSocket returns true at once when a socket is already held, so this normally
                // just reuses the open connection.
                if (startSocket()) {
                    mOutputStream.flush();
                    mOutputStream.write(sndByte);
                }
            }
            // Reported as sent once no exception was raised; the bytes are then logged and passed
            // to onSend as a hex string.
            isSuccSend = true;
            String res = HexStringUtil.bytesToHexString(sndByte);
            System.out.println("HexUsbSerial Send:" + res);
            if (listener != null) {
                listener.onSend(res);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccSend;

    }

    /**
     * Connects to para.ip:para.port when no socket exists yet.
     * @return true if a usable socket is available
     */
    private boolean startSocket() {

        if (socket == null) {
            try {
                socket = new Socket(para.ip, para.port);
                // A timeout of 0 means reads wait without limit, which is why receiveByt checks
                // available before reading.
                socket.setSoTimeout(0);
                if (socket != null && (socket.isClosed() || !socket.isConnected() || socket.isInputShutdown())) {
                    return false;
                }
            } catch (IOException e) {
                // On a refused or unresolved connection the field stays null, so the next call
                // tries to connect again.
                System.out.println("socket error=" + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        System.out.println("socket success");
        return true;
    }

    @Override
    public void setBaudRate(int baudRate) {
        // openDevice uses only ip and port, so the stored rate does not change the socket; the
        // call simply reconnects.
        para.BRate = baudRate;
        try {
            openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());

        }
    }

    @Override
    public void powerOff() {
        // Type 1 switches a GPIO pin through DeviceControl, type 2 goes through RS232Controller,
        // and any other type does nothing here.
        switch (para.HHUType) {
            case 1:
                if (deviceControl != null) {
                    try {
                        deviceControl.PowerOffDevice("-wdout94 0");
                        deviceControl = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                try {
                    RS232Controller.getInstance().Rs232_PowerOff();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        // Runs for every type, so a DeviceControl left from an earlier powerOn is switched off
        // even when HHUType has since changed; after case 1 it is already null.
        if (deviceControl != null) {
            try {
                deviceControl.PowerOffDevice("-wdout94 0");
                deviceControl = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void powerOn() {
        switch (para.HHUType) {
            case 1:
                try {
                    // Created on first use and kept until powerOff sets it back to null.
                    if (deviceControl == null) {
                        deviceControl = new DeviceControl("/sys/class/misc/mtgpio/pin");
                    }
                    deviceControl.PowerOnDevice("-wdout94 1");
                    // Blocks the calling thread for 1500 ms after power-up before the caller goes
                    // on.
                    SystemClock.sleep(1500);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    RS232Controller.getInstance().Rs232_PowerOn();
                    SystemClock.sleep(1500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {

    }

    static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private static SerialInputOutputManager mSerialIoManager;

    protected final Object lock = new Object();
    static volatile StringBuffer receiveByteData = new StringBuffer(1000);

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
        // Like the one-argument overload, it stores the values and reconnects; parity, data bits
        // and stop bits do not affect the socket.
        para.BRate = baudRate;
        para.nPty = parity;
        para.DBit = dataBit;
        para.Sbit = stopBit;
        try {
            openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());

        }
    }

}
