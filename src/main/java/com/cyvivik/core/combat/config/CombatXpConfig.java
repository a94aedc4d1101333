/*
 * Holds the combat XP settings read from a Bukkit configuration in static fields, so every caller
 * reads one shared snapshot until the next reload. load copies the scalar options, variant
 * multipliers, clamp bounds, rounding mode and the world and biome multiplier tables, then hands
 * off to loadRewards. loadRewards rebuilds the per-entity reward table and can write missing
 * living entity types back into combat.yml. The getters only read the cached state and fall back
 * to neutral values (1.0 multipliers, 0 or the default XP) when a key or argument is absent. Calls
 * made before any load see the field initialisers.
 */
package com.cyvivik.core.combat.config;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Loads and caches EntityType -> XP reward mappings from combat.yml and provides multiplier helpers.
 *
 * Config sections expected:
 *  - combat.xp.enabled
 *  - combat.xp.default
 *  - combat.xp.require-permission
 *  - combat.xp.permission
 *  - combat.xp.auto-expand-missing
 *  - combat.xp.variants.baby.xp-multiplier
 *  - combat.xp.variants.adult.xp-multiplier
 *  - combat.xp.variants.baby.stats-multiplier
 *  - combat.xp.variants.adult.stats-multiplier
 *  - combat.xp.clamp.min / combat.xp.clamp.max
 *  - combat.xp.rounding
 *  - combat.xp.multipliers.world.* (keys: overworld/nether/the_end or raw env names)
 *  - combat.xp.multipliers.biome.* (lowercase biome keys)
 *  - combat.xp.rewards.* (EntityType -> base XP)
 */
public final class CombatXpConfig {
    /**
     * Rounding mode for turning a fractional value into a whole number, selected by name from
     * combat.xp.rounding in load.
     */
    public enum Rounding {
        NEAREST,
        FLOOR,
        CEIL;

        /**
         * Matching ignores surrounding spaces and case, so " floor " gives FLOOR; null or any
         * unrecognised name falls back to NEAREST instead of throwing.
         */
        public static Rounding from(String value) {
            if (value == null) return NEAREST;
            try {
                return Rounding.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                return NEAREST;
            }
        }

        /**
         * NEAREST uses Math.round, which rounds halves toward positive infinity: 2.5 gives 3 and
         * -2.5 gives -2, while FLOOR gives 2 and -3 and CEIL gives 3 and -2.
         */
        public long apply(double value) {
            return switch (this) {
                case FLOOR -> (long) Math.floor(value);
                case CEIL -> (long) Math.ceil(value);
                default -> Math.round(value);
            };
        }
    }

    /**
     * Reward per entity type after the last loadRewards, holding both explicit entries and
     * default-filled eligible types.
     */
    private static final Map<EntityType, Long> XP_REWARDS = new EnumMap<>(EntityType.class);
    /**
     * Types that had their own entry under combat.xp.rewards; getXpReward uses this to tell them
     * apart from default-filled ones.
     */
    private static final Set<EntityType> EXPLICIT_REWARDS = EnumSet.noneOf(EntityType.class);

    private static boolean enabled = true;
    private static boolean requirePermission = false;
    private static String permissionNode = "runestone.combat.xp";
    private static long defaultXp = 10;

    private static boolean autoExpandMissing = true;

    private static double babyMultiplier = 0.75;
    private static double adultMultiplier = 1.0;
    private static double babyStatsMultiplier = 1.0;
    private static double adultStatsMultiplier = 1.0;

    /**
     * Keys are stored normalised (trimmed, lower case), so lookups through normalize ignore case
     * and padding.
     */
    private static final Map<String, Double> WORLD_MULTIPLIERS = new HashMap<>();
    private static final Map<String, Double> BIOME_MULTIPLIERS = new HashMap<>();

    private static long clampMin = 1;
    private static long clampMax = 1_000;
    private static Rounding rounding = Rounding.NEAREST;

    /**
     * Target file for writing auto-expanded rewards; resolved lazily and kept while it still
     * exists on disk.
     */
    private static volatile File activeCombatConfigFile = null;

    private CombatXpConfig() {
    }

