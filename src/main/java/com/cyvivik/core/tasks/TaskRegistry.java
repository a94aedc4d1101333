package com.cyvivik.core.tasks;

import com.cyvivik.core.logging.LogUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Task Registry for tracking and managing Bukkit tasks
 * Provides centralized task lifecycle management
 * 
 * Features:
 * - Task tracking and cancellation
 * - Thread-safe collections
 * - Safe shutdown handling
 * - Task status monitoring
 */
public final class TaskRegistry {
    private static TaskRegistry instance;
    
    /**
     * Tasks started or tracked through a BukkitTask, keyed by scheduler id.
     */
    private final Map<Integer, BukkitTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * Ids known only as raw numbers; an id moves to activeTasks when its BukkitTask is tracked.
     */
    private final Set<Integer> externallyTrackedTaskIds = ConcurrentHashMap.newKeySet();
    /**
     * Ids cancelled through the registry; an id leaves this set when it is tracked again.
     */
    private final Set<Integer> cancelledTasks = ConcurrentHashMap.newKeySet();
    private volatile JavaPlugin plugin;
    private volatile boolean shuttingDown = false;
    
    private TaskRegistry() {
        // Plugin is set later through init()
    }
    
    /**
     * Get the singleton instance
     * Thread-safe singleton pattern
     */
    public static synchronized TaskRegistry getInstance() {
        if (instance == null) {
            instance = new TaskRegistry();
        }
        return instance;
    }
    
    /**
     * Initialize the Task Registry with plugin instance
     * Must be called before using any task operations
     */
    public void init(JavaPlugin plugin) {
        this.plugin = plugin;
        LogUtil.info("Initialized TaskRegistry");
    }
    
    private boolean ensureInit() {
        if (plugin == null) {
            LogUtil.error("TaskRegistry not initialized - call TaskRegistry.getInstance().init(plugin) first.");
            return false;
        }
        return true;
    }
    
    /**
     * Run a task immediately on the main thread
     * 
     * @param runnable The task to run
     * @return The task ID, or -1 if failed
     */
    public int runTask(Runnable runnable) {
        if (!ensureInit()) return -1;
        try {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return trackScheduledTask(task);
        } catch (Exception e) {
            LogUtil.error("Failed to run task: " + e.getMessage(), e);
            return -1;
        }
    }
    
