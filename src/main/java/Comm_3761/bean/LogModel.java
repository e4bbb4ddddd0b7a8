/*
 * Record of one logged operation: its date, user name and operation type, set together by the
 * constructor, each replaceable by a setter.
 */
package Comm_3761.bean;

import java.util.Date;

public class LogModel {
    private Date date;
    private String userName;
    private String OptType;

    /**
     * The Date is kept by reference, not copied.
     */
    public LogModel(Date date, String userName, String optType) {
        this.date = date;
        this.userName = userName;
        OptType = optType;
    }

    public void setDate(Date date){
        this.date = date;
    }
    public Date getDate(){
        return this.date;
    }

    public void setOptType(String OptType){
        this.OptType= OptType;
    }
    public String  getOptType(){
        return this.OptType;
    }

    public void setUserName(String userName){
        this.userName = userName;
    }
    public String  getUserName(){
        return this.userName;
    }
}
