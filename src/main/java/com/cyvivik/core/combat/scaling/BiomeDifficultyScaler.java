package com.cyvivik.core.combat.scaling;

import com.cyvivik.core.logging.LogUtil;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages biome-specific difficulty multipliers for mob scaling.
 * Reads multipliers from combat.yml and applies them based on spawn location.
 */
public final class BiomeDifficultyScaler {

    private static final String CONFIG_PATH = "combat.biome-difficulty";
    private static final Map<String, Double> BIOME_MULTIPLIERS = new HashMap<>();
    private static final double DEFAULT_MULTIPLIER = 1.0;

    private BiomeDifficultyScaler() {}

    /**
     * Load biome multipliers from configuration.
     */
    public static void load(FileConfiguration config) {
        // Clearing comes first, so a null config or a missing section leaves no multipliers at all
        // rather than stale ones.
        BIOME_MULTIPLIERS.clear();

        if (config == null) {
            return;
        }

        ConfigurationSection section = config.getConfigurationSection(CONFIG_PATH);
        if (section == null) {
            LogUtil.warn("[Combat] No biome-difficulty section found in combat.yml");
            return;
        }

        // Only top-level keys are read and they are stored lower-cased. A key whose value is not a
        // number reads as the default of 1.0.
        for (String key : section.getKeys(false)) {
            double multiplier = section.getDouble(key, DEFAULT_MULTIPLIER);
            BIOME_MULTIPLIERS.put(key.toLowerCase(), multiplier);
        }

        if (isDebugEnabled(config)) {
            LogUtil.info(String.format(
                    "[Combat] Loaded %d biome difficulty multipliers",
                    BIOME_MULTIPLIERS.size()
            ));
        }
    }

    /**
     * Get the difficulty multiplier for a location.
     * Returns default multiplier (1.0) if no specific multiplier is configured.
     */
    public static double getMultiplier(Location location) {
        if (location == null) {
            return DEFAULT_MULTIPLIER;
        }

        World world = location.getWorld();
        if (world == null) {
            return DEFAULT_MULTIPLIER;
        }

        Biome biome;
        try {
            // A failure while reading the biome, such as on an unloaded location, falls back to
            // 1.0 instead of breaking the spawn.
            biome = world.getBiome(location);
        } catch (Exception e) {
            return DEFAULT_MULTIPLIER;
        }

        if (biome == null) {
            return DEFAULT_MULTIPLIER;
        }

        return getMultiplier(biome);
    }

    /**
     * Get the difficulty multiplier for a biome.
     * Returns default multiplier (1.0) if no specific multiplier is configured.
     * Uses registry lookup for Paper's modern NamespacedKey-based Biome API.
     */
    public static double getMultiplier(Biome biome) {
        if (biome == null) {
            return DEFAULT_MULTIPLIER;
        }

        try {
            // Use registry lookup to get NamespacedKey from Biome object
            NamespacedKey biomeNsKey = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.BIOME)
                    .getKeyOrThrow(biome);

            String biomeKey = biomeNsKey.getKey().toLowerCase(java.util.Locale.ROOT);
            return BIOME_MULTIPLIERS.getOrDefault(biomeKey, DEFAULT_MULTIPLIER);
        } catch (Exception e) {
            return DEFAULT_MULTIPLIER;
        }
    }

    /**
     * Get the difficulty multiplier for a biome by key.
     * Returns default multiplier (1.0) if no specific multiplier is configured.
     */
    public static double getMultiplier(String biomeName) {
        if (biomeName == null || biomeName.isEmpty()) {
            return DEFAULT_MULTIPLIER;
        }
        return BIOME_MULTIPLIERS.getOrDefault(biomeName.toLowerCase(), DEFAULT_MULTIPLIER);
    }

    /**
     * Scale a value by the biome difficulty multiplier.
     */
    public static double scaleValue(double baseValue, Location location) {
        double multiplier = getMultiplier(location);
        return baseValue * multiplier;
    }

    /**
     * Scale a value by the biome difficulty multiplier.
     */
    public static double scaleValue(double baseValue, Biome biome) {
        double multiplier = getMultiplier(biome);
        return baseValue * multiplier;
    }

    /**
     * Check if a biome has a custom multiplier configured.
     */
    public static boolean hasCustomMultiplier(Biome biome) {
        if (biome == null) {
            return false;
        }
        try {
            NamespacedKey biomeNsKey = RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.BIOME)
                    .getKeyOrThrow(biome);
            String biomeKey = biomeNsKey.getKey().toLowerCase(java.util.Locale.ROOT);
            return BIOME_MULTIPLIERS.containsKey(biomeKey);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Get all configured biome multipliers.
     */
    public static Map<String, Double> getAllMultipliers() {
        // Callers get a copy, so changes to the returned map do not affect the loaded multipliers.
        return new HashMap<>(BIOME_MULTIPLIERS);
    }

    /**
     * Check if biome multipliers have been loaded.
     */
    public static boolean hasBiomeMultipliers() {
        // An empty but present config section also reads as not loaded.
        return !BIOME_MULTIPLIERS.isEmpty();
    }

    private static boolean isDebugEnabled(FileConfiguration config) {
        return config != null && config.getBoolean("combat.debug", false);
    }
}
