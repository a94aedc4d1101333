package com.cyvivik.core.worldrules;

/**
 * Comprehensive scoping system for world rules
 * Supports global, world, region, player, and MMO-specific scopes
 */
public enum WorldRuleScope {

    /**
     * Global scope - applies to all worlds server-wide
     */
    GLOBAL("global", "Applies to all worlds server-wide"),

    /**
     * World scope - applies to specific worlds
     */
    WORLD("world", "Applies to specific worlds"),

    /**
     * Region scope - applies to specific regions within worlds
     */
    REGION("region", "Applies to specific regions within worlds"),

    /**
     * Player scope - applies to specific players
     * Temporary rules applied to individual players
     */
    PLAYER("player", "Applies to specific players"),

    /**
     * MMO scope - applies to MMO gameplay features
     */
    MMO("mmo", "Applies to MMO gameplay features");

    private final String configKey;
    private final String description;

    WorldRuleScope(String configKey, String description) {
        this.configKey = configKey;
        this.description = description;
    }

    /**
     * Get the configuration key for this scope
     */
    public String getConfigKey() {
        return configKey;
    }

    /**
     * Get a human-readable description of this scope
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the WorldRuleScope from a config key string
     *
     * @param configKey The configuration key (e.g., "global", "world")
     * @return The corresponding WorldRuleScope, or null if not found
     */
    public static WorldRuleScope fromConfigKey(String configKey) {
        for (WorldRuleScope scope : values()) {
            // This match is case-sensitive and exact, unlike fromString, which trims the input and
            // ignores case.
            if (scope.configKey.equals(configKey)) {
                return scope;
            }
        }
        return null;
    }

    /**
     * Parse a WorldRuleScope from a string representation.
     * Accepts either the enum name (e.g., "GLOBAL", "WORLD") or the configKey (e.g., "global", "world").
     */
    public static WorldRuleScope fromString(String value) {
        // Returns null rather than a default; callers such as region loading choose their own
        // fallback.
        if (value == null) return null;
        String key = value.trim();
        for (WorldRuleScope scope : values()) {
            if (scope.name().equalsIgnoreCase(key) || scope.configKey.equalsIgnoreCase(key)) {
                return scope;
            }
        }
        return null;
    }

    /**
     * Check if this scope can override another scope
     *
     * @param other The other scope to check against
     * @return true if this scope has higher priority than the other
     */
    public boolean canOverride(WorldRuleScope other) {
        // Every scope outranks a missing one.
        if (other == null) return true;

        // Priority order: REGION > WORLD > MMO > PLAYER > GLOBAL
        int thisPriority = getPriority();
        int otherPriority = other.getPriority();

        // Strictly greater, so a scope never overrides itself.
        return thisPriority > otherPriority;
    }

    /**
     * Get the priority level of this scope (higher wins)
     */
    private int getPriority() {
        switch (this) {
            // Keep these numbers distinct; equal values would make two scopes unable to override
            // each other.
            case GLOBAL: return 1;
            case WORLD: return 4;
            case REGION: return 5;
            case PLAYER: return 2;
            case MMO: return 3;
            default: return 0;
        }
    }
}
