package com.cyvivik.core.worldrules;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Central authority for world rules and region management
 * Supports global, world, region, player, and MMO scopes
 * with configurable region support and fail-safe defaults
 */
public class WorldRuleManager {
    private static WorldRuleManager instance;
    private boolean initialized = false;

    // Player-specific rules (temporary)
    private final Map<UUID, Set<WorldRuleType>> playerRules;
    private final Map<UUID, Set<WorldRuleType>> disabledPlayerRules = new HashMap<>();

    // Region management
    private WorldRuleRegionManager regionManager;

    protected WorldRuleManager() {
        this.playerRules = new HashMap<>();
    }

    /**
     * Initialize the world rule manager with plugin instance
     */
    public static void init(RunestoneCore plugin) {
        // Repeated calls reuse the existing instance but always build a fresh region manager,
        // which reloads regions from config again.
        if (instance == null) {
            instance = new WorldRuleManager();
        }
        instance.initialized = true;

        // Initialize region manager
        instance.regionManager = new WorldRuleRegionManager();

        LogUtil.info("World Rules Manager initialized");
    }

    /**
     * Get the singleton instance of WorldRuleManager
     */
    public static WorldRuleManager getInstance() {
        // Returns null until init has run; callers must not assume an instance exists.
        return instance;
    }

    /**
     * Check if a rule is enabled for a specific player
     * Priority: Region > Player > MMO > Global (fail-safe)
     *
     * @param player   The player to check
     * @param ruleType The rule type to check
     * @return true if the rule is enabled for this player
     */
    public boolean isRuleEnabled(Player player, WorldRuleType ruleType) {
        // Before init or after shutdown every rule reads as disabled, so all checks fall through
        // to permissive behaviour.
        if (!initialized || player == null || ruleType == null) {
            return false; // Fail-safe default
        }

        // Check if system is enabled
        if (!WorldRuleConfig.isEnabled()) {
            return false;
        }

        // Get player location and world
        Location location = player.getLocation();
        // The location's world may be null; the MMO check below treats a null world as "not an MMO
        // rule".
        World world = location.getWorld();

        // Priority 1: Check region rules (highest override)
        if (regionManager != null) {
            WorldRuleRegion region = regionManager.getRegionAt(location);
            if (region != null && region.hasRule(ruleType)) {
                // A region that names the rule decides the result outright, even when its value is
                // false, so a region can switch off a globally enabled rule.
                return region.isRuleEnabled(ruleType);
            }
        }

        // Priority 2: Check player-specific rules (temporary overrides)
        Set<WorldRuleType> disabled = disabledPlayerRules.get(player.getUniqueId());
        if (disabled != null && disabled.contains(ruleType)) {
            return false;
        }
        if (hasPlayerRule(player.getUniqueId(), ruleType)) {
            // This always yields true, because hasPlayerRule already confirmed the set contains
            // the rule.
            return playerRules.get(player.getUniqueId()).contains(ruleType);
        }

        // Priority 3: Check MMO-specific rules if in MMO world
        if (isMMORuleForWorld(world, ruleType)) {
            // Being listed for an MMO world only ever enables a rule; an absent listing falls
            // through to the global value.
            return true;
        }

        // Priority 4: Use global rule values
        return getDefaultRuleValue(ruleType);
    }

    /**
     * Check if a rule is enabled at a specific location
     */
    public boolean isRuleEnabled(Location location, WorldRuleType ruleType) {
        // This location variant has no player step, so per-player overrides never affect
        // location-only checks.
        if (!initialized || location == null || ruleType == null) {
            return false;
        }

        // Check if system is enabled
        if (!WorldRuleConfig.isEnabled()) {
            return false;
        }

        World world = location.getWorld();

        // Priority 1: Check region rules (highest override)
        if (regionManager != null) {
            WorldRuleRegion region = regionManager.getRegionAt(location);
            if (region != null && region.hasRule(ruleType)) {
                return region.isRuleEnabled(ruleType);
            }
        }

        // Priority 2: Check MMO-specific rules if in MMO world
        if (isMMORuleForWorld(world, ruleType)) {
            return true;
        }

        // Priority 3: Use global rule values
        return getDefaultRuleValue(ruleType);
    }

    /**
     * Set a rule for a specific player (temporary override)
     *
     * @param playerId The player's UUID
     * @param ruleType The rule type to set
     * @param enabled  Whether the rule should be enabled
     */
    public void setPlayerRule(UUID playerId, WorldRuleType ruleType, boolean enabled) {
        if (playerId == null || ruleType == null) {
            return;
        }

        // Creates the player's set on first use; disabling a rule leaves an empty set behind
        // rather than removing the entry.
        playerRules.computeIfAbsent(playerId, k -> new HashSet<>());

        if (enabled) {
            playerRules.get(playerId).add(ruleType);
            disabledPlayerRules.computeIfAbsent(playerId, k -> new HashSet<>()).remove(ruleType);
        } else {
            playerRules.get(playerId).remove(ruleType);
            disabledPlayerRules.computeIfAbsent(playerId, k -> new HashSet<>()).add(ruleType);
        }

        // Fire event for rule change
        Bukkit.getPluginManager().callEvent(new WorldRuleAppliedEvent(
                WorldRuleScope.PLAYER, ruleType, enabled, playerId, null
        ));
    }

