/*
 * Keeps named regions in two concurrent maps: one keyed by region name, and one holding each
 * world's regions in the order they were added. getRegionAt searches that per-world list from the
 * end, so when regions overlap the one added last wins. Regions come from the 'regions' section of
 * the world rules YAML. When that section yields no regions, they come instead from a flat string
 * list returned by WorldRuleConfig. Both loaders clear the maps first and then pass each parsed
 * region through addRegion, which updates both maps together. The constructor runs reload once and
 * catches any failure, so construction still succeeds, leaving the maps empty.
 */
package com.cyvivik.core.worldrules;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages world rule regions, loading from config and handling location-based queries
 * Supports safe zones and other region-specific rules with reload and diagnostics
 */
public class WorldRuleRegionManager {

    private final Map<String, WorldRuleRegion> regions;
    /**
     * Each list is an ArrayList appended in insertion order; that order matters because
     * getRegionAt searches it from the end.
     */
    private final Map<String, List<WorldRuleRegion>> worldRegions; // World name -> regions

    public WorldRuleRegionManager() {
        this.regions = new ConcurrentHashMap<>();
        this.worldRegions = new ConcurrentHashMap<>();
        // Initial load from config if available
        try {
            // reload returns early when Bukkit has no server, so a manager built before the server
            // exists starts with no regions.
            reload();
        } catch (Exception ex) {
            LogUtil.warn("WorldRuleRegionManager initial load failed: " + ex.getMessage());
        }
    }

    /**
     * Add a region to the manager
     */
    public void addRegion(WorldRuleRegion region) {
        // The name is the key in regions, so a region without one is dropped without a log line.
        if (region == null || region.getName() == null) return;

        regions.put(region.getName(), region);

        // Add to world-specific list
        String worldName = region.getWorld().getName();
        // Appending puts this region at the end, making it the first match getRegionAt finds in
        // its world.
        worldRegions.computeIfAbsent(worldName, k -> new ArrayList<>()).add(region);

        // Build rules info for diagnostics
        StringBuilder rulesSb = new StringBuilder();
        // The rule summary feeds only the log line; any exception while reading rules is swallowed
        // so the region stays registered.
        try {
            Map<WorldRuleType, Boolean> rules = region.getRules();
            boolean first = true;
            for (Map.Entry<WorldRuleType, Boolean> e : rules.entrySet()) {
                // Only rules set to TRUE are listed; e.g. {NO_PVP=true, NO_BUILDING=false} gives "
                // rules=[NO_PVP]".
                if (Boolean.TRUE.equals(e.getValue())) {
                    if (!first) rulesSb.append(", ");
                    rulesSb.append(e.getKey().name());
                    first = false;
                }
            }
        } catch (Exception ignored) {}
        // With no TRUE rules the log line carries no rules= part at all.
        String rulesInfo = rulesSb.length() > 0 ? " rules=[" + rulesSb + "]" : "";

        LogUtil.info("Added region: " + region.getName() + " (" + region.getBoundsString() + ")" + rulesInfo);
    }

    /**
     * Remove a region by name
     */
    public boolean removeRegion(String regionName) {
        // Removing from the name map first means an unknown name returns false without touching
        // worldRegions.
        WorldRuleRegion region = regions.remove(regionName);
        if (region != null) {
            // Remove from world-specific list
            String worldName = region.getWorld().getName();
            List<WorldRuleRegion> worldRegionList = worldRegions.get(worldName);
            if (worldRegionList != null) {
                worldRegionList.remove(region);
                // Dropping an emptied world list lets getRegionAt return at its null check for
                // worlds with no regions left.
                if (worldRegionList.isEmpty()) {
                    worldRegions.remove(worldName);
                }
            }

            LogUtil.info("Removed region: " + regionName);
            return true;
        }
        return false;
    }

    /**
     * Get a region by name
     */
    public WorldRuleRegion getRegion(String regionName) {
        return regions.get(regionName);
    }

