/*
 * Result callback; GetDataForPara uses only its String succeed and failed methods.
 */
package Comm_3761;

import java.util.List;

public interface ICallbackres {
    void succeed(String res);

    void succeed(List list);

    void failed(String err);

    void succeed(byte[] res, DataParametersBean_3761 parametersBean);

    void succeed(Object res);
}
