package com.renbevex.bluetooth;

import cn.renbevex.serial.IHexListener;

/**
 * WriteTask 的回调：既是 IHexListener（可加入、移除监听），也是 HexCallback。
 */
public abstract class AbstractHexCallback extends IHexListener implements HexCallback {
}
