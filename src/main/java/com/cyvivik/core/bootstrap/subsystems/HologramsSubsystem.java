/*
 * Initializes HologramManager with the plugin and registers a HologramListener, logging any
 * failure as a warning. Shutdown forwards to the manager's instance only when one exists.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.holograms.HologramListener;
import com.cyvivik.core.holograms.HologramManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

public final class HologramsSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    public HologramsSubsystem(BootstrapContext ctx) { this.ctx = ctx; }

    @Override
    public void init() {
        try {
            HologramManager.init(ctx.getPlugin());
            ctx.getListenerRegistry().register(new HologramListener());
            LogUtil.info("Initialized Holograms subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize Holograms: " + t.getMessage());
        }
    }

    @Override
    public void shutdown() {
        // The null check skips shutdown when there is no instance, and errors from shutdown are
        // swallowed so the shutdown message is still logged.
        try { if (HologramManager.getInstance() != null) HologramManager.getInstance().shutdown(); } catch (Throwable ignored) {}
        LogUtil.info("Shutdown Holograms subsystem");
    }

    @Override
    public String getName() { return "Holograms"; }
}
