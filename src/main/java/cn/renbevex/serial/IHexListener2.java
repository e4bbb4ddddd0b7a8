/*
 * Declares the events a transport or protocol layer reports to its caller: decoded results and
 * progress, port open and close outcomes, sent and received data, errors, and Bluetooth scan and
 * connect results. Implementers usually extend IHexListener instead of implementing every method
 * here.
 */
package cn.renbevex.serial;

import android.bluetooth.BluetoothDevice;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.List;

public interface IHexListener2 {//监听接口
    void onFailure(String strFailure);
    void onSuccess(byte[] data);
    void onSuccess(List<TranXADRAssist> data);
    void onSuccessBlock(List<List<TranXADRAssist>> data);
    void onSuccess(TranXADRAssist data, int total);
    void onFinish();
    void onSend(String strData);
    void onReceive(String data);
    /**
     * isSuccess carries the result of the open attempt for the given parameters.
     */
    void onOpen(CommPara para, boolean isSuccess);
    void onClose(CommPara para, boolean isSuccess);
    void onError(int errorCode);
    void onSendResult(String result);
    void onConnectSuccess();/** 连接完成后的动作 */
    void connectFail();/** 连接失败后的动作 */
    void onScanFinish(List<BluetoothDevice> devices);
    void onScanResult(BluetoothDevice device);
}
