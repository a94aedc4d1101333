/*
 * Holds per-entity combat attribute profiles in static state, which load rebuilds from the
 * "combat.mobs" config section. load turns the "default" subsection into defaultSet, then collects
 * raw per-entity overrides from "hostile" and "passive" into MOB_ATTRIBUTES. It then resolves each
 * entity's overrides against defaultSet into MOB_ATTRIBUTE_SETS. Lookups read only the resolved
 * map and defaultSet, so they reflect the latest load.
 */
package com.cyvivik.core.attributes;

import com.cyvivik.core.logging.LogUtil;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

public final class MobCombatAttributesConfig {
    private static final String MOB_PATH = "combat.mobs";
    /**
     * Raw overrides per entity type; an intermediate step that buildAttributeSets turns into
     * complete sets.
     */
    private static final Map<EntityType, Map<AttributeType, Double>> MOB_ATTRIBUTES = new EnumMap<>(EntityType.class);
    private static final Map<EntityType, AttributeSet> MOB_ATTRIBUTE_SETS = new EnumMap<>(EntityType.class);
    /**
     * Entity types already warned about in getAttributesOrDefault; cleared on each load so that a
     * reload can warn again.
     */
    private static final Set<EntityType> WARNED_MISSING_ENTITIES = EnumSet.noneOf(EntityType.class);
    /**
     * Built at class initialization from each AttributeType's own default value, so getters return
     * a complete set even if load is never called.
     */
    private static AttributeSet defaultSet = buildDefaultSet(new EnumMap<>(AttributeType.class));

    private MobCombatAttributesConfig() {
    }

    /**
     * Clears all three maps first, so entities removed from the config disappear after a reload. A
     * null config or a missing "combat.mobs" section leaves no mob profiles and resets defaultSet
     * to the built-in values.
     */
    public static void load(FileConfiguration config) {
        MOB_ATTRIBUTES.clear();
        MOB_ATTRIBUTE_SETS.clear();
        WARNED_MISSING_ENTITIES.clear();
        if (config == null) {
            defaultSet = buildDefaultSet(new EnumMap<>(AttributeType.class));
            return;
        }

        ConfigurationSection mobs = config.getConfigurationSection(MOB_PATH);
        if (mobs == null) {
            defaultSet = buildDefaultSet(new EnumMap<>(AttributeType.class));
            return;
        }

        Map<AttributeType, Double> defaults = readAttributeValues(mobs.getConfigurationSection("default"), config);
        defaultSet = buildDefaultSet(defaults);

        // Both categories write into the same map, so an entity listed under both "hostile" and
        // "passive" ends up with the passive values.
        loadEntityAttributes(mobs.getConfigurationSection("hostile"), config);
        loadEntityAttributes(mobs.getConfigurationSection("passive"), config);

        // Must run after defaultSet is rebuilt above, because buildAttributeSet fills every
        // attribute the entity does not override from defaultSet.
        buildAttributeSets();

        if (isDebugEnabled(config)) {
            LogUtil.info(String.format("[Attributes] Loaded mob combat attributes (default=%d, mobs=%d)",
                defaultSet.asMap().size(),
                MOB_ATTRIBUTE_SETS.size()));
        }
    }

    public static Optional<AttributeSet> getAttributesFor(EntityType type) {
        if (type == null) {
            return Optional.empty();
        }
        // Returns empty for a type with no configured profile, whereas getAttributesOrDefault
        // substitutes defaultSet.
        return Optional.ofNullable(MOB_ATTRIBUTE_SETS.get(type));
    }

    public static AttributeSet getAttributesOrDefault(EntityType type) {
        if (type == null) {
            return defaultSet;
        }
        AttributeSet set = MOB_ATTRIBUTE_SETS.get(type);
        if (set == null) {
            if (shouldWarnMissing(type)) {
                LogUtil.warn("[Combat] Missing mob attribute profile for " + type.name() + ", using defaults.");
            }
            return defaultSet;
        }
        return set;
    }

    public static AttributeSet getDefaultAttributes() {
        return defaultSet;
    }

    private static void loadEntityAttributes(ConfigurationSection section, FileConfiguration config) {
        if (section == null) {
            return;
        }
        // Only keys whose value is itself a section are read; a scalar entry such as "zombie: 5"
        // is skipped without a log.
        for (String key : section.getKeys(false)) {
            ConfigurationSection entitySection = section.getConfigurationSection(key);
            if (entitySection == null) {
                continue;
            }
            try {
                // The key is upper-cased with Locale.ROOT, so "zombie" matches ZOMBIE whatever the
                // server locale is. An unknown name throws and is logged only when combat.debug is
                // true.
                EntityType type = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
                MOB_ATTRIBUTES.put(type, readAttributeValues(entitySection, config));
            } catch (IllegalArgumentException ex) {
                if (isDebugEnabled(config)) {
                    LogUtil.warn("[Attributes] Unknown EntityType in attribute-config.yml mobs: " + key);
                }
            }
        }
    }

    /**
     * Returns only the attributes named in the section; a null section yields an empty map, which
     * leaves every value at its fallback.
     */
    private static Map<AttributeType, Double> readAttributeValues(ConfigurationSection section, FileConfiguration config) {
        Map<AttributeType, Double> values = new EnumMap<>(AttributeType.class);
        if (section == null) {
            return values;
        }
        for (String key : section.getKeys(false)) {
            try {
                AttributeType type = AttributeType.valueOf(key.toUpperCase(Locale.ROOT));
                values.put(type, section.getDouble(key));
            } catch (IllegalArgumentException ex) {
                if (isDebugEnabled(config)) {
                    LogUtil.warn("[Attributes] Unknown attribute type in attribute-config.yml mobs: " + key);
                }
            }
        }
        return values;
    }

    private static void buildAttributeSets() {
        MOB_ATTRIBUTE_SETS.clear();
        for (Map.Entry<EntityType, Map<AttributeType, Double>> entry : MOB_ATTRIBUTES.entrySet()) {
            MOB_ATTRIBUTE_SETS.put(entry.getKey(), buildAttributeSet(entry.getValue()));
        }
    }

    private static AttributeSet buildDefaultSet(Map<AttributeType, Double> overrides) {
        Map<AttributeType, Double> values = new EnumMap<>(AttributeType.class);
        for (AttributeType type : AttributeType.values()) {
            double value = type.getDefaultValue();
            if (overrides != null && overrides.containsKey(type)) {
                value = overrides.get(type);
            }
            values.put(type, value);
        }
        return new AttributeSet(values);
    }

    /**
     * Every AttributeType gets a value. For example, if defaultSet holds 20 for one attribute and
     * the entity overrides only another, the result keeps 20 for the first and the override for
     * the second.
     */
    private static AttributeSet buildAttributeSet(Map<AttributeType, Double> overrides) {
        Map<AttributeType, Double> values = new EnumMap<>(AttributeType.class);
        for (AttributeType type : AttributeType.values()) {
            double value = defaultSet.get(type);
            if (overrides != null && overrides.containsKey(type)) {
                value = overrides.get(type);
            }
            values.put(type, value);
        }
        return new AttributeSet(values);
    }

    private static boolean isDebugEnabled(FileConfiguration config) {
        return config != null && config.getBoolean("combat.debug", false);
    }

    private static boolean shouldWarnMissing(EntityType type) {
        if (type == null) {
            return false;
        }
        // Set.add returns true only when the type is newly added, which limits the warning to once
        // per type per load.
        return WARNED_MISSING_ENTITIES.add(type);
    }
}
