/*
 * Persists a player's attributes in a separate YAML file per player, at data/attributes/<uuid>.yml
 * under the plugin data folder. save takes the name-to-value map from AttributeManager and writes
 * it under the "attributes" section. load reads that section back and hands the map to
 * AttributeManager. Both methods return without effect when the player or the plugin instance is
 * null, or when the directory cannot be created.
 */
package com.cyvivik.core.data;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Salvează și încarcă atributele unui jucător din fișier YAML individual.
 *
 * Format fișier:
 *   attributes:
 *     <atribut>: <valoare>
 */
public final class AttributeDataStore {

    private AttributeDataStore() {}

    // ────────────────────────────────────────────────────────────
    // SAVE
    // ────────────────────────────────────────────────────────────

    public static void save(Player player) {
        if (player == null) return;
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) return;

        File file = getAttributeFile(plugin, player);
        if (file == null) return;

        // The file is rebuilt from an empty YamlConfiguration, so any attribute missing from this
        // map disappears from the file after the save.
        Map<String, Double> data = AttributeManager.getSerializedAttributes(player);

        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, Double> entry : data.entrySet()) {
            config.set("attributes." + entry.getKey(), entry.getValue());
        }

        try {
            // Saving replaces the whole file; an I/O failure is only logged, so the caller cannot
            // tell that the save failed.
            config.save(file);
        } catch (IOException e) {
            LogUtil.error(
                    "Failed to save attributes for " + player.getName() + ": " + e.getMessage(), e);
        }
    }

    // ────────────────────────────────────────────────────────────
    // LOAD
    // ────────────────────────────────────────────────────────────

    public static void load(Player player) {
        if (player == null) return;
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) return;

        File file = getAttributeFile(plugin, player);
        // With no file, AttributeManager is never called, so a player without saved data keeps
        // whatever attribute state is already in memory.
        if (file == null || !file.exists()) return;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("attributes");
        // A file without an "attributes" section is treated like a missing file.
        if (section == null) return;

        Map<String, Double> loaded = new HashMap<>();
        for (String key : section.getKeys(false)) {
            // Bukkit's getDouble returns 0.0 for a value that is not a number, so a malformed
            // entry loads as 0.0 instead of being skipped.
            loaded.put(key, section.getDouble(key));
        }

        AttributeManager.loadSerializedAttributes(player, loaded);
    }

    // ────────────────────────────────────────────────────────────
    // HELPERS
    // ────────────────────────────────────────────────────────────

    private static File getAttributeFile(RunestoneCore plugin, Player player) {
        File dir = new File(plugin.getDataFolder(), "data/attributes");
        // The directory is created only when it is missing; if that fails, null is returned and
        // both callers stop without reading or writing.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.error("Failed to create attribute data directory: " + dir.getAbsolutePath());
            return null;
        }
        // For example, a player with UUID u maps to data/attributes/u.yml.
        return new File(dir, player.getUniqueId() + ".yml");
    }
}
