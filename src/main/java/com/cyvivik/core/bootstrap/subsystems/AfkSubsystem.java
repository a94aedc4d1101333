/*
 * Starts AFK detection by initializing the AfkManager singleton with the plugin and registering an
 * AfkListener, then stops it at shutdown through that same singleton if it exists. Both phases
 * catch every Throwable and only log, so a failure here never aborts the startup or teardown of
 * other subsystems.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.performance.afk.AfkListener;
import com.cyvivik.core.performance.afk.AfkManager;

/**
 * Subsystem wrapper for AFK detection.
 */
public final class AfkSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    /**
     * Assigned during init before registration; stays null if AfkManager.init throws first.
     */
    private AfkListener listener;
    
    public AfkSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public void init() {
        try {
            AfkManager.init(ctx.getPlugin());
            listener = new AfkListener();
            ctx.getListenerRegistry().register(listener);
            LogUtil.info("Initialized AFK subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize AFK: " + t.getMessage());
        }
    }
    
    @Override
    public void shutdown() {
        try {
            if (AfkManager.getInstance() != null) {
                AfkManager.getInstance().shutdown();
            }
        } catch (Throwable ignored) {}
        LogUtil.info("Shutdown AFK subsystem");
    }
    
    @Override
    public String getName() {
        return "AFK";
    }
}
