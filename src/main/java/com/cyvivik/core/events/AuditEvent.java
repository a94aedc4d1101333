/*
 * Bukkit event that carries one AuditEntry to listeners; the static handler list and
 * getHandlerList follow the pattern Bukkit uses to find listeners for each event class.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.moderation.server.AuditEntry;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AuditEvent extends Event {
    
    private static final HandlerList handlers = new HandlerList();
    private final AuditEntry entry;
    
    public AuditEvent(AuditEntry entry) {
        this.entry = entry;
    }
    
    public AuditEntry getEntry() {
        return entry;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
