/*
 * Serializable description of one home-screen entry: a numeric or text title, an image id, a Class
 * reference and flags. The mode flags isFactory, isMasterMode, isPowerMode and isFriendMode are
 * fixed by the constructor and have only getters. The state flags isMaster, isFactoryOpen,
 * isPowerOn and isFriend start false and change only through setters.
 */
package Comm_3761.bean;

import java.io.Serializable;

/**
 * 首页显示的内容
 */
public class HomeItem implements Serializable {

    private int ImgId;
    private Class<?> cls;
    /**
     * No constructor sets this text title, so getTitle returns null until setTitle is called;
     * constructors fill titleInt instead.
     */
    private String title;
    private int titleInt;
    private boolean isMaster = false;
    private boolean isMasterMode; //是否是主机模式才显示
    private boolean isFactory; //是否是工厂模式才显示
    private boolean isFactoryOpen = false;
    private boolean isPowerMode;
    private boolean isFriendMode;
    private boolean isPowerOn = false;
    private boolean isFriend = false;
    private boolean isRead; //是否读取权限
    private boolean isWrite; //是否写权限

    /**
     * Constructors taking two booleans read them as isFactory then isMasterMode. Those taking
     * three read isFactory, isPowerMode and isFriendMode, so the number of booleans decides which
     * mode flags a call sets, and the rest stay false. cls stays null when no Class argument is
     * given.
     */
    public HomeItem(int title, boolean isFactory, boolean isMasterMode, int ImgId) {
        this.titleInt = title;
        this.isFactory = isFactory;
        this.ImgId = ImgId;
        this.isMasterMode = isMasterMode;
    }

    public HomeItem(int title, boolean isFactory, boolean isMasterMode, int ImgId, Class<?> cls) {
        this.titleInt = title;
        this.isFactory = isFactory;
        this.ImgId = ImgId;
        this.isMasterMode = isMasterMode;
        this.cls = cls;
    }

    /**
     * The only constructor that sets isRead and isWrite; all others leave both false until setRead
     * or setWrite.
     */
    public HomeItem(int title, boolean isFactory, boolean isMasterMode, int ImgId, Class<?> cls, boolean isRead,boolean isWrite) {
        this.titleInt = title;
        this.isFactory = isFactory;
        this.ImgId = ImgId;
        this.isMasterMode = isMasterMode;
        this.cls = cls;
        this.isRead = isRead;
        this.isWrite = isWrite;
    }

    public HomeItem(int title, boolean isFactory, boolean isPowerMode, boolean isFriendMode, int ImgId, Class<?> cls) {
        this.titleInt = title;
        this.isFactory = isFactory;
        this.ImgId = ImgId;
        this.isPowerMode = isPowerMode;
        this.isFriendMode = isFriendMode;
        this.cls = cls;
    }

    public HomeItem(int title, boolean isFactory, boolean isPowerMode, boolean isFriendMode, int ImgId) {
        this.titleInt = title;
        this.isFactory = isFactory;
        this.ImgId = ImgId;
        this.isPowerMode = isPowerMode;
        this.isFriendMode = isFriendMode;
    }


    public boolean isFriendMode() {
        return isFriendMode;
    }

    public boolean isPowerMode() {
        return isPowerMode;
    }

    public boolean isMasterMode() {
        return isMasterMode;
    }

    public boolean isFactory() {
        return isFactory;
    }

    public void setImgId(int imgId) {
        ImgId = imgId;
    }

    public int getImgId() {
        return ImgId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }


    public void setFactoryOpen(boolean factoryOpen) {
        isFactoryOpen = factoryOpen;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public boolean isFactoryOpen() {
        return isFactoryOpen;
    }

    public void setTitleInt(int titleInt) {
        this.titleInt = titleInt;
    }

    public int getTitleInt() {
        return titleInt;
    }

    public void setPowerOn(boolean powerOn) {
        isPowerOn = powerOn;
    }

    public boolean isPowerOn() {
        return isPowerOn;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setCls(Class<?> cls) {
        this.cls = cls;
    }

    public Class<?> getCls() {
        return cls;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isWrite() {
        return isWrite;
    }

    public void setWrite(boolean write) {
        isWrite = write;
    }
}
