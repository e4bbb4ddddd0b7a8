package cn.renbevex.serial.protocol.iComm;

import android.content.Context;

import cn.renbevex.comport.PortHelper;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.CommPara;

import java.io.ByteArrayOutputStream;

/**
 * Communication chain over the port PortHelper picks for commPara. Subclasses know where their
 * protocol's frame ends and implement the two frame reads.
 */
public abstract class AbsCommActionII {
    protected Context context;
    protected CommPara commPara;
    protected IHexListener listener;
    protected ICommPortable port;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCommPara(CommPara commPara) {
        this.commPara = commPara;
    }

    public void setListener(IHexListener listener) {
        this.listener = listener;
    }

    public boolean openDevice() {
        port = PortHelper.getPort(commPara, context);
        if (port == null) {
            return false;
        }
        port.setListener(listener);
        return port.openDevice();
    }

    public boolean closeDevice() {
        return port != null && port.closeDevice();
    }

    public boolean getSerialStatus() {
        return port != null && port.getSerialStatus();
    }

    public boolean sendByt(byte[] sndByte) {
        return port != null && port.sendByt(sndByte);
    }

    public int receiveByt(byte[] rBuffer) {
        return port == null ? 0 : port.receiveByt(rBuffer);
    }

    public void powerOn() {
        if (port != null) port.powerOn();
    }

    public void powerOff() {
        if (port != null) port.powerOff();
    }

    public void onDestroy() {
        if (port != null) port.onDestroy();
    }

    /**
     * Waits up to waitT ms for bytes; with untilQuiet it returns once byteWaitT ms pass without a
     * new byte after the first one.
     */
    public byte[] receiveByt(int byteWaitT, int waitT, boolean untilQuiet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        long end = System.currentTimeMillis() + waitT;
        long last = 0;
        while (System.currentTimeMillis() < end) {
            int n = receiveByt(buf);
            if (n > 0) {
                out.write(buf, 0, n);
                last = System.currentTimeMillis();
            } else if (untilQuiet && out.size() > 0 && System.currentTimeMillis() - last >= byteWaitT) {
                break;
            } else {
                pause(5);
            }
        }
        return out.toByteArray();
    }

    /**
     * waitStyle 0: returns at the first complete frame; 1: reads until waitT ends.
     */
    public abstract byte[] receiveByt(int waitStyle, int waitT);

    /**
     * Waits sleepT ms, then reads until byteLen bytes (or a complete frame when byteLen is not
     * positive) have come or waitT ends.
     */
    public abstract byte[] receiveByt(int sleepT, int waitT, int byteLen);

    /** Whether data holds a complete frame of the chain's protocol; used by readFrame. */
    protected boolean isFrameEnd(byte[] data) {
        return false;
    }

    /**
     * Reads for up to waitT ms; unless forceWait, stops once byteLen bytes have come (byteLen > 0)
     * or isFrameEnd sees a complete frame.
     */
    protected byte[] readFrame(int waitT, boolean forceWait, int byteLen) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        long end = System.currentTimeMillis() + waitT;
        while (System.currentTimeMillis() < end) {
            int n = receiveByt(buf);
            if (n <= 0) {
                pause(5);
                continue;
            }
            out.write(buf, 0, n);
            byte[] data = out.toByteArray();
            if (!forceWait && (byteLen > 0 ? data.length >= byteLen : isFrameEnd(data))) {
                break;
            }
        }
        return out.toByteArray();
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
