package cn.renbevex.serial;

import cn.renbevex.serial.api.Hex21Api;
import cn.renbevex.serial.api.Hex645Api;
import cn.renbevex.serial.api.HexDlmsApi;
import cn.renbevex.serial.api.HexOpenApi;
import cn.renbevex.serial.model.HXFramePara;

/**
 * Mutable set of connection and meter settings with public fields. Defaults come from the field
 * initializers and then the constructor. Builder fills one instance and hands it to the chosen
 * API.
 */
public class ParaConfig {
    /**  是否是外置设备 */
    public boolean isExternalDevice;
    /** 握手方式 有效值：0/1 */
    public int handType = -1;
    /** 固定信道数  仅用于单信道*/
    public int fixedChannel = -1;
    /** 设置载波模块波特率  有效值：1200/4800  */
    public int channelBaudRate;
    /** 重发次数 */
    public int resendCount;
    /** 波特率Baudrate */
    public int baudRate;
    /** 校验Verify */
    public int mVerify;
    /** 延时发送的时间 */
    public long sleepSendTime;
    /** 延时接受的时间 */
    public long sleepReceiveTime;
    /** 延时建立连接的时间 */
    public long sleepRveAARQ;
    /** 是否bit转换 */
    public boolean isBitConversion=false;
    /** 握手等待时间 */
    public long handWaitTime;
    /** 缓存区最大字节数  有效值：0-255  */
    public int maxSendByte;
    /** 接收数据等待超时时间 */
    public long dataFrameWaitTime;
    /** 延时切换波特率的时间 */
    public long changeBaudRateSleepTime=300;
    /**  数据位Databit   有效值：5/6/7/8 */
    public int nBits;
    /**   Stopbit 有效值: 1/2 */
    public int nStop;
    /**  设置电表终端级别 */
    public boolean isEMode;
    /**  是否需要移除三位数据   有效值：true/false */
    public boolean needMoveData =false;
    /**  是否建立连接  有效值：true/false*/
    public boolean firstFrame;
    /**  是否认证链接  有效值：true/false  */
    public boolean authenticationFrame;
    /**  密钥等级  */
    public int enLevel;
    /**   加密认证方式  */
    public HXFramePara.AuthMode authMode;
    /**   加密方式   */
    public HXFramePara.AuthMethod encryptionMode;
    /**   AES加密Key   */
    public byte[] aesKey;
    /**   认证密钥   */
    public byte[]  auKey;
    /**   通讯密钥   */
    public byte[]  enKey;
    /**  低电平模式使用的终端机器号  RTS  */
    public String strMeterNo;
    /**  低电平模式使用的终端密码*/
    public String strMeterPwd;
    /**  高电平模式使用的终端逻辑地址  DTR */
    public String strMeterAddr;
    /**  高电平模式使用的终端物理地址  DTR */
    public String strSourceAddr;
    /**  深化表终端机器号*/
    public String childMeterNo;
    /**  是蓝牙通讯还是串口通讯  有效值：1/2 */
    public int deviceType;
    /**  通信类型 有效值：0/1/2*/
    public int commMethod;
    /**  串口名称 */
    public String strComName;
    /**  服务器ip  */
    public String ip;
    /**  服务器端口  */
    public int port=8080;
    /**  数据重发次数  */
    public int retryCount = 1;
    /**
     * Starts equal to retryCount; setRetry always writes both to the same number.
     */
    public int defaultCount = 1;
    /** 是否需要修改OPT通讯地址 */
    public boolean changeOPTMeterAddress = false;

    public boolean debugMode;//调试模式
    /**  电表类型 */
    public int  meterType=0;
    public boolean autoSerialPort = true;// 是否自动获取串口类
    public boolean isCastMod = false;// 是否是集控
    
    /**
     * Default is 0, and the constructor assigns it again.
     */
    public int protocol=0;


