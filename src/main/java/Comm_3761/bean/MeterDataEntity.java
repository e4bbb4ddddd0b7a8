/*
 * Serializable readings for one meter: a meter number, an int status and four ReadEntity lists
 * named Ins, PreFreeze, PostFreeze and data.
 */
package Comm_3761.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MeterDataEntity implements Serializable {
    private String MeterNumber;
    private int status;

    public String getMeterNumber() {
        return MeterNumber;
    }

    public void setMeterNumber(String meterNumber) {
        MeterNumber = meterNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private List<ReadEntity> Ins;
    private List<ReadEntity> PreFreeze;
    private List<ReadEntity> PostFreeze;

    /**
     * This is the only constructor. It and the data field initializer leave all four lists empty
     * but non-null, so callers can add to them at once.
     */
    public MeterDataEntity() {
        Ins = new ArrayList<>();
        PreFreeze = new ArrayList<>();
        PostFreeze = new ArrayList<>();
    }

    public List<ReadEntity> getData() {
        return data;
    }

    public void setData(List<ReadEntity> data) {
        this.data = data;
    }

    private List<ReadEntity> data = new ArrayList<>();

    public List<ReadEntity> getIns() {
        return Ins;
    }

    /**
     * Setters store the given list itself, so later changes by the caller show here, and a null
     * argument makes the matching getter return null.
     */
    public void setIns(List<ReadEntity> Ins) {
        this.Ins = Ins;
    }

    public List<ReadEntity> getPreFreeze() {
        return PreFreeze;
    }

    public void setPreFreeze(List<ReadEntity> PreFreeze) {
        this.PreFreeze = PreFreeze;
    }

    public List<ReadEntity> getPostFreeze() {
        return PostFreeze;
    }

    public void setPostFreeze(List<ReadEntity> PostFreeze) {
        this.PostFreeze = PostFreeze;
    }


}
