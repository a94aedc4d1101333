package com.cyvivik.core.worldrules;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Event fired when a world rule is applied or changed.
 * Contains information about the rule and its state change.
 */
public class WorldRuleAppliedEvent extends WorldRuleEvent {
    
    private final boolean previousState;

    /**
     * Create a new WorldRuleAppliedEvent.
     *
     * @param scope The scope this rule applies to
     * @param ruleType The type of rule
     * @param enabled Whether the rule is being enabled
     * @param playerId The player ID (if applicable)
     * @param location The location where the rule applies (if applicable)
     */
    public WorldRuleAppliedEvent(WorldRuleScope scope, 
                                WorldRuleType ruleType, 
                                boolean enabled, 
                                UUID playerId, 
                                Location location) {
        super(scope, ruleType, enabled, playerId, location);
        // With this constructor isStateChanged() is always true, since the previous state is taken
        // to be the opposite of the new one.
        this.previousState = !enabled; // Assume it was previously in opposite state
    }

    /**
     * Create a new WorldRuleAppliedEvent with specified previous state.
     *
     * @param scope The scope this rule applies to
     * @param ruleType The type of rule
     * @param enabled Whether the rule is being enabled
     * @param previousState The previous state of the rule
     * @param playerId The player ID (if applicable)
     * @param location The location where the rule applies (if applicable)
     */
    public WorldRuleAppliedEvent(WorldRuleScope scope, 
                                WorldRuleType ruleType, 
                                boolean enabled, 
                                boolean previousState,
                                UUID playerId, 
                                Location location) {
        super(scope, ruleType, enabled, playerId, location);
        // Passing a previous state equal to enabled marks a re-application where isStateChanged(),
        // isRuleBeingEnabled() and isRuleBeingDisabled() all return false.
        this.previousState = previousState;
    }

    /**
     * Get the previous state of the rule before this change.
     *
     * @return true if the rule was previously enabled
     */
    public boolean getPreviousState() {
        return previousState;
    }

    /**
     * Check if this rule is being enabled (was disabled before).
     */
    public boolean isRuleBeingEnabled() {
        // True only for a false-to-true transition; a repeat enable with previousState true gives
        // false.
        return enabled && !previousState;
    }

    /**
     * Check if this rule is being disabled (was enabled before).
     */
    public boolean isRuleBeingDisabled() {
        // True only for a true-to-false transition.
        return !enabled && previousState;
    }

    /**
     * Check if the rule state is changing (enabled -> disabled or disabled -> enabled).
     */
    public boolean isStateChanged() {
        return enabled != previousState;
    }

    @Override
    public String toString() {
        // The location is formatted only when present, so an event without a location prints the
        // literal "null" rather than failing in the formatter.
        return String.format("WorldRuleAppliedEvent{ruleType=%s, scope=%s, enabled=%s, previousState=%s, playerId=%s, location=%s}", 
            getRuleType(), getScope(), enabled, previousState, getPlayerId(), 
            getLocation() != null ? com.cyvivik.core.worldrules.WorldRuleUtils.formatLocation(getLocation()) : "null");
    }
}
