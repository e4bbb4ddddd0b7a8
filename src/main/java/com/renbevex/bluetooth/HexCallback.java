/*
 * Callback for the outcome of a Bluetooth command: an integer error code on failure, or the result
 * string.
 */
package com.renbevex.bluetooth;

/**
 * 蓝牙命令发送结果回调
 */
public interface HexCallback {
    void onError(int errorCode);

    void onSendResult(String result);
}
