package com.cyvivik.core.cooldown;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Configuration management for the Unified Cooldown Manager.
 * 
 * This class handles loading and accessing cooldown system configuration values
 * from the cooldown-config.yml configuration file. It provides type-safe access
 * to all cooldown-related settings with appropriate defaults.
 * 
 * Configuration keys:
 * - cooldowns.enabled: Enable/disable the cooldown system
 * - cooldowns.cleanup_interval_ticks: How often to run cleanup task
 * - cooldowns.track_global: Track global cooldowns (all players)
 * - cooldowns.track_player: Track per-player cooldowns
 * - cooldowns.clear_on_logout: Clear player cooldowns on logout
 * - cooldowns.max_cooldowns_per_player: Maximum cooldowns per player
 * - cooldowns.debug: Enable cooldown debug logging
 */
public final class CooldownConfig {
    
    /**
     * Static-only holder. The loaded configuration lives in the static field below.
     */
    private CooldownConfig() {
        // Utility class
    }
    
    // Configuration keys
    private static final String COOLDOWN_ENABLED = "cooldowns.enabled";
    private static final String CLEANUP_INTERVAL = "cooldowns.cleanup_interval_ticks";
    private static final String TRACK_GLOBAL = "cooldowns.track_global";
    private static final String TRACK_PLAYER = "cooldowns.track_player";
    private static final String CLEAR_ON_LOGOUT = "cooldowns.clear_on_logout";
    private static final String MAX_COOLDOWNS_PER_PLAYER = "cooldowns.max_cooldowns_per_player";
    private static final String DEBUG_COOLDOWNS = "cooldowns.debug";
    
    // File configuration
    private static final String CONFIG_FILE_NAME = "cooldown-config.yml";

    // Configuration values
    private static FileConfiguration config;
    
    /**
     * Checks if the cooldown system is enabled.
     * 
     * Default: true
     * 
     * @return true if cooldown system should be active
     */
    public static boolean isEnabled() {
        return getConfig().getBoolean(COOLDOWN_ENABLED, true);
    }
    
    /**
     * Gets the cleanup task interval in ticks.
     * 
     * Controls how often expired cooldowns are automatically removed.
     * Default: 200 ticks (10 seconds)
     * 
     * @return cleanup interval in ticks
     */
    public static int getCleanupIntervalTicks() {
        // Ticks run at 20 per second, so the default of 200 equals 10 seconds.
        return getConfig().getInt(CLEANUP_INTERVAL, 200);
    }
    
    /**
     * Checks if global cooldowns are tracked.
     * 
     * Global cooldowns apply to all players (e.g., server-wide rate limits).
     * Default: true
     * 
     * @return true if global cooldowns should be tracked
     */
    public static boolean isTrackGlobal() {
        return getConfig().getBoolean(TRACK_GLOBAL, true);
    }
    
    /**
     * Checks if per-player cooldowns are tracked.
     * 
     * Per-player cooldowns apply to individual players.
     * Default: true
     * 
     * @return true if per-player cooldowns should be tracked
     */
    public static boolean isTrackPlayer() {
        return getConfig().getBoolean(TRACK_PLAYER, true);
    }
    
    /**
     * Checks if in-memory cooldown cache should be cleared on logout.
     * 
     * Persisted cooldowns remain on disk through the configured data store.
     * If true, clears the player from the in-memory cache when they log off.
     * If false, keeps their cooldowns in memory.
     * 
     * Default: true (reduces memory usage from offline players)
     * 
     * @return true if cooldowns should be cleared on logout
     */
    public static boolean isClearOnLogout() {
        return getConfig().getBoolean(CLEAR_ON_LOGOUT, true);
    }
    
    /**
     * Gets the maximum number of cooldowns a single player can have.
     * 
     * Prevents memory issues from cooldown accumulation.
     * Default: 100
     * 
     * @return maximum cooldowns per player
     */
    public static int getMaxCooldownsPerPlayer() {
        return getConfig().getInt(MAX_COOLDOWNS_PER_PLAYER, 100);
    }
    
    /**
     * Checks if cooldown system debug logging is enabled.
     * 
     * Default: false (only enable for debugging)
     * 
     * @return true if debug logging should be active
     */
    public static boolean isDebugMode() {
        return getConfig().getBoolean(DEBUG_COOLDOWNS, false);
    }
    
