/*
 * Serializable name-value pair; both public strings start null.
 */
package Comm_3761.bean;

import java.io.Serializable;

public class FreezeBean implements Serializable {
    public String itemName;
    public String value;

}
