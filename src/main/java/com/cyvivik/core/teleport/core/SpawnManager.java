/*
 * Keeps the server spawn as a cached Location in a volatile field, loaded from the
 * teleport.spawn.location keys by init and written back by setSpawn. getSpawn and setSpawn both
 * copy, so callers never share the cached object. If the stored world name is blank or names a
 * world that is not loaded, init leaves the spawn null and /spawn reports it as unset.
 */
package com.cyvivik.core.teleport.core;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Holds the server spawn location (from config) and provides safe access.
 *
 * Config keys (yaw and pitch default to 0):
 *  teleport.spawn.location.world
 *  teleport.spawn.location.x
 *  teleport.spawn.location.y
 *  teleport.spawn.location.z
 *  teleport.spawn.location.yaw
 *  teleport.spawn.location.pitch
 */
public final class SpawnManager {

    /** Cached spawn (may be null if not set). */
    private static volatile Location spawn;

    private SpawnManager() {}

    public static void init() {
        loadFromConfig();
        LogUtil.info("SpawnManager initialized");
    }

    /* ================================
       Public API
       ================================ */

    public static Location getSpawn() {
        // Returns a copy so callers may change it without moving the cached spawn.
        return spawn == null ? null : spawn.clone();
    }

    public static void setSpawn(Location loc) {
        // A null location is ignored, leaving the current spawn and config unchanged.
        if (loc == null) return;
        spawn = loc.clone();
        saveToConfig();
    }

    /* ================================
       Config load/save helpers
       ================================ */

    private static void loadFromConfig() {
        FileConfiguration cfg = ConfigManager.get();
        if (cfg == null) return;

        String base = "teleport.spawn.location";

        String worldName = cfg.getString(base + ".world");
        if (worldName == null || worldName.isBlank()) {
            return;
        }

        World w = Bukkit.getWorld(worldName);
        if (w == null) {
            return;
        }

        // Missing coordinates read as 0.0, so a world with no x, y or z keys gives a spawn at that
        // world's origin.
        double x = cfg.getDouble(base + ".x");
        double y = cfg.getDouble(base + ".y");
        double z = cfg.getDouble(base + ".z");
        float yaw = (float) cfg.getDouble(base + ".yaw", 0.0);
        float pitch = (float) cfg.getDouble(base + ".pitch", 0.0);

        spawn = new Location(w, x, y, z, yaw, pitch);
    }

    private static void saveToConfig() {
        try {
            FileConfiguration cfg = ConfigManager.get();
            if (cfg == null) return;

            String base = "teleport.spawn.location";
            // Reached only from setSpawn after spawn is assigned, so spawn is non-null here; any
            // failure while writing or saving is logged and the cached spawn is kept.
            cfg.set(base + ".world", spawn.getWorld().getName());
            cfg.set(base + ".x", spawn.getX());
            cfg.set(base + ".y", spawn.getY());
            cfg.set(base + ".z", spawn.getZ());
            cfg.set(base + ".yaw", spawn.getYaw());
            cfg.set(base + ".pitch", spawn.getPitch());

            ConfigManager.save();
        } catch (Throwable t) {
            LogUtil.warn("Failed to save spawn location: " + t.getMessage());
        }
    }
}
