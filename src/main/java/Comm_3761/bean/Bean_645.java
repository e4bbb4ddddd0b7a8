/*
 * Serializable holder of six strings: meter number, data identification, control code, scale,
 * value and item. Each has a plain getter and setter that neither checks nor converts, and fields
 * never set read as null.
 */
package Comm_3761.bean;

import java.io.Serializable;

public class Bean_645 implements Serializable {
    private String meterNo;
    private String dataIdentification;
    private String controlCode;
    private String scale;
    private String value;
    private String item;

    /**
     * value is returned exactly as stored; scale is kept separately and never applied to it here.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getControlCode() {
        return controlCode;
    }

    public void setControlCode(String controlCode) {
        this.controlCode = controlCode;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getMeterNo() {
        return meterNo;
    }

    public void setMeterNo(String meterNo) {
        this.meterNo = meterNo;
    }

    public String getDataIdentification() {
        return dataIdentification;
    }

    public void setDataIdentification(String dataIdentification) {
        this.dataIdentification = dataIdentification;
    }
}