    /**
     * Field initializers run before this body, so values set here win: meterType ends up 3, not 0.
     * Fields not touched here keep their initializer values: handType -1, port 8080, retryCount
     * and defaultCount 1, needMoveData, changeOPTMeterAddress and isCastMod false.
     */
    public ParaConfig() {
        resendCount = 2;
        // Default line speed is 300 baud.
        baudRate = 300;
        nBits = 8;
        nStop = 1;
        // Upper end of the documented 0-255 range.
        maxSendByte = 255;
        strComName = "/dev/ttyUSB0";//android手机 "/dev/ttyUSB0"
        mVerify =0;
        protocol = 0;
        handWaitTime = 1200;
        dataFrameWaitTime = 1500;
        isEMode = true;
        firstFrame = true;
        authenticationFrame = true;
        enLevel = 0;
        authMode = HXFramePara.AuthMode.HLS;
        encryptionMode = HXFramePara.AuthMethod.AES_GCM_128;
        strMeterNo = "01";
        strMeterAddr = "01";
        strSourceAddr = "01";
        deviceType = 1;
        sleepSendTime = 0;
        sleepReceiveTime = 0;
        sleepRveAARQ = 100;
        debugMode = false;
        strMeterPwd = "00000000";
        isBitConversion = false;
        changeBaudRateSleepTime = 300;
        channelBaudRate = 4800;
        fixedChannel = -1;
        meterType = 3;
        // Each key is 16 bytes, matching the 32 hex characters that the Builder key setters
        // require.
        this.aesKey = new byte[16];
        this.auKey = new byte[16];
        this.enKey = new byte[16];
        autoSerialPort = true;// 是否自动获取串口类 如果false 则为手动获取具体串口类
        // Defaults to true, so a config counts as external unless setExternalDevice(false) is
        // called.
        isExternalDevice = true;
    }


    /**
     * Chainable setters that write straight into one ParaConfig. Nothing is validated except the
     * key lengths.
     */
    public static class Builder {

        ParaConfig config = null;

        public Builder() {
            config = new ParaConfig();
        }

        /**
         *  设置缓存区最大字节数
         * @param maxSendByte 缓存区最大字节数
         * @return
         */
        public Builder setMaxSendByte(int maxSendByte){
            // Stored as given; the documented 0-255 range is not enforced here.
            config.maxSendByte=maxSendByte;
            return this;
        }
        /**
         *  设置电表终端级别
         * @param enLevel 电表终端级别
         * @return
         */
        public Builder setEnLevel(int enLevel){
            config.enLevel=enLevel;
            return this;
        }
        /**
         *  设置握手超时时间
         * @param waitTime 握手超时时间
         * @return
         */
        public Builder setHandWaitTime(long waitTime){
            config.handWaitTime=waitTime;
            return this;
        }
        /**
         *  设置数据接收超时时间
         * @param waitTime 数据接收超时时间
         * @return
         */
        public Builder setDataFrameWaitTime(long waitTime) {
            config.dataFrameWaitTime = waitTime;
            return this;
        }
        /**
         *  设置校验方式
         * @param verify int - 校验
         * @return
         */
        public Builder setVerify(int verify) {
            config.mVerify = verify;
            return this;
        }
        /**
         * 是否开启串口类自动获取
         * @param auto boolean - 是否自动获取串口类
         * @return
         */
        public Builder setAutoSerialPort(boolean auto) {
            config.autoSerialPort = auto;
            return this;
        }

        /**
         *  设置协议
         * @param protocol int
         * @return
         */
        public Builder setProtocol(int protocol) {
            config.protocol = protocol;
            return this;
        }

        /**
         *  设置加密认证方式
         * @param authMode 加密认证方式
         * @return
         */
        public Builder setAuthMode(HXFramePara.AuthMode authMode)
        {
            config.authMode=authMode;
            return this;
        }

        /**
         *   加密方式
         * @param encrypMethod 加密方式
         * @return
         */
        public Builder setAuthMethod(HXFramePara.AuthMethod encrypMethod)
        {
            config.encryptionMode=encrypMethod;
            return this;
        }

