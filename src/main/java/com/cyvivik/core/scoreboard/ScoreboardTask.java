package com.cyvivik.core.scoreboard;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.tasks.TaskRegistry;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Centralized task for updating scoreboards.
 * Handles automatic refresh and animation advancement.
 */
public final class ScoreboardTask {
    private final Plugin plugin;
    private final ScoreboardManager manager;
    private ScoreboardConfig config;
    private int taskId = -1;
    private long lastAnimationUpdate = 0;
    private boolean running = false;

    // Performance metrics
    private long totalUpdateTime = 0;
    private long updateCount = 0;
    private long lastPerformanceReport = 0;

    public ScoreboardTask(Plugin plugin, ScoreboardManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        this.config = manager.getConfig();
    }

    /**
     * Starts the scoreboard update task.
     */
    public void start() {
        if (running)
            return;

        // The interval is clamped to at least one tick, since zero or negative config values would
        // not form a valid repeating timer.
        int scheduledTaskId = TaskRegistry.getInstance().runTaskTimer(this::updateAllScoreboards, 0L,
                Math.max(1, config.getUpdateInterval()));
        // A -1 id means scheduling failed; the task stays stopped so start() can be tried again.
        if (scheduledTaskId == -1) {
            running = false;
            taskId = -1;
            LogUtil.warn("Failed to start scoreboard update task via TaskRegistry");
            return;
        }

        this.taskId = scheduledTaskId;
        this.running = true;

        plugin.getLogger().info("Scoreboard update task started with interval: " + config.getUpdateInterval() + " ticks");
    }

    /**
     * Stops the scoreboard update task.
     */
    public void stop() {
        // Stopping an already-stopped task is a no-op, which makes restart() safe to call in any
        // state.
        if (!running && taskId == -1)
            return;

        if (taskId != -1) {
            try {
                TaskRegistry.getInstance().cancel(taskId);
            } catch (Exception e) {
                plugin.getLogger().warning("Error stopping scoreboard task: " + e.getMessage());
            }
        }

        // State is reset even if cancellation threw, so a later start() is not blocked by the
        // running guard.
        this.running = false;
        this.taskId = -1;

        plugin.getLogger().info("Scoreboard update task stopped");
    }

