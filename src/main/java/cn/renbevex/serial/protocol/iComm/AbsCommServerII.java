package cn.renbevex.serial.protocol.iComm;

import cn.renbevex.serial.HexStringUtil;
import cn.renbevex.serial.IHexListener;
import cn.renbevex.serial.model.HXFramePara;
import cn.renbevex.serial.model.TranXADRAssist;

/**
 * Protocol server: builds a protocol's frames and runs them over a chain.
 */
public abstract class AbsCommServerII {
    protected IHexListener listener;

    public void setListener(IHexListener listener) {
        this.listener = listener;
    }

    /**
     * Sends assist.processWriteData and reads one reply frame into recStrData; aResult says
     * whether anything came.
     */
    public TranXADRAssist sendUpgrade(HXFramePara framePara, AbsCommActionII iComm, TranXADRAssist assist) {
        iComm.sendByt(HexStringUtil.hexToByte(assist.processWriteData));
        byte[] rec = iComm.receiveByt(0, framePara.dataFrameWaitTime);
        assist.recStrData = HexStringUtil.bytesToHexString(rec);
        assist.aResult = rec != null && rec.length > 0;
        if (!assist.aResult) {
            assist.errMsg = "接收数据超时";
            if (listener != null) {
                listener.onFailure(assist.errMsg);
            }
        }
        return assist;
    }

    /** Ends the protocol session, if the protocol has one. */
    public abstract void discFrame(HXFramePara framePara, AbsCommActionII iComm);
}
