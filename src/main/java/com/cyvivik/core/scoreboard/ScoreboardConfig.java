/*
 * Reads the scoreboard settings from a Bukkit FileConfiguration once, in the constructor, and
 * stores them in final fields, so later edits to the file only take effect through a new instance.
 * Every read goes through the private typed helpers, which return the given default when the
 * configuration object is null. Several settings are read from a preferred key, with an older key
 * as the fallback. Numbers are bounded either at load time (update interval and line count) or in
 * their getters (report interval and threshold), and getScoreboardsSection is the one method that
 * reads the live configuration after construction.
 */
package com.cyvivik.core.scoreboard;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Configuration manager for the Scoreboard system.
 * Handles loading and providing access to scoreboard settings.
 */
public class ScoreboardConfig {

    /**
     * Lower bound for the update interval, so a configured 0 or a negative value still yields a
     * positive tick period.
     */
    private static final int MIN_UPDATE_INTERVAL_TICKS = 1;
    /**
     * Line-count bounds used by clamp; the upper bound of 15 is also the default when neither
     * line-count key is set.
     */
    private static final int MIN_MAX_LINES = 1;
    private static final int MAX_MAX_LINES = 15;

    private final Plugin plugin;
    private final Logger logger;
    private final FileConfiguration config;

    // Core settings
    private final boolean enabled;
    private final String defaultScoreboard;
    private final int updateInterval;
    private final int maxLines;
    private final boolean allowAnimations;
    private final boolean allowTemporary;
    private final boolean overrideExternalPlugins;
    private final boolean autoSwitchOnWorldChange;
    private final boolean disableOnDeath;
    private final boolean disableOnSpectator;
    
    // Performance settings
    private final boolean optimizeForLargeServers;
    private final int maxUpdatesPerTick;
    private final boolean asyncPlaceholderParsing;
    
    // Integration settings
    private final boolean placeholderApiEnabled;
    private final boolean worldGuardSupport;
    private final boolean residenceSupport;
    private final boolean factionsSupport;
    
    // Debug settings
    private final boolean debugMode;
    private final boolean verboseLogging;
    private final boolean performanceMetrics;
    private final boolean performanceReportEnabled;
    private final int performanceReportIntervalMinutes;
    private final double performanceReportOnlyIfAvgMsAbove;

    public ScoreboardConfig(Plugin plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.config = config;

        // Load core settings
        this.enabled = getBoolean("scoreboard.enabled", true);
        this.defaultScoreboard = getString("scoreboard.default", "main");
        // The hyphenated key wins over the underscored one, and the inner read is only its
        // default, so the default chain is hyphen key, then underscore key, then 20. A configured
        // 0 or -5 becomes 1.
        this.updateInterval = Math.max(MIN_UPDATE_INTERVAL_TICKS,
            getInt("scoreboard.update-interval-ticks", getInt("scoreboard.update_interval_ticks", 20)));
        // Same two-key fallback as the update interval, then clamped to 1..15: a configured 20
        // gives 15, and 0 gives 1.
        this.maxLines = clamp(getInt("scoreboard.max-lines", getInt("scoreboard.max_lines", MAX_MAX_LINES)), MIN_MAX_LINES, MAX_MAX_LINES);
        this.allowAnimations = getBoolean("scoreboard.allow_animations", true);
        this.allowTemporary = getBoolean("scoreboard.allow_temporary", true);
        this.overrideExternalPlugins = getBoolean("scoreboard.override_external_plugins", true);
        this.autoSwitchOnWorldChange = getBoolean("scoreboard.auto_switch_on_world_change", true);
        this.disableOnDeath = getBoolean("scoreboard.disable_on_death", false);
        this.disableOnSpectator = getBoolean("scoreboard.disable_on_spectator", true);
        
        // Load performance settings
        this.optimizeForLargeServers = getBoolean("scoreboard.optimize_for_large_servers", false);
        // Stored as read, with no bound applied here or in its getter, unlike the numeric settings
        // above.
        this.maxUpdatesPerTick = getInt("scoreboard.max_updates_per_tick", 50);
        this.asyncPlaceholderParsing = getBoolean("scoreboard.async_placeholder_parsing", true);
        
        // Load integration settings
        this.placeholderApiEnabled = getBoolean("scoreboard.placeholderapi.enabled", getBoolean("scoreboard.placeholderapi_support", true));
        this.worldGuardSupport = getBoolean("scoreboard.worldguard_support", true);
        this.residenceSupport = getBoolean("scoreboard.residence_support", true);
        this.factionsSupport = getBoolean("scoreboard.factions_support", true);
        
        // Load debug settings
        this.debugMode = getBoolean("scoreboard.debug_mode", false);
        this.verboseLogging = getBoolean("scoreboard.verbose_logging", false);
        this.performanceMetrics = getBoolean("scoreboard.performance_metrics", true);
        this.performanceReportEnabled = getBoolean("scoreboard.performance_report.enabled", false);
        // Kept raw here; the getter raises values below 1 to 1, so a configured 0 is reported as
        // 1.
        this.performanceReportIntervalMinutes = getInt("scoreboard.performance_report.interval_minutes", 5);
        this.performanceReportOnlyIfAvgMsAbove = getDouble("scoreboard.performance_report.only_if_avg_ms_above", 2.0D);
        
        // Only a subset of the loaded settings is logged; getConfigurationSummary gives the fuller
        // listing.
        if (debugMode) {
            logger.info("Scoreboard configuration loaded:");
            logger.info("  Enabled: " + enabled);
            logger.info("  Default scoreboard: " + defaultScoreboard);
            logger.info("  Update interval: " + updateInterval + " ticks");
            logger.info("  Max lines: " + maxLines);
            logger.info("  Allow animations: " + allowAnimations);
            logger.info("  Allow temporary: " + allowTemporary);
            logger.info("  PlaceholderAPI: " + placeholderApiEnabled);
            logger.info("  Auto switch on world change: " + autoSwitchOnWorldChange);
        }
    }

