/*
 * Starts DataMaintenanceManager with the plugin and stops it through its singleton at shutdown.
 * Both phases catch any Throwable: a failed init logs a warning and a failed shutdown is ignored,
 * so this subsystem never aborts the surrounding lifecycle.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Subsystem wrapper for Data Maintenance utilities.
 */
public final class DataMaintenanceSubsystem implements CoreSubsystem {
    private final BootstrapContext ctx;
    
    public DataMaintenanceSubsystem(BootstrapContext ctx) {
        this.ctx = ctx;
    }
    
    @Override
    public void init() {
        try {
            com.cyvivik.core.data.DataMaintenanceManager.init(ctx.getPlugin());
            LogUtil.info("Initialized DataMaintenance subsystem");
        } catch (Throwable t) {
            LogUtil.warn("[Subsystem] Failed to initialize DataMaintenance: " + t.getMessage());
        }
    }
    
    @Override
    public void shutdown() {
        try {
            // A null instance skips the shutdown call, and the completion message is logged either
            // way.
            if (com.cyvivik.core.data.DataMaintenanceManager.getInstance() != null) {
                com.cyvivik.core.data.DataMaintenanceManager.getInstance().shutdown();
            }
        } catch (Throwable ignored) {}
        LogUtil.info("Shutdown DataMaintenance subsystem");
    }
    
    @Override
    public String getName() {
        return "DataMaintenance";
    }
}
