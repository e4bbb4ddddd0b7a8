/*
 * Drives a native serial device through SerialPort, reading and writing the descriptor's streams
 * directly. openDevice opens para.ComName with the baud, data, parity and stop values in para,
 * retrying on exceptions. It keeps the port, descriptor and streams in static fields, so all
 * instances share one port. sendByt writes synchronously and receiveByt reads only what is already
 * available. powerOn and powerOff switch the supply according to para.HHUType, and both
 * setBaudRate overloads store the new values in para and then reopen.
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
import com.cbl.usbserial.util.SerialInputOutputManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Comport implements ICommPortable {

    private static final String TAG = Comport.class.getSimpleName();
    CommPara para = null;
    static boolean aOpenStatus = false;
    static FileDescriptor mfd;
    static OutputStream mOutputStream;
    static InputStream mInputStream;
    protected DeviceControl deviceControl;
    protected static IHexListener listener;

    @Override
    public void setListener(IHexListener mlistener) {
        listener = mlistener;

    }

    /**
     * para must be non-null, since its fields are written before the reopen.
     */
    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {
        this.para.BRate = baudRate;
        this.para.Pty = parity;
        this.para.DBit = dataBit;
        this.para.Sbit = stopBit;
        try {
            this.openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        boolean result = false;
        if (!aOpenStatus)
            return false;
        try {
            // A blocking write of the whole array; result becomes true only after it returns, and
            // any exception leaves it false.
            mOutputStream.write(sndByte, 0, sndByte.length);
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
    public int receiveByt(byte[] rBuffer) {
        int size = 0;
        try {
            // available() is checked first so read never blocks. The count is at most
            // rBuffer.length, and 0 comes back when nothing is waiting or when reading throws.
            if (mInputStream.available() > 0) {
                size = mInputStream.read(rBuffer);
            }
        } catch (Exception e) {

        }
        return size;
    }

    static SerialPort mSerialPort = new SerialPort();
    private static SerialInputOutputManager mSerialIoManager;
    static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    protected final Object lock = new Object();
    static volatile StringBuffer receiveByteData = new StringBuffer(1000);//初始化

    private static Comport commActionHelper = null;

    public Comport(CommPara cpara) {
        this.para = cpara;
    }

    public void setpara(CommPara cpara) {
        this.para = cpara;
    }

    /**
     * Returns one shared instance: it is created on the first call, and later calls only replace
     * its para.
     */
    public static Comport getComportHelper(CommPara cpara) {
        if (commActionHelper == null) {
            commActionHelper = new Comport(cpara);
        } else {
            commActionHelper.setpara(cpara);
        }

        return commActionHelper;
    }

    @Override
    public void powerOn() {
        // HHUType 1 powers on through a DeviceControl on the sysfs pin path, created once and
        // reused, and type 2 goes through the RS232Controller singleton. Any other value changes
        // no power. Both powered cases wait 1.5 s before returning, so a following openDevice
        // starts only after that pause.
        switch (para.HHUType) {
            case 1:
                try {
                    if (deviceControl == null) {
                        deviceControl = new DeviceControl("/sys/class/misc/mtgpio/pin");
                    }
                    deviceControl.PowerOnDevice("-wdout94 1");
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
    public void powerOff() {

        // Type 1 powers off and drops its DeviceControl, so the next powerOn creates a new one.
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

        // Handles a DeviceControl left over from an earlier type-1 powerOn when para.HHUType has
        // since changed, e.g. to 2, so that pin is still switched off.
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
    public boolean openDevice() {

        // i rises in both catch and finally, so a failed attempt counts 2 and the loop gives up
        // after three failures (i goes 0, 2, 4, 6). A success breaks out on the attempt that
        // succeeds.
        int i = 0;
        while (i < 5) {
            try {
                // A null para returns false at once, without notifying the listener.
                if (this.para == null)
                    return false;

                // An open port is closed first, so its descriptor is not left held.
                if (aOpenStatus)
                    mSerialPort.close();
                // Each attempt uses a new SerialPort, replacing the static one that all instances
                // share.
                mSerialPort = new SerialPort();

                mfd = mSerialPort.open(para.ComName, para.BRate, para.DBit,
                        para.Pty, para.Sbit);

                mOutputStream = mSerialPort.getOutputStream(mfd);
                mInputStream = mSerialPort.getInputStream(mfd);
                // Set only after both streams are obtained; an exception before this point leaves
                // the flag false through the catch.
                aOpenStatus = true;

                break;

            } catch (Exception ex) {
                aOpenStatus = false;
                i++;
            } finally {
                // 这里由于打开操作可能会出现异常，出现异常后，再次进行打开串口操作
                i++;
            }
        }

        // The listener is told once, with the final result after all attempts.
        if (listener != null)
            listener.onOpen(para, aOpenStatus);
        System.out.println("HexUsbSerial openDevice-串口打开操作" + aOpenStatus);
        return aOpenStatus;
    }

    @Override
    public boolean closeDevice() {
        boolean isSucc;
        // Cleared first so sendByt refuses during and after the close. isSucc is false only when
        // close throws, and the listener is told either way when para is set.
        aOpenStatus = false;
        try {
            if (mSerialPort != null) {
                aOpenStatus = false;
                mSerialPort.close();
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

        // Changes only the baud rate; data bits, parity and stop bits stay as para already holds
        // them for the reopen.
        this.para.BRate = brate;
        try {
            this.openDevice();
        } catch (Exception ex) {
            Log.e(TAG, "open failed ex " + ex.getMessage());
        }

    }
}
