package cn.renbevex.serial.model;

/**
 * One request and its answer: the data to write, what went out, what came back and the result.
 */
public class TranXADRAssist {
    public boolean aResult;
    public String errMsg;
    public String value;
    public String writeData;
    public String originalWriteData;
    public String processWriteData;
    public String recStrData;
    public String expectValue;
    public byte[] recBytes;
}
