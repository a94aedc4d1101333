/*
 * Reloads daily reward settings through the DailyRewardsManager singleton at startup, takes no
 * bootstrap context, and only logs at shutdown.
 */
package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.lifecycle.CoreSubsystem;
import com.cyvivik.core.logging.LogUtil;

/**
 * Subsystem wrapper for Daily Rewards system.
 */
public final class DailyRewardsSubsystem implements CoreSubsystem {
    
    @Override
    public void init() {
        // Nothing catches errors here, so an exception from getInstance or the reload propagates.
        com.cyvivik.core.dailyrewards.DailyRewardsManager.getInstance().reloadFromConfig();
        LogUtil.info("Initialized DailyRewards subsystem");
    }
    
    @Override
    public void shutdown() {
        LogUtil.info("Shutdown DailyRewards subsystem");
    }
    
    @Override
    public String getName() {
        return "DailyRewards";
    }
}
