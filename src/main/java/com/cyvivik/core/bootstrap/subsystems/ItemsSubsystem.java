/*
 * Builds the runestone item manager with the plugin and the shared listener registry, then sets up
 * village crafting. The village craft listener is registered only when village crafting reports
 * itself enabled. Both managers are kept in fields so shutdown can reach them, and any init
 * failure is logged as a warning.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.items.RunestoneItemManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.villagecraft.VillageCraftListener;
import com.cyvivik.core.villagecraft.VillageCraftManager;

/**
 * Wraps item initialization into a subsystem.
 */
public final class ItemsSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    private RunestoneItemManager itemsManager;
    private VillageCraftManager villageCraft;

    public ItemsSubsystem(BootstrapContext ctx) { this.ctx = ctx; }

    @Override
    public void init() {
        try {
            itemsManager = new RunestoneItemManager(ctx.getPlugin(), ctx.getListenerRegistry());
            itemsManager.init();
            // Village crafting checks the village requirements of the items loaded above.
            villageCraft = new VillageCraftManager(ctx.getPlugin());
            villageCraft.init();
            // If the item manager throws, the village craft manager is never created and its field
            // stays null, which the null check in shutdown accounts for.
            if (villageCraft.isEnabled()) ctx.getListenerRegistry().register(new VillageCraftListener());
            LogUtil.info("Initialized Items subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize Items: " + t.getMessage());
        }
    }

    @Override
    public void shutdown() {
        try { if (itemsManager != null) itemsManager.shutdown(); } catch (Throwable ignored) {}
        if (villageCraft != null) villageCraft.shutdown();
        LogUtil.info("Shutdown Items subsystem");
    }

    @Override
    public String getName() { return "Items"; }
}
