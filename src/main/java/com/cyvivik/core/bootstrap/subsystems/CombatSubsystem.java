/*
 * Implements the core subsystem contract for combat. Init prepares the file and the configuration
 * before any listener is registered through the bootstrap context's registry, and shutdown only
 * logs.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.attributes.CombatLevelScalingListener;
import com.cyvivik.core.combat.config.CombatConfig;
import com.cyvivik.core.combat.listener.CombatDamageListener;
import com.cyvivik.core.combat.listener.CombatXpListener;
import com.cyvivik.core.combat.listener.MobAttributeApplier;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Sets up combat: writes combat.yml, loads its config, then registers the XP, damage, mob
 * attribute and level scaling listeners.
 */
public final class CombatSubsystem implements CoreSubsystem {

    private final BootstrapContext ctx;

    public CombatSubsystem(BootstrapContext ctx) { this.ctx = ctx; }

    @Override public String getName() { return "Combat"; }

    @Override
    public void init() {
        try {
            var plugin = this.ctx.getPlugin();
            var outFile = new java.io.File(plugin.getDataFolder(), "combat.yml");
            // Copies the bundled default only when no file exists and the jar carries one; passing
            // false to saveResource means an existing file is never overwritten.
            if (!outFile.exists() && plugin.getResource("combat.yml") != null) {
                plugin.saveResource("combat.yml", false);
                LogUtil.info("<green>Created default combat.yml from resources</green>");
            }
        } catch (Throwable ignored) {}
        // Configuration is loaded before the listeners are registered, so they read loaded values
        // from their first event.
        CombatConfig.reloadConfiguration();
        this.ctx.getListenerRegistry().register(new CombatXpListener());
        this.ctx.getListenerRegistry().register(new CombatDamageListener());
        this.ctx.getListenerRegistry().register(new MobAttributeApplier());
        this.ctx.getListenerRegistry().register(new CombatLevelScalingListener());
        LogUtil.info("Initialized Combat subsystem");
    }

    @Override public void shutdown() { LogUtil.info("Shutdown Combat subsystem"); }
}
