package com.renbevex.bluetooth.bean;

/**
 * 蓝牙连接信息
 */
public class ConnectBean {
    public boolean autoScanAndConnect = false;//自动扫描并连接
    public boolean autoConnect = false;//断开后自动重连
    public boolean connecting = false;//正在连接中
    public boolean findDevice = false;//找到指定蓝牙设备
    public boolean controlDisConnect = false;//主动断开连接
    public boolean status = false;//连接状态
    public String deviceName;//蓝牙名称
    public int connectFailCount = 0;//连续连接失败次数
    public int failNum = 0;//连接失败总次数
}