    /**
     * Get the most recently added region containing the location.
     */
    public WorldRuleRegion getRegionAt(Location location) {
        // A location with no world can't be matched to any list, so it counts as outside every
        // region.
        if (location == null || location.getWorld() == null) return null;

        List<WorldRuleRegion> worldRegionList = worldRegions.get(location.getWorld().getName());
        if (worldRegionList == null || worldRegionList.isEmpty()) return null;
        // Last added region wins when regions overlap
        for (int i = worldRegionList.size() - 1; i >= 0; i--) {
            // Walking from the last index down returns the most recently added region that
            // contains the point; e.g. with list [spawn, market] and both containing it, market is
            // returned.
            WorldRuleRegion region = worldRegionList.get(i);
            if (region.contains(location)) {
                return region;
            }
        }

        return null;
    }

    /**
     * Check if a location is in a safe zone
     */
    public boolean isInSafeZone(Location location) {
        WorldRuleRegion region = getRegionAt(location);
        return region != null && region.isSafeZone();
    }

    /**
     * Get all regions in a specific world
     */
    public List<WorldRuleRegion> getRegionsInWorld(World world) {
        if (world == null) return new ArrayList<>();

        List<WorldRuleRegion> worldRegionList = worldRegions.get(world.getName());
        // Returns a new list, so callers can't change the internal per-world list.
        return worldRegionList != null ? new ArrayList<>(worldRegionList) : new ArrayList<>();
    }

    /**
     * Get all regions
     */
    public Collection<WorldRuleRegion> getAllRegions() {
        // Copies the values into a new list, giving callers a snapshot.
        return new ArrayList<>(regions.values());
    }

    /**
     * Get the number of loaded regions
     */
    public int getRegionCount() {
        return regions.size();
    }

    /**
     * Load regions from configuration
     */
    public void loadRegionsFromConfig(List<String> regionStrings) {
        // A null list leaves current regions untouched, while an empty list clears them all.
        if (regionStrings == null) return;

        // Clear existing regions
        regions.clear();
        worldRegions.clear();

        // Each entry is parsed on its own; a bad one is logged at error level and skipped so the
        // rest still load.
        for (String regionString : regionStrings) {
            try {
                WorldRuleRegion region = parseRegionString(regionString);
                if (region != null) {
                    addRegion(region);
                }
            } catch (Exception e) {
                LogUtil.error("Failed to parse region string: " + regionString + " - " + e.getMessage());
            }
        }

        LogUtil.info("Loaded " + regions.size() + " regions from configuration");
    }

    /**
     * Parse a region string in format "world:minX,minZ,maxX,maxZ:regionName"
     */
    private WorldRuleRegion parseRegionString(String regionString) {
        // The split must give exactly three parts, so a world or region name containing a colon is
        // rejected; e.g. "world:0,0,100,100:spawn" gives world, coordinates and name.
        String[] parts = regionString.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid region format: " + regionString);
        }

        String worldName = parts[0].trim();
        String[] coords = parts[1].trim().split(",");
        String regionName = parts[2].trim();

        // Coordinates must be exactly four comma-separated integers in the order minX, minZ, maxX,
        // maxZ.
        if (coords.length != 4) {
            throw new IllegalArgumentException("Invalid coordinates in region: " + regionString);
        }

        // Get world
        World world = Bukkit.getWorld(worldName);
        // The world must already be loaded on the server, otherwise the entry fails.
        if (world == null) {
            throw new IllegalArgumentException("World not found: " + worldName);
        }

