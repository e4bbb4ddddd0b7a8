package cn.renbevex.serial.model;

/**
 * Link parameters shared by the ports: serial line settings, TCP address, link kind and the
 * handheld type that picks the power switch.
 */
public class CommPara {
    /** Serial device node, e.g. /dev/ttyMT2. */
    public String ComName;
    public int BRate;
    public int DBit;
    public int Sbit;
    /** Parity as a letter for the native port: 'N', 'O' or 'E'. */
    public char Pty;
    /** Parity as a number for the USB driver: 0 none, 1 odd, 2 even. */
    public int nPty;
    /** 1 USB, 2 Bluetooth, 3-5 native serial, 6 TCP. */
    public int commMethod;
    /** 1 GPIO power pin, 2 RS232 power switch, other values no power control. */
    public int HHUType;
    public String ip;
    public int port;
    /** Pause between sent packets, in ms. */
    public long sleepTime;
}
