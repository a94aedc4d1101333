package com.cyvivik.core.bootstrap.subsystems;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.listeners.ListenerRegistry;

import java.io.File;

import org.bukkit.scheduler.BukkitTask;

/**
 * Shared context passed to all bootstrap subsystems.
 * Provides access to plugin services and listener registry.
 */
public final class BootstrapContext {
    private final RunestoneCore plugin;
    private final ListenerRegistry listenerRegistry;
    /**
     * Both consumers may be null; the methods that use them then do nothing.
     */
    private final java.util.function.Consumer<String> initMarker;
    private final java.util.function.Consumer<BukkitTask> taskTracker;
    
    public BootstrapContext(RunestoneCore plugin, ListenerRegistry listenerRegistry) {
        this(plugin, listenerRegistry, null, null);
    }

    public BootstrapContext(RunestoneCore plugin, ListenerRegistry listenerRegistry, java.util.function.Consumer<String> initMarker) {
        this(plugin, listenerRegistry, initMarker, null);
    }

    public BootstrapContext(RunestoneCore plugin, ListenerRegistry listenerRegistry, java.util.function.Consumer<String> initMarker, java.util.function.Consumer<BukkitTask> taskTracker) {
        this.plugin = plugin;
        this.listenerRegistry = listenerRegistry;
        this.initMarker = initMarker;
        this.taskTracker = taskTracker;
    }
    
    public RunestoneCore getPlugin() {
        return plugin;
    }
    
    public ListenerRegistry getListenerRegistry() {
        return listenerRegistry;
    }

    /** Optional: lets subsystems mark themselves as initialized; no-op without a marker. */
    public void markInitialized(String name) {
        // Marker exceptions are swallowed so a faulty marker cannot fail a subsystem's init.
        try {
            if (initMarker != null && name != null) {
                initMarker.accept(name);
            }
        } catch (Throwable ignored) {}
    }
    
    /** Optional: lets subsystems hand tasks to the tracker; no-op without a tracker. */
    public void trackTask(BukkitTask task) {
        // Null tasks are dropped, and tracker exceptions are swallowed like marker ones.
        try {
            if (taskTracker != null && task != null) {
                taskTracker.accept(task);
            }
        } catch (Throwable ignored) {}
    }
    
    /**
     * Save a default resource file to the plugin's data folder if it doesn't exist.
     * Silently skips resources that are missing from the jar or fail to save.
     * 
     * @param resourcePath Path relative to plugin data folder (e.g., "playerdata.yml")
     */
    public void saveDefaultResource(String resourcePath) {
        // An existing file is never overwritten, so user edits survive restarts.
        if (plugin == null || resourcePath == null) return;
        
        File file = new File(plugin.getDataFolder(), resourcePath);
        if (!file.exists()) {
            try {
                // Only attempt to save if resource exists in JAR
                if (plugin.getResource(resourcePath) != null) {
                    plugin.saveResource(resourcePath, false);
                    com.cyvivik.core.logging.LogUtil.info("<green>Created default " + resourcePath + " from resources</green>");
                }
            } catch (Exception ignored) {
            }
        }
    }
}
