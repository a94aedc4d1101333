/*
 * Bukkit event that carries one ServerAuditEntry. It is built like AuditEvent but has its own
 * static HandlerList, so listeners for one of these event types never receive the other.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.moderation.server.ServerAuditEntry;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerAuditEvent extends Event {
    
    private static final HandlerList handlers = new HandlerList();
    private final ServerAuditEntry entry;
    
    public ServerAuditEvent(ServerAuditEntry entry) {
        this.entry = entry;
    }
    
    public ServerAuditEntry getEntry() {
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
