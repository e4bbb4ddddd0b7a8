package com.renbevex.bluetooth.bean;

/**
 * 扫描到的设备信息
 */
public class DeviceInfoBean {
}
