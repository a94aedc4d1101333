/*
 * Parses the combat.scaling section into per-attribute level scaling rules and per-biome
 * multipliers, held in static maps that are cleared and rebuilt on every load. Callers get a
 * scaled value from getAttributeValue, passing a level and the value to use when a rule has no
 * base. Biome multipliers default to 1.0. The level-curve name is stored and returned but not used
 * in any calculation in this class.
 */
package com.cyvivik.core.combat.config;

import com.cyvivik.core.attributes.AttributeType;
import com.cyvivik.core.logging.LogUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class CombatScalingConfig {

    private static final String SCALING_PATH = "combat.scaling";
    /**
     * Keyed by attribute type; holds only attributes that had a section and resolved to a known
     * type.
     */
    private static final Map<AttributeType, ScalingRule> SCALING_RULES = new EnumMap<>(AttributeType.class);
    private static final Map<Biome, Double> BIOME_MULTIPLIERS = new HashMap<>();
    private static String levelCurve = "linear";

    private CombatScalingConfig() {
    }

    public static void load(FileConfiguration config) {
        // State is reset before parsing, so entries removed from the file disappear on reload. A
        // null config or a missing section leaves empty maps and the linear curve.
        SCALING_RULES.clear();
        BIOME_MULTIPLIERS.clear();
        levelCurve = "linear";
        if (config == null) {
            return;
        }
        ConfigurationSection scaling = config.getConfigurationSection(SCALING_PATH);
        if (scaling == null) {
            return;
        }

        levelCurve = scaling.getString("level-curve", "linear").toLowerCase(java.util.Locale.ROOT);

        for (String key : scaling.getKeys(false)) {
            // Reserved keys are handled separately and are never treated as attribute names.
            if ("level-curve".equalsIgnoreCase(key) || "biome".equalsIgnoreCase(key)) {
                continue;
            }
            ConfigurationSection section = scaling.getConfigurationSection(key);
            // Scalar values under scaling, other than the reserved keys, are ignored.
            if (section == null) {
                continue;
            }
            AttributeType type = resolveAttributeType(key);
            if (type == null) {
                // Unknown attribute keys are skipped; the warning is shown only when debug is on.
                if (isDebugEnabled(config)) {
                    LogUtil.warn("[Combat] Unknown scaling attribute in combat.yml: " + key);
                }
                continue;
            }

            // Presence flags are kept because getDouble yields 0 for a missing key, and a missing
            // base must fall back to the caller's value rather than to 0.
            boolean hasBase = section.contains("base");
            double base = section.getDouble("base");
            double perLevel = section.getDouble("per-level", 0.0);
            boolean hasMax = section.contains("max");
            double max = section.getDouble("max");
            SCALING_RULES.put(type, new ScalingRule(base, perLevel, max, hasBase, hasMax));
        }

        // Load biome multipliers
        ConfigurationSection biomeScaling = scaling.getConfigurationSection("biome");
        if (biomeScaling != null) {
            for (String key : biomeScaling.getKeys(false)) {
                Biome biome = resolveBiome(key);
                if (biome != null) {
                    // A biome entry without a multiplier key scales by 1.0.
                    double multiplier = biomeScaling.getDouble(key + ".multiplier", 1.0);
                    BIOME_MULTIPLIERS.put(biome, multiplier);
                } else if (isDebugEnabled(config)) {
                    LogUtil.warn("[Combat] Unknown biome in combat.yml scaling: " + key);
                }
            }
        }
    }

    /**
     * Resolves the lowercased key in the minecraft namespace, so "PLAINS" and "plains" match; any
     * exception gives null.
     */
    private static Biome resolveBiome(String key) {
        if (key == null) return null;
        try {
            // Look up the biome in Paper's biome registry
            org.bukkit.Registry<Biome> biomeRegistry = io.papermc.paper.registry.RegistryAccess.registryAccess().getRegistry(io.papermc.paper.registry.RegistryKey.BIOME);
            return biomeRegistry.get(org.bukkit.NamespacedKey.minecraft(key.toLowerCase(java.util.Locale.ROOT)));
        } catch (Exception e) {
            return null;
        }
    }

    public static double getBiomeMultiplier(Biome biome) {
        if (biome == null) return 1.0;
        return BIOME_MULTIPLIERS.getOrDefault(biome, 1.0);
    }

    public static boolean hasScaling(AttributeType type) {
        if (type == null) {
            return false;
        }
        return SCALING_RULES.containsKey(type);
    }

    public static boolean hasScalingRules() {
        return !SCALING_RULES.isEmpty();
    }

    public static Set<AttributeType> getScaledAttributes() {
        if (SCALING_RULES.isEmpty()) {
            return Collections.emptySet();
        }
        // Returns a copy, so callers cannot change the rule map through it.
        return EnumSet.copyOf(SCALING_RULES.keySet());
    }

    public static String getLevelCurve() {
        return levelCurve;
    }

    /**
     * Computes base plus perLevel times the level, caps the result at max when one was set, then
     * applies the type's own clamp. Levels below 1 count as 1: with base 10, perLevel 0.5 and
     * level 0 the value is 10.5, and a max of 10 lowers it to 10. Without a base, the fallback is
     * the starting point.
     */
    public static double getAttributeValue(AttributeType type, int level, double fallback) {
        if (type == null) {
            return fallback;
        }
        ScalingRule rule = SCALING_RULES.get(type);
        if (rule == null) {
            return fallback;
        }

        int resolvedLevel = Math.max(1, level);
        double baseValue = rule.hasBase ? rule.base : fallback;
        double value = baseValue + rule.perLevel * resolvedLevel;
        if (rule.hasMax) {
            value = Math.min(value, rule.max);
        }
        return type.clampValue(value);
    }

    /**
     * Tries the attribute's key lookup on the lowercased name first, then the enum constant named
     * by the uppercased key; returns null when neither matches.
     */
    private static AttributeType resolveAttributeType(String key) {
        if (key == null) {
            return null;
        }
        String normalized = key.toLowerCase(java.util.Locale.ROOT);
        AttributeType type = AttributeType.fromKey(normalized);
        if (type != null) {
            return type;
        }
        try {
            return AttributeType.valueOf(normalized.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static boolean isDebugEnabled(FileConfiguration config) {
        return config != null && config.getBoolean("combat.debug", false);
    }

    /**
     * Base and max are only meaningful when their presence flag is true.
     */
    private record ScalingRule(double base, double perLevel, double max, boolean hasBase, boolean hasMax) {
    }
}
