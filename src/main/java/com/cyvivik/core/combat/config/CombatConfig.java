/*
 * Holds the parsed combat.yml in a static field, loading it lazily on first read or explicitly
 * through either reload method. Each load reads the file from the data folder, attaches the
 * bundled copy as defaults, then feeds the result to five sub-configurations in a fixed order. The
 * getters read combat tuning values with hard-coded fallbacks, and several methods only forward to
 * the attribute and XP configurations.
 */
package com.cyvivik.core.combat.config;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.attributes.AttributesConfig;
import com.cyvivik.core.attributes.MobCombatAttributesConfig;
import com.cyvivik.core.combat.scaling.BiomeDifficultyScaler;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Loads combat.yml and passes it on to the attribute, mob attribute, combat XP and scaling configs.
 */
public final class CombatConfig {

    private static final String CONFIG_FILE_NAME = "combat.yml";

    /**
     * Null until a load succeeds; a load with no plugin instance leaves it unchanged.
     */
    private static FileConfiguration config;

    private CombatConfig() {}

    /** Reload combat configuration and subconfigs. */
    public static void reloadConfiguration() {
        // Same effect as reload: both fully re-read the file and re-load every sub-configuration.
        load();
    }

    public static double getCritMultiplier() {
        return getConfig().getDouble("combat.critical.multiplier", 1.5);
    }

    public static double getCriticalMinDamage() {
        return getConfig().getDouble("combat.critical.min-damage", 1.0);
    }

    /**
     * Prefers combat.min-damage and otherwise falls back to the critical min-damage key, with 0.1
     * when that is absent too.
     */
    public static double getMinDamage() {
        FileConfiguration config = getConfig();
        if (config.contains("combat.min-damage")) {
            return config.getDouble("combat.min-damage", 0.1);
        }
        return config.getDouble("combat.critical.min-damage", 0.1);
    }

    public static double getAttackScaling() {
        return getConfig().getDouble("combat.attack-scaling", 1.0);
    }

    public static double getDefenseScaling() {
        return getConfig().getDouble("combat.defense-scaling", 0.5);
    }

    public static double getToughnessScaling() {
        return getConfig().getDouble("combat.toughness-scaling", 0.25);
    }

    /**
     * Uses combat.log-damage when present, otherwise follows the general debug flag.
     */
    public static boolean isLogDamageEnabled() {
        FileConfiguration config = getConfig();
        if (config.contains("combat.log-damage")) {
            return config.getBoolean("combat.log-damage", false);
        }
        return config.getBoolean("combat.debug", false);
    }

    public static boolean isDebugEnabled() {
        return getConfig().getBoolean("combat.debug", false);
    }

    // Combat XP reward lookup
    public static long getXpReward(EntityType type) {
        if (type == null) return 0L;
        return com.cyvivik.core.combat.config.CombatXpConfig.getXpFor(type);
    }

    // Attribute config passthroughs
    public static double getDefaultAttribute(com.cyvivik.core.attributes.AttributeType type) {
        return com.cyvivik.core.attributes.AttributesConfig.getDefaultAttribute(type);
    }

    public static double getPlayerAttribute(com.cyvivik.core.attributes.AttributeType type) {
        return com.cyvivik.core.attributes.AttributesConfig.getPlayerAttribute(type);
    }

    public static double getEntityAttribute(org.bukkit.entity.EntityType entityType, com.cyvivik.core.attributes.AttributeType type) {
        return com.cyvivik.core.attributes.AttributesConfig.getEntityAttribute(entityType, type);
    }

    public static void reload() {
        load();
    }

    /**
     * Loads on first use so the getters work even if no explicit reload has happened.
     */
    private static FileConfiguration getConfig() {
        if (config == null) {
            load();
        }
        return config;
    }

    /**
     * Returns early without touching any state when the plugin instance is not available.
     */
    private static void load() {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return;
        }

        File file = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        if (!file.exists()) {
            // Writes the bundled file only when none exists, so user edits survive reloads.
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }

        config = YamlConfiguration.loadConfiguration(file);
        // The bundled copy becomes the defaults, so keys missing from the user's file read the
        // bundled values; try-with-resources closes the stream.
        try (java.io.InputStream defConfigStream = plugin.getResource(CONFIG_FILE_NAME)) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                        new java.io.InputStreamReader(defConfigStream, java.nio.charset.StandardCharsets.UTF_8));
                config.setDefaults(defConfig);
            }
        } catch (java.io.IOException ex) {
            LogUtil.warn("[Combat] Failed to load combat.yml defaults: " + ex.getMessage());
        }

        // Load subconfigs
        AttributesConfig.load(config);
        MobCombatAttributesConfig.load(config);
        CombatXpConfig.load(config);
        CombatScalingConfig.load(config);
        BiomeDifficultyScaler.load(config);

        // The debug check reads the freshly loaded config, so the summary reflects the new file.
        if (isDebugEnabled()) {
            LogUtil.info(String.format("[Combat] Loaded combat.yml (default=%d, player=%d, entities=%d)",
                    AttributesConfig.getDefaultAttributeCount(),
                    AttributesConfig.getPlayerAttributeCount(),
                    AttributesConfig.getEntityAttributeCount()));
        }
    }
}
