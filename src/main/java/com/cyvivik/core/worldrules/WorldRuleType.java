package com.cyvivik.core.worldrules;

import com.cyvivik.core.logging.LogUtil;

/**
 * Enum for different types of world rules that can be enforced
 * by the world rule management system
 */
public enum WorldRuleType {
    // Global environmental rules (server-wide)
    DISABLE_FALL_DAMAGE("disable_fall_damage", "Disables fall damage"),
    DISABLE_FIRE_SPREAD("disable_fire_spread", "Disables fire spread"),
    DISABLE_EXPLOSIONS("disable_explosions", "Disables explosions"),
    DISABLE_MOB_GRIEFING("disable_mob_griefing", "Disables mob griefing"),
    DISABLE_MOB_SPAWNING("disable_mob_spawning", "Disables mob spawning"),
    DISABLE_HUNGER("disable_hunger", "Disables hunger"),
    DISABLE_NATURAL_REGEN("disable_natural_regen", "Disables natural regeneration"),
    DISABLE_COMBAT("disable_combat", "Disables combat interactions"),

    // Player-specific rules (can be temporary)
    DISABLE_ELYTRA("disable_elytra", "Disables elytra flight"),
    DISABLE_ENDER_PEARLS("disable_ender_pearls", "Disables ender pearls"),
    DISABLE_TOTEMS("disable_totems", "Disables totems of undying"),
    DISABLE_TELEPORTATION("disable_teleportation", "Disables teleportation"),
    DISABLE_FLIGHT("disable_flight", "Disables flight"),

    // MMO-specific rules (server-wide realm behaviors)
    NO_PVP("no_pvp", "Disables PvP"),
    NO_PVE("no_pve", "Disables PvE (Player-vs-Mob, Mob-vs-Player)"),
    DISABLE_CUSTOM_COMBAT("disable_custom_combat", "Falls back to vanilla combat system"),
    NO_BUILDING("no_building", "Disables building and block edits"),
    NO_GRIEFING("no_griefing", "Prevents griefing: block placing/breaking"),
    SAFE_ZONES("safe_zones", "Safe zones with PvP disabled"),
    NO_DEATH_PENALTY_WORLDS("no_death_penalty_worlds", "Worlds with no death penalty"),
    NO_XP_WORLDS("no_xp_worlds", "Worlds with no XP drops"),
    COMBAT_RESTRICTED_WORLDS("combat_restricted_worlds", "Worlds with restricted combat"),
    INTERACT_RESTRICTED("interact_restricted", "Restricts interacting with containers and stations");

    /**
     * Config keys are matched against YAML rule names, so renaming one breaks existing config
     * entries.
     */
    private final String configKey;
    private final String description;

    WorldRuleType(String configKey, String description) {
        this.configKey = configKey;
        this.description = description;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Get the WorldRuleType from a config key string
     *
     * @param configKey The configuration key (e.g., "disable_fall_damage")
     * @return The corresponding WorldRuleType, or null if not found
     */
    public static WorldRuleType fromConfigKey(String configKey) {
        for (WorldRuleType type : values()) {
            // This match is exact and case-sensitive, and it does not log unknown keys, unlike
            // fromString.
            if (type.configKey.equals(configKey)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Parse a WorldRuleType from a string representation.
     * Accepts either the enum name (e.g., "NO_PVP") or the configKey (e.g., "no_pvp").
     */
    public static WorldRuleType fromString(String value) {
        if (value == null) return null;
        String key = value.trim();
        // Both the enum name and the config key are accepted regardless of case, e.g. "No_PvP" and
        // "NO_PVP" give the same type.
        for (WorldRuleType type : values()) {
            if (type.name().equalsIgnoreCase(key) || type.configKey.equalsIgnoreCase(key)) {
                return type;
            }
        }
        // Every unknown name is logged, so a bad key in config warns on every reload.
        LogUtil.warn("Unknown WorldRuleType '" + value + "' in configuration");
        return null;
    }
}
