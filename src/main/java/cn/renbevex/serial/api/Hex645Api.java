package cn.renbevex.serial.api;

import cn.renbevex.serial.ParaConfig;

/**
 * Meter API built by ParaConfig.Builder. One instance is kept; each getInstance hands it the
 * given config, and initPara picks the chain and server from config.protocol.
 */
public class Hex645Api extends IBaseApiII {
    private static Hex645Api instance;

    public static synchronized Hex645Api getInstance(ParaConfig paraConfig) {
        if (instance == null) {
            instance = new Hex645Api();
        }
        instance.config = paraConfig;
        return instance;
    }
}
