/*
 * Owns the global instance that the crafting listener consults, the loaded village crafting
 * config, and the requirement check itself. The constructor publishes the instance, init and
 * reload replace the config, and shutdown clears the instance so that get returns null afterwards.
 */
package com.cyvivik.core.villagecraft;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.items.ItemDefinition;
import com.cyvivik.core.player.CorePlayer;

import java.util.Map;

public final class VillageCraftManager {

    private static VillageCraftManager INSTANCE;
    public static VillageCraftManager get() { return INSTANCE; }

    private final RunestoneCore plugin;
    private VillageCraftConfig config;

    public VillageCraftManager(RunestoneCore plugin) {
        this.plugin = plugin;
        INSTANCE = this;
    }

    public void init() {
        this.config = VillageCraftConfig.load(plugin);
    }

    public boolean reload() {
        this.config = VillageCraftConfig.load(plugin);
        return true;
    }

    public void shutdown() {
        INSTANCE = null;
    }

    public boolean isEnabled() {
        // Returns false until init or reload has loaded a config.
        return config != null && config.enabled;
    }

    /** Returns true if meets requirements for actions like crafting. */
    public boolean meetsVillageRequirements(CorePlayer cp, ItemDefinition.VillageReq req) {
        // A null player or a null requirement counts as met.
        if (cp == null || req == null) return true;

        // Village check
        String rv = req.requiredVillage == null ? "" : req.requiredVillage.trim();
        if (!rv.isEmpty()) {
            String have = cp.getVillageName();
            if (have == null || !have.equalsIgnoreCase(rv)) return false;
        }

        // Buildings check
        if (req.requiredBuildings != null && !req.requiredBuildings.isEmpty()) {
            // Every listed building must reach at least its required level, so requiring forge at
            // 2 fails for a player at level 1.
            for (Map.Entry<String, Integer> e : req.requiredBuildings.entrySet()) {
                int lvl = cp.getBuildingLevel(e.getKey());
                if (lvl < e.getValue()) return false;
            }
        }
        return true;
    }
}
