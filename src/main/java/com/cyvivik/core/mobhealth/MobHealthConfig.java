package com.cyvivik.core.mobhealth;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages configuration settings for the mob health bar system.
 * 
 * This class provides centralized access to all configuration values
 * and handles loading from the plugin's config file.
 */
public final class MobHealthConfig {
    
    // Configuration keys
    private static final String MOBHEALTH_ENABLED = "mobhealth.enabled";
    private static final String MOBHEALTH_RANGE = "mobhealth.range";
    private static final String UPDATE_INTERVAL = "mobhealth.update_interval_ticks";
    private static final String SHOW_PERCENT = "mobhealth.show_percent";
    private static final String SHOW_RAW = "mobhealth.show_raw";
    private static final String BOSSBAR_COLOR = "mobhealth.bossbar_color";
    private static final String BOSSBAR_STYLE = "mobhealth.bossbar_style";
    private static final String HIDE_WHEN_FULL = "mobhealth.hide_when_full";
    private static final String SHOW_PLAYERS = "mobhealth.show_players";
    private static final String DEBUG_MOBHEALTH = "mobhealth.debug";
    private static final String PER_PLAYER_SCAN_CAP = "mobhealth.per_player_entity_scan_cap";
    // Optimization / UX keys
    private static final String USE_BOSSBAR_HUB = "mobhealth.use_bossbar_hub";
    private static final String MAX_BARS_PER_PLAYER = "mobhealth.max_bars_per_player";
    private static final String SELECTION_MODE = "mobhealth.selection_mode";
    private static final String ONLY_WHEN_RELEVANT = "mobhealth.only_when_relevant";
    private static final String RELEVANT_TIMEOUT_MS = "mobhealth.relevant_timeout_ms";
    // Formatting keys
    private static final String FORMATS_TITLE = "mobhealth.formats.title";
    private static final String FORMATS_TITLE_PERCENT = "mobhealth.formats.title_percent";
    private static final String PROGRESS_USE_PERCENT_TITLE = "mobhealth.progress.use_percent_title";
    private static final String PROGRESS_CLAMP_MIN = "mobhealth.progress.clamp_min";
    private static final String PROGRESS_CLAMP_MAX = "mobhealth.progress.clamp_max";
    
    private static final String CONFIG_FILE_NAME = "mob-health-config.yml";

    // Cached configuration data
    private static FileConfiguration config;
    
    /**
     * Private constructor to prevent instantiation of utility class.
     */
    private MobHealthConfig() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Gets whether the mob health system is enabled.
     * Default: true
     * 
     * @return true if mob health bars should be displayed
     */
    public static boolean isEnabled() {
        return getConfig().getBoolean(MOBHEALTH_ENABLED, true);
    }
    
    /**
     * Gets the range in which health bars should be displayed.
     * Default: 15.0 blocks
     * 
     * @return Range in blocks
     */
    public static double getRange() {
        return getConfig().getDouble(MOBHEALTH_RANGE, 15.0);
    }
    
    /**
     * Gets how often to update health bars in ticks.
     * Default: 10 ticks (0.5 seconds)
     * 
     * @return Update interval in ticks
     */
    public static int getUpdateIntervalTicks() {
        return getConfig().getInt(UPDATE_INTERVAL, 10);
    }
    
    /**
     * Gets whether to show health percentage.
     * Default: true
     * 
     * @return true if percentage should be displayed
     */
    public static boolean isShowPercent() {
        return getConfig().getBoolean(SHOW_PERCENT, true);
    }
    
    /**
     * Gets whether to show raw health values.
     * Default: true
     * 
     * @return true if raw values should be displayed
     */
    public static boolean isShowRaw() {
        return getConfig().getBoolean(SHOW_RAW, true);
    }
    
