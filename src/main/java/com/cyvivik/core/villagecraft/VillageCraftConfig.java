/*
 * Loads the village crafting settings from villagecraft.yml in the plugin data folder, first
 * copying the bundled default out when the file is missing, and reads the enabled and debug flags
 * from its villagecraft section.
 */
package com.cyvivik.core.villagecraft;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class VillageCraftConfig {
    public boolean enabled = true;
    public boolean debug = false;

    public static VillageCraftConfig load(RunestoneCore plugin) {
        VillageCraftConfig cfg = new VillageCraftConfig();
        try {
            File file = new File(plugin.getDataFolder(), "villagecraft.yml");
            if (!file.exists()) {
                plugin.saveResource("villagecraft.yml", false);
            }
            FileConfiguration yml = YamlConfiguration.loadConfiguration(file);

            ConfigurationSection root = yml.getConfigurationSection("villagecraft");
            // A missing villagecraft section leaves both fields at their declared defaults,
            // enabled true and debug false.
            if (root != null) {
                cfg.enabled = root.getBoolean("enabled", true);
                cfg.debug = root.getBoolean("debug", false);
            }
        } catch (Throwable t) {
            // Because Throwable is caught, any failure, including an Error, is only logged, and
            // the caller still gets a config holding whatever values were set before the failure.
            LogUtil.error("Failed to load villagecraft.yml: " + t.getMessage());
        }
        return cfg;
    }
}
