/*
 * Initializes BackManager and registers its nested BackListener, catching any Throwable so a
 * failure becomes a logged warning instead of aborting startup. Shutdown only logs; BackManager is
 * not stopped here.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.teleport.core.BackManager;

/**
 * Subsystem wrapper for Back command system.
 */
public final class BackSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    /**
     * Assigned only after BackManager.init returns; stays null if that call throws.
     */
    private BackManager.BackListener listener;
    
    public BackSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public void init() {
        try {
            com.cyvivik.core.teleport.core.BackManager.init();
            listener = new com.cyvivik.core.teleport.core.BackManager.BackListener();
            ctx.getListenerRegistry().register(listener);
            LogUtil.info("Initialized Back subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize Back: " + t.getMessage());
        }
    }
    
    @Override
    public void shutdown() {
        LogUtil.info("Shutdown Back subsystem");
    }
    
    @Override
    public String getName() {
        return "Back";
    }
}