    /**
     * Main update method called periodically.
     */
    private void updateAllScoreboards() {
        long startTime = System.currentTimeMillis();

        try {
            // Advance animations if enabled
            if (config.isAllowAnimations() && shouldUpdateAnimations()) {
                manager.advanceAnimations();
                lastAnimationUpdate = System.currentTimeMillis();
            }

            // Update all player scoreboards
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (shouldUpdatePlayer(player)) {
                    updatePlayerScoreboard(player);
                }
            }

            // Update performance metrics
            updatePerformanceMetrics(startTime);

        } catch (Exception e) {
            plugin.getLogger().warning("Error in scoreboard update task: " + e.getMessage());
            LogUtil.warn("Error in scoreboard update task", e);
        }
    }

    /**
     * Updates a single player's scoreboard.
     */
    private void updatePlayerScoreboard(Player player) {
        try {
            // Errors are caught per player so one failing scoreboard does not stop the rest of the
            // pass.
            manager.updatePlayerScoreboard(player);
        } catch (Exception e) {
            plugin.getLogger()
                    .warning("Error updating scoreboard for player " + player.getName() + ": " + e.getMessage());
            LogUtil.warn("Error updating scoreboard for player " + player.getName(), e);
        }
    }

    /**
     * Determines if animations should be updated.
     */
    private boolean shouldUpdateAnimations() {
        if (lastAnimationUpdate == 0)
            return true; // First update

        // Fixed animation interval in milliseconds
        long animationInterval = 200L;
        return System.currentTimeMillis() - lastAnimationUpdate >= animationInterval;
    }

    /**
     * Determines if a player should receive scoreboard updates.
     */
    private boolean shouldUpdatePlayer(Player player) {
        // Skip if player is not online
        if (!player.isOnline()) {
            return false;
        }

        // Skip if player is dead
        if (player.isDead()) {
            return false;
        }

        // Skip if player doesn't have permission to see scoreboards
        if (!player.hasPermission("runestonecore.scoreboard.see")) {
            return false;
        }

        // Skip if player is in spectator mode
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }

        return true;
    }

    /**
     * Updates performance metrics.
     */
    private void updatePerformanceMetrics(long startTime) {
        long updateTime = System.currentTimeMillis() - startTime;
        totalUpdateTime += updateTime;
        updateCount++;

        // Log performance metrics if enabled
        long currentTime = System.currentTimeMillis();
        if (config.isPerformanceReportEnabled()) {
            // The report interval is clamped to at least one minute; e.g. 5 minutes gives 300000
            // ms.
            long intervalMs = Math.max(1, (long) config.getPerformanceReportIntervalMinutes()) * 60L * 1000L;
            // lastPerformanceReport starts at 0, so the first successful pass always reports if
            // the average is high enough.
            if (currentTime - lastPerformanceReport >= intervalMs) {
                reportPerformanceMetrics();
                lastPerformanceReport = currentTime;
            }
        }

        // Log slow updates
        if (updateTime > 100) { // More than 100ms
            plugin.getLogger().warning("Slow scoreboard update detected: " + updateTime + "ms");
        }
    }

    /**
     * Reports performance metrics.
     */
    private void reportPerformanceMetrics() {
        if (updateCount == 0)
            return;

        double averageUpdateTime = (double) totalUpdateTime / updateCount;
        int playerCount = Bukkit.getOnlinePlayers().size();

        // Only report if above threshold
        if (averageUpdateTime >= config.getPerformanceReportOnlyIfAvgMsAbove()) {
            plugin.getLogger().info("Scoreboard Performance Report:");
            plugin.getLogger().info("  Updates: " + updateCount);
            plugin.getLogger().info("  Average time: " + String.format("%.2f", averageUpdateTime) + "ms");
            plugin.getLogger().info("  Current players: " + playerCount);
            plugin.getLogger().info("  Config interval: " + config.getUpdateInterval() + " ticks");
            plugin.getLogger().info("  Animations enabled: " + config.isAllowAnimations());
        }

        // Reset metrics
        totalUpdateTime = 0;
        updateCount = 0;
    }

    /**
     * Checks if the task is currently running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Gets the current task ID.
     */
    public int getTaskId() {
        return taskId;
    }

    /**
     * Gets the plugin instance.
     */
    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Gets the scoreboard manager.
     */
    public ScoreboardManager getManager() {
        return manager;
    }

    /**
     * Gets performance metrics for debugging.
     */
    public String getPerformanceMetrics() {
        if (updateCount == 0) {
            return "No metrics available";
        }

        double averageUpdateTime = (double) totalUpdateTime / updateCount;
        return String.format("Updates: %d, Avg time: %.2fms, Running: %s",
                updateCount, averageUpdateTime, running);
    }

    /**
     * Forces an immediate update of all scoreboards.
     */
    public void forceUpdateAll() {
        if (!running)
            return;

        plugin.getLogger().info("Forcing immediate scoreboard update for all players");

        // Update all players immediately
        TaskRegistry.getInstance().runTask(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (shouldUpdatePlayer(player)) {
                    updatePlayerScoreboard(player);
                }
            }
        });
    }

    /**
     * Forces an immediate update for a specific player.
     */
    public void forceUpdatePlayer(Player player) {
        // Skips the update entirely when the task is stopped or the player would not be shown a
        // scoreboard.
        if (!running || player == null || !shouldUpdatePlayer(player)) {
            return;
        }

        plugin.getLogger().fine("Forcing immediate scoreboard update for player: " + player.getName());

        // Update player immediately
        TaskRegistry.getInstance().runTask(() -> {
            updatePlayerScoreboard(player);
        });
    }

    /**
     * Restarts the task.
     */
    public void restart() {
        stop();
        start();
    }

    /**
     * Logs the requested interval and restarts the task.
     * The task uses the interval from the current configuration.
     */
    public void setUpdateInterval(long interval) {
        plugin.getLogger().info("Update interval change requested: " + interval + " ticks");
        // The passed interval is not stored; the restart reads the value from the config object
        // held since construction.
        restart(); // Restart to apply new interval if config is updated elsewhere
    }
}
