package com.cyvivik.core.worldrules;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Base event class for all world rule related events.
 * Contains common information about the rule being applied.
 */
public abstract class WorldRuleEvent extends Event {

    /**
     * Bukkit requires a static HandlerList reachable through getHandlerList(); since this list
     * lives in the base class, every subclass shares it.
     */
    private static final HandlerList handlers = new HandlerList();
    
    protected final WorldRuleScope scope;
    protected final WorldRuleType ruleType;
    protected final boolean enabled;
    protected final UUID playerId;
    protected final Location location;

    /**
     * Create a new WorldRuleEvent.
     *
     * @param scope The scope this rule applies to
     * @param ruleType The type of rule
     * @param enabled Whether the rule is being enabled
     * @param playerId The player ID (if applicable)
     * @param location The location where the rule applies (if applicable)
     */
    public WorldRuleEvent(WorldRuleScope scope, 
                         WorldRuleType ruleType, 
                         boolean enabled, 
                         UUID playerId, 
                         Location location) {
        this.scope = scope;
        this.ruleType = ruleType;
        this.enabled = enabled;
        this.playerId = playerId;
        // The location is cloned so that later changes to the caller's Location cannot alter the
        // event.
        this.location = location != null ? location.clone() : null;
    }

    /**
     * Get the scope of this rule.
     */
    public WorldRuleScope getScope() {
        return scope;
    }

    /**
     * Get the rule type.
     */
    public WorldRuleType getRuleType() {
        return ruleType;
    }

    /**
     * Check if the rule is being enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get the player ID (if this is a player-scoped rule).
     */
    public UUID getPlayerId() {
        return playerId;
    }

    /**
     * Get the location (if this is a location-scoped rule).
     */
    public Location getLocation() {
        // A fresh clone on every call keeps the stored location from being modified through the
        // getter.
        return location != null ? location.clone() : null;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public String toString() {
        return String.format("%s{scope=%s, ruleType=%s, enabled=%s, playerId=%s, location=%s}", 
            getClass().getSimpleName(), scope, ruleType, enabled, playerId, 
            location != null ? com.cyvivik.core.worldrules.WorldRuleUtils.formatLocation(location) : "null");
    }
}
