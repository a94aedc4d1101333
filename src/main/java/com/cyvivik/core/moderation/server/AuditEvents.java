/*
 * Wraps audit records in two Bukkit events, one carrying an AuditEntry and one a ServerAuditEntry,
 * so other listeners can react when an entry is logged. Each event class keeps its own static
 * HandlerList, and its getHandlers and getHandlerList both return it, as Bukkit's event bus
 * requires.
 */
package com.cyvivik.core.moderation.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Audit Events - Event System for Audit Trail
 * 
 * Provides event system for audit trail events.
 */
public class AuditEvents {
    
    private static final HandlerList handlers = new HandlerList();
    
    /**
     * Audit trail event
     */
    public static class AuditEvent extends Event {
        
        /**
         * Static per class, so every AuditEvent instance shares one listener list, which Bukkit
         * finds through getHandlerList when listeners register.
         */
        private static final HandlerList handlers = new HandlerList();
        private final AuditEntry entry;
        
        /**
         * Uses Event's no-argument constructor, so this is a synchronous event.
         */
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
    
    /**
     * Server audit event
     */
    public static class ServerAuditEvent extends Event {
        
        private static final HandlerList handlers = new HandlerList();
        private final ServerAuditEntry entry;
        
        /**
         * Same pattern as AuditEvent, with its own separate listener list.
         */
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
}
