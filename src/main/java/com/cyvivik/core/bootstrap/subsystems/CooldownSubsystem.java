/*
 * Enables cooldown tracking when cooldowns.enabled is true, which is the default. CooldownManager
 * is initialized with the plugin, its listener is registered, and CooldownConfig's summary and
 * validation result are logged. Shutdown always calls CooldownManager.shutdown, whether or not
 * init ran.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.cooldown.CooldownConfig;
import com.cyvivik.core.cooldown.CooldownManager;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Subsystem wrapper for Cooldown system.
 */
public final class CooldownSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    
    public CooldownSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public void init() {
        if (!CoreConfig.getBoolean("cooldowns.enabled", true)) {
            LogUtil.info("Cooldowns disabled; skipping registration");
            return;
        }
        // No try/catch surrounds this, so an exception from init or listener registration
        // propagates out of init.
        CooldownManager.init(ctx.getPlugin());
        ctx.getListenerRegistry().register(new com.cyvivik.core.cooldown.CooldownListener());
        
        // Log cooldown config summary + validation
        if (CooldownConfig.isEnabled()) {
            // The summary depends on CooldownConfig's own enabled state, which is separate from
            // the cooldowns.enabled gate above.
            LogUtil.info("Loaded CooldownConfig: " + CooldownConfig.getConfigurationSummary());
        }
        // A failed validation is only a warning; init carries on and logs success.
        if (!CooldownConfig.isConfigurationValid()) {
            LogUtil.warn("CooldownConfig validation failed - using defaults");
        }
        
        LogUtil.info("Initialized Cooldowns subsystem");
    }
    
    @Override
    public void shutdown() {
        com.cyvivik.core.cooldown.CooldownManager.shutdown();
        LogUtil.info("Shutdown Cooldowns subsystem");
    }
    
    @Override
    public String getName() {
        return "Cooldowns";
    }
}
