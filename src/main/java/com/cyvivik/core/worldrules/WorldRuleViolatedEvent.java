package com.cyvivik.core.worldrules;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Event fired when a player violates a world rule by attempting to perform
 * a disabled action. This event is cancellable.
 * 
 * <p><strong>Usage Example:</strong></p>
 * <pre>
 * {@code
 * @EventHandler
 * public void onWorldRuleViolated(WorldRuleViolatedEvent event) {
 *     Player player = event.getPlayer();
 *     WorldRuleType rule = event.getRuleType();
 *     
 *     // Grant permission bypass for staff
 *     if (player.hasPermission("staff.bypass")) {
 *         event.setCancelled(true);
 *         return;
 *     }
 *     
 *     // Send custom message
 *     String message = "Custom violation message for " + rule.getConfigKey();
 *     event.setViolationMessage(message);
 * }
 * }
 * </pre>
 */
public class WorldRuleViolatedEvent extends WorldRuleEvent implements Cancellable {
    
    private final Player player;
    private boolean cancelled = false;
    private String violationMessage;
    
    /**
     * Constructs a new WorldRuleViolatedEvent.
     * 
     * @param player The player who violated the rule
     * @param ruleType The type of rule that was violated
     * @param location The location where the violation occurred
     */
    public WorldRuleViolatedEvent(Player player, WorldRuleType ruleType, Location location) {
        // The event always carries the PLAYER scope and an enabled state of true. A null player
        // gives a null UUID, not an exception.
        super(WorldRuleScope.PLAYER, ruleType, true, player != null ? player.getUniqueId() : null, location);
        this.player = player;
        // Without a custom message, the default is chosen from the rule type at construction time,
        // so later changes to the rule type do not update it.
        this.violationMessage = getDefaultViolationMessage(ruleType);
    }
    
    /**
     * Constructs a new WorldRuleViolatedEvent with a custom violation message.
     * 
     * @param player The player who violated the rule
     * @param ruleType The type of rule that was violated
     * @param location The location where the violation occurred
     * @param violationMessage Custom message to send to the player
     */
    public WorldRuleViolatedEvent(Player player, WorldRuleType ruleType, Location location, String violationMessage) {
        super(WorldRuleScope.PLAYER, ruleType, true, player != null ? player.getUniqueId() : null, location);
        this.player = player;
        // The message is stored as given and may be null.
        this.violationMessage = violationMessage;
    }
    
    /**
     * Gets the player who violated the world rule.
     * 
     * @return The player
     */
    public Player getPlayer() {
        return player;
    }
    
    /**
     * Gets the message that will be sent to the player about the violation.
     * This can be customized by event listeners.
     * 
     * @return The violation message
     */
    public String getViolationMessage() {
        return violationMessage;
    }
    
    /**
     * Sets a custom message to send to the player about the violation.
     * 
     * @param violationMessage The message to send
     */
    public void setViolationMessage(String violationMessage) {
        // Listeners may replace the message, and the last listener to set it wins.
        this.violationMessage = violationMessage;
    }
    
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    /**
     * Gets the default violation message for the rule type.
     * 
     * @param ruleType The rule that was violated
     * @return Default message for the rule type
     */
    private String getDefaultViolationMessage(WorldRuleType ruleType) {
        if (ruleType == null) {
            return "You cannot perform this action here.";
        }
        
        // Each rule type has its own fixed text. Any enum constant not listed falls through to the
        // generic default message.
        switch (ruleType) {
            case DISABLE_FALL_DAMAGE:
                return "Fall damage is disabled in this area.";
            case DISABLE_FIRE_SPREAD:
                return "Fire spreading is disabled in this area.";
            case DISABLE_EXPLOSIONS:
                return "Explosions are disabled in this area.";
            case DISABLE_MOB_GRIEFING:
                return "Mob griefing is disabled in this area.";
            case DISABLE_MOB_SPAWNING:
                return "Mob spawning is disabled in this area.";
            case DISABLE_HUNGER:
                return "Hunger is disabled in this area.";
            case DISABLE_NATURAL_REGEN:
                return "Natural regeneration is disabled in this area.";
            case DISABLE_ELYTRA:
                return "Elytra flight is disabled in this area.";
            case DISABLE_ENDER_PEARLS:
                return "Ender pearls are disabled in this area.";
            case DISABLE_TOTEMS:
                return "Totems of undying are disabled in this area.";
            case DISABLE_TELEPORTATION:
                return "Teleportation is disabled in this area.";
            case DISABLE_FLIGHT:
                return "Flight is disabled in this area.";
            case SAFE_ZONES:
                return "This action is not allowed in safe zones.";
            case NO_DEATH_PENALTY_WORLDS:
                return "Death penalties are disabled in this world.";
            case NO_XP_WORLDS:
                return "Experience gain is disabled in this world.";
            case COMBAT_RESTRICTED_WORLDS:
                return "Combat is restricted in this world.";
            default:
                return "This action is restricted in this area.";
        }
    }
    
    @Override
    public String toString() {
        // Null player and location print as "null", and location formatting reuses
        // WorldRuleUtils.formatLocation.
        return String.format("WorldRuleViolatedEvent{player=%s, ruleType=%s, location=%s, cancelled=%s}",
                player != null ? player.getName() : "null",
                getRuleType(),
                getLocation() != null ? WorldRuleUtils.formatLocation(getLocation()) : "null",
                cancelled);
    }
}
