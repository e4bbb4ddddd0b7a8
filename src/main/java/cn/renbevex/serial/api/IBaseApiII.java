/*
 * Base class for meter communication APIs. It keeps a ParaConfig and two derived parameter
 * objects: CommPara for the port link and HXFramePara for framing. On open, initPara picks a
 * protocol chain and a matching server from config.protocol. The fluent setters write into config
 * and usually into the live frame parameters, but initPara rebuilds the frame parameters from
 * config, so config is the copy that lasts. Sends go through commServer with iComm as the
 * transport, and every event they raise reaches the shared listener, which re-posts it to the main
 * thread for the registered IHexListener.
 */
package cn.renbevex.serial.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.renbevex.serial.DeviceControl;
import cn.renbevex.serial.HexDevice;
import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.ParaConfig;
import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;
import cn.renbevex.serial.protocol.dlms.comm.DlmsChain;
import cn.renbevex.serial.protocol.dlms.services.CommServerDlmsII;
import cn.renbevex.serial.protocol.dlms.services.CommServerHXDlmsII;
import cn.renbevex.serial.protocol.dlms.services.dlmsService;
import cn.renbevex.serial.protocol.dlt645.comm.C645Chain;
import cn.renbevex.serial.protocol.dlt645.services.CommServerC645II;
import cn.renbevex.serial.protocol.iComm.AbsCommActionII;
import cn.renbevex.serial.protocol.iComm.AbsCommServerII;
import cn.renbevex.serial.protocol.iec21.comm.Iec21Chain;
import cn.renbevex.serial.protocol.iec21.services.CommServer21II;
import cn.renbevex.serial.protocol.zigbee.comm.ZigbeeChain;

import com.cbl.usbserial.driver.UsbSerialPort;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the real read, write and action operations; this class owns the link
 * lifecycle, the parameter mapping and event forwarding.
 */
public abstract class IBaseApiII {
    private static final String TAG = IBaseApiII.class.getSimpleName();
    /**
     * Must be assigned before any setter or openSerial is called, because each of those
     * dereferences it.
     */
    protected  ParaConfig config;
    protected Context mContext;
    protected AbsCommServerII commServer;
    protected  UsbSerialPort serialPort;
    /**
     * Replaced by a fresh instance in every initPara call, so values written here directly before
     * opening are kept only if they are also held in config.
     */
    protected  HXFramePara framePara = new HXFramePara();
    /**
     * Unlike framePara, this object is reused across initPara calls, so any field initPara does
     * not assign keeps its earlier value.
     */
    protected CommPara cPara = new CommPara();

    protected DeviceControl deviceControl;
    protected AbsCommActionII iComm;
    /**
     * Holds at most one entry, because addListener clears the list before adding.
     */
    protected List<IHexListener> listenerList = new ArrayList<>();
    protected boolean isDebugMode = true;
    protected String apiKey = "";
    protected String apiSecret = "";
    protected static boolean isVerifySuc = false;
    /**
     * Set on close and on a failed open event, and cleared again when openSerial starts.
     */
    protected boolean isTermination = false;
    /**
     * Bound to the main looper, so every forwarded listener callback runs on the UI thread
     * whatever thread raised it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void addListener(IHexListener listener) {
        // Clearing first means a second registration replaces the first instead of adding to it.
        listenerList.clear();
        listenerList.add(listener);
    }

    public void setContext(@NonNull Context context) {
        // The application context is stored rather than the given one, so the instance does not
        // hold an Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * 自动打开串口 true ,打开操作下放，方便下发帧过程种自动打开，使开启串口按钮失效
     *
     * @param isAuto
     */
    public IBaseApiII setAutoSerialPort(boolean isAuto) {
        // Stored only in config; nothing shown in this class reads it.
        config.autoSerialPort = isAuto;
        return this;
    }

    /**
     * 设置是否第一帧
     *
     * @param bool
     */
    public IBaseApiII setIsFirstFrame(boolean bool) {
        config.firstFrame = bool;
        framePara.firstFrame = bool;
        return this;
    }

