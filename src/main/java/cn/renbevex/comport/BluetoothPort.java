/*
 * Adapts a Bluetooth link to the ICommPortable port interface. sendByt hands each frame, as hex
 * text, to a WriteTask that also carries iCallback. Data arriving through iCallback.onReceive is
 * appended as hex text to the static receiveByteData, which receiveByt decodes into the caller's
 * array and then replaces. The open state is only a static flag that openDevice and closeDevice
 * flip without touching the link, and sendByt refuses to send while the flag is cleared.
 */
package cn.renbevex.comport;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.protocol.iComm.ICommPortable;

import com.renbevex.bluetooth.ServiceManager;
import com.renbevex.bluetooth.thread.WriteTask;

import java.util.List;

public class BluetoothPort implements ICommPortable {

    private static final String TAG = BluetoothPort.class.getSimpleName();
    CommPara para = null;
    /**
     * Static, so the open flag is shared by every instance; only openDevice and closeDevice change
     * it.
     */
    static boolean aOpenStatus = false;
    protected static IHexListener listener;
    private static Context mContext;

    @Override
    public void setListener(IHexListener mlistener) {
        listener = mlistener;
    }

    /**
     * The first call builds the instance, whose constructor registers iCallback with the
     * ServiceManager receiver; later calls only swap cpara into that same instance.
     */
    public static BluetoothPort getBluethPortHelper(CommPara cpara, Context context) {
        mContext = context;
        if (commActionHelper == null) {
            commActionHelper = new BluetoothPort(cpara);
        } else {
            commActionHelper.setpara(cpara);
        }
        return commActionHelper;
    }

    protected final Object lock = new Object();
    private static BluetoothPort commActionHelper = null;

    public void setpara(CommPara cpara) {
        para = cpara;
    }

    public BluetoothPort(CommPara cpara) {
        para = cpara;
        ServiceManager.getInstance().getReceiver().addListener(iCallback);
    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        boolean result = false;
        if (!aOpenStatus)
            return false;
        try {
            // True is set before the WriteTask is started, so it reports that the task was
            // launched, not that the device got the bytes; para.sleepTime is passed to the task as
            // given.
            result = true;
            String res = HexStringUtil.bytesToHexString(sndByte);
            System.out.println("HexUsbSerial Send:" + res);
            WriteTask writeTask = new WriteTask(iCallback, para.sleepTime);
            writeTask.execute(res);

            if (listener != null) {
                listener.onSend(res);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static volatile StringBuffer receiveByteData = new StringBuffer(1000);

    @Override
    public void setBaudRate(int baudRate) {
    }

    @Override
    public int receiveByt(byte[] rBuffers) {
        int size = 0;
        // The whole buffer is decoded at once, e.g. the hex text "0A0B0C" gives three bytes and a
        // return of 3. rBuffers must be at least that long, or the copy throws and the buffer is
        // not replaced. With nothing buffered the method returns 0.
        if (receiveByteData.length() > 0) {
            synchronized (BluetoothPort.this.lock) {
                byte[] rtnByt = HexStringUtil.hexToByte(receiveByteData.toString());
                for (int i = 0; i < rtnByt.length; i++) {
                    rBuffers[i] = rtnByt[i];
                    size++;
                }
                //清空之前数据
                receiveByteData = new StringBuffer(1000);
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

    @Override
    public boolean openDevice() {
        aOpenStatus = true;
        return aOpenStatus;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setBaudRate(int baudRate, char parity, int dataBit, int stopBit) {

    }

    @Override
    public boolean closeDevice() {
        aOpenStatus = false;
        return true;
    }

    @Override
    public boolean getSerialStatus() {
        return aOpenStatus;
    }

    /**
     * Given both to the ServiceManager receiver and to every WriteTask; only onSend and onReceive
     * do anything.
     */
    private IHexListener iCallback = new IHexListener() {
        @Override
        public void onFailure(String msg) {

        }

        @Override
        public void onScanResult(BluetoothDevice device) {

        }

        @Override
        public void onScanFinish(List<BluetoothDevice> device) {

        }

        @Override
        public void onSend(String source) {
            Log.e(TAG, "蓝牙发送数据=" + source);
        }

        @Override
        public void onReceive(String source) {
            // Appended under the lock that receiveByt holds while it drains and replaces the buffer.
            synchronized (lock) {
                receiveByteData.append(source.toString());
            }
            Log.e(TAG, "收到蓝牙返回" + source);
        }
    };
}
