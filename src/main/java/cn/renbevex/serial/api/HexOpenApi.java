package cn.renbevex.serial.api;

import cn.renbevex.serial.ParaConfig;

/**
 * Meter API built by ParaConfig.Builder. One instance is kept; each getInstance hands it the
 * given config, and initPara picks the chain and server from config.protocol.
 */
public class HexOpenApi extends IBaseApiII {
    private static HexOpenApi instance;

    public static synchronized HexOpenApi getInstance(ParaConfig paraConfig) {
        if (instance == null) {
            instance = new HexOpenApi();
        }
        instance.config = paraConfig;
        return instance;
    }
}
