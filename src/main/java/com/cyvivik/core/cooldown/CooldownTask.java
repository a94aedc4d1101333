package com.cyvivik.core.cooldown;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Background cleanup task for the cooldown management system.
 * 
 * This task:
 * - Removes expired cooldown entries to prevent memory leaks
 * - Runs at the interval configured via CooldownConfig
 * - Can be safely cancelled on plugin shutdown
 */
public class CooldownTask extends BukkitRunnable {
    
    /**
     * Handle returned by the scheduler; isRunning and isHealthy depend on it being set in start.
     */
    private BukkitTask taskId;
    private int cleanupCount = 0;
    /**
     * Set at construction so isHealthy does not fail before the first run.
     */
    private long lastCleanupTime = System.currentTimeMillis();
    
    /**
     * Starts the cooldown cleanup task with the configured interval.
     * 
     * @param plugin The plugin instance for task scheduling
     * @return Created and started CooldownTask instance, or null if it was not started
     */
    public static CooldownTask start(RunestoneCore plugin) {
        // Same checks as the manager's reload, so start returns null instead of scheduling when
        // disabled or invalid.
        if (!CooldownConfig.isEnabled()) {
            LogUtil.info("Cooldown system is disabled, CooldownTask not started.");
            return null;
        }

        if (!CooldownConfig.isConfigurationValid()) {
            LogUtil.warn("Cooldown configuration is invalid, CooldownTask not started.");
            return null;
        }
        
        try {
            CooldownTask task = new CooldownTask();
            // Reads the interval from CooldownConfig directly, not the manager's value, so the
            // manager's fallback to 200 ticks does not apply here.
            int intervalTicks = CooldownConfig.getCleanupIntervalTicks();

            // Start timer task: first run after 1 second, then at configured interval
            task.taskId = task.runTaskTimer(plugin,
                20L,                  // 1 second warmup (20 ticks)
                intervalTicks);       // Configurable interval

            // 20 ticks per second: 200 ticks logs as 10.0 seconds.
            LogUtil.info("CooldownTask started with interval: " + intervalTicks + " ticks (" + (intervalTicks / 20.0) + " seconds)");
            return task;

        } catch (Exception e) {
            LogUtil.error("Failed to start CooldownTask: " + e.getMessage(), e);
            return null;
        }
    }
    
    private CooldownTask() {
    }
    
    /**
     * Executes the cleanup task.
     * Removes all expired cooldowns from memory to prevent memory leaks.
     */
    @Override
    public void run() {
        // The timer stays scheduled while disabled; each run just returns until config enables it
        // again.
        if (!CooldownConfig.isEnabled()) {
            return; // Config disabled runtime
        }
        
        long startTime = System.currentTimeMillis();
        int[] statsBefore = CooldownManager.getStatistics();
        
        try {
            // Clean up expired cooldowns
            CooldownManager.cleanupExpiredCooldowns();
            
            cleanupCount++;
            
            // Get statistics after cleanup
            int[] statsAfter = CooldownManager.getStatistics();
            // Includes lazy removals and new sets between the two snapshots, so it can differ from
            // what cleanup removed.
            int cleanedCount = statsBefore[0] - statsAfter[0]; // Total cooldowns before - after
            int expiredCount = statsBefore[2]; // Expired count from before cleanup
            
            lastCleanupTime = System.currentTimeMillis();
            long duration = lastCleanupTime - startTime;
            
            // Log debug information if enabled
            if (CooldownConfig.isDebugMode()) {
                LogUtil.debug(String.format(
                    "CooldownTask #%d completed in %dms - Cleaned: %d, Expired: %d, Total: %d, Players: %d",
                    cleanupCount,
                    duration,
                    cleanedCount,
                    expiredCount,
                    statsAfter[0], // total remaining
                    statsAfter[1]  // total players
                ));
            }
            
            // Log warning if cleanup took too long
            if (duration > 100) { // More than 100 milliseconds
                // Logged on every slow run, no matter the debug setting.
                LogUtil.warning("CooldownTask cleanup took " + duration + "ms - consider increasing cleanup interval");
            }
            
        } catch (Exception e) {
            LogUtil.error("Error in CooldownTask cleanup #" + cleanupCount + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Gets the total number of cleanup cycles performed.
     */
    public int getCleanupCount() {
        return cleanupCount;
    }
    
    /**
     * Gets the timestamp of the last cleanup operation.
     */
    public long getLastCleanupTime() {
        return lastCleanupTime;
    }
    
    /**
     * Checks if this cleanup task is currently running.
     */
    public boolean isRunning() {
        return taskId != null && !taskId.isCancelled();
    }
    
    /**
     * Gets the BukkitTask for this cleanup task (for external monitoring).
     */
    public BukkitTask getBukkitTask() {
        return taskId;
    }
    
    /**
     * Checks if cleanup is on schedule.
     * Returns false if the task is not running or the last cleanup was more than the expected interval * 2 ago.
     */
    public boolean isHealthy() {
        if (!isRunning()) {
            return false;
        }
        
        // At 50 ms per tick, twice the interval is ticks × 100 ms; 200 ticks allows 20 000 ms.
        long maxDelay = CooldownConfig.getCleanupIntervalTicks() * 100L; // 2x interval in ms
        long timeSinceLastCleanup = System.currentTimeMillis() - lastCleanupTime;
        
        return timeSinceLastCleanup <= maxDelay;
    }
    
    @Override
    public void cancel() {
        super.cancel();
        LogUtil.info("CooldownTask cancelled after " + cleanupCount + " cleanup cycles.");
    }
    
    /**
     * Gets current performance statistics.
     * Useful for debugging and monitoring.
     */
    public String getPerformanceStats() {
        // Estimates start time by subtracting cycles × interval × 50 ms from the last run; 10 runs
        // at 200 ticks puts it 100 000 ms before the last cleanup.
        long uptime = System.currentTimeMillis() - (lastCleanupTime - (cleanupCount * CooldownConfig.getCleanupIntervalTicks() * 50L));
        // Named as a time but holds cleanups per second over the estimated uptime.
        double avgCleanupTime = uptime > 0 ? (double) cleanupCount / (uptime / 1000.0) : 0.0;
        
        return String.format(
            "CooldownTask[running=%s, cleanups=%d, avgPerSecond=%.2f, lastCleanup=%dms ago]",
            isRunning(),
            cleanupCount,
            avgCleanupTime,
            System.currentTimeMillis() - lastCleanupTime
        );
    }
}
