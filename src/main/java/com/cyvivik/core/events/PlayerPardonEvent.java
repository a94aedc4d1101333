/*
 * Cancellable Bukkit event describing a pardon: the player, the staff member, the punishment type,
 * the original Punishment and a reason. The reason and the cancel state are the only mutable
 * parts, so listeners can rewrite the reason or veto the pardon, optionally with a message saying
 * why.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.moderation.Punishment;
import com.cyvivik.core.moderation.PunishmentType;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerPardonEvent extends Event implements Cancellable {
    
    private static final HandlerList handlers = new HandlerList();
    
    private final UUID playerId;
    private final UUID staffId;
    private final PunishmentType type;
    /**
     * Not final, unlike the other details, so setReason can replace it.
     */
    private String reason;
    private final Punishment originalPunishment;
    private boolean cancelled;
    private String cancelReason;
    
    public PlayerPardonEvent(UUID playerId, UUID staffId, PunishmentType type, 
                           String reason, Punishment originalPunishment) {
        this.playerId = playerId;
        this.staffId = staffId;
        this.type = type;
        this.reason = reason;
        this.originalPunishment = originalPunishment;
        this.cancelled = false;
        this.cancelReason = null;
    }
    
    public UUID getPlayerId() {
        return playerId;
    }
    
    public UUID getStaffId() {
        return staffId;
    }
    
    public PunishmentType getType() {
        return type;
    }
    
    public String getReason() {
        return reason;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
    
    public Punishment getOriginalPunishment() {
        return originalPunishment;
    }
    
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public void setCancelled(boolean cancelled) {
        // Changes only the flag, so uncancelling leaves any cancelReason in place.
        this.cancelled = cancelled;
    }
    
    public String getCancelReason() {
        return cancelReason;
    }
    
    public void setCancelReason(String cancelReason) {
        // A non-null message also cancels the event, while null clears the message but keeps the
        // current cancel flag; for example, setCancelReason(null) after a cancel leaves the event
        // cancelled.
        this.cancelReason = cancelReason;
        if (cancelReason != null) {
            this.cancelled = true;
        }
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
