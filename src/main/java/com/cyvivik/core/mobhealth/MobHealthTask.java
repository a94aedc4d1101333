package com.cyvivik.core.mobhealth;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Periodic task that updates mob health displays for all online players
 * at the configured interval and tracks simple timing statistics.
 */
public class MobHealthTask extends BukkitRunnable {
    
    private BukkitTask taskId;
    private final AtomicInteger updateCount = new AtomicInteger(0);
    private long lastUpdateTime = System.currentTimeMillis();
    private long totalUpdateTime = 0;
    
    /**
     * Starts the mob health task with the configured update interval.
     * 
     * @param plugin The RunestoneCore plugin instance
     * @return MobHealthTask instance, or null if disabled, misconfigured or scheduling failed
     */
    public static MobHealthTask start(RunestoneCore plugin) {
        if (!MobHealthConfig.isEnabled()) {
            LogUtil.info("Mob health system is disabled, MobHealthTask not started.");
            return null;
        }
        
        if (!MobHealthConfig.isConfigurationValid()) {
            LogUtil.warning("Mob health configuration is invalid, MobHealthTask not started.");
            return null;
        }
        
        try {
            MobHealthTask task = new MobHealthTask();
            int intervalTicks = MobHealthConfig.getUpdateIntervalTicks();
            
            // Start task with initial delay to allow other systems to initialize
            task.taskId = task.runTaskTimer(plugin, 20L, intervalTicks); // 1 second initial delay
            
            LogUtil.info("MobHealthTask started with interval: " + intervalTicks + " ticks (" + 
                        (intervalTicks / 20.0) + " seconds)");
            
            return task;
        } catch (Exception e) {
            LogUtil.error("Failed to start MobHealthTask: " + e.getMessage(), e);
            return null;
        }
    }
    
    private MobHealthTask() {
        // Private constructor - use start() method
    }
    
    @Override
    public void run() {
        // A disabled config or cleaned-up manager skips the work but keeps the timer alive.
        if (!MobHealthConfig.isEnabled() || !MobHealthManager.isInitialized()) {
            return; // Skip if system is disabled or not initialized
        }
        
        // The early return leaves lastUpdateTime unchanged, so isHealthy turns false while the
        // server is empty.
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return; // No players online, skip update
        }
        
        long startTime = System.currentTimeMillis();
        
        try {
            // Clean up invalid bars before processing to enforce lifecycle boundaries.
            MobHealthManager.pruneInvalidDisplays();

            int playersProcessed = 0;
            int barsUpdated = 0;
            
            // Update health bars for all online players
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (shouldProcessPlayer(player)) {
                    MobHealthManager.updatePlayerHealthBar(player.getUniqueId());
                    playersProcessed++;
                    // Counts players processed, not bars actually created or refreshed.
                    barsUpdated++;
                }
            }
            
            // Update statistics
            updateCount.incrementAndGet();
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            // totalUpdateTime and lastUpdateTime are plain fields. They are written only from run,
            // on the main thread.
            totalUpdateTime += duration;
            lastUpdateTime = endTime;
            
            // Log performance metrics if debug mode is enabled
            if (MobHealthConfig.isDebugMode()) {
                LogUtil.debug(String.format("MobHealthTask #%d completed in %dms - " +
                    "Processed: %d players, Updated: %d bars, Active bars: %d",
                    updateCount.get(), duration, playersProcessed, barsUpdated, 
                    MobHealthManager.getActiveBarCount()));
            }
            
            // Warn if update is taking too long (potential performance issue)
            if (duration > 50) { // More than 50ms
                LogUtil.warning("MobHealthTask took " + duration + "ms - consider " +
                              "increasing update interval or reducing range");
            }
            
        } catch (Exception e) {
            LogUtil.error("Error in MobHealthTask update #" + updateCount.get() + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Determines if a player should be processed in this update cycle.
     */
    private boolean shouldProcessPlayer(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Gets the total number of update cycles completed.
     */
    public int getUpdateCount() {
        return updateCount.get();
    }
    
    /**
     * Gets the average time taken for update cycles.
     */
    public double getAverageUpdateTime() {
        int updates = updateCount.get();
        return updates > 0 ? (double) totalUpdateTime / updates : 0.0;
    }
    
    /**
     * Gets the timestamp of the last update.
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
    
    /**
     * Checks if the task is currently running.
     */
    public boolean isRunning() {
        return taskId != null && !taskId.isCancelled();
    }
    
    /**
     * Checks if the task is healthy (running and updating regularly).
     */
    public boolean isHealthy() {
        if (!isRunning()) {
            return false;
        }
        
        // Allow up to 100ms per configured interval tick since the last update
        long maxDelay = MobHealthConfig.getUpdateIntervalTicks() * 100L;
        long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
        
        return timeSinceLastUpdate <= maxDelay;
    }
    
    /**
     * Gets the BukkitTask instance for this task.
     */
    public BukkitTask getBukkitTask() {
        return taskId;
    }
    
    // Override cancel to provide logging
    @Override
    public void cancel() {
        super.cancel();
        LogUtil.info("MobHealthTask cancelled after " + updateCount.get() + " update cycles.");
    }
    
    /**
     * Gets performance statistics for monitoring and debugging.
     */
    public String getPerformanceStats() {
        // Estimates start time as the last update minus updates × interval × 50ms per tick. This
        // only holds if no cycle was skipped.
        long uptime = System.currentTimeMillis() - (lastUpdateTime - (updateCount.get() * MobHealthConfig.getUpdateIntervalTicks() * 50L));
        double avgUpdateRate = uptime > 0 ? (double) updateCount.get() / (uptime / 1000.0) : 0.0;
        
        return String.format(
            "MobHealthTask[running=%s, updates=%d, avgPerSecond=%.2f, " +
            "avgTime=%.2fms, lastUpdate=%dms ago]",
            isRunning(),
            getUpdateCount(),
            avgUpdateRate,
            getAverageUpdateTime(),
            System.currentTimeMillis() - lastUpdateTime
        );
    }
    
    /**
     * Resets performance counters.
     */
    public void resetStats() {
        // Resetting lastUpdateTime keeps isHealthy true right after a reset.
        updateCount.set(0);
        totalUpdateTime = 0;
        lastUpdateTime = System.currentTimeMillis();
    }
}
