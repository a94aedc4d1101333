/*
 * Reads attribute settings from attribute-config.yml in the plugin data folder through static
 * getters, each with a built-in fallback value. The file is loaded lazily on the first getter
 * call, copied out of the plugin jar if absent, and given the bundled resource as defaults; reload
 * replaces the loaded configuration. isConfigurationValid checks each value against a fixed range
 * and isSystemReady combines that with the enabled flag. Profile lookups read instead from
 * AttributesConfig and MobCombatAttributesConfig.
 */
package com.cyvivik.core.attributes;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public final class AttributeConfig {

    private static final String ATTRIBUTES_ENABLED = "attributes.enabled";
    private static final String MAX_ATTRIBUTES_PER_ENTITY = "attributes.max_per_entity";
    private static final String CLEANUP_INTERVAL_TICKS = "attributes.cleanup_interval_ticks";
    private static final String ALLOW_NEGATIVE_HEALTH = "attributes.allow_negative_health";
    private static final String MAX_HEALTH_VALUE = "attributes.max_health_value";
    private static final String DEBUG_ATTRIBUTES = "attributes.debug";
    private static final String PERSIST_ON_LOGOUT = "attributes.persist_on_logout";
    private static final String TEMPORARY_DURATION = "attributes.temporary_duration_ms";
    private static final String AUTO_SAVE_INTERVAL = "attributes.auto_save_interval_ticks";

    private static final String CONFIG_FILE_NAME = "attribute-config.yml";
    /**
     * Shared by every getter; null until the first load that finds the plugin, and replaced
     * wholesale on reload.
     */
    private static FileConfiguration config;

    private AttributeConfig() {
    }

    public static boolean isEnabled() {
        return getConfig().getBoolean(ATTRIBUTES_ENABLED, true);
    }

    public static int getMaxAttributesPerEntity() {
        return getConfig().getInt(MAX_ATTRIBUTES_PER_ENTITY, 50);
    }

    public static int getCleanupIntervalTicks() {
        return getConfig().getInt(CLEANUP_INTERVAL_TICKS, 6000);
    }

    public static boolean isAllowNegativeHealth() {
        return getConfig().getBoolean(ALLOW_NEGATIVE_HEALTH, false);
    }

    public static double getMaxHealthValue() {
        return getConfig().getDouble(MAX_HEALTH_VALUE, 1000.0);
    }

    public static boolean isDebugMode() {
        return getConfig().getBoolean(DEBUG_ATTRIBUTES, false);
    }

    public static boolean isPersistOnLogout() {
        return getConfig().getBoolean(PERSIST_ON_LOGOUT, false);
    }

    public static long getTemporaryDuration() {
        return getConfig().getLong(TEMPORARY_DURATION, 300000L);
    }

    public static int getAutoSaveIntervalTicks() {
        return getConfig().getInt(AUTO_SAVE_INTERVAL, 6000);
    }

    /**
     * Any value outside its range fails the whole check, such as max_per_entity 150 or
     * cleanup_interval_ticks 30, and any exception while reading also yields false instead of
     * propagating.
     */
    public static boolean isConfigurationValid() {
        try {
            int maxAttrs = getMaxAttributesPerEntity();
            if (maxAttrs < 1 || maxAttrs > 100) {
                return false;
            }

            int cleanupInterval = getCleanupIntervalTicks();
            if (cleanupInterval < 60 || cleanupInterval > 72000) {
                return false;
            }

            double maxHealth = getMaxHealthValue();
            if (maxHealth < 1.0 || maxHealth > 10000.0) {
                return false;
            }

            long tempDuration = getTemporaryDuration();
            if (tempDuration < 1000L || tempDuration > 3600000L) {
                return false;
            }

            // Auto-save passes when zero or negative, or when between 600 and 36000 ticks
            // inclusive: 300 fails while 0 and 6000 pass.
            int autoSaveInterval = getAutoSaveIntervalTicks();
            if (autoSaveInterval <= 0 || (autoSaveInterval >= 600 && autoSaveInterval <= 36000)) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getConfigurationSummary() {
        return String.format(
                "AttributeConfig[enabled=%s, maxAttrs=%d, cleanup=%dt, allowNegHealth=%s, maxHealth=%.1f, debug=%s, persistLogout=%s, tempDuration=%dms, autoSave=%dt]",
                isEnabled(),
                getMaxAttributesPerEntity(),
                getCleanupIntervalTicks(),
                isAllowNegativeHealth(),
                getMaxHealthValue(),
                isDebugMode(),
                isPersistOnLogout(),
                getTemporaryDuration(),
                getAutoSaveIntervalTicks()
        );
    }

    public static Object[] getConfigurationValues() {
        return new Object[]{
                isEnabled(),
                getMaxAttributesPerEntity(),
                getCleanupIntervalTicks(),
                isAllowNegativeHealth(),
                getMaxHealthValue(),
                isDebugMode(),
                isPersistOnLogout(),
                getTemporaryDuration(),
                getAutoSaveIntervalTicks()
        };
    }

    /**
     * These thresholds are stricter than the validity ranges, so a valid configuration can still
     * draw warnings, such as 40 max attributes, which is valid but above 30. Warnings end in
     * newlines and are joined; with none, a single all-clear line is returned.
     */
    public static String getPerformanceRecommendations() {
        StringBuilder recommendations = new StringBuilder();

        int maxAttrs = getMaxAttributesPerEntity();
        if (maxAttrs > 30) {
            recommendations.append("WARNING: High max attributes may cause memory issues. ");
            recommendations.append("Consider reducing to 20 or less.\n");
        }

        long tempDuration = getTemporaryDuration();
        if (tempDuration > 600000L) {
            recommendations.append("WARNING: Long temporary duration may cause balance issues. ");
            recommendations.append("Consider reducing to 5 minutes or less.\n");
        }

        double maxHealth = getMaxHealthValue();
        if (maxHealth > 500.0) {
            recommendations.append("WARNING: Very high max health may affect gameplay balance. ");
            recommendations.append("Consider reducing to 200 or less.\n");
        }

        int cleanupInterval = getCleanupIntervalTicks();
        if (cleanupInterval < 600) {
            recommendations.append("WARNING: Frequent cleanup may cause performance issues. ");
            recommendations.append("Consider increasing to 1200 ticks or more.\n");
        }

        if (recommendations.length() == 0) {
            recommendations.append("Configuration appears optimal for current server load.");
        }

        return recommendations.toString();
    }

    public static boolean isSystemReady() {
        return isEnabled() && isConfigurationValid();
    }

    public static long getEstimatedMemoryUsage() {
        // Multiplies the per-entity attribute cap by 512, so the default 50 gives 25600.
        int entityCount = getMaxAttributesPerEntity();
        return entityCount * 512L;
    }

    /**
     * The type argument is not consulted; every type follows the global enabled flag.
     */
    public static boolean isAttributeTypeEnabled(AttributeType type) {
        return isEnabled();
    }

    public static double getDefaultValue(AttributeType type) {
        return type.getDefaultValue();
    }

    /**
     * A null type gives 0.0 and a null profile the default attributes; "PLAYER" in any case reads
     * the player attributes, and any other name is upper-cased in the root locale and looked up as
     * a Bukkit EntityType, so "zombie" maps to ZOMBIE, while a name that is no EntityType falls
     * back to the default attributes.
     */
    public static double getAttribute(String profile, AttributeType type) {
        if (type == null) {
            return 0.0D;
        }
        if (profile == null) {
            return AttributesConfig.getDefaultAttribute(type);
        }
        if ("PLAYER".equalsIgnoreCase(profile)) {
            return AttributesConfig.getPlayerAttribute(type);
        }
        try {
            EntityType entityType = EntityType.valueOf(profile.toUpperCase(Locale.ROOT));
            return MobCombatAttributesConfig.getAttributesOrDefault(entityType).get(type);
        } catch (IllegalArgumentException exception) {
            return AttributesConfig.getDefaultAttribute(type);
        }
    }

    /**
     * All state is static, so the new instance carries nothing of its own.
     */
    public static AttributeConfig copy() {
        return new AttributeConfig();
    }

    /**
     * Reports true whether or not load found the plugin and read the file.
     */
    public static boolean reloadConfiguration() {
        load();
        return true;
    }

    public static void reload() {
        reloadConfiguration();
    }

    /**
     * If the plugin instance is not yet available, load leaves config unset and the next getter
     * call tries again.
     */
    private static FileConfiguration getConfig() {
        if (config == null) {
            load();
        }
        return config;
    }

    private static void load() {
        RunestoneCore plugin = RunestoneCore.getInstance();
        // Without a plugin instance there is no data folder or bundled resource, so loading is
        // skipped and config keeps its previous value.
        if (plugin == null) {
            return;
        }

        File file = new File(plugin.getDataFolder(), CONFIG_FILE_NAME);
        if (!file.exists()) {
            // The false flag keeps saveResource from overwriting a file, and this call is reached
            // only when the file is absent.
            plugin.saveResource(CONFIG_FILE_NAME, false);
        }
        config = YamlConfiguration.loadConfiguration(file);

        // The bundled copy is attached as defaults so lookups that consult defaults can resolve
        // keys missing from the file on disk; try-with-resources closes the stream, and an
        // IOException only logs a warning, leaving the loaded file in place.
        try (InputStream defConfigStream = plugin.getResource(CONFIG_FILE_NAME)) {
            if (defConfigStream != null) {
                YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defConfigStream, StandardCharsets.UTF_8));
                config.setDefaults(defConfig);
            }
        } catch (IOException ex) {
            LogUtil.warn("[Attributes] Failed to load attribute-config.yml defaults: " + ex.getMessage());
        }
    }
}