        /**
         *  设置认证密钥和通讯密钥
         * @param auKey 认证密钥
         * @param enKey 通讯密钥
         * @return
         */
        public Builder setAuKeyAndEnKey(String auKey, String enKey) {
            // Each key must be exactly 32 hex characters, i.e. 16 bytes. If either length is
            // wrong, neither key changes and no error is raised. A null argument throws
            // NullPointerException.
            if (auKey.length() != 32 || enKey.length() != 32) return this;
            config.auKey = HexStringUtil.hexToByte(auKey);
            config.enKey = HexStringUtil.hexToByte(enKey);
            return this;
        }

        /**
         *   AES用到的Key
         * @param aesKey AES加密Key
         * @return
         */
        public Builder setAesKey(String aesKey) {
            // Follows the same 32-character rule as the other key setters; otherwise aesKey is
            // left as is.
            if (aesKey.length() != 32) return this;
            config.aesKey = HexStringUtil.hexToByte(aesKey);
            return this;
        }

        /**
         *   标准 HLS 加密算法的密钥，写入 aesKey。
         * @param hlsKey
         * @return
         */
        public Builder setHlsKey(String hlsKey)
        {
            // Writes the same field as setAesKey, so whichever is called last wins.
            if (hlsKey.length() != 32) return this;
            config.aesKey=HexStringUtil.hexToByte(hlsKey);
            return this;
        }

        /**
         *   设置设备类型
         * @param deviceType 设备类型
         * @return
         */
        public Builder setDevice(int deviceType) {
            config.deviceType=deviceType;
            return this;
        }
        /**
         *   设置是否外置设备
         * @param isExternal 设置是否外置设备
         * @return
         */
        public Builder setExternalDevice(boolean isExternal) {
            config.isExternalDevice=isExternal;
            return this;
        }

        /**
         * 是否需要修改OPT通讯地址
         * @param change 是否需要修改OPT通讯地址
         * @return
         */
        public Builder setChangeOPTMeterAddress(boolean change) {
            config.changeOPTMeterAddress=change;
            return this;
        }

        /**
         *    通信类型 有效值：0/1/2
         * @param commMethod 通信类型
         * @return
         */
        public Builder setCommMethod(int commMethod){
            config.commMethod=commMethod;
            return this;
        }

        /**
         *    服务器IP参数
         * @param ip IP
         * @param port 端口
         * @return
         */
        public Builder setIpAndPort(String ip, int port) {
            // Sets ip and port together. The port keeps 8080 only if this is never called.
            config.ip = ip;
            config.port = port;
            return this;
        }

        /**
         * 串口名称
         * @param comName 串口名称
         * @return
         */
        public Builder setComName(String comName){
            config.strComName=comName;
            return this;
        }

        /**
         * 是否建立连接
         * @param bool 是否建立连接
         * @return
         */
        public Builder setIsFirstFrame(boolean bool){
            config.firstFrame=bool;
            return this;
        }

        /**
         * 设置电表终端级别
         * @param bool 电表终端级别
         * @return
         */
        public Builder setIsEMode(boolean bool){
            config.isEMode=bool;
            return this;
        }

        /**
         * 是否认证链接
         * @param bool 是否认证链接
         * @return
         */
        public Builder setIsAuthenticationFrame(boolean bool){
            config.authenticationFrame=bool;
            return this;
        }
        /**
         * 设置数据重发次数数
         * @param number
         * @return
         */
        public Builder setRetry(int number) {
            // Keeps defaultCount in step with retryCount; resendCount is a separate setting.
            config.retryCount=number;
            config.defaultCount=number;
            return this;
        }
        /**
         * 设置重发次数
         * @param resendCount 重发次数
         * @return
         */
        public Builder setResendCount(int resendCount) {
            config.resendCount=resendCount;
            return this;
        }
        /**
         * 设置波特率
         * @param baudrate
         * @return
         */
        public Builder setBaudRate(int baudrate) {
            config.baudRate=baudrate;
            return this;
        }
        /**
         * 电表机器号
         * @param meterNo
         * @return
         */
        public Builder setStrMeterNo(String meterNo){
            config.strMeterNo=meterNo;
            return this;
        }
        /**
         * 电表物理地址
         * @param sourceAddr
         * @return
         */
        public Builder setStrSourceAddr(String sourceAddr) {
            config.strSourceAddr =sourceAddr;
            return this;
        }
        /**
         * 设置深化表终端机器号
         * @param meterNo
         * @return
         */
        public Builder setChildMeterNo(String meterNo){
            config.childMeterNo=meterNo;
            return this;
        }