    /**
     * 设置IP
     *
     * @param ip
     * @param port
     */
    public IBaseApiII setIpAndPort(String ip, int port) {
        config.ip = ip;
        config.port = port;
        return this;
    }

    /**
     * 重发
     *
     * @param resendCount
     */
    public IBaseApiII setResendCount(int resendCount) {
        config.resendCount = resendCount;
        framePara.resendCount = resendCount;
        return this;
    }

    /**
     * 设置串口波特率
     *
     * @param baudRate
     */
    public IBaseApiII setBaudRate(int baudRate) {
        config.baudRate = baudRate;
        cPara.BRate = baudRate;
        return this;
    }

    /**
     * 设置发送休眠时间
     *
     * @param time
     */
    public IBaseApiII setSleepSendTime(long time) {
        config.sleepSendTime = time;
        // The long is narrowed to int for the frame parameters; a value such as 3000 passes
        // unchanged, but values beyond the int range wrap.
        framePara.SleepT = (int) config.sleepSendTime;
        return this;
    }

    /**
     * 设置接收超时时间
     *
     * @param time
     */
    public IBaseApiII setSleepReceiveTime(long time) {
        config.sleepReceiveTime = time;
        framePara.sleepReceiveT = (int) config.sleepReceiveTime;
        return this;
    }

    /**
     * 数据帧多字节之间间隔时间
     *
     * @param waitTime
     * @return
     */
    public IBaseApiII setDataFrameWaitTime(long waitTime) {
        config.dataFrameWaitTime = waitTime;
        framePara.dataFrameWaitTime = (int) config.dataFrameWaitTime;
        return this;
    }

    /**
     * 进入EMode
     *
     * @param bool
     */
    public IBaseApiII setIsEMode(boolean bool) {
        config.isEMode = bool;
        framePara.isEMode = config.isEMode;
        return this;
    }

    /**
     * 设置仪表是否需要字节位移
     *
     * @param bool
     */
    public IBaseApiII setNeedMoveData(boolean bool) {
        // Kept only in config; sendUpgrade reads it on every call, so it takes effect without
        // reopening the port.
        config.needMoveData = bool;
        return this;
    }

    /**
     * 设置仪表表号
     *
     * @param meterNo
     */
    public IBaseApiII setStrMeterNo(String meterNo) {
        config.strMeterNo = meterNo;
        framePara.strMeterNo = meterNo;
        return this;
    }

    /**
     * 设置源地址
     *
     * @param sourceAddr
     */
    public IBaseApiII setStrSourceAddr(String sourceAddr) {
        config.strSourceAddr = sourceAddr;
        // Only the first element returned for the address string is used as the source address.
        // initPara later resets SourceAddr to 0x03, so this setting survives only when it is
        // applied after opening.
        framePara.SourceAddr = HexStringUtil.getMeterAddr(sourceAddr)[0];
        return this;
    }

    /**
     * 设置是否为认证帧类型
     *
     * @param bool
     */
    public IBaseApiII setIsAuthenticationFrame(boolean bool) {
        config.authenticationFrame = bool;
        framePara.authenticationFrame = bool;
        return this;
    }