    /**
     * Run a task after a delay
     * 
     * @param runnable The task to run
     * @param delay    Delay in ticks (20 ticks = 1 second)
     * @return The task ID, or -1 if failed
     */
    public int runTaskLater(Runnable runnable, long delay) {
        if (!ensureInit()) return -1;
        try {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delay);
            return trackScheduledTask(task);
        } catch (Exception e) {
            LogUtil.error("Failed to run delayed task: " + e.getMessage(), e);
            return -1;
        }
    }
    
    /**
     * Run a task repeatedly at intervals
     * 
     * @param runnable The task to run
     * @param delay    Initial delay in ticks
     * @param period   Period between executions in ticks
     * @return The task ID, or -1 if failed
     */
    public int runTaskTimer(Runnable runnable, long delay, long period) {
        if (!ensureInit()) return -1;
        try {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delay, period);
            return trackScheduledTask(task);
        } catch (Exception e) {
            LogUtil.error("Failed to run timer task: " + e.getMessage(), e);
            return -1;
        }
    }
    
    /**
     * Cancel a task by its ID
     * 
     * @param taskId The task ID to cancel
     */
    public void cancel(int taskId) {
        if (!ensureInit()) return;
        
        // Ids of zero or below are never tracked, since the schedule methods use -1 for failure.
        if (taskId <= 0) {
            LogUtil.warn("Cannot cancel invalid task ID: " + taskId);
            return;
        }
        
        // A repeat cancel is only refused when the id is both marked cancelled and no longer
        // tracked.
        if (cancelledTasks.contains(taskId) && !isActive(taskId)) {
            LogUtil.warn("Task " + taskId + " is already cancelled");
            return;
        }
        
        boolean attemptedCancellation = false;
        
        BukkitTask task = activeTasks.remove(taskId);
        if (task != null) {
            try {
                task.cancel();
                attemptedCancellation = true;
            } catch (Exception e) {
                LogUtil.error("Failed to cancel tracked task " + taskId + ": " + e.getMessage(), e);
            }
        }
        
        // The scheduler cancel below still runs for ids never tracked here, so any task id can be
        // cancelled through this method.
        externallyTrackedTaskIds.remove(taskId);
        
        try {
            Bukkit.getScheduler().cancelTask(taskId);
            attemptedCancellation = true;
        } catch (Exception e) {
            LogUtil.error("Failed to cancel scheduler task " + taskId + ": " + e.getMessage(), e);
        }
        
        if (attemptedCancellation) {
            boolean schedulerActive;
            try {
                // A task already running when cancelled can still show as active, so it is not
                // added to cancelledTasks.
                schedulerActive = Bukkit.getScheduler().isQueued(taskId) || Bukkit.getScheduler().isCurrentlyRunning(taskId);
            } catch (Throwable ignored) {
                schedulerActive = false;
            }
            
            if (!schedulerActive) {
                cancelledTasks.add(taskId);
                LogUtil.info("Cancelled task " + taskId);
            } else {
                boolean pluginDisabling = false;
                try {
                    // A null or disabled plugin counts as disabling, which only lowers the log
                    // level.
                    pluginDisabling = plugin == null || !plugin.isEnabled();
                } catch (Throwable ignored) {
                    // ignore
                }
                
                if (!shuttingDown && !pluginDisabling) {
                    LogUtil.warn("Cancellation requested for task " + taskId + ", but scheduler still reports it active");
                } else {
                    LogUtil.debug("Cancellation requested for task " + taskId + " while shutting down (scheduler still reports active)");
                }
            }
        } else {
            // Reached only when both cancel calls threw.
            LogUtil.warn("Task " + taskId + " not found in registry");
        }
    }
    
    /**
     * Cancel a task by its ID (public API)
     * Alias for cancel method
     * 
     * @param taskId The task ID to cancel
     */
    public void cancelTask(int taskId) {
        cancel(taskId);
    }
    
    /**
     * Cancel all tasks managed by this registry
     * Used during shutdown or cleanup
     */
    public void cancelAll() {
        if (!ensureInit()) return;
        
        // The flag is never reset, so later cancel warnings stay at debug level until the registry
        // is replaced.
        shuttingDown = true;
        
        // The ids are copied first because entries are removed from activeTasks while looping.
        Set<Integer> trackedIds = new HashSet<>(activeTasks.keySet());
        trackedIds.addAll(externallyTrackedTaskIds);
        
        try {
            for (Integer taskId : trackedIds) {
                if (taskId == null || taskId <= 0) continue;
                
                BukkitTask task = activeTasks.remove(taskId);
                if (task != null) {
                    try {
                        task.cancel();
                    } catch (Exception e) {
                        LogUtil.error("Failed to cancel tracked task " + taskId + " during cancelAll: " + e.getMessage(), e);
                    }
                }
                
                try {
                    Bukkit.getScheduler().cancelTask(taskId);
                } catch (Exception e) {
                    LogUtil.error("Failed to cancel scheduler task " + taskId + " during cancelAll: " + e.getMessage(), e);
                }
            }
            
            // This also stops plugin tasks that were never tracked here.
            Bukkit.getScheduler().cancelTasks(plugin);
            
            // Every id that was tracked is marked cancelled, whether or not each cancel call
            // succeeded.
            cancelledTasks.addAll(trackedIds);
            activeTasks.clear();
            externallyTrackedTaskIds.clear();
            
            LogUtil.info("All tasks cancelled successfully");
        } catch (Exception e) {
            LogUtil.error("Error during task cancellation: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get the number of active tasks
     */
    public int getActiveTaskCount() {
        pruneFinishedTasks();
        int externalOnlyCount = 0;
        for (Integer id : externallyTrackedTaskIds) {
            if (!activeTasks.containsKey(id)) {
                externalOnlyCount++;
            }
        }
        // Ids present in both collections are counted once.
        return activeTasks.size() + externalOnlyCount;
    }
    
    /**
     * Get the number of cancelled tasks
     */
    public int getCancelledTaskCount() {
        return cancelledTasks.size();
    }
    
    /**
     * Check if a task is still active
     */
    public boolean isActive(int taskId) {
        pruneFinishedTasks();
        return activeTasks.containsKey(taskId) || externallyTrackedTaskIds.contains(taskId);
    }
    
    /**
     * Track an existing Bukkit task
     * Useful for tasks not started through the registry
     * 
     * @param task The task to track
     * @return The task ID, or -1 if failed
     */
    public int track(BukkitTask task) {
        if (!ensureInit() || task == null) {
            return -1;
        }
        
        try {
            int taskId = trackScheduledTask(task);
            LogUtil.debug("Tracked external task: " + taskId);
            return taskId;
        } catch (Exception e) {
            LogUtil.error("Failed to track external task: " + e.getMessage(), e);
            return -1;
        }
    }
    
    /**
     * Track a raw Bukkit task id that was registered externally.
     * 
     * @param taskId The task ID reported by the Bukkit scheduler
     * @return true if the id was tracked successfully
     */
    public boolean trackId(int taskId) {
        if (!ensureInit()) {
            return false;
        }
        if (taskId <= 0) {
            LogUtil.warn("Cannot track invalid task ID: " + taskId);
            return false;
        }
        
        try {
            externallyTrackedTaskIds.add(taskId);
            // Tracking an id again clears its cancelled mark so isCancelled reports false.
            cancelledTasks.remove(taskId);
            LogUtil.debug("Tracked external task ID: " + taskId);
            return true;
        } catch (Exception e) {
            LogUtil.error("Failed to track external task ID " + taskId + ": " + e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Check if a task was cancelled through this registry
     */
    public boolean isCancelled(int taskId) {
        return cancelledTasks.contains(taskId);
    }
    
    /**
     * Shutdown the registry and cancel all tasks
     * Called during plugin shutdown
     */
    public void shutdown() {
        LogUtil.info("Shutting down TaskRegistry");
        shuttingDown = true;
        cancelAll();
        // cancelAll has just filled cancelledTasks; it is cleared so that history does not outlive
        // the registry.
        cancelledTasks.clear();
        activeTasks.clear();
        externallyTrackedTaskIds.clear();
        plugin = null;
        // Other holders of the old instance keep a registry with no plugin, so each of its
        // operations logs an error and returns.
        instance = null; // Reset singleton for clean restart
        LogUtil.info("TaskRegistry shutdown completed");
    }
    
    private int trackScheduledTask(BukkitTask task) {
        if (task == null) {
            return -1;
        }
        int taskId = task.getTaskId();
        pruneFinishedTasks();
        // A tracked id replaces any earlier task stored under the same id.
        activeTasks.put(taskId, task);
        externallyTrackedTaskIds.remove(taskId);
        cancelledTasks.remove(taskId);
        return taskId;
    }
    
    private void pruneFinishedTasks() {
        try {
            activeTasks.entrySet().removeIf(e -> !Bukkit.getScheduler().isQueued(e.getKey())
                    && !Bukkit.getScheduler().isCurrentlyRunning(e.getKey()));
        } catch (Throwable ignored) {
            // ignore
        }
    }
}
