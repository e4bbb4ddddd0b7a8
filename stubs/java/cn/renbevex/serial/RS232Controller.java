// Stand-in for the handheld's RS232 power switch (a vendor device driver); it only keeps the
// power state it was last set to.
package cn.renbevex.serial;

public class RS232Controller {

    private static final RS232Controller INSTANCE = new RS232Controller();
    private volatile boolean powered;

    public static RS232Controller getInstance() {
        return INSTANCE;
    }

    public void Rs232_PowerOn() {
        powered = true;
    }

    public void Rs232_PowerOff() {
        powered = false;
    }

    public boolean isPowered() {
        return powered;
    }
}
