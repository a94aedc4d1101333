/*
 * Maps each entity type to a combat XP reward read from configuration, with a default for types
 * not listed. Until loadConfig runs, getXpFor returns 10 for every type.
 */
package com.cyvivik.core.config;

import com.cyvivik.core.logging.LogUtil;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

@Deprecated
public class CombatXpConfig {

    private static Map<EntityType, Long> xpValues = new EnumMap<>(EntityType.class);
    private static long defaultXp = 10;

    public static void loadConfig(FileConfiguration config) {
        if (config == null) return;
        // Clearing first lets a reload drop types that were removed from the config.
        xpValues.clear();
        
        defaultXp = config.getLong("combat.xp.default", 10L);
        
        ConfigurationSection section = config.getConfigurationSection("combat.xp.rewards");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    // Upper-casing lets "zombie" match ZOMBIE; an unknown name throws, and the key
                    // is only logged and skipped.
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    xpValues.put(type, section.getLong(key));
                } catch (IllegalArgumentException e) {
                    LogUtil.warn("Invalid mob type in combat.yml: " + key);
                }
            }
        }
    }

    public static long getXpFor(EntityType type) {
        return xpValues.getOrDefault(type, defaultXp);
    }
}
