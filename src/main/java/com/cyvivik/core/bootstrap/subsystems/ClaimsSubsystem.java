/*
 * Brings up land claims only when claims.enabled is true, which defaults to false. It initializes
 * ClaimsManager, registers the protection and selection listeners, and logs how many claims were
 * loaded. Init turns any Throwable into a warning, while shutdown calls ClaimsManager.shutdown
 * even if init was skipped and ignores any error from it.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.claims.ClaimsManager;
import com.cyvivik.core.claims.ClaimsProtectionListener;
import com.cyvivik.core.claims.ClaimsSelectionListener;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Subsystem wrapper for Claims system.
 */
public final class ClaimsSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    private ClaimsProtectionListener protectionListener;
    private ClaimsSelectionListener selectionListener;
    
    public ClaimsSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public void init() {
        try {
            // Read inside the try, so a failing config lookup is also reported as a failed init.
            boolean enabled = CoreConfig.getBoolean("claims.enabled", false);
            if (!enabled) {
                LogUtil.info("Claims disabled; skipping init");
                return;
            }
            
            // Initialize claims manager
            ClaimsManager.init(ctx.getPlugin());
            
            // Register protection and selection listeners
            protectionListener = new ClaimsProtectionListener();
            selectionListener = new ClaimsSelectionListener();
            ctx.getListenerRegistry().register(protectionListener);
            ctx.getListenerRegistry().register(selectionListener);
            
            // Runs after both listeners are registered; if getInstance or totalClaims throws, the
            // listeners stay registered and only the warning is logged.
            int count = ClaimsManager.getInstance().totalClaims();
            LogUtil.info("Initializing subsystem: Claims (enabled=true, loaded " + count + " claims)");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize Claims: " + t.getMessage());
        }
    }
    
    @Override
    public void shutdown() {
        try {
            com.cyvivik.core.claims.ClaimsManager.shutdown();
        } catch (Throwable ignored) {}
        LogUtil.info("Shutdown Claims subsystem");
    }
    
    @Override
    public String getName() {
        return "Claims";
    }
}
