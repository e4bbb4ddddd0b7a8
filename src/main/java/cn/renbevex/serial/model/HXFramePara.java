package cn.renbevex.serial.model;

import cn.renbevex.serial.HexStringUtil;

/**
 * Frame parameters of a meter session, filled by IBaseApiII.initPara and its setters.
 */
public class HXFramePara {
    public enum AuthMode {HLS}

    public enum AuthMethod {AES_GCM_128}

    public int commProtocol;
    public int CommMethod;
    public int CommDeviceType;
    public boolean firstFrame;
    public boolean isEMode;
    public boolean authenticationFrame;
    public boolean isCastMod;
    public int resendCount;
    public int SleepT;
    public int sleepReceiveT;
    public int sleepRevAARQ;
    public int ByteWaitT;
    public int dataFrameWaitTime;
    public int handWaitTime;
    public int handType;
    public int MaxSendInfo_Value;
    public int baudRate;
    public int channelBaudRate;
    public int isFixedChannel;
    public int meterType;
    public long sleepChangeBaudRate;
    public byte SourceAddr;
    public byte enLevel;
    public String strMeterNo;
    public String Pwd;
    public AuthMode Mode;
    public AuthMethod encryptionMethod;
    public byte[] aesKey;
    public byte[] auKey;
    public byte[] enKey;
    public byte[] sysTitleS;
    public byte[] sysTitleC = new byte[8];

    /**
     * Stores the client system title given as hex; it is kept to 8 bytes.
     */
    public void setStrsysTitleC(String hex) {
        byte[] title = HexStringUtil.hexToByte(hex);
        sysTitleC = new byte[8];
        System.arraycopy(title, 0, sysTitleC, 0, Math.min(8, title.length));
    }
}
