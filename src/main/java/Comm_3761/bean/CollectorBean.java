/*
 * Public-field collector record: a number, a master flag and a nested list of collector numbers
 * that starts null.
 */
package Comm_3761.bean;

import java.io.Serializable;
import java.util.List;

public class CollectorBean implements Serializable {

    public String cno;
    public boolean master;

    public List<CollectorList> collectorList;

    public static class CollectorList implements Serializable {
        public String cno;
    }
}
