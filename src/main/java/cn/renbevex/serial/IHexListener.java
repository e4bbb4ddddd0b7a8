/*
 * Gives empty bodies for every IHexListener2 callback, so a caller can subclass it and override
 * only the events it cares about. Wifiport holds one as its static listener and calls onOpen after
 * each open attempt, onClose after each close, and onSend with the hex text of each sent frame;
 * the other events are left for other transports to raise.
 */
package cn.renbevex.serial;

import android.bluetooth.BluetoothDevice;

import cn.renbevex.serial.model.CommPara;
import cn.renbevex.serial.model.TranXADRAssist;

import java.util.List;

public abstract class IHexListener  implements IHexListener2{//监听接口
    @Override
    public void onFailure(String strFailure) {

    }

    @Override
    public void onSuccess(byte[] data) {

    }

    @Override
    public void onSuccess(List<TranXADRAssist> data) {

    }

    @Override
    public void onSuccessBlock(List<List<TranXADRAssist>> data) {

    }

    @Override
    public void onSuccess(TranXADRAssist data,int total) {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Wifiport passes the sent bytes here as a hex string, only after the write raised no
     * exception.
     */
    @Override
    public void onSend(String strData) {

    }

    @Override
    public void onReceive(String data) {

    }

    /**
     * Called after every open attempt that had parameters, with isSuccess equal to the value
     * openDevice returns.
     */
    @Override
    public void onOpen(CommPara para, boolean isSuccess) {

    }

    @Override
    public void onClose(CommPara para, boolean isSuccess) {

    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onSendResult(String result) {

    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void connectFail() {

    }

    @Override
    public void onScanFinish(List<BluetoothDevice> devices) {

    }

    @Override
    public void onScanResult(BluetoothDevice device) {

    }
}