    /**
     * Gets the scoreboards configuration section.
     */
    public ConfigurationSection getScoreboardsSection() {
        // Reads the live configuration rather than a stored value, so it reflects the object's
        // current contents. Bukkit returns null when the path is absent or is not a section.
        return config.getConfigurationSection("scoreboards");
    }
    
    /**
     * Each typed helper gives the default for a null configuration; otherwise Bukkit returns the
     * default when the path is missing or holds a value of the wrong type.
     */
    private boolean getBoolean(String path, boolean def) {
        if (config == null) {
            return def;
        }
        return config.getBoolean(path, def);
    }

    private String getString(String path, String def) {
        if (config == null) {
            return def;
        }
        return config.getString(path, def);
    }

    private int getInt(String path, int def) {
        if (config == null) {
            return def;
        }
        return config.getInt(path, def);
    }

    private long getLong(String path, long def) {
        if (config == null) {
            return def;
        }
        return config.getLong(path, def);
    }

    private double getDouble(String path, double def) {
        if (config == null) {
            return def;
        }
        return config.getDouble(path, def);
    }

    /**
     * Applies max after min, so a value is first capped at max and then raised to min: clamp(20,
     * 1, 15) = 15 and clamp(-3, 1, 15) = 1.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    // Getters
    public Plugin getPlugin() {
        return plugin;
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultScoreboard() {
        return defaultScoreboard;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public boolean isAllowAnimations() {
        return allowAnimations;
    }

    public boolean isAllowTemporary() {
        return allowTemporary;
    }

    public boolean isOverrideExternalPlugins() {
        return overrideExternalPlugins;
    }

    public boolean isAutoSwitchOnWorldChange() {
        return autoSwitchOnWorldChange;
    }

    public boolean isDisableOnDeath() {
        return disableOnDeath;
    }

    public boolean isDisableOnSpectator() {
        return disableOnSpectator;
    }

    public boolean isOptimizeForLargeServers() {
        return optimizeForLargeServers;
    }

    public int getMaxUpdatesPerTick() {
        return maxUpdatesPerTick;
    }

    public boolean isAsyncPlaceholderParsing() {
        return asyncPlaceholderParsing;
    }

    /**
     * Returns the same field as isPlaceholderApiEnabled; both names give an identical result.
     */
    public boolean isPlaceholderAPISupport() {
        return placeholderApiEnabled;
    }

    public boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }

    public boolean isWorldGuardSupport() {
        return worldGuardSupport;
    }

    public boolean isResidenceSupport() {
        return residenceSupport;
    }

    public boolean isFactionsSupport() {
        return factionsSupport;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public boolean isPerformanceMetrics() {
        return performanceMetrics;
    }

    public boolean isPerformanceReportEnabled() {
        return performanceReportEnabled;
    }

    public int getPerformanceReportIntervalMinutes() {
        // Bounds the value on every call rather than at load time, so the field may hold 0 or a
        // negative number while callers always see at least 1.
        return Math.max(1, performanceReportIntervalMinutes);
    }

    public double getPerformanceReportOnlyIfAvgMsAbove() {
        // Negative thresholds are reported as 0.0, so a configured -1.5 reads as 0.0.
        return Math.max(0D, performanceReportOnlyIfAvgMsAbove);
    }

    /**
     * Gets a formatted summary of the configuration.
     */
    public String getConfigurationSummary() {
        // Formats the stored fields, so the numbers shown are the already bounded update interval
        // and line count.
        return String.format(
            "Scoreboard Configuration Summary:\n" +
            "  Enabled: %s\n" +
            "  Default: %s\n" +
            "  Update Interval: %d ticks\n" +
            "  Max Lines: %d\n" +
            "  Animations: %s\n" +
            "  Temporary: %s\n" +
            "  PlaceholderAPI: %s\n" +
            "  Override External: %s\n" +
            "  Auto World Switch: %s\n" +
            "  Disable on Death: %s\n" +
            "  Disable on Spectator: %s",
            enabled,
            defaultScoreboard,
            updateInterval,
            maxLines,
            allowAnimations,
            allowTemporary,
            placeholderApiEnabled,
            overrideExternalPlugins,
            autoSwitchOnWorldChange,
            disableOnDeath,
            disableOnSpectator
        );
    }
}
