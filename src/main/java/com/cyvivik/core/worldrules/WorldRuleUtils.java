package com.cyvivik.core.worldrules;

import com.cyvivik.core.logging.LogUtil;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Utility class for world rules operations.
 * Provides helper methods for common world rule tasks.
 */
public class WorldRuleUtils {
    
    /**
     * The rule manager is captured once when the class loads, so the WorldRuleManager instance
     * must already exist before any method here runs.
     */
    private static final WorldRuleManager ruleManager = WorldRuleManager.getInstance();
    
    private WorldRuleUtils() {
        // Utility class - no instantiation
    }
    
    /**
     * Checks if a player can perform an action.
     * 
     * @param player The player
     * @param ruleType The rule to check
     * @return true if the action is allowed, false otherwise
     */
    public static boolean canPerformAction(Player player, WorldRuleType ruleType) {
        if (player == null || ruleType == null) {
            return true;
        }
        
        // An enabled rule forbids the action, so the result is the inverse of isRuleEnabled; a
        // null player or rule allows it.
        return !ruleManager.isRuleEnabled(player, ruleType);
    }
    
    /**
     * Checks if a location is protected by any active rules.
     * 
     * @param location The location to check
     * @return true if the location has any active rules
     */
    public static boolean isLocationProtected(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        
        // Stops at the first enabled rule, so the answer is true as soon as any one rule type
        // applies here.
        for (WorldRuleType ruleType : WorldRuleType.values()) {
            if (ruleManager.isRuleEnabled(location, ruleType)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Gets a summary of all active rules at a location.
     * 
     * @param location The location to check
     * @return A formatted string describing active rules
     */
    public static String getActiveRulesString(Location location) {
        if (location == null) {
            return "No location specified";
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("Active rules at ").append(formatLocation(location)).append(":\n");
        
        boolean hasRules = false;
        // Lists every enabled rule in enum declaration order; when none is enabled the header is
        // followed by the "No active rules" line instead.
        for (WorldRuleType ruleType : WorldRuleType.values()) {
            if (ruleManager.isRuleEnabled(location, ruleType)) {
                sb.append("  - ").append(ruleType.getConfigKey()).append(": enabled\n");
                hasRules = true;
            }
        }
        
        if (!hasRules) {
            sb.append("  No active rules");
        }
        
        return sb.toString();
    }
    
    /**
     * Formats a location for display purposes.
     * 
     * @param location The location to format
     * @return A formatted string representation
     */
    public static String formatLocation(Location location) {
        if (location == null) {
            return "null";
        }
        
        // Uses block coordinates, so fractional positions are truncated toward the block grid,
        // e.g. x = 10.7 prints as 10. A location whose world is null is not guarded here.
        return String.format("%s[%d, %d, %d]", 
            location.getWorld().getName(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ());
    }
    
    /**
     * Validates region coordinates to ensure they are logical.
     * 
     * @param minX Minimum X coordinate
     * @param minZ Minimum Z coordinate
     * @param maxX Maximum X coordinate
     * @param maxZ Maximum Z coordinate
     * @throws IllegalArgumentException if coordinates are invalid
     */
    public static void validateRegionCoordinates(int minX, int minZ, int maxX, int maxZ) {
        if (minX > maxX) {
            throw new IllegalArgumentException("Minimum X coordinate cannot be greater than maximum X");
        }
        
        if (minZ > maxZ) {
            throw new IllegalArgumentException("Minimum Z coordinate cannot be greater than maximum Z");
        }
        
        // Check for reasonable region size (prevent accidentally creating huge regions)
        int maxDimension = 10000; // 10k blocks max
        // An oversized region is only logged and never rejected. The limit is 10000 blocks along
        // either axis, e.g. minX = 0 with maxX = 10001 warns, while maxX = 10000 does not.
        if (Math.abs(maxX - minX) > maxDimension || Math.abs(maxZ - minZ) > maxDimension) {
            // Log warning instead of throwing exception for large regions
            LogUtil.warn("Large region detected: " + (maxX - minX) + "x" + (maxZ - minZ) + " blocks");
        }
    }
    
    /**
     * Checks if two regions overlap.
     * 
     * @param region1 First region
     * @param region2 Second region
     * @return true if the regions overlap
     */
    public static boolean doRegionsOverlap(WorldRuleRegion region1, WorldRuleRegion region2) {
        if (region1 == null || region2 == null) {
            return false;
        }
        
        // Regions in different worlds never overlap, whatever their coordinates.
        if (!region1.getWorld().equals(region2.getWorld())) {
            return false;
        }
        
        // Check if regions overlap
        return region1.getMaxX() >= region2.getMinX() && region1.getMinX() <= region2.getMaxX() &&
               region1.getMaxZ() >= region2.getMinZ() && region1.getMinZ() <= region2.getMaxZ();
    }
    
    /**
     * Calculates the distance between two locations.
     * 
     * @param loc1 First location
     * @param loc2 Second location
     * @return The distance, or Double.MAX_VALUE if either is null or they are in different worlds
     */
    public static double getDistance(Location loc1, Location loc2) {
        if (loc1 == null || loc2 == null) {
            return Double.MAX_VALUE;
        }
        
        // Distance across worlds is reported as Double.MAX_VALUE, so callers comparing against a
        // radius treat it as out of range.
        if (!loc1.getWorld().equals(loc2.getWorld())) {
            return Double.MAX_VALUE;
        }
        
        return loc1.distance(loc2);
    }
    
    /**
     * Checks if a player is currently in any MMO world type.
     * 
     * @param player The player
     * @param ruleType The rule type to check against
     * @return true if the player is in a matching MMO world
     */
    public static boolean isInMMOWorld(Player player, WorldRuleType ruleType) {
        if (player == null || ruleType == null) {
            return false;
        }
        
        return WorldRuleConfig.isWorldInMMOList(player.getWorld(), ruleType);
    }
    
    /**
     * Gets all rules that apply to a specific scope.
     * 
     * @param scope The scope to filter by
     * @return Set of rule types available in that scope
     */
    public static Set<WorldRuleType> getRulesForScope(WorldRuleScope scope) {
        // An EnumSet keeps the result in enum declaration order.
        Set<WorldRuleType> rules = EnumSet.noneOf(WorldRuleType.class);
        
        for (WorldRuleType ruleType : WorldRuleType.values()) {
            if (isRuleInScope(ruleType, scope)) {
                rules.add(ruleType);
            }
        }
        
        return rules;
    }
    
    /**
     * Checks if a rule type belongs to a specific scope based on its configuration key.
     * 
     * @param ruleType The rule type to check
     * @param scope The scope to check against
     * @return true if the rule belongs to the scope
     */
    private static boolean isRuleInScope(WorldRuleType ruleType, WorldRuleScope scope) {
        // Scope membership is decided by substring tests on the config key, so renaming a key can
        // move a rule into or out of a scope. A null scope throws from the switch.
        String configKey = ruleType.getConfigKey();
        
        switch (scope) {
            case GLOBAL:
                return configKey.startsWith("disable_") && 
                       (configKey.contains("fall_damage") || configKey.contains("fire_spread") || 
                        configKey.contains("explosions") || configKey.contains("mob_") ||
                        configKey.contains("hunger") || configKey.contains("natural_regen"));
                        
            case PLAYER:
                return configKey.startsWith("disable_") &&
                       (configKey.contains("elytra") || configKey.contains("ender_pearls") ||
                        configKey.contains("totems") || configKey.contains("teleportation") ||
                        configKey.contains("flight"));
                        
            // MMO keys need no "disable_" prefix, unlike the global and player scopes.
            case MMO:
                return configKey.contains("safe_zones") || configKey.contains("death_penalty") ||
                       (configKey.contains("xp") && !configKey.contains("explosions")) ||
                       configKey.contains("combat_restricted");
                        
            default:
                return false;
        }
    }
    
    /**
     * Formats a rule type for display to users.
     * 
     * @param ruleType The rule type to format
     * @return A user-friendly display name
     */
    public static String formatRuleType(WorldRuleType ruleType) {
        if (ruleType == null) {
            return "Unknown Rule";
        }
        
        String configKey = ruleType.getConfigKey();
        // Display form, e.g. "disable_fall_damage" becomes "DISABLE FALL DAMAGE".
        return configKey.replace("_", " ").toUpperCase();
    }
    
    /**
     * Creates a summary of current world rules configuration.
     * 
     * @return Configuration summary string
     */
    public static String getConfigurationSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== World Rules Configuration Summary ===\n\n");
        
        // Global rules summary
        sb.append("Global Rules:\n");
        for (WorldRuleType ruleType : WorldRuleType.values()) {
            if (isRuleInScope(ruleType, WorldRuleScope.GLOBAL)) {
                boolean enabled = WorldRuleConfig.isGlobalRuleEnabled(ruleType);
                sb.append("  ").append(formatRuleType(ruleType)).append(": ")
                  .append(enabled ? "ENABLED" : "disabled").append("\n");
            }
        }
        
        // Player rules summary
        sb.append("\nPlayer Rules:\n");
        for (WorldRuleType ruleType : WorldRuleType.values()) {
            if (isRuleInScope(ruleType, WorldRuleScope.PLAYER)) {
                boolean enabled = WorldRuleConfig.isPlayerRuleEnabled(ruleType);
                sb.append("  ").append(formatRuleType(ruleType)).append(": ")
                  .append(enabled ? "ENABLED" : "disabled").append("\n");
            }
        }
        
        // MMO rules summary
        sb.append("\nMMO Rules:\n");
        // MMO rules are listed as counts of configured regions and worlds, not as on/off flags.
        sb.append("  Safe Zones: ").append(WorldRuleConfig.getSafeZones().size()).append(" regions\n");
        sb.append("  No Death Penalty Worlds: ").append(WorldRuleConfig.getMMOWorlds(WorldRuleType.NO_DEATH_PENALTY_WORLDS).size()).append("\n");
        sb.append("  No XP Worlds: ").append(WorldRuleConfig.getMMOWorlds(WorldRuleType.NO_XP_WORLDS).size()).append("\n");
        sb.append("  Combat Restricted Worlds: ").append(WorldRuleConfig.getMMOWorlds(WorldRuleType.COMBAT_RESTRICTED_WORLDS).size()).append("\n");
        
        return sb.toString();
    }
}
