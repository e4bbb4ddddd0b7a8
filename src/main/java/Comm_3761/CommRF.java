/*
 * Runs one request-and-reply exchange on a serial port per call and reports the outcome through an
 * ICallbackres. Both methods lazily create the static CommRFSerialPort shared by every CommRF.
 * They configure and open it only when its static aOpenStatus flag is false, send the request and
 * read the reply. In finally they close the port whenever the flag is set, so the next call opens
 * it again. getData waits for frames ending in 0x16, keeps reading further frames while a test on
 * the latest frame says so, and returns the joined bytes. setRF_SD returns two hex characters of a
 * short reply.
 */
package Comm_3761;

import android.content.Context;
import android.util.Log;

import cn.renbevex.serial.DeviceControl;
import cn.renbevex.serial.R;
import cn.renbevex.serial.model.CommPara;

import java.io.IOException;
import java.util.Arrays;

public class CommRF {
    /**
     * Used only to look up the message texts passed to callback.failed.
     */
    private Context context = null;

    public CommRF(Context context) {
        this.context = context;
    }

    /**
     * Static, so one port object and its open state serve all CommRF instances; once created it is
     * never set back to null.
     */
    private static CommRFSerialPort iComm = null;
    /**
     * Per instance, and overwritten with the fixed settings below each time the port has to be
     * opened.
     */
    private CommPara cPara = new CommPara();//串口参数
    /**
     * Port runs at 4800 baud with 8 data bits and 1 stop bit; only the first character of sVerify
     * is used as the parity setting.
     */
    private int baudRate = 4800;
    private int nBits = 8;
    private int nStop = 1;
    private String sVerify = "N";

    private static final String TAG = CommRF.class.getSimpleName();

