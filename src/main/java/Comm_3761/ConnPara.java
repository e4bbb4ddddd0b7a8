package Comm_3761;

import java.io.Serializable;

/**
 * Connection context handed back with raw reply bytes (BackMessageBean, ICallbackBytaData).
 */
public class ConnPara implements Serializable {
}
