package com.cyvivik.core.worldrules;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A named rectangle of a world (inclusive X and Z bounds, full height) with its own rule
 * overrides. A rule the region names decides the result there, whether true or false; see
 * WorldRuleManager.isRuleEnabled.
 */
public class WorldRuleRegion {

    private final String name;
    private final World world;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;
    /** Safe zones have PvP disabled. */
    private final boolean safeZone;
    private final Map<WorldRuleType, Boolean> rules = new EnumMap<>(WorldRuleType.class);

    /**
     * @throws IllegalArgumentException if a minimum bound is greater than its maximum
     */
    public WorldRuleRegion(String name, World world, int minX, int minZ, int maxX, int maxZ, boolean safeZone) {
        // Validated before any field is set, so an invalid region is never built.
        WorldRuleUtils.validateRegionCoordinates(minX, minZ, maxX, maxZ);
        this.name = name;
        this.world = world;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
        this.safeZone = safeZone;
    }

    public String getName() { return name; }
    public World getWorld() { return world; }
    public int getMinX() { return minX; }
    public int getMinZ() { return minZ; }
    public int getMaxX() { return maxX; }
    public int getMaxZ() { return maxZ; }
    public boolean isSafeZone() { return safeZone; }

    /** Same form as /worldrule list, e.g. "world [0,0 -> 100,100]". */
    public String getBoundsString() {
        return world.getName() + " [" + minX + "," + minZ + " -> " + maxX + "," + maxZ + "]";
    }

    /** True when the location is in this region's world and inside its bounds, edges included. */
    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null) return false;
        // Worlds are compared by name, so a world loaded again under the same name still matches.
        if (!location.getWorld().getName().equals(world.getName())) return false;
        // Block coordinates floor: x = -0.5 is block -1, outside a region whose minX is 0.
        int x = location.getBlockX();
        int z = location.getBlockZ();
        // Both edges count: bounds 0 to 100 cover 101 blocks on each axis.
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /** Read-only view of the rules this region sets. */
    public Map<WorldRuleType, Boolean> getRules() {
        // The view follows later setRule calls.
        return Collections.unmodifiableMap(rules);
    }

    public void setRule(WorldRuleType ruleType, boolean enabled) {
        rules.put(ruleType, enabled);
    }

    /** True when the region sets the rule at all, to true or to false. */
    public boolean hasRule(WorldRuleType ruleType) {
        return rules.containsKey(ruleType);
    }

    public boolean isRuleEnabled(WorldRuleType ruleType) {
        // A rule the region does not set and one set to false both give false here; hasRule tells
        // them apart.
        return Boolean.TRUE.equals(rules.get(ruleType));
    }
}