    /**
     * Populate the cache using values defined in combat.yml.
     */
    public static void load(FileConfiguration config) {
        // A null config leaves every cached value untouched.
        if (config == null) return;

        detectActiveConfigFile();

        enabled = config.getBoolean("combat.xp.enabled", true);
        defaultXp = config.getLong("combat.xp.default", 10L);
        requirePermission = config.getBoolean("combat.xp.require-permission", false);
        permissionNode = config.getString("combat.xp.permission", "runestone.combat.xp");
        autoExpandMissing = config.getBoolean("combat.xp.auto-expand-missing", true);

        babyMultiplier = config.getDouble("combat.xp.variants.baby.xp-multiplier", 0.75);
        adultMultiplier = config.getDouble("combat.xp.variants.adult.xp-multiplier", 1.0);
        babyStatsMultiplier = config.getDouble("combat.xp.variants.baby.stats-multiplier", 1.0);
        adultStatsMultiplier = config.getDouble("combat.xp.variants.adult.stats-multiplier", 1.0);

        // A negative minimum is raised to 0, and a maximum below the minimum is raised to it: min
        // 5 with max 3 ends as 5..5.
        clampMin = Math.max(0, config.getLong("combat.xp.clamp.min", 1L));
        clampMax = Math.max(clampMin, config.getLong("combat.xp.clamp.max", 1_000L));
        rounding = Rounding.from(config.getString("combat.xp.rounding", "NEAREST"));

        // Tables are cleared before refilling so keys removed from the file do not survive a
        // reload.
        WORLD_MULTIPLIERS.clear();
        ConfigurationSection worldSec = config.getConfigurationSection("combat.xp.multipliers.world");
        if (worldSec != null) {
            for (String key : worldSec.getKeys(false)) {
                double mult = worldSec.getDouble(key, 1.0);
                WORLD_MULTIPLIERS.put(normalize(key), mult);
            }
        }

        // Unconfigured standard environments get an explicit neutral 1.0; configured values win
        // because putIfAbsent runs after the loop.
        WORLD_MULTIPLIERS.putIfAbsent("overworld", 1.0);
        WORLD_MULTIPLIERS.putIfAbsent("nether", 1.0);
        WORLD_MULTIPLIERS.putIfAbsent("the_end", 1.0);

        BIOME_MULTIPLIERS.clear();
        ConfigurationSection biomeSec = config.getConfigurationSection("combat.xp.multipliers.biome");
        if (biomeSec != null) {
            for (String key : biomeSec.getKeys(false)) {
                double mult = biomeSec.getDouble(key, 1.0);
                BIOME_MULTIPLIERS.put(normalize(key), mult);
            }
        }

        // The reward table is rebuilt last, after the toggles above are set.
        loadRewards(config);
    }

