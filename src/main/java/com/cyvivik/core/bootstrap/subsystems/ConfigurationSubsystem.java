/*
 * Starts the central ConfigManager and copies six data files into the plugin folder from bundled
 * resources, each only when it is absent there and present in the jar. On shutdown ConfigManager
 * is saved before it is shut down, so pending changes are written while the manager is still live.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Subsystem wrapper for Configuration system.
 */
public final class ConfigurationSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    
    public ConfigurationSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public void init() {
        // Initialize central config manager
        com.cyvivik.core.config.ConfigManager.init(ctx.getPlugin());
        
        // Save default resource files if they don't exist
        ctx.saveDefaultResource("playerdata.yml");
        // Nested paths such as data/auction/listings.yml rely on Bukkit's saveResource creating
        // parent folders; an existing file is never overwritten.
        ctx.saveDefaultResource("data/treasury.yml");
        ctx.saveDefaultResource("data/auction/listings.yml");
        ctx.saveDefaultResource("data/shops/shops.yml");
        ctx.saveDefaultResource("data/claims/claims.yml");
        ctx.saveDefaultResource("daily_rewards.yml");
        
        LogUtil.info("Initialized Configuration subsystem");
    }
    
    @Override
    public void shutdown() {
        com.cyvivik.core.config.ConfigManager.save();
        com.cyvivik.core.config.ConfigManager.shutdown();
        LogUtil.info("Shutdown Configuration subsystem");
    }
    
    @Override
    public String getName() {
        return "Configuration";
    }
}
