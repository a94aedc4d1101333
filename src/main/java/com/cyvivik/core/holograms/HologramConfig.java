/*
 * Holds the hologram settings as an immutable snapshot, read once in the constructor from the
 * given FileConfiguration, or from ConfigManager.get() when null is passed. Each setting falls
 * back to a built-in default when the config is null or lacks the path, so a missing file or
 * section still gives usable values. All fields are final, so seeing edited settings needs a new
 * instance; HologramCommand builds one on every pcreate call.
 */
package com.cyvivik.core.holograms;

import com.cyvivik.core.config.ConfigManager;

import org.bukkit.configuration.file.FileConfiguration;

public final class HologramConfig {
    private final boolean enabled;
    private final int updateIntervalTicks;
    private final int maxLines;
    private final double lineSpacing;
    private final int viewDistanceBlocks;
    private final boolean placeholderApiEnabled;

    // Player usage
    private final boolean playerUsageEnabled;
    private final boolean priceEnabled;
    private final double priceAmount;
    private final String priceCurrencyKey;
    private final String bypassPermission;
    private final int maxPerPlayer;
    private final boolean allowStaticOnly; // permit players to make only static holograms

    // Leaderboards global
    private final boolean leaderboardsEnabled;
    private final int leaderboardMaxEntries;
    private final boolean leaderboardOnlineOnly;

    public HologramConfig(FileConfiguration cfg) {
        // If ConfigManager.get() also returns null, every helper below returns its default.
        FileConfiguration c = cfg != null ? cfg : ConfigManager.get();
        this.enabled = getBoolean(c, "holograms.enabled", true);
        this.updateIntervalTicks = getInt(c, "holograms.update_interval_ticks", 40);
        this.maxLines = getInt(c, "holograms.max_lines", 10);
        this.lineSpacing = getDouble(c, "holograms.line_spacing", 0.27);
        this.viewDistanceBlocks = getInt(c, "holograms.view_distance_blocks", 64);
        this.placeholderApiEnabled = getBoolean(c, "holograms.placeholderapi.enabled", true);

        this.playerUsageEnabled = getBoolean(c, "holograms.player_usage.enabled", true);
        this.priceEnabled = getBoolean(c, "holograms.player_usage.price_enabled", true);
        // Compared against the player's balance in pcreate, then subtracted from it and refunded
        // in the same amount when creation fails.
        this.priceAmount = getDouble(c, "holograms.player_usage.price_amount", 250.0);
        this.priceCurrencyKey = getString(c, "holograms.player_usage.price_currency", "primary");
        this.bypassPermission = getString(c, "holograms.player_usage.bypass_permission", "runestonecore.holograms.bypass_cost");
        // pcreate refuses a player once they own this many holograms, so 0 turns player creation
        // off for everyone who does not already own one.
        this.maxPerPlayer = getInt(c, "holograms.player_usage.max_per_player", 3);
        this.allowStaticOnly = getBoolean(c, "holograms.player_usage.allow_static_only", true);

        this.leaderboardsEnabled = getBoolean(c, "holograms.leaderboards.enabled", true);
        this.leaderboardMaxEntries = getInt(c, "holograms.leaderboards.max_entries", 10);
        this.leaderboardOnlineOnly = getBoolean(c, "holograms.leaderboards.online_only", true);
    }

    private static boolean getBoolean(FileConfiguration c, String path, boolean def) {
        // The contains check makes a missing key give the default passed here, for example true
        // for enabled, rather than Bukkit's own false.
        return c != null && c.contains(path) ? c.getBoolean(path) : def;
    }
    private static int getInt(FileConfiguration c, String path, int def) {
        return c != null && c.contains(path) ? c.getInt(path) : def;
    }
    private static double getDouble(FileConfiguration c, String path, double def) {
        return c != null && c.contains(path) ? c.getDouble(path) : def;
    }
    private static String getString(FileConfiguration c, String path, String def) {
        // The raw value is turned into text with String.valueOf, so a non-string entry such as the
        // number 5 comes back as "5".
        return c != null && c.contains(path) ? String.valueOf(c.get(path)) : def;
    }

    public boolean isEnabled() { return enabled; }
    public int getUpdateIntervalTicks() { return updateIntervalTicks; }
    public int getMaxLines() { return maxLines; }
    public double getLineSpacing() { return lineSpacing; }
    public int getViewDistanceBlocks() { return viewDistanceBlocks; }
    public boolean isPlaceholderApiEnabled() { return placeholderApiEnabled; }

    public boolean isPlayerUsageEnabled() { return playerUsageEnabled; }
    public boolean isPriceEnabled() { return priceEnabled; }
    public double getPriceAmount() { return priceAmount; }
    public String getPriceCurrencyKey() { return priceCurrencyKey; }
    public String getBypassPermission() { return bypassPermission; }
    public int getMaxPerPlayer() { return maxPerPlayer; }
    public boolean isAllowStaticOnly() { return allowStaticOnly; }

    public boolean isLeaderboardsEnabled() { return leaderboardsEnabled; }
    public int getLeaderboardMaxEntries() { return leaderboardMaxEntries; }
    public boolean isLeaderboardOnlineOnly() { return leaderboardOnlineOnly; }
}
