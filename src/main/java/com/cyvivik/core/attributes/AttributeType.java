package com.cyvivik.core.attributes;

import java.util.Arrays;

/**
 * Enumeration of all possible attribute types in the RSV plugin.
 * Contains 42 different attribute types covering health, combat, movement, resources, and special abilities.
 */
public enum AttributeType {

    // ==========================================
    // HEALTH ATTRIBUTES
    // ==========================================
    HEALTH("health", "Maximum health points", Double.class, 0.0, Double.MAX_VALUE, true, true),
    HEALTH_REGEN("health_regen", "Health regeneration per second", Double.class, 0.0, Double.MAX_VALUE, true, true),
    HEALTH_REGEN_RATE("health_regen_rate", "Health regeneration rate multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // COMBAT ATTRIBUTES
    // ==========================================
    ATTACK_DAMAGE("attack_damage", "Base attack damage", Double.class, 0.0, Double.MAX_VALUE, true, true),
    ATTACK_SPEED("attack_speed", "Attack speed multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    DEFENSE("defense", "Damage reduction value", Double.class, 0.0, Double.MAX_VALUE, true, true),
    /**
     * Chance attributes are capped at 1.0, so they are stored as fractions: 0.25 means a 25%
     * chance.
     */
    DODGE_CHANCE("dodge_chance", "Hit avoidance chance percentage", Double.class, 0.0, 1.0, true, true),
    PARRY_CHANCE("parry_chance", "Parry/block chance percentage", Double.class, 0.0, 1.0, true, true),
    CRITICAL_CHANCE("critical_chance", "Critical hit chance percentage", Double.class, 0.0, 1.0, true, true),
    CRITICAL_DAMAGE("critical_damage", "Critical hit damage multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    ARMOR("armor", "Armor rating", Double.class, 0.0, Double.MAX_VALUE, true, true),
    ARMOR_TOUGHNESS("armor_toughness", "Armor effectiveness against high damage", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // MOVEMENT ATTRIBUTES
    // ==========================================
    MOVEMENT_SPEED("movement_speed", "Movement speed multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    JUMP_HEIGHT("jump_height", "Jump height multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    KNOCKBACK_RESISTANCE("knockback_resistance", "Knockback resistance multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    FLY_SPEED("fly_speed", "Flying speed multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // RESOURCE ATTRIBUTES
    // ==========================================
    MANA("mana", "Maximum mana points", Double.class, 0.0, Double.MAX_VALUE, true, true),
    MANA_REGEN("mana_regen", "Mana regeneration per second", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // SPECIAL ATTRIBUTES
    // ==========================================
    EXPERIENCE_BONUS("exp_bonus", "Experience gain multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    SKILL_POINT_BONUS("skill_point_bonus", "Skill point gain multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    LEVEL_BONUS("level_bonus", "Level progression speed multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    LUCK("luck", "Loot and random event multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    MAGIC_FIND("magic_find", "Magic discovery rate multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    ITEM_FIND("item_find", "Item discovery rate multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // UTILITY ATTRIBUTES
    // ==========================================
    PERCENTAGE("percentage", "Percentage-based attribute", Double.class, 0.0, 1.0, true, true),
    TIME_SECONDS("time_seconds", "Time duration in seconds", Double.class, 0.0, Double.MAX_VALUE, true, true),
    TIME_MINUTES("time_minutes", "Time duration in minutes", Double.class, 0.0, Double.MAX_VALUE, true, true),
    DISTANCE_BLOCKS("distance_blocks", "Distance measurement in blocks", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // ELEMENTAL ATTRIBUTES
    // ==========================================
    FIRE_RESISTANCE("fire_resistance", "Fire damage reduction", Double.class, 0.0, Double.MAX_VALUE, true, true),
    WATER_RESISTANCE("water_resistance", "Water damage reduction", Double.class, 0.0, Double.MAX_VALUE, true, true),
    EARTH_RESISTANCE("earth_resistance", "Earth damage reduction", Double.class, 0.0, Double.MAX_VALUE, true, true),
    AIR_RESISTANCE("air_resistance", "Air damage reduction", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // SOCIAL ATTRIBUTES
    // ==========================================
    CHARISMA("charisma", "Social interaction effectiveness", Double.class, 0.0, Double.MAX_VALUE, true, true),
    /**
     * This is the only constant whose minimum is below zero, so it is the only one where a
     * negative value is in range.
     */
    REPUTATION("reputation", "Reputation with NPCs", Double.class, -1000.0, 1000.0, true, true),

    // ==========================================
    // CRAFTING ATTRIBUTES
    // ==========================================
    CRAFTING_SPEED("crafting_speed", "Crafting time reduction", Double.class, 0.0, Double.MAX_VALUE, true, true),
    CRAFTING_BONUS("crafting_bonus", "Crafting quality improvement", Double.class, 0.0, Double.MAX_VALUE, true, true),
    SMELTING_SPEED("smelting_speed", "Smelting time reduction", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // GATHERING ATTRIBUTES
    // ==========================================
    MINING_SPEED("mining_speed", "Mining speed multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    WOODCUTTING_SPEED("woodcutting_speed", "Woodcutting speed multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),
    FISHING_LUCK("fishing_luck", "Fishing success rate multiplier", Double.class, 0.0, Double.MAX_VALUE, true, true),

    // ==========================================
    // STEALTH ATTRIBUTES
    // ==========================================
    STEALTH_LEVEL("stealth_level", "Stealth detection difficulty", Double.class, 0.0, 100.0, true, true),
    DETECTION_RESISTANCE("detection_resistance", "Resistance to being detected", Double.class, 0.0, Double.MAX_VALUE, true, true);

    // ==========================================
    // FIELDS
    // ==========================================
    private final String key;
    private final String description;
    /**
     * Every constant currently declares Double.class, matching the double bounds and accessors.
     */
    private final Class<?> dataType;
    private final double minValue;
    private final double maxValue;
    /**
     * Only isValidValue reads this flag.
     */
    private final boolean canBeNegative;
    private final boolean playerModifiable;

    // ==========================================
    // CONSTRUCTOR
    // ==========================================

    /**
     * Create an AttributeType with comprehensive validation configuration
     * @param key The string key for this attribute type
     * @param description Human-readable description of what this attribute does
     * @param dataType The expected data type for this attribute
     * @param minValue Minimum allowed value for this attribute
     * @param maxValue Maximum allowed value for this attribute
     * @param canBeNegative Whether this attribute can have negative values
     * @param playerModifiable Whether players can directly modify this attribute
     */
    AttributeType(String key, String description, Class<?> dataType, double minValue, double maxValue,
                 boolean canBeNegative, boolean playerModifiable) {
        this.key = key;
        this.description = description;
        this.dataType = dataType;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.canBeNegative = canBeNegative;
        this.playerModifiable = playerModifiable;
    }

    // ==========================================
    // GETTERS
    // ==========================================

    /**
     * Get the string key for this attribute type
     * @return The string key
     */
    public String getKey() {
        return key;
    }

    /**
     * Get the description of this attribute type
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the expected data type for this attribute
     * @return The data type class
     */
    public Class<?> getDataType() {
        return dataType;
    }

    /**
     * Get the minimum allowed value for this attribute
     * @return The minimum value
     */
    public double getMinValue() {
        return minValue;
    }

    /**
     * Get the maximum allowed value for this attribute
     * @return The maximum value
     */
    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Check if this attribute can have negative values
     * @return True if negative values are allowed
     */
    public boolean canBeNegative() {
        return canBeNegative;
    }

    /**
     * Check if players can directly modify this attribute
     * @return True if player modification is allowed
     */
    public boolean isPlayerModifiable() {
        return playerModifiable;
    }

    // ==========================================
    // VALIDATION METHODS
    // ==========================================

    /**
     * Validate if a value is acceptable for this attribute
     * @param value The value to validate
     * @return True if the value is valid
     */
    public boolean isValidValue(double value) {
        // NaN must be rejected explicitly, since every comparison with NaN is false. Infinity
        // would pass the range test against Double.MAX_VALUE without this check.
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            return false;
        }

        // This check only adds anything when minValue is below zero, as for REPUTATION (-1000 to
        // 1000). Every constant currently passes true, so it never rejects a value.
        if (!canBeNegative && value < 0) {
            return false;
        }

        // Both bounds are inclusive: CRITICAL_CHANCE accepts exactly 0.0 and 1.0.
        return value >= minValue && value <= maxValue;
    }

    /**
     * Clamp a value to the valid range for this attribute
     * @param value The value to clamp
     * @return The clamped value
     */
    public double clampValue(double value) {
        // The range is taken only from minValue and maxValue; canBeNegative plays no part here.
        // NaN passes through unchanged, because Math.min and Math.max return NaN when either
        // argument is NaN. For DODGE_CHANCE, 1.7 becomes 1.0 and -0.2 becomes 0.0.
        return Math.max(minValue, Math.min(maxValue, value));
    }

    /**
     * Get the default value for this attribute type
     * @return The default value
     */
    public double getDefaultValue() {
        // Only HEALTH and MANA start at 100. The multiplier-style entries in the 1.0 group start
        // at 1.0 so that multiplying by them leaves a value unchanged. Everything else, including
        // anything added later without a case here, gets 0.0 through default. AttributesConfig
        // uses this as the base layer before config overrides.
        switch (this) {
            case HEALTH:
            case MANA:
                return 100.0;
            case HEALTH_REGEN:
            case MANA_REGEN:
                return 0.0;
            case EXPERIENCE_BONUS:
            case SKILL_POINT_BONUS:
            case LEVEL_BONUS:
            case LUCK:
            case MAGIC_FIND:
            case ITEM_FIND:
                return 0.0;
            case DEFENSE:
            case DODGE_CHANCE:
            case PARRY_CHANCE:
            case CRITICAL_CHANCE:
                return 0.0;
            case MOVEMENT_SPEED:
            case JUMP_HEIGHT:
            case FLY_SPEED:
                return 0.0;
            case FIRE_RESISTANCE:
            case WATER_RESISTANCE:
            case EARTH_RESISTANCE:
            case AIR_RESISTANCE:
                return 0.0;
            case HEALTH_REGEN_RATE:
            case ATTACK_DAMAGE:
            case ATTACK_SPEED:
            case CRITICAL_DAMAGE:
            case ARMOR:
            case ARMOR_TOUGHNESS:
            case KNOCKBACK_RESISTANCE:
            case CHARISMA:
                return 1.0;
            case REPUTATION:
                return 0.0;
            case CRAFTING_SPEED:
            case CRAFTING_BONUS:
            case SMELTING_SPEED:
                return 0.0;
            case MINING_SPEED:
            case WOODCUTTING_SPEED:
            case FISHING_LUCK:
                return 0.0;
            case STEALTH_LEVEL:
            case DETECTION_RESISTANCE:
                return 0.0;
            default:
                return 0.0;
        }
    }

    /**
     * Check if this attribute is a health-related attribute
     * @return True if this is a health attribute
     */
    public boolean isHealthAttribute() {
        return this == HEALTH || this == HEALTH_REGEN || this == HEALTH_REGEN_RATE;
    }

    /**
     * Check if this attribute is a combat-related attribute
     * @return True if this is a combat attribute
     */
    public boolean isCombatAttribute() {
        // DEFENSE is not listed here or in any other group, so no category array contains it.
        return this == ATTACK_DAMAGE || this == ATTACK_SPEED || this == DODGE_CHANCE ||
               this == PARRY_CHANCE || this == CRITICAL_CHANCE || this == CRITICAL_DAMAGE ||
               this == ARMOR || this == ARMOR_TOUGHNESS || this == KNOCKBACK_RESISTANCE;
    }

    /**
     * Check if this attribute is a movement-related attribute
     * @return True if this is a movement attribute
     */
    public boolean isMovementAttribute() {
        // KNOCKBACK_RESISTANCE is listed here and in the combat group, so it appears in both
        // getCombatAttributes and getMovementAttributes.
        return this == MOVEMENT_SPEED || this == JUMP_HEIGHT || this == FLY_SPEED ||
               this == KNOCKBACK_RESISTANCE;
    }

    /**
     * Check if this attribute is a resource-related attribute
     * @return True if this is a resource attribute
     */
    public boolean isResourceAttribute() {
        return this == MANA || this == MANA_REGEN;
    }

    /**
     * Check if this attribute is an experience-related attribute
     * @return True if this is an experience attribute
     */
    public boolean isExperienceAttribute() {
        return this == EXPERIENCE_BONUS || this == SKILL_POINT_BONUS || this == LEVEL_BONUS;
    }

    /**
     * Check if this attribute is a gathering-related attribute
     * @return True if this is a gathering attribute
     */
    public boolean isGatheringAttribute() {
        return this == MINING_SPEED || this == WOODCUTTING_SPEED || this == FISHING_LUCK;
    }

    /**
     * Check if this attribute is a crafting-related attribute
     * @return True if this is a crafting attribute
     */
    public boolean isCraftingAttribute() {
        return this == CRAFTING_SPEED || this == CRAFTING_BONUS || this == SMELTING_SPEED;
    }

    /**
     * Check if this attribute is a resistance attribute (elemental or detection)
     * @return True if this is a resistance attribute
     */
    public boolean isResistanceAttribute() {
        // DETECTION_RESISTANCE is shared with the stealth group and appears in both arrays.
        return this == FIRE_RESISTANCE || this == WATER_RESISTANCE || this == EARTH_RESISTANCE ||
               this == AIR_RESISTANCE || this == DETECTION_RESISTANCE;
    }

    /**
     * Check if this attribute is a social attribute
     * @return True if this is a social attribute
     */
    public boolean isSocialAttribute() {
        return this == CHARISMA || this == REPUTATION;
    }

    /**
     * Check if this attribute is a stealth-related attribute
     * @return True if this is a stealth attribute
     */
    public boolean isStealthAttribute() {
        return this == STEALTH_LEVEL || this == DETECTION_RESISTANCE;
    }

    /**
     * Get an AttributeType by key
     * @param key The string key to look for
     * @return The AttributeType with the given key, or null if not found
     */
    public static AttributeType fromKey(String key) {
        // A null key returns null instead of throwing. The search compares against getKey strings,
        // case-sensitive, unlike the constant-name lookup used by AttributesConfig.
        if (key == null) {
            return null;
        }

        // This is a linear scan over all constants; an unknown key yields null, so callers must
        // check for it.
        for (AttributeType type : values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Get all health-related attribute types
     * @return Array of health attribute types
     */
    public static AttributeType[] getHealthAttributes() {
        // The group accessors build a new array on each call, in declaration order; changing that
        // array does not affect the enum.
        return Arrays.stream(values())
                .filter(AttributeType::isHealthAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all combat-related attribute types
     * @return Array of combat attribute types
     */
    public static AttributeType[] getCombatAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isCombatAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all movement-related attribute types
     * @return Array of movement attribute types
     */
    public static AttributeType[] getMovementAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isMovementAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all resource-related attribute types
     * @return Array of resource attribute types
     */
    public static AttributeType[] getResourceAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isResourceAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all experience-related attribute types
     * @return Array of experience attribute types
     */
    public static AttributeType[] getExperienceAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isExperienceAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all gathering-related attribute types
     * @return Array of gathering attribute types
     */
    public static AttributeType[] getGatheringAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isGatheringAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all crafting-related attribute types
     * @return Array of crafting attribute types
     */
    public static AttributeType[] getCraftingAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isCraftingAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all resistance attribute types
     * @return Array of resistance attribute types
     */
    public static AttributeType[] getResistanceAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isResistanceAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all social attribute types
     * @return Array of social attribute types
     */
    public static AttributeType[] getSocialAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isSocialAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get all stealth-related attribute types
     * @return Array of stealth attribute types
     */
    public static AttributeType[] getStealthAttributes() {
        return Arrays.stream(values())
                .filter(AttributeType::isStealthAttribute)
                .toArray(AttributeType[]::new);
    }

    /**
     * Get the category of this attribute type
     * @return The attribute category
     */
    public AttributeCategory getCategory() {
        // The checks are ordered and the first match wins. KNOCKBACK_RESISTANCE passes both the
        // combat and movement tests, so it reports COMBAT. DETECTION_RESISTANCE passes both the
        // resistance and stealth tests, so it reports RESISTANCE. DEFENSE is in no group and falls
        // through to UTILITY.
        if (this.isHealthAttribute()) {
            return AttributeCategory.HEALTH;
        } else if (this.isCombatAttribute()) {
            return AttributeCategory.COMBAT;
        } else if (this.isMovementAttribute()) {
            return AttributeCategory.MOVEMENT;
        } else if (this.isResourceAttribute()) {
            return AttributeCategory.RESOURCE;
        } else if (this.isExperienceAttribute()) {
            return AttributeCategory.EXPERIENCE;
        } else if (this.isGatheringAttribute()) {
            return AttributeCategory.GATHERING;
        } else if (this.isCraftingAttribute()) {
            return AttributeCategory.CRAFTING;
        } else if (this.isResistanceAttribute()) {
            return AttributeCategory.RESISTANCE;
        } else if (this.isSocialAttribute()) {
            return AttributeCategory.SOCIAL;
        } else if (this.isStealthAttribute()) {
            return AttributeCategory.STEALTH;
        } else if (this == PERCENTAGE) {
            return AttributeCategory.PERCENTAGE;
        } else if (this == TIME_SECONDS) {
            return AttributeCategory.TIME_SECONDS;
        } else if (this == TIME_MINUTES) {
            return AttributeCategory.TIME_MINUTES;
        } else if (this == DISTANCE_BLOCKS) {
            return AttributeCategory.DISTANCE_BLOCKS;
        } else {
            return AttributeCategory.UTILITY;
        }
    }
}
