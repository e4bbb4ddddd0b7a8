/*
 * Sends a hex command string to a Bluetooth LE device on a background thread through the shared
 * BluetoothLeService instance. It first finds the service and enables notifications on the notify
 * characteristic, then finds the write characteristic and writes the command in chunks, retrying
 * each lookup after fixed sleeps. doInBackground returns a status code ("00", "02" or "03").
 * onPostExecute turns that code into an error number or a send result for whichever receiver the
 * constructor stored.
 */
package com.renbevex.bluetooth.thread;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.renbevex.serial.IHexListener;

import com.renbevex.bluetooth.AbstractHexCallback;
import com.renbevex.bluetooth.HexBluetoothConstant;
import com.renbevex.bluetooth.services.BluetoothLeService;
import com.renbevex.bluetooth.util.CRCUtil;

import java.util.Arrays;
import java.util.UUID;

/**
 * 写入命令
 *
 */
public class WriteTask extends AsyncTask<String, Void, String> {
    /*
     00: 成功
     02: 获取蓝牙服务或特征失败
     03：写入蓝牙命令失败
     */
    private final String TAG = WriteTask.class.getSimpleName();
    /**
     * Each constructor sets only one of callback and listener, so the other stays null and
     * onPostExecute skips it.
     */
    private AbstractHexCallback callback;
    private IHexListener listener;
    /**
     * Delay in milliseconds applied once, just before the first write.
     */
    private long sleepTime = 0;
    public WriteTask(AbstractHexCallback callback, long sleepTime){
        this.callback = callback;
        this.sleepTime = sleepTime;
    }


    public WriteTask(IHexListener listener, long sleepTime){
        this.listener = listener;
        this.sleepTime = sleepTime;
    }


    @Override
    protected void onPreExecute(){}

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected String doInBackground(String... params) {
        BluetoothGattService service;
        // Only the first parameter is used, so execute must be given at least one string.
        String command = params[0];
        //get notify characteristic
        service = BluetoothLeService.getInstance().getService(HexBluetoothConstant.UUID_SERVICE);
        // Lookup is tried up to three times, sleeping 1000 ms and then 1500 ms, so a missing
        // service costs about 2.5 seconds before "02" is returned.
        if (service == null){
            SystemClock.sleep(1000);
            service = BluetoothLeService.getInstance().getService(HexBluetoothConstant.UUID_SERVICE);
            if (service == null) {
                SystemClock.sleep(1500);
                service = BluetoothLeService.getInstance().getService(HexBluetoothConstant.UUID_SERVICE);
            }
            if (service == null){
                return "02";
            }
        }
        BluetoothGattCharacteristic characteristic = BluetoothLeService.getInstance().
                getCharacteristic(service, UUID.fromString(HexBluetoothConstant.METER_NOTIFY_CHARACTERISTIC));
        if (characteristic == null){
            SystemClock.sleep(1000);
            characteristic = BluetoothLeService.getInstance().
                    getCharacteristic(service, UUID.fromString(HexBluetoothConstant.METER_NOTIFY_CHARACTERISTIC));
            if (characteristic == null) {
                SystemClock.sleep(1500);
                characteristic = BluetoothLeService.getInstance().
                        getCharacteristic(service, UUID.fromString(HexBluetoothConstant.METER_NOTIFY_CHARACTERISTIC));
            }
            if (characteristic == null){
                return "02";
            }
        }

        // Notifications are enabled before any write, so the device's answer to the command can
        // arrive on the notify characteristic.
        BluetoothLeService.getInstance().setCharacteristicNotification(characteristic, true);
        //get write characteristic
        service = BluetoothLeService.getInstance().getService(HexBluetoothConstant.UUID_SERVICE);
        // The second lookup of the same service retries only once, after 1000 ms.
        if (service == null){
            SystemClock.sleep(1000);
            service = BluetoothLeService.getInstance().getService(HexBluetoothConstant.UUID_SERVICE);
            if (service == null){
                return "02";
            }
        }
        characteristic = BluetoothLeService.getInstance().
                getCharacteristic(service, UUID.fromString(HexBluetoothConstant.METER_WRITE_CHARACTERISTIC));
        if (characteristic == null){
            SystemClock.sleep(1000);
            characteristic = BluetoothLeService.getInstance().
                    getCharacteristic(service, UUID.fromString(HexBluetoothConstant.METER_WRITE_CHARACTERISTIC));
            if (characteristic == null){
                return "02";
            }
        }

        // Spaces are removed before conversion, so "01 02" becomes "0102". A command made only of
        // spaces becomes empty and returns "03".
        command = command.replaceAll(" ", "");
        if ("".equals(command)) {
            return "03";
        } else {
            //send start, in chunks of 340 hex characters
            int position = 0;
            SystemClock.sleep(sleepTime);
            // Each full chunk is 340 hex characters, or 170 bytes. Because position stays 0, each
            // chunk is cut from the front of what remains. An 800-character command sends 340,
            // then 340, then a final 120. A command of exactly 340 characters skips the loop and
            // goes in one final write.
            while (command.length() > 340) {
                String temp = command.substring(position, position + 340);
                characteristic.setValue(CRCUtil.hexStringToByte(temp));
                Log.i("Debug", "Command -->"+ Arrays.toString(CRCUtil.hexStringToByte(temp)));
                boolean status = BluetoothLeService.getInstance().writeCharacteristic(characteristic);
                // A failed write returns at once, and any chunks already written stay sent.
                if (!status) {
                    Log.e(TAG, "write Command Error");
                    return "03";
                }
                command = command.substring(position + 340);
                //send next should wait a moment
                SystemClock.sleep(150);

            }
            Log.i("Debug", "Command last -->"+ Arrays.toString(CRCUtil.hexStringToByte(command)));
            characteristic.setValue(CRCUtil.hexStringToByte(command));
            boolean status = BluetoothLeService.getInstance().writeCharacteristic(characteristic);
            if (!status) {
                Log.e(TAG, "write Command Error");
                return "03";
            }else{
                Log.i("Debug", "Command send finish,wait answer");
            }
        }

        return "00";
    }


    /**
     * "02" maps to error 10001, "03" to error 20005, and "00" is passed to onSendResult.
     * doInBackground returns no other value.
     */
    @Override
    protected void onPostExecute(String result){
        if (callback != null){
            if ("02".equals(result)){
                callback.onError(10001);
            }else if ("03".equals(result)){
                callback.onError(20005);
            }else if("00".equals(result)){
                callback.onSendResult(result);
            }
        }

        if (listener != null){
            if ("02".equals(result)){
                listener.onError(10001);
            }else if ("03".equals(result)){
                listener.onError(20005);
            }else if("00".equals(result)){
                listener.onSendResult(result);
            }
        }
    }
}
