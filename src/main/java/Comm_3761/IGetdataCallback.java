/*
 * Callback receiving a list of strings on success; it has no failure path.
 */
package Comm_3761;

import java.util.List;

public interface IGetdataCallback {
    void succeed(List<String> list);
}