    /**
     * Validates the cooldown configuration settings.
     * 
     * Ensures all configuration values are within reasonable ranges.
     * 
     * @return true if all configuration values are valid
     */
    public static boolean isConfigurationValid() {
        try {
            // Validate cleanup interval (must be positive and reasonable)
            int cleanupInterval = getCleanupIntervalTicks();
            // Allowed range is 20 to 72000 ticks, that is 1 second to 1 hour at 20 ticks per
            // second. A value outside the range makes the whole config invalid, but nothing is
            // clamped.
            if (cleanupInterval < 20 || cleanupInterval > 72000) {
                return false; // Must be between 1 second and 1 hour
            }
            
            // Validate max cooldowns per player (must be positive)
            int maxCooldowns = getMaxCooldownsPerPlayer();
            // Both bounds are inclusive. For example, 5 fails this check, while 10 and 10000 pass.
            if (maxCooldowns < 10 || maxCooldowns > 10000) {
                return false; // Must be between 10 and 10000
            }
            
            // All validations passed
            return true;
            
        } catch (Exception e) {
            // Any exception during validation means invalid config
            return false;
        }
    }
    
    /**
     * Gets a summary of current cooldown configuration.
     * 
     * Useful for debugging and status reporting.
     * 
     * @return formatted configuration summary string
     */
    public static String getConfigurationSummary() {
        // Each getter is read on its own, so a reload that happens in the middle of this call
        // could mix old and new values.
        return String.format(
            "CooldownConfig[enabled=%s, cleanupInterval=%d, trackGlobal=%s, trackPlayer=%s, clearOnLogout=%s, maxCooldowns=%d, debug=%s]",
            isEnabled(),
            getCleanupIntervalTicks(),
            isTrackGlobal(),
            isTrackPlayer(),
            isClearOnLogout(),
            getMaxCooldownsPerPlayer(),
            isDebugMode()
        );
    }

    /**
     * Gets all configuration values as an object array.
     * 
     * @return array containing all cooldown configuration values
     */
    public static Object[] getConfigurationValues() {
        // Callers depend on these indices. Reordering the entries breaks any code that reads them
        // by position.
        return new Object[] {
            isEnabled(),                  // [0] enabled as boolean
            getCleanupIntervalTicks(),    // [1] cleanupIntervalTicks as int
            isTrackGlobal(),              // [2] trackGlobal as boolean
            isTrackPlayer(),              // [3] trackPlayer as boolean
            isClearOnLogout(),            // [4] clearOnLogout as boolean
            getMaxCooldownsPerPlayer(),   // [5] maxCooldownsPerPlayer as int
            isDebugMode()                 // [6] debugMode as boolean
        };
    }
    
    /**
     * Checks if the cooldown system is ready for use.
     * 
     * This method performs a final validation to ensure the system can operate properly.
     * 
     * @return true if the system is ready for cooldown operations
     */
    public static boolean isSystemReady() {
        // isEnabled runs first, so a disabled system skips the range checks.
        return isEnabled() && isConfigurationValid();
    }

    /**
     * Reloads the configuration settings from disk.
     */
    public static void reload() {
        // Replaces the cached configuration. A missing plugin instance leaves the old config in
        // place.
        load();
    }

    /**
     * Retrieves the current configuration object.
     * Loads configuration on first use.
     * 
     * @return the configuration object
     */
    private static FileConfiguration getConfig() {
        // Lazy load. If the plugin is not available, this returns null.
        if (config == null) {
            load();
        }
        return config;
    }

    /**
     * Loads the cooldown configuration from file, saving the bundled
     * default file first if none exists, and applies the bundled defaults.
     */
    private static void load() {
        RunestoneCore plugin = RunestoneCore.getInstance();
        // Before the plugin has started, nothing is loaded and config keeps its previous value.
        if (plugin == null) {
            return;
        }

        File file = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);

        if (!file.exists()) {
            // saveResource with replace=false never overwrites a file the user has edited.
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }

        config = YamlConfiguration.loadConfiguration(file);

        // Load defaults from jar resource
        try (InputStream defConfigStream = plugin.getResource(CONFIG_FILE_NAME)) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
                // Keys missing from the disk file fall back to the bundled copy before the
                // hard-coded getter defaults are used.
                config.setDefaults(defConfig);
            }
        } catch (IOException ex) {
            // A failure here only loses the defaults. The config already read from disk stays in
            // use.
            LogUtil.warn("[Cooldowns] Failed to load " + CONFIG_FILE_NAME + " defaults: " + ex.getMessage());
        }
    }
}