    public void initPara() {
        // Several protocol codes share a chain: 0 and 5 use DLMS, 1 and 4 use IEC 21, and 2 and 3
        // use 645. Code 6 pairs a Zigbee chain with the 645 server, and code 7 pairs the DLMS
        // chain with a different DLMS server.
        if (config.protocol == 0 || config.protocol == 5) {
            iComm = new DlmsChain();
            commServer = new CommServerDlmsII();
        } else if (config.protocol == 1 || config.protocol == 4) {
            iComm = new Iec21Chain();
            commServer = new CommServer21II();
        } else if (config.protocol == 2 || config.protocol == 3) {
            iComm = new C645Chain();
            commServer = new CommServerC645II();
        } else if (config.protocol == 6) {
            iComm = new ZigbeeChain();
            commServer = new CommServerC645II();
        } else if (config.protocol == 7) {
            iComm = new DlmsChain();
            commServer = new CommServerHXDlmsII();
        } else {
            // Inside openSerial this exception is caught and reported through onFailure, so an
            // unsupported protocol makes the open return false rather than crash.
            throw new InvalidParameterException("参数协议不支持");
        }
        // The server reports through the forwarding listener, so its events reach the registered
        // IHexListener on the main thread.
        commServer.setListener(listener);

        // Rebuilding here drops any field set by a setter that is not mirrored in config, such as
        // a direct SourceAddr change.
        framePara = new HXFramePara();
        cPara.HHUType = config.deviceType;
        cPara.commMethod = config.commMethod;
        cPara.ComName = config.strComName;
        framePara.commProtocol = config.protocol;
        framePara.CommMethod = config.commMethod;
        framePara.CommDeviceType = config.commMethod;
        // 设备类型为 2 时固定使用 ttySAC3 这个口子
        if (config.deviceType == 2) {
            cPara.ComName = "/dev/ttySAC3";
        }
        cPara.BRate = config.baudRate;
        cPara.DBit = config.nBits;
        HexDevice.VerifySource verifySource = new HexDevice.VerifySource();
        // The configured verify value is kept twice: converted by VerifySource into Pty and stored
        // raw in nPty.
        cPara.Pty = verifySource.getType(config.mVerify);
        cPara.nPty = config.mVerify;
        cPara.Sbit = config.nStop;
        cPara.ip = config.ip;
        cPara.port = config.port;
        cPara.sleepTime = config.sleepSendTime;
        framePara.isEMode = config.isEMode;
        framePara.authenticationFrame = config.authenticationFrame;
        framePara.firstFrame = config.firstFrame;

        framePara.Mode = config.authMode;
        framePara.enLevel = (byte) config.enLevel;
        framePara.SourceAddr = 0x03;
        // An empty or null configured meter number falls back to a fixed default so frame building
        // always has an address.
        framePara.strMeterNo = TextUtils.isEmpty(config.strMeterNo) ? "254455455" : config.strMeterNo;
        // 通信帧每次发送后的休眠时间
        framePara.SleepT = (int) config.sleepSendTime;
        // 接受超时时间
        framePara.sleepReceiveT = (int) config.sleepReceiveTime;
        framePara.sleepRevAARQ = (int) config.sleepRveAARQ;
        // Fixed value, not taken from config.
        framePara.ByteWaitT = 1500;
        framePara.Pwd = config.strMeterPwd;
        framePara.aesKey = config.aesKey;
        framePara.auKey = config.auKey;
        framePara.enKey = config.enKey;
        // The client system title is a constant, and the server title starts as 8 zero bytes until
        // something else fills it.
        framePara.setStrsysTitleC("4845430005000001");//c机系统标题
        framePara.encryptionMethod = config.encryptionMode;
        framePara.sysTitleS = new byte[8];
        framePara.MaxSendInfo_Value = config.maxSendByte;// 单次最大发送
        framePara.sleepChangeBaudRate = config.changeBaudRateSleepTime;
        framePara.baudRate = config.baudRate;
        framePara.isFixedChannel = config.fixedChannel;
        framePara.channelBaudRate = config.channelBaudRate;
        framePara.handType = config.handType;
        framePara.dataFrameWaitTime = (int) config.dataFrameWaitTime;
        framePara.handWaitTime = (int) config.handWaitTime;
        framePara.meterType = config.meterType;
        framePara.isCastMod = config.isCastMod;

        // Written to standard output on every open, whatever isDebugMode is set to.
        System.out.println("HexUsbSerial 通讯参数 baudRate=" + framePara.baudRate
                + "||Comm=" + cPara.ComName
                + "||通讯方式=" + HexDevice.CommSource.getComm(cPara.commMethod)
                + "||sleep-send=" + framePara.SleepT
                + "||sleep-receiver=" + framePara.sleepReceiveT);


        // 初始化其余对象
        iComm.setContext(mContext);
        // cPara must be fully filled before this point, because the chain receives it for
        // openDevice.
        iComm.setCommPara(cPara);
        iComm.setListener(listener);

        // 设置重发次数
        framePara.resendCount = config.resendCount;
    }