    /** (Re)load only the per-entity rewards & related toggles. */
    public static void loadRewards(FileConfiguration config) {
        if (config == null) return;

        // Both reward collections are emptied together so EXPLICIT_REWARDS always describes the
        // current XP_REWARDS.
        XP_REWARDS.clear();
        EXPLICIT_REWARDS.clear();

        // Current field values serve as fallbacks, so a standalone call keeps what load read when
        // these keys are missing.
        defaultXp = config.getLong("combat.xp.default", defaultXp);
        autoExpandMissing = config.getBoolean("combat.xp.auto-expand-missing", autoExpandMissing);

        ConfigurationSection section = config.getConfigurationSection("combat.xp.rewards");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    EntityType type = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
                    // Values are read as doubles, rounded and floored at 0: 12.6 becomes 13 and -4
                    // becomes 0. A key that is not an EntityType name is logged and skipped.
                    long xp = Math.round(section.getDouble(key));
                    XP_REWARDS.put(type, Math.max(0, xp));
                    EXPLICIT_REWARDS.add(type);
                } catch (IllegalArgumentException ex) {
                    LogUtil.warn("[CombatXP] Invalid EntityType in combat.yml rewards: " + key);
                }
            }
        }

        // Each eligible type still missing an entry gets defaultXp in memory; only when expansion
        // is on and the config is a YamlConfiguration is it also written into the config and
        // counted.
        int added = 0;
        for (EntityType type : EntityType.values()) {
            if (!isEntityEligible(type)) continue;
            if (!XP_REWARDS.containsKey(type)) {
                XP_REWARDS.put(type, defaultXp);
                if (autoExpandMissing && config instanceof YamlConfiguration) {
                    config.set("combat.xp.rewards." + type.name(), defaultXp);
                    added++;
                }
            }
        }

        // added grows only for a YamlConfiguration, so the cast here holds; the file is saved once
        // after all missing types are set.
        if (autoExpandMissing && added > 0) {
            persistConfig((YamlConfiguration) config);
            LogUtil.info("[CombatXP] Auto-expanded combat.xp.rewards with " + added + " missing entity types.");
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isPermissionRequired() {
        return requirePermission;
    }

    public static String getPermissionNode() {
        return permissionNode;
    }

    public static long getDefaultXp() {
        return defaultXp;
    }

    /**
     * Get the raw XP reward for a given EntityType (not variant-adjusted).
     *
     * @param type Entity type.
     * @return Configured XP value or fallback default if missing.
     */
    public static long getXpFor(EntityType type) {
        // Null yields 0; any other type without an entry yields defaultXp.
        if (type == null) return 0L;
        Long v = XP_REWARDS.get(type);
        if (v != null) return v;
        return defaultXp; // ensure even unknown entity types give baseline
    }

    /**
     * Get the configured base XP reward for an entity type, or 0 if none defined.
     *
     * @param type Entity type.
     * @return Configured reward or 0 if no rule exists.
     */
    public static long getXpReward(EntityType type) {
        if (type == null) return 0L;
        // Default-filled types return 0 here, unlike getXpFor, so callers can tell whether a
        // reward was configured.
        if (!EXPLICIT_REWARDS.contains(type)) return 0L;
        return XP_REWARDS.getOrDefault(type, 0L);
    }

    public static double getWorldMultiplier(World.Environment env) {
        if (env == null) return 1.0;
        // The three standard environments map to the keys load seeds; any other environment uses
        // its lower-case enum name, so CUSTOM looks up "custom".
        String key = switch (env) {
            case NORMAL -> "overworld";
            case NETHER -> "nether";
            case THE_END -> "the_end";
            default -> env.name().toLowerCase(Locale.ROOT);
        };
        return WORLD_MULTIPLIERS.getOrDefault(key, 1.0);
    }

    public static double getBiomeMultiplier(String biomeKeyLowercase) {
        if (biomeKeyLowercase == null) return 1.0;
        // The argument is normalised like the stored keys, so mixed case or padding still matches;
        // unknown biomes give 1.0.
        return BIOME_MULTIPLIERS.getOrDefault(normalize(biomeKeyLowercase), 1.0);
    }

    public static double getVariantMultiplier(boolean baby) {
        return baby ? babyMultiplier : adultMultiplier;
    }

    public static double getVariantStatsMultiplier(boolean baby) {
        return baby ? babyStatsMultiplier : adultStatsMultiplier;
    }

    public static long getClampMin() {
        return clampMin;
    }

    public static long getClampMax() {
        return clampMax;
    }

    public static Rounding getRounding() {
        return rounding;
    }

    /**
     * Read-only view over the live table, so it reflects later reloads.
     */
    public static Map<EntityType, Long> getAllRewardsView() {
        return Collections.unmodifiableMap(XP_REWARDS);
    }

    private static boolean isEntityEligible(EntityType type) {
        // Only living types other than UNKNOWN are filled with the default.
        if (type == null || type == EntityType.UNKNOWN) return false;
        if (!type.isAlive()) return false;
        // PLAYER is eligible only when it already has an explicit entry, so no default is ever
        // added or written for it.
        if (type == EntityType.PLAYER) {
            // Never auto-expand for players.
            return XP_REWARDS.containsKey(type);
        }
        return true;
    }

    private static String normalize(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    private static void detectActiveConfigFile() {
        try {
            // An existing cached file short-circuits; otherwise combat.yml in the plugin data
            // folder is resolved, and the field stays null when no plugin instance exists.
            if (activeCombatConfigFile != null && activeCombatConfigFile.exists()) {
                return;
            }
            RunestoneCore plugin = RunestoneCore.getInstance();
            if (plugin == null) return;

            File data = plugin.getDataFolder();
            activeCombatConfigFile = new File(data, "combat.yml");
        } catch (Throwable ignored) {
            // ignore detection errors
        }
    }

    private static void persistConfig(YamlConfiguration config) {
        if (config == null) return;
        detectActiveConfigFile();
        File target = activeCombatConfigFile;
        // Nothing is written when no target was resolved; a failed save is only logged, and the
        // in-memory rewards stay filled either way.
        if (target == null) return;
        try {
            config.save(target);
        } catch (IOException e) {
            LogUtil.warn("[CombatXP] Failed to save expanded combat config: " + e.getMessage());
        }
    }
}
