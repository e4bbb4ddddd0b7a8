package cn.renbevex.serial.protocol.iComm;

import cn.renbevex.serial.IHexListener;

/**
 * One physical link (USB serial, Bluetooth, native serial or TCP) as PortHelper hands it out.
 */
public interface ICommPortable {

    void setListener(IHexListener listener);

    void setBaudRate(int baudRate);

    void setBaudRate(int baudRate, char parity, int dataBit, int stopBit);

    boolean sendByt(byte[] sndByte);

    /** Copies what has arrived into rBuffer and returns its length, 0 when nothing waits. */
    int receiveByt(byte[] rBuffer);

    void powerOn();

    void powerOff();

    boolean openDevice();

    void onDestroy();

    boolean closeDevice();

    boolean getSerialStatus();
}