    /**
     * 哪些命令从组件这来做单独操作，
     *
     * @param assist
     */
    protected void action(TranXADRAssist assist) {
    }

    /**
     * Default does nothing; subclasses override the actions they support.
     */
    protected void action(List<TranXADRAssist> assistList) {
    }

    /**
     * 提供同步读取接口，返回数据由这个方法体提供
     *
     * @param assist
     */
    protected TranXADRAssist actionSync(TranXADRAssist assist) {
        // Default returns the input unchanged; a subclass that supports synchronous reads fills in
        // the result fields.
        return assist;
    }

    /**
     * 封装单个读取 指定OBIS
     */
    protected TranXADRAssist read(TranXADRAssist assist) {
        return assist;
    }

    public String getObisScaleUnit(String recData) {
        // Pure delegation to the DLMS service; it needs no open port.
        return dlmsService.GetObisScaleUnit(recData);
    }

    /**
     * 封装单个写入 指定OBIS
     */
    protected TranXADRAssist write(TranXADRAssist assist) {
        return assist;
    }

    /**
     * 发送升级命令
     *
     * @param assist
     * @return
     */
    protected TranXADRAssist sendUpgrade(TranXADRAssist assist) {
        // Returns before any transfer when initPara has not run, reporting the port as closed
        // through aResult and errMsg.
        if (iComm == null || commServer == null) {
            assist.aResult = false;
            assist.errMsg = "串口未开启";
            return assist;
        }
        // The caller's payload is kept as originalWriteData, and only the encrypted copy in
        // processWriteData is sent.
        assist.originalWriteData = assist.writeData;
        assist.processWriteData = HexStringUtil.upgradeEncrypt(assist.originalWriteData);
        // The displacement runs after encryption on send, and moveRecData reverses it on the reply
        // before decryption, so the two steps mirror each other.
        if (config.needMoveData) {
            assist.processWriteData = HexStringUtil.getDisplacement(assist.processWriteData);
        }
        assist = commServer.sendUpgrade(framePara, iComm, assist);
        if (assist.aResult) {
            if (config.needMoveData) {
                assist.recStrData = HexStringUtil.moveRecData(assist.recStrData);
            }
            // On a successful transfer, aResult is overwritten by the check of the decrypted reply
            // against expectValue. A received reply that does not match therefore still ends as a
            // failure.
            assist.aResult = HexStringUtil.decryptUpgrade(assist.recStrData, assist.expectValue);
        }
        return assist;
    }

    /**
     * 发送测试
     *
     * @param assist
     * @return
     */
    protected TranXADRAssist sendTest(TranXADRAssist assist) {
        if (iComm == null || commServer == null) {
            assist.aResult = false;
            assist.errMsg = "串口未开启";
            return assist;
        }
        // Sends assist.value as raw hex bytes with no framing, then reads the reply with fixed
        // receive arguments; a failed send still goes on to read.
        assist.aResult = iComm.sendByt(HexStringUtil.hexToByte(assist.value));
        assist.recBytes = iComm.receiveByt(500, 5000, true);
        return assist;
    }

    protected boolean isCanNext() {
        if (commServer == null || framePara == null || iComm == null) {
            return false;
        }
        // True only when the server, frame parameters and chain all exist and the chain reports
        // the port open.
        return iComm.getSerialStatus();
    }

    /**
     * 打开设备电源
     */
    public void powerOn() {
        // Needs initPara to have run, since iComm is created there.
        iComm.powerOn();
    }

    /**
     * 关闭设备电源
     */
    public void powerOff() {
        iComm.powerOff();
    }


