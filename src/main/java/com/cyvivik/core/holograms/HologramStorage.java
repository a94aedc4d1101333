/*
 * Persists holograms in holograms.yml under the plugin data folder, with one section per id below
 * a holograms root holding type, world, coordinates, owner, leaderboard key and lines. The
 * constructor makes sure the file exists and loads it once. loadAll rereads the file on each call,
 * while saveOne, saveAll and deleteOne edit the loaded configuration and write it straight back.
 * Failures are logged as warnings and never thrown to the caller.
 */
package com.cyvivik.core.holograms;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class HologramStorage {

    /**
     * One shared store; init creates it on the first call and returns the same one afterwards.
     */
    private static HologramStorage instance;

    public static synchronized HologramStorage init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new HologramStorage(plugin);
        }
        return instance;
    }

    public static HologramStorage getInstance() { return instance; }

    private final RunestoneCore plugin;
    private final YamlFile yaml;

    private HologramStorage(RunestoneCore plugin) {
        this.plugin = plugin;
        this.yaml = new YamlFile(plugin, "holograms.yml");
        ensureFile();
        yaml.load();
    }

    /**
     * Creates the data folder and an empty file when missing; a failure is only logged, and the
     * constructor goes on to load anyway.
     */
    private void ensureFile() {
        try {
            File f = new File(plugin.getDataFolder(), "holograms.yml");
            if (!f.exists()) {
                plugin.getDataFolder().mkdirs();
                if (f.createNewFile()) {
                    LogUtil.info("Created holograms.yml");
                }
            }
        } catch (Exception e) {
            LogUtil.warn("Failed to ensure holograms.yml: " + e.getMessage());
        }
    }

    /**
     * Returns an insertion-ordered map, empty if the file cannot be read. A missing holograms root
     * is created and saved before returning empty.
     */
    public Map<String, Hologram> loadAll() {
        Map<String, Hologram> result = new LinkedHashMap<>();
        try {
            yaml.reload();
            FileConfiguration c = yaml.getConfig();
            if (c == null) return result;
            ConfigurationSection root = c.getConfigurationSection("holograms");
            if (root == null) {
                // Create an empty root
                c.createSection("holograms");
                yaml.save();
                return result;
            }
            for (String id : root.getKeys(false)) {
                ConfigurationSection sec = root.getConfigurationSection(id);
                if (sec == null) continue;
                Hologram h = new Hologram();
                h.setId(id);
                try {
                    // Type names must match the enum constants exactly; a missing or unrecognised
                    // value becomes STATIC instead of dropping the entry.
                    h.setType(HologramType.valueOf(sec.getString("type", "STATIC")));
                } catch (IllegalArgumentException e) {
                    h.setType(HologramType.STATIC);
                }
                // Missing fields take defaults: world "world", position 0.5, 64, 0.5, an empty
                // owner and no leaderboard key.
                h.setWorld(sec.getString("world", "world"));
                h.setX(sec.getDouble("x", 0.5));
                h.setY(sec.getDouble("y", 64.0));
                h.setZ(sec.getDouble("z", 0.5));
                h.setOwner(sec.getString("owner", ""));
                h.setLeaderboardKey(sec.getString("leaderboard", null));
                java.util.List<String> lines = sec.getStringList("lines");
                h.setLines(lines != null ? lines : Collections.emptyList());
                result.put(id, h);
            }
        } catch (Exception e) {
            LogUtil.warn("Failed to load holograms.yml: " + e.getMessage());
        }
        return result;
    }

    /**
     * Clears the whole root and rebuilds it from the given map, so ids absent from the map
     * disappear from the file.
     */
    public void saveAll(Map<String, Hologram> holograms) {
        try {
            FileConfiguration c = yaml.getConfig();
            if (c == null) return;
            c.set("holograms", null);
            ConfigurationSection root = c.createSection("holograms");
            for (Hologram h : holograms.values()) {
                ConfigurationSection sec = root.createSection(h.getId());
                sec.set("type", h.getType().name());
                sec.set("world", h.getWorld());
                sec.set("x", h.getX());
                sec.set("y", h.getY());
                sec.set("z", h.getZ());
                // Empty line lists and null leaderboard keys are simply not written.
                if (h.getLines() != null && !h.getLines().isEmpty()) {
                    sec.set("lines", new ArrayList<>(h.getLines()));
                }
                if (h.getLeaderboardKey() != null) sec.set("leaderboard", h.getLeaderboardKey());
                sec.set("owner", h.getOwner() == null ? "" : h.getOwner());
            }
            yaml.save();
        } catch (Exception e) {
            LogUtil.warn("Failed to save holograms.yml: " + e.getMessage());
        }
    }

    /**
     * Updates or creates only this hologram's section, then writes the whole file.
     */
    public void saveOne(Hologram h) {
        try {
            FileConfiguration c = yaml.getConfig();
            if (c == null) return;
            ConfigurationSection root = c.getConfigurationSection("holograms");
            if (root == null) root = c.createSection("holograms");
            ConfigurationSection sec = root.getConfigurationSection(h.getId());
            if (sec == null) sec = root.createSection(h.getId());
            sec.set("type", h.getType().name());
            sec.set("world", h.getWorld());
            sec.set("x", h.getX());
            sec.set("y", h.getY());
            sec.set("z", h.getZ());
            if (h.getLines() != null && !h.getLines().isEmpty()) {
                sec.set("lines", new ArrayList<>(h.getLines()));
            } else {
                // Setting null removes the key, so an emptied line list or cleared leaderboard key
                // leaves no stale value from an earlier save.
                sec.set("lines", null);
            }
            sec.set("leaderboard", h.getLeaderboardKey());
            sec.set("owner", h.getOwner() == null ? "" : h.getOwner());
            yaml.save();
        } catch (Exception e) {
            LogUtil.warn("Failed to save hologram '" + h.getId() + "': " + e.getMessage());
        }
    }

    /**
     * Removes the id's section and saves; with no root it returns without saving.
     */
    public void deleteOne(String id) {
        try {
            FileConfiguration c = yaml.getConfig();
            if (c == null) return;
            ConfigurationSection root = c.getConfigurationSection("holograms");
            if (root == null) return;
            root.set(id, null);
            yaml.save();
        } catch (Exception e) {
            LogUtil.warn("Failed to delete hologram '" + id + "' from storage: " + e.getMessage());
        }
    }
}
