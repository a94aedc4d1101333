/*
 * Initializes HomeManager with the plugin and registers the warmup move listener nested in
 * HomeCommands. Failures are logged as warnings, and shutdown calls HomeManager.shutdown with any
 * error swallowed.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.teleport.home.HomeManager;

/**
 * Wraps home manager initialization into a subsystem.
 */
public final class HomeSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;

    public HomeSubsystem(BootstrapContext ctx) { this.ctx = ctx; }

    @Override
    public void init() {
        try {
            HomeManager.init(ctx.getPlugin());
            // Registered only after HomeManager.init returns normally, since an exception there
            // jumps straight to the warning.
            ctx.getListenerRegistry().register(new com.cyvivik.core.teleport.home.HomeCommands.WarmupMoveListener());
            LogUtil.info("Initialized Home subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize Home: " + t.getMessage());
        }
    }

    @Override
    public void shutdown() {
        try { HomeManager.shutdown(); } catch (Throwable ignored) {}
        LogUtil.info("Shutdown Home subsystem");
    }

    @Override
    public String getName() { return "Home"; }
}
