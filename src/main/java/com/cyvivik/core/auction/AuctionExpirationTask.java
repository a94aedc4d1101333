/*
 * Runs on the Bukkit scheduler and repeatedly asks an AuctionManager to process expired listings.
 * start schedules run at a fixed tick interval. run skips the tick when the task is disabled, the
 * manager is uninitialized, or a previous cycle is still in progress. stop cancels the schedule.
 */
package com.cyvivik.core.auction;

import com.cyvivik.core.logging.LogUtil;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Repeating task that periodically checks for expired auction listings.
 */
public class AuctionExpirationTask extends BukkitRunnable {

    private final AuctionManager auctionManager;
    private final long intervalTicks;
    private final boolean enabled;
    /**
     * Volatile because it is cleared in the future's completion callback, which may run on a
     * thread other than the scheduler's.
     */
    private volatile boolean running = false;

    public AuctionExpirationTask(AuctionManager auctionManager, long intervalTicks, boolean enabled) {
        this.auctionManager = auctionManager;
        this.intervalTicks = intervalTicks;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (!enabled) {
            return;
        }

        if (!auctionManager.isInitialized()) {
            return; // Not ready yet
        }

        if (running) {
            LogUtil.debug("Auction expiration task already running, skipping cycle");
            return; // Prevent overlapping runs
        }

        // Set before the asynchronous call and cleared only when its future completes or the call
        // throws, so a slow cycle makes later ticks skip rather than overlap.
        running = true;

        try {
            LogUtil.debug("Processing auction expiration check...");

            auctionManager.processExpiredListings().whenComplete((processed, throwable) -> {
                if (throwable != null) {
                    LogUtil.error("Error in auction expiration cycle: " + throwable.getMessage(), throwable);
                } else if (processed != null && processed > 0) {
                    LogUtil.info("Auction expiration cycle completed: " + processed + " listing(s) processed");
                }
                // whenComplete runs on both success and failure, so a failed cycle does not leave
                // the flag stuck at true.
                running = false;
            });

        } catch (Exception e) {
            LogUtil.error("Error in auction expiration task: " + e.getMessage(), e);
            // The call threw before any future existed, so no callback will reset the flag.
            running = false;
        }
    }

    /**
     * Start this task with the plugin's scheduler.
     */
    public void start(JavaPlugin plugin) {
        if (!enabled) {
            LogUtil.info("Auction expiration task is disabled in configuration");
            return;
        }

        // Zero or a negative interval is rejected here, so the task is not scheduled and stop
        // later finds nothing to cancel.
        if (intervalTicks <= 0) {
            LogUtil.warn("Invalid auction expiration interval ticks: " + intervalTicks);
            return;
        }

        // The same value is both the initial delay and the period, so the first check comes one
        // interval after start; for example, 1200 ticks is about a minute at 20 ticks per second.
        runTaskTimer(plugin, intervalTicks, intervalTicks);
        LogUtil.info("Auction expiration task started (checking every " + intervalTicks + " ticks)");
    }

    /**
     * Stop this task.
     */
    public void stop() {
        try {
            cancel();
        } catch (IllegalStateException e) {
            return; // Never scheduled (disabled or invalid interval), nothing to cancel
        }
        LogUtil.info("Auction expiration task stopped");
    }

    /**
     * Check if task is currently running an expiration cycle.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Get the configured interval in ticks.
     */
    public long getIntervalTicks() {
        return intervalTicks;
    }

    /**
     * Check if the task is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