    /**
     * 结束存在的会话
     */
    protected void discFrame() {
        try {
            // Errors while ending the session are printed and otherwise ignored.
            if (commServer != null && iComm != null) {
                commServer.discFrame(framePara, iComm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开串口
     *
     * @return
     */
    public synchronized boolean openSerial() {
        boolean isOpenSuc = false;
        // Cleared before the early return, so even a call on an already open port resets the
        // termination flag.
        isTermination = false;
        if (isCanNext()) {
            if (isDebugMode)
                Log.e(TAG, "串口已经开启");
            // Opening twice is harmless: the existing link is kept and parameters are not rebuilt.
            return true;
        }
        if (mContext == null) {
            // Thrown outside the try block, so a missing context reaches the caller instead of the
            // failure listener.
            throw new InvalidParameterException("context is null");
        }
        try {
            // Parameters are rebuilt on every real open, which lets config changes made while
            // closed take effect.
            initPara();
            isOpenSuc = iComm.openDevice();
            if (isOpenSuc) {
                // Power is switched on only after the device opened successfully.
                iComm.powerOn();
            }
            if (!isOpenSuc) {
                listener.onFailure("open Serial port fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e.getMessage());
        }
        if (isDebugMode)
            Log.e(TAG, "打开串口=" + isOpenSuc);
        return isOpenSuc;
    }

    /**
     * 关闭串口 (注意方法体中包括断开连接)
     */
    public synchronized void closeSerial() {
        // Set before the disconnect, so code that checks the flag sees the close as soon as it
        // begins.
        isTermination = true;
        try {
            if (commServer != null && iComm != null) {
                // Ends the protocol session first so the meter sees a disconnect before the port
                // goes away; a failure here is reported but does not stop close from running.
                commServer.discFrame(framePara, iComm);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onFailure(ex.getMessage());
        }
        close();
        if (isDebugMode)
            Log.e(TAG, "串口关闭操作正常结束");
    }

    private void close() {
        isTermination = true;
        try {
            if (iComm != null) {
                // The device is closed before power is cut. If closeDevice throws, powerOff is
                // skipped and the error goes to onFailure.
                iComm.closeDevice();
                iComm.powerOff();
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailure(e.getMessage());
        }
    }


    /**
     * Single adapter handed to both the chain and the server. Each callback captures its arguments
     * as final and posts a Runnable that fans out to listenerList on the main thread.
     */
    protected IHexListener listener = new IHexListener() {
        @Override
        public void onFailure(final String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onFailure(msg);
                    }
                }
            });
        }

        @Override
        public void onSend(final String source) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSend(source);
                    }
                }
            });
        }

        @Override
        public void onReceive(final String source) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onReceive(source);
                    }
                }
            });
        }

        @Override
        public void onOpen(final CommPara para, final boolean isSuccess) {
            if (!isSuccess) {
                // The termination flag is set at once on the calling thread, not inside the posted
                // task, so it is already true before any listener is told of the failure.
                isTermination = true;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onOpen(para, isSuccess);
                    }
                }
            });

        }

        @Override
        public void onClose(final CommPara para, final boolean isSuccess) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onClose(para, isSuccess);
                    }
                }
            });

        }

        @Override
        public void onSuccess(final byte[] bytes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccess(bytes);
                    }
                }
            });

        }

        @Override
        public void onSuccess(final List<TranXADRAssist> dataList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccess(dataList);
                    }
                }
            });

        }

        @Override
        public void onSuccessBlock(final List<List<TranXADRAssist>> blockList) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccessBlock(blockList);
                    }
                }
            });
        }

        @Override
        public void onFinish() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onFinish();
                    }
                }
            });
        }

        @Override
        public void onSuccess(final TranXADRAssist data, final int pos) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onSuccess(data, pos);
                    }
                }
            });
        }

        @Override
        public void onConnectSuccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.onConnectSuccess();
                    }
                }
            });
        }

        @Override
        public void connectFail() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (IHexListener item : listenerList) {
                        item.connectFail();
                    }
                }
            });
        }
    };


    public void onDestroy() {
        // Requires an opened instance, since iComm is created only by initPara.
        iComm.onDestroy();
    }
}