    /**
     * Gets the color for health bars.
     * Default: RED
     * 
     * @return BossBar color
     */
    public static BarColor getBossBarColor() {
        String colorName = getConfig().getString(BOSSBAR_COLOR, "RED");
        try {
            // An unrecognised colour name falls back to RED instead of failing; the lookup is
            // case-insensitive.
            return BarColor.valueOf(colorName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarColor.RED; // Fallback to default
        }
    }
    
    /**
     * Gets the style for health bars.
     * Default: SOLID
     * 
     * @return BossBar style
     */
    public static BarStyle getBossBarStyle() {
        String styleName = getConfig().getString(BOSSBAR_STYLE, "SOLID");
        try {
            // An unrecognised style name falls back to SOLID instead of failing.
            return BarStyle.valueOf(styleName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarStyle.SOLID; // Fallback to default
        }
    }
    
    /**
     * Gets whether to hide health bars when mob is at full health.
     * Default: false
     * 
     * @return true if health bars should be hidden at full health
     */
    public static boolean isHideWhenFull() {
        return getConfig().getBoolean(HIDE_WHEN_FULL, false);
    }
    
    /**
     * Gets whether to show health bars for players.
     * Default: false
     * 
     * @return true if player health bars should be displayed
     */
    public static boolean isShowPlayers() {
        return getConfig().getBoolean(SHOW_PLAYERS, false);
    }
    
    /**
     * Gets whether debug mode is enabled.
     * Default: false
     * 
     * @return true if debug logging should be enabled
     */
    public static boolean isDebugMode() {
        return getConfig().getBoolean(DEBUG_MOBHEALTH, false);
    }

    /**
     * Maximum number of entities to scan per player each update.
     * Clamped to [10, 10000].
     */
    public static int getPerPlayerScanCap() {
        // Out-of-range values are clamped rather than rejected. For example, 5 becomes 10 and
        // 50000 becomes 10000.
        int cap = getConfig().getInt(PER_PLAYER_SCAN_CAP, 200);
        if (cap < 10) {
            return 10;
        }
        if (cap > 10000) {
            return 10000;
        }
        return cap;
    }
    
    /**
     * Validates the current configuration.
     * Checks for invalid values.
     * 
     * @return true if configuration is valid
     */
    public static boolean isConfigurationValid() {
        // Any exception while reading values counts as invalid rather than propagating.
        try {
            // Check range bounds
            double range = getRange();
            // Range must lie within 1 to 100 blocks inclusive, and the interval within 1 to 100
            // ticks.
            if (range < 1.0 || range > 100.0) {
                return false;
            }
            
            // Check update interval bounds
            int interval = getUpdateIntervalTicks();
            if (interval < 1 || interval > 100) {
                return false;
            }
            
            // Check that at least one display option is enabled
            if (!isShowPercent() && !isShowRaw()) {
                return false;
            }
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Optimization / selection settings ----

    public enum SelectionMode {
        NEAREST,
        LAST_DAMAGED;

        public static SelectionMode from(String s) {
            // Null, unknown or blank names all fall back to NEAREST. Input is trimmed and
            // upper-cased with a root locale, so " last_damaged " matches LAST_DAMAGED.
            if (s == null) return NEAREST;
            try {
                return SelectionMode.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return NEAREST;
            }
        }
    }

    /**
     * Whether to use the BossBar HUB system.
     * Default: true
     */
    public static boolean useBossBarHub() {
        return getConfig().getBoolean(USE_BOSSBAR_HUB, true);
    }

    /**
     * Maximum number of bars a player can see at once (0 disables display).
     * Default: 2. Clamp to [0, 4].
     */
    public static int getMaxBarsPerPlayer() {
        // A value of 0 turns display off rather than being raised to a minimum. Negative values
        // count as 0, and anything above 4 becomes 4.
        int v = getConfig().getInt(MAX_BARS_PER_PLAYER, 2);
        if (v < 0) v = 0;
        if (v > 4) v = 4;
        return v;
    }

    /**
     * Which entity to choose when no explicit locked target.
     * Default: NEAREST
     */
    public static SelectionMode getSelectionMode() {
        return SelectionMode.from(getConfig().getString(SELECTION_MODE, "NEAREST"));
    }

    /**
     * Show only entities that are "relevant" (recently involved in player interactions).
     * Default: true
     */
    public static boolean isOnlyWhenRelevant() {
        return getConfig().getBoolean(ONLY_WHEN_RELEVANT, true);
    }

    /**
     * How long an entity remains "relevant" after recent interaction, in ms.
     * Default: 6000
     */
    public static long getRelevantTimeoutMs() {
        long v = getConfig().getLong(RELEVANT_TIMEOUT_MS, 6000L);
        // Negative timeouts are treated as 0, meaning an entity is never relevant beyond the
        // instant of interaction.
        return Math.max(0L, v);
    }

    // ---- Formatting settings ----

    public static String getTitleFormat() {
        return getConfig().getString(FORMATS_TITLE, "<red><name></red> <dark_gray>|</dark_gray> <white><hp></white>/<gray><max_hp></gray>");
    }

    public static String getTitlePercentFormat() {
        return getConfig().getString(FORMATS_TITLE_PERCENT, "<red><name></red> <dark_gray>|</dark_gray> <gold><pct>%</gold>");
    }

    public static boolean usePercentTitle() {
        return getConfig().getBoolean(PROGRESS_USE_PERCENT_TITLE, false);
    }

    /**
     * These values are returned unchecked; a minimum above the maximum is not corrected here.
     */
    public static double clampMin() {
        return getConfig().getDouble(PROGRESS_CLAMP_MIN, 0.0);
    }

    public static double clampMax() {
        return getConfig().getDouble(PROGRESS_CLAMP_MAX, 1.0);
    }
    
    /**
     * Gets a formatted string representation of current configuration.
     * 
     * @return Formatted configuration summary
     */
    public static String getConfigurationSummary() {
        return String.format(
            "MobHealthConfig[enabled=%s, range=%.1f, interval=%dt, showPercent=%s, showRaw=%s, color=%s, style=%s, hideFull=%s, showPlayers=%s, debug=%s]",
            isEnabled(),
            getRange(),
            getUpdateIntervalTicks(),
            isShowPercent(),
            isShowRaw(),
            getBossBarColor(),
            getBossBarStyle(),
            isHideWhenFull(),
            isShowPlayers(),
            isDebugMode()
        );
    }
    
    /**
     * Gets all current configuration values as an array for easy iteration.
     * 
     * @return Array of configuration values [enabled, range, interval, showPercent, showRaw, color, style, hideFull, showPlayers, debug]
     */
    public static Object[] getConfigurationValues() {
        // The order must match the documented index list and getConfigurationSummary, because
        // callers index into this array by position.
        return new Object[] {
            isEnabled(),
            getRange(),
            getUpdateIntervalTicks(),
            isShowPercent(),
            isShowRaw(),
            getBossBarColor(),
            getBossBarStyle(),
            isHideWhenFull(),
            isShowPlayers(),
            isDebugMode()
        };
    }
    
    /**
     * Gets performance recommendations based on current server load and configuration.
     * 
     * @return Performance recommendations
     */
    public static String getPerformanceRecommendations() {
        StringBuilder recommendations = new StringBuilder();
        
        double range = getRange();
        int interval = getUpdateIntervalTicks();
        // The load estimate scales with the current online count, so the advice differs between an
        // empty and a busy server.
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        
        // Calculate estimated load
        double searchRadius = range * range * range * 4; // 4/3 * PI approximation
        double maxEntitiesPerPlayer = searchRadius / 100; // Rough estimation
        double maxTotalEntities = maxEntitiesPerPlayer * onlinePlayers;
        
        if (maxTotalEntities > 1000) {
            recommendations.append("WARNING: High range may cause performance issues. ");
            recommendations.append("Consider reducing range below 10 blocks.\n");
        }
        
        if (interval < 5) {
            recommendations.append("WARNING: Very fast update interval may cause lag. ");
            recommendations.append("Consider increasing to at least 10 ticks.\n");
        }
        
        // An empty builder means neither warning fired.
        if (recommendations.length() == 0) {
            recommendations.append("Configuration appears optimal for current server load.");
        }
        
        return recommendations.toString();
    }
    
    /**
     * Checks if the system is ready for use with current configuration.
     * 
     * @return true if system is ready
     */
    public static boolean isSystemReady() {
        // Both checks must pass; a disabled system is never ready even when its values are valid.
        return isEnabled() && isConfigurationValid();
    }
    
    /**
     * Reloads the configuration from file.
     */
    public static void reload() {
        // Replaces the cached configuration wholesale; values already read by callers are not
        // refreshed.
        load();
    }
    
    // Private methods
    
    private static FileConfiguration getConfig() {
        // The file is read lazily on first access, so every getter works before any explicit load;
        // it stays null until the plugin instance exists.
        if (config == null) {
            load();
        }
        return config;
    }
    
    private static void load() {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return;
        }

        // Copies the bundled file out only when missing, so existing edits are never overwritten.
        File file = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        if (!file.exists()) {
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }

        // Loads from disk first. The bundled copy is then attached as defaults, so keys absent
        // from the user file fall back to the bundled value before the hard-coded getter default.
        config = YamlConfiguration.loadConfiguration(file);

        // A missing bundled resource only skips the defaults; an IO failure is logged and the disk
        // values stay in use.
        try (InputStream defConfigStream = plugin.getResource(CONFIG_FILE_NAME)) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)
                );
                config.setDefaults(defConfig);
            }
        } catch (IOException ex) {
            LogUtil.warn("[MobHealth] Failed to load " + CONFIG_FILE_NAME + " defaults: " + ex.getMessage());
        }
    }
}
