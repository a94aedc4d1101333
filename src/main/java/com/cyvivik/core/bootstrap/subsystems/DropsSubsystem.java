/*
 * Makes sure a default droptables.yml exists in the plugin data folder, then builds and
 * initializes a DropTableManager. It registers a DropListener only when that manager reports
 * itself enabled. Any failure during init is logged as a warning rather than propagated, and
 * shutdown forwards to the manager when one was created.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.drops.DropListener;
import com.cyvivik.core.drops.DropTableManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;

/**
 * Wraps drop-tables initialization (existing manager/listener) into a subsystem.
 */
public final class DropsSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    private DropTableManager dropManager;

    public DropsSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void init() {
        try {
            // Ensure droptables.yml exists in the data folder
            try {
                File dropConfig = new File(ctx.getPlugin().getDataFolder(), "droptables.yml");
                if (!dropConfig.exists()) {
                    // The false flag leaves an existing file untouched, so an edited table file is
                    // kept; a failed copy is swallowed and the manager is still built.
                    ctx.getPlugin().saveResource("droptables.yml", false);
                }
            } catch (Throwable ignored) {}

            dropManager = new DropTableManager(ctx.getPlugin());
            dropManager.init();

            if (dropManager.isEnabled()) {
                // Register the drop listener
                ctx.getListenerRegistry().register(new DropListener());
                LogUtil.info("Initialized DropTables subsystem");
            } else {
                LogUtil.info("Drops disabled (droptables.enabled=false)");
            }
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize Drops: " + t.getMessage());
        }
    }

    @Override
    public void shutdown() {
        // dropManager stays null if init threw before assigning it, hence the check before
        // forwarding shutdown; errors are swallowed so the shutdown message is still logged.
        try { if (dropManager != null) dropManager.shutdown(); } catch (Throwable ignored) {}
        LogUtil.info("Shutdown Drops subsystem");
    }

    @Override
    public String getName() { return "Drops"; }
}
