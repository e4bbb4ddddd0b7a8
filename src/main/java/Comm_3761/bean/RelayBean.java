/*
 * Serializable holder of three strings (meter mode, operate reason and status) with plain getters
 * and setters that check nothing; unset fields read as null.
 */
package Comm_3761.bean;

import java.io.Serializable;

public class RelayBean implements Serializable {
    private String meterMode;
    private String operateReason;
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMeterMode() {
        return meterMode;
    }

    public void setMeterMode(String meterMode) {
        this.meterMode = meterMode;
    }

    public String getOperateReason() {
        return operateReason;
    }

    public void setOperateReason(String operateReason) {
        this.operateReason = operateReason;
    }

}
