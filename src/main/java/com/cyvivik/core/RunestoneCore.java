package com.cyvivik.core;

import com.cyvivik.core.bootstrap.CoreBootstrap;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.vault.VaultRegistration;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin entry point for RunestoneCore.
 * Handles lifecycle wiring only; domain logic lives in bootstrap and subsystems.
 */
public final class RunestoneCore extends JavaPlugin {

    /**
     * This is set on enable and cleared on disable, so it is null both before startup and after
     * shutdown.
     */
    private static RunestoneCore instance;

    /**
     * Called when the plugin is enabled.
     * Initializes bootstrap subsystems and Vault integration.
     */
    @Override
    public void onEnable() {
        // The instance is assigned before bootstrap runs so that subsystems calling getInstance
        // during init see a non-null plugin.
        instance = this;

        // Initialize core systems using bootstrap composition root
        CoreBootstrap.init(this);

        // Register Vault provider
        VaultRegistration.register(this);

        LogUtil.info(
                "[RunestoneCore] Enabled subsystems: "
                        + "Moderation, Cooldowns, Auction, Shops, WorldRules, Vault, Scoreboard, Messaging"
        );
    }

    /**
     * Called when the plugin is disabled.
     * Performs shutdown for all subsystems.
     */
    @Override
    public void onDisable() {
        CoreBootstrap.shutdown();

        LogUtil.info("[RunestoneCore] Saved and shutdown subsystems.");
        // The instance is cleared only after shutdown, so subsystems can still reach the plugin
        // while they save.
        instance = null;
    }

    /**
     * Returns the active RunestoneCore plugin instance.
     *
     * @return plugin instance, or {@code null} if not initialized
     */
    public static RunestoneCore getInstance() {
        return instance;
    }
}
