/*
 * Callback for raw reply bytes, paired with either parameter type, or an error text.
 */
package Comm_3761;

public interface ICallbackBytaData {
    void succeed(byte[] res, ConnPara connPara);

    void succeed(byte[] res, DataParametersBean_3761 parametersBean);

    void failed(String err);
}
