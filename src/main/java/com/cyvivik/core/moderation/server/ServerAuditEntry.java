/*
 * Holds one immutable server-wide audit record: the acting staff id, a ServerAuditAction, details
 * and a context object, with a random id and creation time. It mirrors AuditEntry but has no
 * target player. AuditTrailManager keeps these in its shared server list and formats them without
 * a target name.
 */
package com.cyvivik.core.moderation.server;

import java.util.UUID;

/**
 * Server Audit Entry - Audit Trail System
 * 
 * Represents a server-wide audit log entry for tracking server events and staff activity.
 */
public class ServerAuditEntry {
    
    private final UUID entryId;
    private final UUID staffId;
    private final ServerAuditAction action;
    private final String details;
    private final Object context;
    private final long timestamp;
    
    public ServerAuditEntry(UUID staffId, ServerAuditAction action, String details, Object context) {
        // The id and timestamp are fixed at construction, so each entry is stamped when it is
        // built.
        this.entryId = UUID.randomUUID();
        this.staffId = staffId;
        this.action = action;
        // Null details become an empty string; staffId and context are kept as given.
        this.details = details != null ? details : "";
        this.context = context;
        this.timestamp = System.currentTimeMillis();
    }
    
    public UUID getEntryId() {
        return entryId;
    }
    
    public UUID getStaffId() {
        return staffId;
    }
    
    public ServerAuditAction getAction() {
        return action;
    }
    
    public String getDetails() {
        return details;
    }
    
    public Object getContext() {
        return context;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    @Override
    public String toString() {
        // Omits the entry id, context and timestamp.
        return String.format("ServerAuditEntry{staff=%s, action=%s, details=%s}",
            staffId, action, details);
    }
}
