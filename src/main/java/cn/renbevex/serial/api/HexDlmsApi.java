package cn.renbevex.serial.api;

import cn.renbevex.serial.ParaConfig;

/**
 * Meter API built by ParaConfig.Builder. One instance is kept; each getInstance hands it the
 * given config, and initPara picks the chain and server from config.protocol.
 */
public class HexDlmsApi extends IBaseApiII {
    private static HexDlmsApi instance;

    public static synchronized HexDlmsApi getInstance(ParaConfig paraConfig) {
        if (instance == null) {
            instance = new HexDlmsApi();
        }
        instance.config = paraConfig;
        return instance;
    }
}
