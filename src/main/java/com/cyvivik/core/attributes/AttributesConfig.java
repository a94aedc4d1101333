package com.cyvivik.core.attributes;

import com.cyvivik.core.logging.LogUtil;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Parses combat.yml into attribute profiles for defaults, players, and entities.
 * Use {@link #load(FileConfiguration)} to (re)load the profiles.
 */
public final class AttributesConfig {

    /**
     * Default attribute overrides from combat.yml.
     * These values override AttributeType defaults where specified.
     */
    private static final Map<AttributeType, Double> DEFAULT_ATTRIBUTES = new EnumMap<>(AttributeType.class);

    /**
     * Player-specific attribute profile from combat.yml.
     */
    private static final Map<AttributeType, Double> PLAYER_ATTRIBUTES = new EnumMap<>(AttributeType.class);

    /**
     * Entity-specific attribute overrides keyed by EntityType.
     */
    private static final Map<EntityType, Map<AttributeType, Double>> ENTITY_ATTRIBUTES = new EnumMap<>(EntityType.class);

    /**
     * Prebuilt attribute sets merged from AttributeType defaults plus config overrides.
     */
    private static final Map<EntityType, AttributeSet> ENTITY_ATTRIBUTE_SETS = new EnumMap<>(EntityType.class);

    /**
     * This holds the entity types already warned about since the last load, so per-lookup warnings
     * do not flood the log.
     */
    private static final Set<EntityType> WARNED_MISSING_ENTITIES = EnumSet.noneOf(EntityType.class);

    /**
     * These start as empty sets so getters return non-null before the first load.
     */
    private static AttributeSet defaultSet = new AttributeSet(new EnumMap<>(AttributeType.class));
    private static AttributeSet playerSet = new AttributeSet(new EnumMap<>(AttributeType.class));

    private AttributesConfig() {}

    /**
     * Reloads attribute configuration from combat.yml.
     *
     * @param config The combat.yml configuration
     */
    public static void load(FileConfiguration config) {
        DEFAULT_ATTRIBUTES.clear();
        PLAYER_ATTRIBUTES.clear();
        ENTITY_ATTRIBUTES.clear();
        ENTITY_ATTRIBUTE_SETS.clear();
        WARNED_MISSING_ENTITIES.clear();

        // The maps are emptied before this check, but defaultSet and playerSet are only reassigned
        // in buildAttributeSets. A null config therefore keeps whatever sets the previous load
        // built, while the counts drop to zero and every entity lookup falls back to that old
        // default set.
        if (config == null) {
            return;
        }

        ConfigurationSection profiles = config.getConfigurationSection("combat.attributes");
        if (profiles != null) {
            DEFAULT_ATTRIBUTES.putAll(readAttributeValues(profiles.getConfigurationSection("default"), config));
            PLAYER_ATTRIBUTES.putAll(readAttributeValues(profiles.getConfigurationSection("player"), config));
        }

        ConfigurationSection mobs = config.getConfigurationSection("combat.mobs");
        if (mobs != null) {
            loadEntityAttributes(mobs.getConfigurationSection("hostile"), config);
            loadEntityAttributes(mobs.getConfigurationSection("passive"), config);
        }

        // This must run after both profile and mob sections are read, because buildAttributeSet
        // consults DEFAULT_ATTRIBUTES for every entity and player value.
        buildAttributeSets();

        if (isDebugEnabled(config)) {
            // The entities count is the number of parsed mob entries, not the number of EntityType
            // values.
            LogUtil.info(String.format("[Attributes] Loaded attribute profiles (default=%d, player=%d, entities=%d)",
                    DEFAULT_ATTRIBUTES.size(),
                    PLAYER_ATTRIBUTES.size(),
                    ENTITY_ATTRIBUTES.size()));
        }
    }

    /**
     * Get the default attribute set.
     *
     * @return The default attribute set
     */
    public static AttributeSet getDefaultAttributes() {
        return defaultSet;
    }

    /**
     * Get the player attribute set.
     *
     * @return The player attribute set
     */
    public static AttributeSet getPlayerAttributes() {
        return playerSet;
    }

    /**
     * Get the attribute set for a specific entity type.
     * Falls back to default attributes if no specific override exists.
     *
     * @param type The entity type
     * @return The entity-specific AttributeSet or default if no override exists
     */
    public static AttributeSet getEntityAttributes(EntityType type) {
        if (type == null) {
            return defaultSet;
        }
        // A type with no mobs entry gets the shared default set itself, not a copy.
        AttributeSet set = ENTITY_ATTRIBUTE_SETS.get(type);
        if (set == null) {
            if (shouldWarnMissing(type)) {
                LogUtil.warn("[Combat] Missing attribute profile for " + type.name() + ", using defaults.");
            }
            return defaultSet;
        }
        return set;
    }

    /**
     * Get a specific attribute value from the default set.
     *
     * @param type The attribute type
     * @return The default value for this attribute
     */
    public static double getDefaultAttribute(AttributeType type) {
        return defaultSet.get(type);
    }

    /**
     * Get a specific attribute value from the player set.
     *
     * @param type The attribute type
     * @return The player value for this attribute
     */
    public static double getPlayerAttribute(AttributeType type) {
        return playerSet.get(type);
    }

    /**
     * Get a specific attribute value from an entity set.
     * Falls back to default value if entity doesn't have an override.
     *
     * @param entityType The entity type
     * @param attributeType The attribute type
     * @return The value for this attribute on this entity
     */
    public static double getEntityAttribute(EntityType entityType, AttributeType attributeType) {
        AttributeSet entitySet = getEntityAttributes(entityType);
        return entitySet.get(attributeType);
    }

    /**
     * Get count of loaded default attributes.
     *
     * @return Number of default attributes
     */
    public static int getDefaultAttributeCount() {
        return DEFAULT_ATTRIBUTES.size();
    }

    /**
     * Get count of loaded player attributes.
     *
     * @return Number of player attributes
     */
    public static int getPlayerAttributeCount() {
        return PLAYER_ATTRIBUTES.size();
    }

    /**
     * Get count of loaded entity-specific attribute sets.
     *
     * @return Number of entity types with custom attributes
     */
    public static int getEntityAttributeCount() {
        return ENTITY_ATTRIBUTES.size();
    }

    // ===== PRIVATE LOADING METHODS =====

    /**
     * Load entity-specific attribute overrides from config section.
     * Parses mobs.<category> section and stores overrides by EntityType.
     *
     * @param section The config section containing entity attribute definitions
     */
    private static void loadEntityAttributes(ConfigurationSection section, FileConfiguration config) {
        if (section == null) {
            return;
        }

        // Only direct children are read; a child that is a plain value rather than a section is
        // ignored.
        for (String key : section.getKeys(false)) {
            ConfigurationSection entitySection = section.getConfigurationSection(key);
            if (entitySection == null) {
                continue;
            }

            try {
                // A key that names no EntityType is skipped, and it is logged only when
                // combat.debug is true. Passive entries are read after hostile ones, so a type
                // listed in both keeps the passive values.
                EntityType type = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
                ENTITY_ATTRIBUTES.put(type, readAttributeValues(entitySection, config));
            } catch (IllegalArgumentException ex) {
                if (isDebugEnabled(config)) {
                    LogUtil.warn("[Attributes] Unknown EntityType in combat.yml mobs: " + key);
                }
            }
        }
    }

    private static Map<AttributeType, Double> readAttributeValues(ConfigurationSection section, FileConfiguration config) {
        Map<AttributeType, Double> values = new EnumMap<>(AttributeType.class);
        if (section == null) {
            return values;
        }

        for (String key : section.getKeys(false)) {
            try {
                // Keys match the enum constant names, upper-cased with Locale.ROOT so a locale
                // such as Turkish cannot change the letters. They do not match the getKey strings,
                // so "exp_bonus" is rejected while "experience_bonus" is accepted.
                AttributeType type = AttributeType.valueOf(key.toUpperCase(Locale.ROOT));
                // getDouble yields 0.0 for a key whose value is not numeric. Values are stored as
                // read, without isValidValue or clampValue, so out-of-range numbers reach the sets
                // unchanged.
                values.put(type, section.getDouble(key));
            } catch (IllegalArgumentException ex) {
                if (isDebugEnabled(config)) {
                    LogUtil.warn("[Attributes] Unknown attribute type in combat.yml: " + key);
                }
            }
        }
        return values;
    }

    private static void buildAttributeSets() {
        // The default set is built from DEFAULT_ATTRIBUTES as its own overrides, so it equals
        // AttributeType defaults patched by the default section. Every set holds a value for every
        // AttributeType, never a gap.
        defaultSet = buildAttributeSet(DEFAULT_ATTRIBUTES);
        playerSet = buildAttributeSet(PLAYER_ATTRIBUTES);

        ENTITY_ATTRIBUTE_SETS.clear();
        for (Map.Entry<EntityType, Map<AttributeType, Double>> entry : ENTITY_ATTRIBUTES.entrySet()) {
            ENTITY_ATTRIBUTE_SETS.put(entry.getKey(), buildAttributeSet(entry.getValue()));
        }
    }

    private static AttributeSet buildAttributeSet(Map<AttributeType, Double> overrides) {
        Map<AttributeType, Double> values = new EnumMap<>(AttributeType.class);
        for (AttributeType type : AttributeType.values()) {
            // Each attribute is layered in three steps: the AttributeType default, then the
            // combat.attributes.default entry, then the profile's own entry. So with default
            // health 20 and no player entry, the player set gets 20; a zombie entry of 40 gives
            // 40. Default entries therefore also flow into the player set and every entity set.
            double value = DEFAULT_ATTRIBUTES.getOrDefault(type, type.getDefaultValue());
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
        // EnumSet.add returns false for a type already present, so each missing type warns once
        // per load; load clears the set so it can warn again.
        return WARNED_MISSING_ENTITIES.add(type);
    }
}