    /**
     * Clear all player-specific rules for a player
     */
    public void clearPlayerRules(UUID playerId) {
        if (playerId == null) {
            return;
        }

        // Removes the whole entry, so later checks fall back to region, MMO and global values; no
        // event is fired here.
        playerRules.remove(playerId);
        disabledPlayerRules.remove(playerId);
    }

    /**
     * Get all player-specific rules for a player
     */
    public Set<WorldRuleType> getPlayerRules(UUID playerId) {
        if (playerId == null) {
            return new HashSet<>();
        }

        // Returns a copy, so callers cannot change the stored overrides through the result.
        return new HashSet<>(playerRules.getOrDefault(playerId, new HashSet<>()));
    }

    /**
     * Check if a location is in a safe zone
     */
    public boolean isInSafeZone(Location location) {
        if (regionManager != null) {
            WorldRuleRegion region = regionManager.getRegionAt(location);
            // Regions that overlap are not combined: only the region returned by getRegionAt is
            // consulted.
            return region != null && region.isSafeZone();
        }
        return false;
    }

    /**
     * Get the region manager
     */
    public WorldRuleRegionManager getRegionManager() {
        return regionManager;
    }

    /**
     * Get default rule value when no specific rules apply
     */
    private boolean getDefaultRuleValue(WorldRuleType ruleType) {
        // Return global rule values based on scope
        switch (ruleType) {
            // Environment rules read the global section of the config.
            case DISABLE_FALL_DAMAGE:
            case DISABLE_FIRE_SPREAD:
            case DISABLE_EXPLOSIONS:
            case DISABLE_MOB_GRIEFING:
            case DISABLE_MOB_SPAWNING:
            case DISABLE_HUNGER:
            case DISABLE_NATURAL_REGEN:
                return WorldRuleConfig.isGlobalRuleEnabled(ruleType);
            // Player-movement rules read the player section of the config instead.
            case DISABLE_ELYTRA:
            case DISABLE_ENDER_PEARLS:
            case DISABLE_TOTEMS:
            case DISABLE_TELEPORTATION:
            case DISABLE_FLIGHT:
                return WorldRuleConfig.isPlayerRuleEnabled(ruleType);
            // Other types, such as DISABLE_COMBAT and the MMO rules, default to off unless a
            // region, player override or MMO world enables them.
            default:
                return false;
        }
    }

    /**
     * Check if this rule type is meant for MMO worlds
     */
    private boolean isMMORuleForWorld(World world, WorldRuleType ruleType) {
        if (world == null) return false;

        // Check if this world is configured for the rule type
        return WorldRuleConfig.isWorldInMMOList(world, ruleType);
    }

    /**
     * Check if player has specific rule overrides
     */
    private boolean hasPlayerRule(UUID playerId, WorldRuleType ruleType) {
        return playerRules.containsKey(playerId) &&
                playerRules.get(playerId).contains(ruleType);
    }

    /**
     * Reload the world rule configuration
     */
    public void reload() {
        // Reload worldrules.yml from disk first
        try {
            if (ConfigManager.getWorldRulesFile() != null) {
                ConfigManager.getWorldRulesFile().reload();
                LogUtil.info("Reloaded worldrules.yml from disk");
            }
        } catch (Exception ex) {
            LogUtil.warn("Failed to reload worldrules.yml: " + ex.getMessage());
        }

        // Config must be reloaded before regions, because the region fallback list comes from
        // WorldRuleConfig.
        WorldRuleConfig.reload();

        if (regionManager != null) {
            regionManager.reload();
        }
        LogUtil.info("World Rules Manager reloaded");
    }

    /**
     * Shutdown the world rule manager and cleanup resources
     */
    public void shutdown() {
        if (initialized) {
            playerRules.clear();
            disabledPlayerRules.clear();

            if (regionManager != null) {
                regionManager.shutdown();
            }

            LogUtil.info("World Rules Manager shut down");
        }
        // Cleared unconditionally, so repeated shutdown calls are harmless; init must be called
        // again to re-enable checks.
        initialized = false;
    }

    /**
     * Get a comprehensive status report of all world rules
     */
    public String getStatusReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== World Rules Status ===\n");
        sb.append("System Enabled: ").append(WorldRuleConfig.isEnabled() ? "Yes" : "No").append("\n\n");

        // Global rules status
        sb.append(WorldRuleConfig.getGlobalRulesStatus()).append("\n");

        // Player rules status
        sb.append(WorldRuleConfig.getPlayerRulesStatus()).append("\n");

        // MMO rules status
        sb.append(WorldRuleConfig.getMMORulesStatus()).append("\n");

        if (regionManager != null) {
            sb.append("Safe Zones: ").append(regionManager.getRegionCount()).append(" regions loaded\n");
        }

        return sb.toString();
    }

    /**
     * Check if a global rule is enabled
     */
    public boolean isGlobalRuleEnabled(WorldRuleType ruleType) {
        return WorldRuleConfig.isGlobalRuleEnabled(ruleType);
    }

    /**
     * Check if the world rule manager is initialized
     */
    public boolean isInitialized() {
        return initialized;
    }
}
