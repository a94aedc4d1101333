/*
 * Keeps one home location per player UUID in a static in-memory map, mirrored into homes.yml in
 * the plugin data folder. init must run first: it creates the file if absent, parses it and fills
 * the map. If init fails before parsing, the YAML handle stays null, so setHome and delHome change
 * only memory. Each set or delete rewrites that player's section and saves the file, and shutdown
 * writes every entry again before emptying the map. Callers only ever get copies of stored
 * locations.
 */
package com.cyvivik.core.teleport.home;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML-backed home storage:
 * - load once on init
 * - mutate in-memory
 * - persist immediately on each mutation
 */
public final class HomeManager {

    /**
     * Values are private clones made in setHome or built in loadAll, so no caller holds a
     * reference to them.
     */
    private static final Map<UUID, Location> HOMES = new HashMap<>();
    private static File file;
    private static FileConfiguration yaml;

    private HomeManager() {}

    public static void init(RunestoneCore plugin) {
        try {
            file = new File(plugin.getDataFolder(), "homes.yml");
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            yaml = YamlConfiguration.loadConfiguration(file);
            loadAll();
            LogUtil.info("HomeManager initialized (homes.yml)");
        } catch (Throwable t) {
            LogUtil.warn("Failed to initialize HomeManager: " + t.getMessage());
        }
    }

    public static void shutdown() {
        // A failed save must not stop the map from being cleared.
        try { saveAll(); } catch (Throwable ignored) {}
        HOMES.clear();
    }

    public static Location getHome(UUID uuid) {
        Location loc = HOMES.get(uuid);
        // Cloning keeps caller edits to the returned Location from changing the stored home.
        return loc == null ? null : loc.clone();
    }

    public static void setHome(UUID uuid, Location loc) {
        if (uuid == null || loc == null) return;
        HOMES.put(uuid, loc.clone());
        saveSingle(uuid, loc);
    }

    public static boolean delHome(UUID uuid) {
        if (uuid == null) return false;
        boolean removed = HOMES.remove(uuid) != null;
        if (removed) removeSingle(uuid);
        return removed;
    }

    // --- I/O ---

    private static void loadAll() {
        HOMES.clear();
        if (yaml == null) return;
        if (!yaml.isConfigurationSection("homes")) return;
        ConfigurationSection sec = yaml.getConfigurationSection("homes");
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            try {
                // A key that is not a valid UUID throws here, and the catch below skips only that
                // entry.
                UUID id = UUID.fromString(key);
                String base = "homes." + key;
                String worldName = yaml.getString(base + ".world");
                if (worldName == null || worldName.isBlank()) continue;
                World w = Bukkit.getWorld(worldName);
                // A home whose world is not loaded is skipped, but its section stays in yaml, so
                // saveAll still writes it back to the file.
                if (w == null) continue;
                double x = yaml.getDouble(base + ".x");
                double y = yaml.getDouble(base + ".y");
                double z = yaml.getDouble(base + ".z");
                // A missing yaw or pitch defaults to 0.
                float yaw = (float) yaml.getDouble(base + ".yaw", 0.0);
                float pitch = (float) yaml.getDouble(base + ".pitch", 0.0);
                HOMES.put(id, new Location(w, x, y, z, yaw, pitch));
            } catch (Throwable ignored) {}
        }
    }

    private static void saveAll() {
        if (yaml == null) return;
        for (Map.Entry<UUID, Location> e : HOMES.entrySet()) {
            writeToYaml(e.getKey(), e.getValue());
        }
        trySave();
    }

    private static void saveSingle(UUID uuid, Location loc) {
        if (yaml == null) return;
        writeToYaml(uuid, loc);
        trySave();
    }

    private static void removeSingle(UUID uuid) {
        if (yaml == null) return;
        String base = "homes." + uuid.toString();
        // Setting the path to null drops the whole homes.<uuid> section, all six keys at once.
        yaml.set(base, null);
        trySave();
    }

    private static void writeToYaml(UUID uuid, Location loc) {
        String base = "homes." + uuid.toString();
        yaml.set(base + ".world", loc.getWorld().getName());
        yaml.set(base + ".x", loc.getX());
        yaml.set(base + ".y", loc.getY());
        yaml.set(base + ".z", loc.getZ());
        yaml.set(base + ".yaw", loc.getYaw());
        yaml.set(base + ".pitch", loc.getPitch());
    }

    private static void trySave() {
        try {
            // Writes the whole YAML tree, not only the changed section; on an IOException the
            // in-memory map is left as it is.
            yaml.save(file);
        } catch (IOException e) {
            LogUtil.warn("Failed to save homes.yml: " + e.getMessage());
        }
    }
}