        /**
         * 电表密码
         * @param meterPwd
         * @return
         */
        public Builder setStrMeterPwd(String meterPwd){
            config.strMeterPwd=meterPwd;
            return this;
        }
        /**
         * 设置数据位
         * @param nBit
         * @return
         */
        public Builder setDataBit(int nBit) {
            config.nBits=nBit;
            return this;
        }
        /**
         * 设置停止位
         * @param nStop
         * @return
         */
        public Builder setStopBit(int nStop) {
            config.nStop=nStop;
            return this;
        }
        /**
         * 设置发送前延时时间
         * @param time
         * @return
         */
        public Builder setSleepSendTime(long time) {
            config.sleepSendTime=time;
            return this;
        }
        /**
         * 设置接受数据前延时时间
         * @param time
         * @return
         */
        public Builder setSleepReceiveTime(long time) {
            config.sleepReceiveTime=time;
            return this;
        }
        /**
         * 设置建立连接前延时时间
         * @param time
         * @return
         */
        public Builder setSleepRevAARQ(long time) {
            config.sleepRveAARQ=time;
            return this;
        }
        /**
         * 设置切换波特率前延时时间
         * @param time
         * @return
         */
        public Builder setSleepChangeBaudRate(long time) {
            config.changeBaudRateSleepTime=time;
            return this;
        }
        /**
         * 是否按bit发送数据 TXD/RXD
         * @param isBitConversion
         * @return
         */
        public Builder setIsBitConversion(boolean isBitConversion) {
            config.isBitConversion=isBitConversion;
            return this;
        }
        /**
         * 是否需要移除三位数据
         * @param bool
         * @return
         */
        public Builder setNeedMoveData(boolean bool){
            config.needMoveData=bool;
            return this;
        }
        /**
         * 是否开启调试模式
         * @param debugMode
         * @return
         */
        public Builder setDebugMode(boolean debugMode) {
            config.debugMode=debugMode;
            return this;
        }

        /**
         * 设置载波模块波特率
         * @param baudRate
         * @return
         */
        public Builder setChannelBaudRate(int baudRate) {
            // Not checked against the documented 1200/4800 values.
            config.channelBaudRate=baudRate;
            return this;
        }

        /**
         * 设置固定信道数
         * @param channel
         * @return
         */
        public Builder setIsFixedChannel(int channel){
            config.fixedChannel=channel;
            return this;
        }
        /**
         * 设置电表类型
         * @param type
         * @return
         */
        public Builder setMeterType(int type){
            config.meterType=type;
            return this;
        }
        /**
         * 设置是否是集控表 默认false
         * @param cast
         * @return
         */
        public Builder setCastMod(boolean cast){
            config.isCastMod = cast;
            return this;
        }

        /**
         * Each build method passes this builder's config to the chosen API's getInstance. The
         * Builder keeps its reference, so later setter calls still change that same object.
         */
        public Hex645Api build645Api() {
            return Hex645Api.getInstance(config);
        }

        public HexOpenApi buildOpenApi() {
            return HexOpenApi.getInstance(config);
        }

        public HexDlmsApi buildDlmsApi() {
            return HexDlmsApi.getInstance(config);
        }
        public Hex21Api build21Api() {
            return Hex21Api.getInstance(config);
        }
    }
}
