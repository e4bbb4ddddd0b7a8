/*
 * Adapts a native SerialPort to the AbsCommActionII contract used by CommRF. openDevice takes port
 * name, baud rate, data bits, parity and stop bits from the inherited commPara, opens the port and
 * keeps its streams; sendByt writes and flushes a frame; the receiveByt overloads read replies.
 * The timed read polls until a java.util.Timer sets the static volatile delay_occurZJ flag, or
 * until a frame ending in 0x16 has a length field matching its size. The public static aOpenStatus
 * flag tells callers whether the port is open and is shared by all instances.
 */
package Comm_3761;

import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;

import com.android.SerialPort.SerialPort;

import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CommRFSerialPort extends AbsCommActionII {
    private static final String TAG = CommRFSerialPort.class.getSimpleName();
    /**
     * Descriptor returned by SerialPort.open; both streams are obtained from it.
     */
    FileDescriptor mfd;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private SerialPort mSerialPort = new SerialPort();

    private String uartpath;
    private int baudRate;
    private int dataBit;
    private char parity;
    private int stopBit;
    private boolean m_stop = false;
    /**
     * Written by the timer thread and read by the receive loop, hence volatile; being static, it
     * is shared by every instance.
     */
    private static volatile boolean delay_occurZJ = false;
    /**
     * A cancelled java.util.Timer cannot be rescheduled, so startTimer builds a fresh one each
     * time.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;
    private IHexListener listener;
    /**
     * Set by openDevice, cleared by closeDevice and by a failed open; CommRF reads it to decide
     * whether to configure and open the port.
     */
    public static boolean aOpenStatus = false;

    public void addListener(IHexListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean openDevice() {
        // Any failure in open or stream lookup makes the method return false with the flag
        // cleared.
        try {
            uartpath = commPara.ComName;
            baudRate = commPara.BRate;
            dataBit = commPara.DBit;
            parity = commPara.Pty;
            stopBit = commPara.Sbit;
            mfd = mSerialPort.open(uartpath, baudRate, dataBit, parity, stopBit);
            mInputStream = mSerialPort.getInputStream(mfd);
            mOutputStream = mSerialPort.getOutputStream(mfd);
            aOpenStatus = true;
        } catch (Exception ex) {
            aOpenStatus = false;
        }
        return aOpenStatus;
    }

    @Override
    public boolean sendByt(byte[] sndByte) {
        // Writes are refused while the flag is false, so a closed port yields false without
        // touching the stream.
        if (!aOpenStatus) {
            return false;
        }
        try {
            mOutputStream.write(sndByte, 0, sndByte.length);
            mOutputStream.flush();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads what is waiting, as Comport does, after waiting up to the CommPara's sleepTime for the
     * first byte, so the single reads of CommRF catch a frame that follows another one. Returns 0
     * when nothing came or the read throws.
     */
    @Override
    public int receiveByt(byte[] rBuffer) {
        int size = 0;
        try {
            long end = System.currentTimeMillis() + commPara.sleepTime;
            // Polls every 5 ms until data is available or sleepTime elapses; with sleepTime 500
            // that is about 100 checks. One read then takes whatever is waiting, up to
            // rBuffer.length bytes.
            while (mInputStream.available() <= 0 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            if (mInputStream.available() > 0) {
                size = mInputStream.read(rBuffer);
            }
        } catch (Exception ex) {
            size = 0;
        }
        return size;
    }

    @Override
    public boolean closeDevice() {
        try {
            if (mSerialPort != null) {
                // The flag is cleared before Close, so it already reads closed even if Close
                // throws and false is returned.
                aOpenStatus = false;
                mSerialPort.Close();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * @param waitstyle    waitstyle为0：收到完整帧即返回
     *                     waitstyle为1：等到计时结束才返回
     * @param witT         等待时间（毫秒）
     * @return 接收到的数据
     */
    @Override
    public byte[] receiveByt(int waitstyle, int witT) {
        boolean ForceWait;
        // Only waitstyle 1 forces the full wait; any other value allows an early return.
        ForceWait = waitstyle == 1;
        // Accumulates at most 600 bytes; more overflows rtnByt, the exception is caught below, and
        // byteData holds the last copy made, possibly empty.
        byte[] rtnByt = new byte[600];
        byte[] rBuffer = new byte[600];
        byte[] byteData = new byte[0];
        // Cleared before the timer starts, so a flag left set by an earlier call cannot end this
        // loop at once.
        delay_occurZJ = false;
        int Index = 0;
        startTimer(witT);
        try {
            while (!delay_occurZJ) {
                int size = 0;
                // Each pass may block for up to sleepTime, so the loop can outlast witT by about
                // that much.
                size = receiveByt(rBuffer);

                if (size <= 0) {
                    continue;
                }

                for (int ex = 0; ex < size; ex++) {
                    rtnByt[Index] = rBuffer[ex];
                    Index++;
                }

                // A 0x16 as the last byte so far is only a candidate end; the length test below
                // decides whether the frame is whole.
                if ((Index > 1) && ((rtnByt[Index - 1] & 0xff) == 0x16)) // 检测结束符

                {
                    byteData = Arrays.copyOf(rtnByt, Index);
                    if (byteData.length > 2) {
                        // Bytes 1-2 hold a little-endian length with the low two bits dropped.
                        // recLen counts bytes beyond the 6 header and 2 trailing bytes. Example:
                        // 20 bytes with bytes 1-2 = 32 00 gives 0x32>>2 = 12 = 20-8, so the frame
                        // is complete.
                        int ex = (((byteData[2] & 0xff) * 256) + (byteData[1] & 0xff)) & 0xffff;
                        ex >>= 2;
                        int recLen = byteData.length - 8;

                        // With ForceWait, a matching frame does not stop reading; bytes keep
                        // accumulating until the timer fires.
                        if ((ex == recLen) && !ForceWait) {
                            delay_occurZJ = true;
                            break;
                        }
                    }
                }
            }

            // Whatever arrived is returned even without a closing 0x16 or a matching length; with
            // no bytes the result is the empty array, not null.
            if (Index > 0) {
                byteData = Arrays.copyOf(rtnByt, Index);
                String hex = bytesToHexString(byteData);
                // 接收显示
                System.out.println("Rec:" + hex);
            }
        } catch (Exception ex) {
            System.out.println("Error:" + ex.getMessage());
        } finally {
            // The timer is cancelled on every exit path, including errors.
            stopTimer();
        }
        return byteData;
    }

    @Override
    public byte[] receiveByt(int SleepT, int WaitT, int byteLen) {
        return null;
    }

    /**
     * Single untimed read used by CommRF for retries and follow-on frames: it waits at most
     * sleepTime for a first byte and returns an empty array when nothing came.
     */
    public byte[] receiveByt() {
        byte[] rtnByt = new byte[600];
        byte[] rBuffer = new byte[600];
        byte[] byteData = new byte[0];
        int Index = 0;
        try {
            int size = receiveByt(rBuffer);
            if (size > 0) {
                for (int ex = 0; ex < size; ex++) {
                    rtnByt[Index] = rBuffer[ex];
                    Index++;
                }
            }

            if (Index > 0) {
                byteData = Arrays.copyOf(rtnByt, Index);
                String hex = bytesToHexString(byteData);
                // 接收显示
                System.out.println("Rec:" + hex);
            }
        } catch (Exception ex) {
            System.out.println("Error:" + ex.getMessage());
        }
        return byteData;
    }

    /**
     * Cancels any earlier timer, then schedules a one-shot task that sets delay_occurZJ after time
     * milliseconds.
     */
    public void startTimer(int time) {
        // 启动定时器时，应用停止之前的定时器
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                delay_occurZJ = true;
            }
        };
        timer.schedule(timerTask, time);
    }

    /**
     * Both references are nulled, so calling this again, as startTimer does, is harmless.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Gives two lowercase hex digits per byte, e.g. {0x0A, 0x16} becomes "0a16"; null or empty
     * input gives an empty string.
     */
    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return stringBuilder.toString();
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
