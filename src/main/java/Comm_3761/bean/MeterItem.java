/*
 * Serializable list entry for one meter: a meter number, selection and edit-mode flags, and
 * optional type, baud, port and pn strings.
 */
package Comm_3761.bean;

import java.io.Serializable;

public class MeterItem implements Serializable {
    /**
     * Both flags default to false; constructors that omit isEditModel rely on that default.
     */
    private boolean isSelect = false;
    private String meterNo;
    private boolean isEditModel = false;
    private String meterType;
    /**
     * Baud rate is kept as text; nothing here parses or checks it.
     */
    private String baud;
    private String port;
    private String pn;

    public String getPn() {
        return pn;
    }

    public void setPn(String pn) {
        this.pn = pn;
    }

    public String getMeterType() {
        return meterType;
    }

    public void setMeterType(String meterType) {
        this.meterType = meterType;
    }

    public String getBaud() {
        return baud;
    }

    public void setBaud(String baud) {
        this.baud = baud;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Leaves meterType, baud, port and pn null.
     */
    public MeterItem(boolean isSelect, String meterNo, boolean isEditModel) {
        this.isSelect = isSelect;
        this.meterNo = meterNo;
        this.isEditModel = isEditModel;
    }
    /**
     * Fills every field except pn, which only setPn sets.
     */
    public MeterItem(boolean isSelect, String meterNo, boolean isEditModel,String meterType,String baud,String port) {
        this.isSelect = isSelect;
        this.meterNo = meterNo;
        this.isEditModel = isEditModel;
        this.meterType = meterType;
        this.baud = baud;
        this.port = port;
    }

    /**
     * Leaves isEditModel false and every optional string null.
     */
    public MeterItem(boolean isSelect,String meterNo) {
        this.isSelect = isSelect;
        this.meterNo = meterNo;
    }

    public void setEditModel(boolean isEditModel) {
        this.isEditModel = isEditModel;
    }

    public boolean isEditModel() {
        return isEditModel;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setMeterNo(String meterNo) {
        this.meterNo = meterNo;
    }

    public String getMeterNo() {
        return meterNo;
    }
}
