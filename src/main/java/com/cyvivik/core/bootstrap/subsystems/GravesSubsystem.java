/*
 * Initializes GravesManager with the plugin and registers a GraveListener. A failure in either
 * step is logged as a warning instead of stopping startup, and shutdown calls
 * GravesManager.shutdown with any error swallowed.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.graves.GraveListener;
import com.cyvivik.core.graves.GravesManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Wraps graves initialization (manager + listener) into a subsystem.
 */
public final class GravesSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    private GraveListener listener;

    public GravesSubsystem(BootstrapContext ctx) { this.ctx = ctx; }

    @Override
    public void init() {
        try {
            // The manager is initialized before the listener is registered, so if its init throws,
            // no listener is registered.
            GravesManager.init(ctx.getPlugin());
            listener = new GraveListener();
            ctx.getListenerRegistry().register(listener);
            LogUtil.info("Initialized Graves subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize Graves: " + t.getMessage());
        }
    }

    @Override
    public void shutdown() {
        try { GravesManager.shutdown(); } catch (Throwable ignored) {}
        LogUtil.info("Shutdown Graves subsystem");
    }

    @Override
    public String getName() { return "Graves"; }
}
