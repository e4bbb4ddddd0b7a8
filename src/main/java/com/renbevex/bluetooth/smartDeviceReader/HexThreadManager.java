/*
 * Process-wide singleton handing out two shared executors: a cached pool for one-off background
 * work and a one-thread scheduled pool for delayed or repeating tasks. Both use one factory, so
 * every thread is named hex-bluetooth and is a daemon.
 */
package com.renbevex.bluetooth.smartDeviceReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * 蓝牙模块的线程池
 */
public class HexThreadManager {
    private static HexThreadManager instance;
    //后台线程，不阻止进程退出
    private final ThreadFactory factory = r -> {
        Thread thread = new Thread(r, "hex-bluetooth");
        thread.setDaemon(true);
        return thread;
    };
    private final ExecutorService executor = Executors.newCachedThreadPool(factory);
    /**
     * One thread, so scheduled tasks run one at a time and a long task delays those due after it.
     */
    private final ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1, factory);

    public static synchronized HexThreadManager getInstance() {
        if (instance == null) {
            instance = new HexThreadManager();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public ScheduledExecutorService getScheduledThreadPool() {
        return scheduledThreadPool;
    }
}