        // Parse coordinates
        try {
            int minX = Integer.parseInt(coords[0].trim());
            int minZ = Integer.parseInt(coords[1].trim());
            int maxX = Integer.parseInt(coords[2].trim());
            int maxZ = Integer.parseInt(coords[3].trim());

            // Regions from the flat list are always created as safe zones with no rules set.
            return new WorldRuleRegion(regionName, world, minX, minZ, maxX, maxZ, true);
        } catch (NumberFormatException e) {
            // The parse error is rethrown with the whole entry in its message, which
            // loadRegionsFromConfig then logs.
            throw new IllegalArgumentException("Invalid coordinate values in region: " + regionString, e);
        }
    }

    /**
     * Create a new region programmatically
     */
    public WorldRuleRegion createRegion(String name, World world, int minX, int minZ, int maxX, int maxZ, boolean safeZone) {
        // Duplicate names are rejected here, while addRegion itself accepts any name.
        if (regions.containsKey(name)) {
            throw new IllegalArgumentException("Region with name '" + name + "' already exists");
        }

        WorldRuleRegion region = new WorldRuleRegion(name, world, minX, minZ, maxX, maxZ, safeZone);
        addRegion(region);
        return region;
    }

    /**
     * Reload all regions from YAML section if available; otherwise fallback to legacy config list
     */
    public void reload() {
        // Avoid startup crashes when Bukkit/server isn't ready
        if (Bukkit.getServer() == null) {
            // Returning before either loader keeps whatever regions are already in the maps.
            LogUtil.info("Bukkit not initialized; skipping world region load.");
            return;
        }

        // Try to load from YAML 'regions' section (worldrules.yml)
        FileConfiguration wrCfg = ConfigManager.getWorldRulesConfig();

        boolean loadedFromYaml = false;
        if (wrCfg != null) {
            // loadRegionsFromYaml clears both maps even when it returns false.
            loadedFromYaml = loadRegionsFromYaml(wrCfg);
        }

        // Fallback to legacy flat list if YAML not present
        if (!loadedFromYaml) {
            // The legacy list is used whenever the YAML path loaded zero regions: missing section,
            // empty section, every entry skipped, or an exception.
            List<String> regionStrings = WorldRuleConfig.getSafeZones();
            loadRegionsFromConfig(regionStrings);
        }
    }

    private boolean loadRegionsFromYaml(FileConfiguration cfg) {
        try {
            ConfigurationSection regionsSec = cfg.getConfigurationSection("regions");
            // Clear before attempting load
            regions.clear();
            worldRegions.clear();

            if (regionsSec == null) {
                LogUtil.info("No 'regions' section found in worldrules.yml; skipping YAML load.");
                return false;
            }
            // getKeys(false) returns only direct children, one key per region name.
            Set<String> keys = regionsSec.getKeys(false);
            if (keys == null || keys.isEmpty()) {
                LogUtil.info("worldrules.yml 'regions' is empty; nothing to load.");
                return false;
            }

            int loaded = 0;
            for (String regionName : keys) {
                ConfigurationSection sec = regionsSec.getConfigurationSection(regionName);
                if (sec == null) {
                    LogUtil.warn("Region '" + regionName + "' is not a section; skipping.");
                    continue;
                }

                String worldName = sec.getString("world");
                if (worldName == null || worldName.isEmpty()) {
                    LogUtil.warn("Region '" + regionName + "' missing 'world'; skipping.");
                    continue;
                }
                World world = Bukkit.getWorld(worldName);
                if (world == null) {
                    LogUtil.warn("Region '" + regionName + "' references unknown world '" + worldName + "'; skipping.");
                    continue;
                }

                // Bounds may be direct keys or nested under 'bounds'
                ConfigurationSection b = sec.getConfigurationSection("bounds");
                // Bounds come entirely from a nested 'bounds' section if one exists, otherwise
                // from keys on the region itself; the two are never mixed. Integer.MIN_VALUE marks
                // a missing key.
                int minX = b != null ? b.getInt("minX", Integer.MIN_VALUE) : sec.getInt("minX", Integer.MIN_VALUE);
                int minZ = b != null ? b.getInt("minZ", Integer.MIN_VALUE) : sec.getInt("minZ", Integer.MIN_VALUE);
                int maxX = b != null ? b.getInt("maxX", Integer.MIN_VALUE) : sec.getInt("maxX", Integer.MIN_VALUE);
                int maxZ = b != null ? b.getInt("maxZ", Integer.MIN_VALUE) : sec.getInt("maxZ", Integer.MIN_VALUE);

                // A bound actually set to Integer.MIN_VALUE looks the same as a missing one, and
                // the region is skipped.
                if (minX == Integer.MIN_VALUE || minZ == Integer.MIN_VALUE || maxX == Integer.MIN_VALUE || maxZ == Integer.MIN_VALUE) {
                    LogUtil.warn("Region '" + regionName + "' has incomplete bounds; expected minX,minZ,maxX,maxZ. Skipping.");
                    continue;
                }

                // safe_zone defaults to false here, whereas every region from the legacy list is a
                // safe zone.
                boolean safeZone = sec.getBoolean("safe_zone", false);
                String scopeStr = sec.getString("scope", "region");
                // The parsed scope is used only in the log line below; the region is built without
                // it.
                WorldRuleScope scope = WorldRuleScope.fromString(scopeStr);
                if (scope == null) {
                    LogUtil.warn("Region '" + regionName + "' has invalid scope '" + scopeStr + "'; defaulting to REGION.");
                    scope = WorldRuleScope.REGION;
                }

                WorldRuleRegion region = new WorldRuleRegion(regionName, world, minX, minZ, maxX, maxZ, safeZone);

                // Rules can be a simple YAML list of strings or a mapping
                if (sec.isList("rules")) {
                    // List form: each recognised enum name or config key is set to true;
                    // fromString returns null for unknown ones (logging a warning) and they are
                    // skipped.
                    List<String> rules = sec.getStringList("rules");
                    for (String ruleKey : rules) {
                        WorldRuleType type = WorldRuleType.fromString(ruleKey);
                        if (type == null) continue;
                        region.setRule(type, true);
                    }
                } else if (sec.isConfigurationSection("rules")) {
                    ConfigurationSection rulesSec = sec.getConfigurationSection("rules");
                    if (rulesSec != null) {
                        for (String key : rulesSec.getKeys(false)) {
                            WorldRuleType type = WorldRuleType.fromString(key);
                            if (type == null) continue;
                            // Map form: each key's own boolean is used, with true when the value
                            // can't be read as a boolean.
                            boolean enabled = rulesSec.getBoolean(key, true);
                            region.setRule(type, enabled);
                        }
                    }
                }

                addRegion(region);
                // Counts only regions that reached addRegion, not skipped entries.
                loaded++;
                LogUtil.info("Loaded region '" + regionName + "' (scope=" + scope.name() + ") " + region.getBoundsString());
            }

            LogUtil.info("Loaded " + loaded + " regions from worldrules.yml");
            // Zero loaded makes reload fall back to the legacy list even though the YAML section
            // exists.
            return loaded > 0;
        } catch (Exception ex) {
            // Regions added before a failure stay in the maps, but the false return makes reload
            // load the legacy list, which clears them when that list is not null.
            LogUtil.error("Error loading regions from worldrules.yml: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Clean up resources
     */
    public void cleanup() {
        // Only empties the maps; the manager can be refilled later by reload or addRegion.
        regions.clear();
        worldRegions.clear();
        LogUtil.info("WorldRuleRegionManager cleaned up");
    }

    /**
     * Shutdown convenience alias for cleanup
     */
    public void shutdown() {
        cleanup();
    }

    /**
     * Get region status for debugging/reporting
     */
    public String getStatusReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Region Status ===\n");
        sb.append("Total Regions: ").append(getRegionCount()).append("\n\n");

        // Iterates the name map, so the order follows the ConcurrentHashMap and not insertion.
        for (WorldRuleRegion region : regions.values()) {
            sb.append("Region: ").append(region.getName()).append(" - ")
                    .append(region.getBoundsString()).append(" - Safe Zone: ")
                    .append(region.isSafeZone() ? "Yes" : "No").append("\n");
        }

        return sb.toString();
    }
}