    public void getData(byte[] sendByte, DataParametersBean_3761 parametersBean_3761, ICallbackres callback) {
        Log.e(TAG, "---开始通讯---");
        Log.e(TAG, "Paraafn" + parametersBean_3761.getAfn() + "fn" + parametersBean_3761.getFn());

        // Hex text of the request, used for logging and for matching the two long-wait requests
        // below.
        String str = DecimalConversion.byteToHexStr(sendByte);
        DeviceControl DevCrl = null;
        try {
            DevCrl = new DeviceControl("/sys/class/misc/mtgpio/pin");
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        try
        {
            // If the constructor throws, the exception is swallowed and iComm stays null; the
            // later setCommPara call then throws inside the main try and the callback gets
            // communication_error.
            if (iComm == null)
            {
                iComm = new CommRFSerialPort();
            }
        }
        catch (Exception e)
        {
            e.getMessage();
        }
        try
            {
            // Settings are applied only while the port is closed; since finally closes it after
            // every call, each call normally reconfigures and reopens it. sleepTime 500 is how
            // long each low-level read waits for a first byte.
            if (!CommRFSerialPort.aOpenStatus) // 串口未打开
            {
                cPara.ComName = "/dev/ttyMT2";//串口名
                cPara.BRate = baudRate;//波特率
                cPara.DBit = nBits;//数据位
                cPara.Pty = this.sVerify.charAt(0);
                cPara.Sbit = nStop;
                cPara.commMethod = 2;
                cPara.sleepTime = 500;

                iComm.setCommPara(cPara);

                boolean isOpen = iComm.openDevice();
                if (!isOpen)
                {
                    callback.failed(context.getString(R.string.serial_port_failed));//打开串口失败
                    return;
                }
            }

            // 发送
            boolean issend = iComm.sendByt(sendByte);
            // A failed or refused write ends the call with send_failed; the finally block still
            // closes the port.
            if (!issend)
            {
                callback.failed(context.getString(R.string.send_failed));//发送失败
                return;
            }
            Log.e(TAG, "发送：" + str + "");

            byte[] bbuf;
            byte[] temp1;
            // The default reply window is 10000 ms; with delayFlag 0 the read returns early once a
            // frame's length field matches its size.
            int waitTime = 10000;
            /**
             * delayFlag为0：收到完整帧即返回
             delayFlag为1：等到计时结束才返回
             */
            int delayFlag = 0;
            // Requests whose hex text equals one of these two frames get 15000 ms and delayFlag 1,
            // so receiveByt keeps collecting until the timer fires instead of stopping at the
            // first complete frame.
            if ("6832003200687BFFFFFFFF020A6E0000010BFD16".equals(str)
                    || "6832003200687BFFFFFFFF020A6E000020182916".equals(str)) {//这两条命令延长等待时间并等到计时结束
                waitTime = 15000;
                delayFlag = 1;
            }
            // 接收
            bbuf = iComm.receiveByt(delayFlag, waitTime);
            // receiveByt(int,int) returns an empty array rather than null when nothing arrived, so
            // count is 0 only when no bytes came within the window.
            int count = bbuf.length;
            String Msg1 = "";
            String Msg2 = "";
            if (count > 0) {//接收到数据
                temp1 = Arrays.copyOfRange(bbuf, 0, count);//copyOfRange 将bbuf(0......count)中的数据 copy 到 temp1 最后为结束的终点
                Msg2 = Msg2 + DecimalConversion.byteToHexStr(temp1);//将接收到的数据转换成HEX
                Log.e(TAG, "接收：" + DecimalConversion.byteToHexStr(temp1));
                // 验证是否有'0x16'结尾的情况，没有'0x16'结尾的情况则为超时部分没回,没到
                if (temp1.length > 0) {//数据大于0
                    //检验是否结束符：16
                    while (temp1[count - 1] != 0x16) {
                        Log.d(TAG, "-------数据有问题------");
                        try {
                            // Each retry is a single read waiting up to sleepTime; its bytes are
                            // appended to Msg2, but only the new chunk is tested for 0x16. If a
                            // retry gets nothing, count becomes 0, the index test throws, and the
                            // outer catch reports communication_error.
                            bbuf = iComm.receiveByt(); //尝试重新接收
                            count = bbuf.length;//获取长度
                            temp1 = Arrays.copyOfRange(bbuf, 0, count);//copyOfRange 将bbuf(0......count)中的数据 copy 到 temp1 最后为结束的终点
                            Msg2 = Msg2 + DecimalConversion.byteToHexStr(temp1);
                            Log.e(TAG, "重新接收:" + DecimalConversion.byteToHexStr(temp1));
                        } catch (Exception e7) {
                            Log.d(TAG, "-------超时尾帧 16 没回-------");
                            callback.failed(context.getString(R.string.overtime));//超时
                            e7.printStackTrace();
                            break;
                        }
                    }

                    // 判断整合数据是否有分帧数据
                    Msg1 = Msg2;
                    // Msg2 must hold at least 27 characters or substring throws into the outer
                    // catch. The test reads character 26 of the latest frame's text, so each pass
                    // checks the frame just received; a zero result means another frame is read.
                    while ((Integer.parseInt(DecimalConversion.hex16tobin(Msg2.substring(26, 27))) & 0x2) == 0) {
                        // 有分帧继续接收
                        Log.e(TAG, "------有分帧,开始接收下一帧-------");
                        try {
                            // Characters 24-25 of the first frame's text become 0E on every pass;
                            // with two hex digits per byte that is byte 12. Only the first frame
                            // is touched, so repeating the replacement changes nothing.
                            Msg1 = Msg1.substring(0, 24) + "0E" + Msg1.substring(26);
                            bbuf = iComm.receiveByt();
                            count = bbuf.length;
                            temp1 = Arrays.copyOfRange(bbuf, 0, count);
                            // Msg2 restarts with the new frame, so the loop test and the edit
                            // below apply to this frame alone; its own retries below append to it.
                            Msg2 = DecimalConversion.byteToHexStr(temp1);
                            Log.e(TAG, "接收分帧:" + DecimalConversion.byteToHexStr(temp1));
                            while (temp1[temp1.length - 1] != 0x16) {
                                Log.e(TAG, "-------数据有问题------");
                                try {
                                    bbuf = iComm.receiveByt(); //尝试重新接收
                                    count = bbuf.length;
                                    Log.e("重新接收", "" + DecimalConversion.byteToHexStr(bbuf));
                                    temp1 = Arrays.copyOfRange(bbuf, 0, count);
                                    Msg2 = Msg2 + DecimalConversion.byteToHexStr(temp1);
                                } catch (Exception e7) {
                                    Log.e("", "-------超时尾帧 16 没回-------");
                                    callback.failed(context.getString(R.string.overtime));
                                    e7.printStackTrace();
                                    break;
                                }
                            }
                            // The new frame gets the same 0E at characters 24-25 and is appended
                            // whole, header and trailer included, after the frames already joined.
                            Msg2 = Msg2.substring(0, 24) + "0E" + Msg2.substring(26);
                            Msg1 = Msg1 + Msg2;
                        } catch (Exception e5) {
                            Log.e("", "------超时，分帧没回------");
                            callback.failed(context.getString(R.string.overtime));
                            e5.printStackTrace();
                            return;
                        }
                    }
                }

                Log.e("整合：", "" + Msg1);
                // Spaces are stripped from the joined text before convertHexToImageBytes yields
                // the byte array handed to succeed with the caller's parameter bean.
                byte[] rec = DecimalConversion.convertHexToImageBytes(Msg1
                        .replace(" ", ""));
                callback.succeed(rec, parametersBean_3761);
            } else {
                Log.e("-------超时没回-------", "");
                // No bytes at all within the wait window is reported as overtime.
                callback.failed(context.getString(R.string.overtime));//超时
                return;
            }

        } catch (Exception e) {
            // Catches anything not handled above, such as index errors from short or empty frames
            // and a null iComm, and reports communication_error.
            Log.e("-------数据处理错误-------", "");
            callback.failed(context.getString(R.string.communication_error));//通信错误
            e.printStackTrace();
        } finally {
            try {
                // Closes only when the shared flag says open; closeDevice clears the flag first.
                // If closing throws, the callback also receives failed with an empty message,
                // after whatever it was already told.
                if (CommRFSerialPort.aOpenStatus) {
                    iComm.closeDevice();
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.failed("");
            }
        }
    }

    // 发送设置/查询命令，返回应答中的结果字节
    public void setRF_SD(byte[] sendByte, ICallbackres callback) {

        DeviceControl DevCrl = null;
        try {
            // Unlike in getData, the control object made here is used below to power the device
            // before the port is opened.
            DevCrl = new DeviceControl("/sys/class/misc/mtgpio/pin");
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        try {
            if (iComm == null) {
                iComm = new CommRFSerialPort();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        String str = DecimalConversion.byteToHexStr(sendByte);
        Log.e("发送：", str + "");

        try {
            // Same settings as getData except that commMethod is not set here, so cPara keeps
            // whatever value this instance last gave it.
            if (!CommRFSerialPort.aOpenStatus) // 串口未打开
            {
                cPara.ComName = "/dev/ttyMT2";
                cPara.BRate = baudRate;
                cPara.DBit = nBits;
                cPara.Pty = this.sVerify.charAt(0);
                cPara.Sbit = nStop;
                cPara.sleepTime = 500;
                iComm.setCommPara(cPara);
                // If the DeviceControl constructor threw, DevCrl is null and the port is opened
                // without this power-on step.
                if (DevCrl != null) {
                    DevCrl.PowerOnDevice("-wdout94 1");
                }

                boolean isOpen = iComm.openDevice();
                if (!isOpen)
                {
                    callback.failed(context.getString(R.string.serial_port_failed));
                    return;
                }
            }

            boolean isSend = iComm.sendByt(sendByte);
            if (!isSend)
            {
                callback.failed(context.getString(R.string.send_failed));
                return;
            }

            byte[] bbuf;
            byte[] temp1;
            // A shorter 3500 ms window with delayFlag 0, so the read returns as soon as a frame
            // ending in 0x16 has a matching length field.
            int waitTime = 3500;
            /**
             * delayFlag为0：收到完整帧即返回
             delayFlag为1：等到计时结束才返回
             */
            int delayFlag = 0;

            bbuf = iComm.receiveByt(delayFlag, waitTime);

            int count = bbuf.length;

            String Msg2 = "";
            if (count > 0) {
                temp1 = Arrays.copyOfRange(bbuf, 0, count);
                Msg2 = Msg2 + DecimalConversion.byteToHexStr(temp1);
                Log.e("接收：", "" + DecimalConversion.byteToHexStr(temp1));
                if (temp1.length != 9) // 应答长度不是 9 字节时再接收一次
                {
                    Log.e("", "-------数据有问题------");
                    try {
                        // Only one extra read is tried and its bytes are appended whatever their
                        // length; if it gets nothing, Msg2 stays as the first reply.
                        bbuf = iComm.receiveByt(); //尝试重新接收
                        count = bbuf.length;
                        temp1 = Arrays.copyOfRange(bbuf, 0, count);
                        Msg2 = Msg2 + DecimalConversion.byteToHexStr(temp1);
                        Log.e("重新接收:", "" + DecimalConversion.byteToHexStr(temp1));
                    } catch (Exception e3) {
                        Log.e("-------超时没回-------", "");
                        callback.failed(context.getString(R.string.overtime));//超时
                        e3.printStackTrace();
                    }

                }

                // Characters 14-15 of the collected hex text go to succeed(String); with two
                // digits per byte that is byte 7, the 8th byte of a 9-byte reply. Text shorter
                // than 16 characters makes substring throw into the catch below.
                callback.succeed(Msg2.substring(14, 16));//返回修改结果
            } else {
                // An empty first read within 3500 ms counts as overtime.
                Log.e("-------超时没回-------", "");
                callback.failed(context.getString(R.string.overtime));//超时
            }

        } catch (Exception e1) {
            callback.failed(context.getString(R.string.communication_error));//通信错误
            e1.printStackTrace();
        } finally {
            try {
                if (CommRFSerialPort.aOpenStatus) {
                    iComm.closeDevice();
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.failed("");
            }
        }

    }
}
