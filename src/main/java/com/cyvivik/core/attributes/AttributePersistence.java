/*
 * Stores each player's serialized attribute values in a YAML file named after the player's UUID,
 * under data/attributes in the plugin data folder. saveAttributes writes AttributeManager's map
 * under the attributes section. loadAttributes reads that section back as doubles and passes it to
 * AttributeManager. discardAttributes removes the file or, if deletion fails, replaces it with an
 * empty section. Each public method returns false instead of throwing when the player or plugin
 * instance is missing.
 */
package com.cyvivik.core.attributes;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class AttributePersistence {

    private AttributePersistence() {
    }

    public static boolean saveAttributes(Player player) {
        if (player == null) {
            return false;
        }
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return false;
        }

        File file = getAttributeFile(plugin, player);
        if (file == null) {
            return false;
        }

        Map<String, Double> data = AttributeManager.getSerializedAttributes(player);
        // A fresh YamlConfiguration is built, so saving replaces the whole file, and keys the
        // manager no longer returns disappear from it.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, Double> entry : data.entrySet()) {
            config.set("attributes." + entry.getKey(), entry.getValue());
        }

        try {
            config.save(file);
            return true;
        } catch (IOException e) {
            LogUtil.error("Failed to save attributes for " + player.getName() + ": " + e.getMessage(), e);
            return false;
        }
    }

    public static boolean loadAttributes(Player player) {
        if (player == null) {
            return false;
        }
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return false;
        }

        File file = getAttributeFile(plugin, player);
        // With no file on disk the method returns false and AttributeManager is not called;
        // getAttributeFile may still have created the directory.
        if (file == null || !file.exists()) {
            return false;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("attributes");
        if (section == null) {
            return false;
        }

        Map<String, Double> loaded = new HashMap<>();
        // getKeys(false) lists only the direct children of the attributes section, and each value
        // is read with getDouble.
        for (String key : section.getKeys(false)) {
            loaded.put(key, section.getDouble(key));
        }

        AttributeManager.loadSerializedAttributes(player, loaded);
        return true;
    }

    public static boolean deleteAttributes(Player player) {
        return discardAttributes(player);
    }

    public static boolean discardAttributes(Player player) {
        if (player == null) {
            return false;
        }
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return false;
        }

        // The path is built directly rather than through getAttributeFile, so discarding never
        // creates the directory; a missing directory just means the file does not exist, and the
        // method returns true.
        File file = new File(new File(plugin.getDataFolder(), "data/attributes"), player.getUniqueId() + ".yml");
        if (!file.exists()) {
            return true;
        }

        if (file.delete()) {
            return true;
        }

        // Delete failed: fall back to writing an empty attributes snapshot so persistence is effectively cleared.
        YamlConfiguration cleared = new YamlConfiguration();
        cleared.createSection("attributes");
        try {
            cleared.save(file);
            LogUtil.warn("Failed to delete persisted attributes for " + player.getName() + "; wrote empty snapshot instead.");
            return true;
        } catch (IOException ex) {
            LogUtil.error("Failed to remove or invalidate persisted attributes for "
                            + player.getName() + ": " + file.getAbsolutePath(),
                    ex);
            return false;
        }
    }

    private static File getAttributeFile(RunestoneCore plugin, Player player) {
        File directory = new File(plugin.getDataFolder(), "data/attributes");
        // Returns null only when the directory is missing and cannot be created; every caller
        // treats null as failure.
        if (!directory.exists() && !directory.mkdirs()) {
            LogUtil.error("Failed to create attribute data directory: " + directory.getAbsolutePath());
            return null;
        }
        return new File(directory, player.getUniqueId() + ".yml");
    }
}
