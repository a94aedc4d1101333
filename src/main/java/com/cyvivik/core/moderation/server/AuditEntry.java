/*
 * Holds one immutable audit record about a target player: who acted, which AuditAction, free-text
 * details and an arbitrary context object. Each record is stamped with a random id and its
 * creation time. AuditTrailManager builds these in logPlayerAction, keeps them per target and
 * formats them into audit.log lines.
 */
package com.cyvivik.core.moderation.server;

import java.util.UUID;

/**
 * Audit Entry - Audit Trail System
 * 
 * Represents a single audit log entry for tracking player actions and staff activity.
 */
public class AuditEntry {
    
    private final UUID entryId;
    private final UUID targetId;
    private final UUID staffId;
    private final AuditAction action;
    private final String details;
    private final Object context;
    private final long timestamp;
    
    public AuditEntry(UUID targetId, UUID staffId, AuditAction action, String details, Object context) {
        // The id and timestamp are set here rather than passed in, so every entry is stamped at
        // the moment it is built, and two entries with equal fields still differ.
        this.entryId = UUID.randomUUID();
        this.targetId = targetId;
        this.staffId = staffId;
        this.action = action;
        // A null details string becomes empty, so readers of getDetails never see null; targetId,
        // staffId and context are stored as given, null included.
        this.details = details != null ? details : "";
        this.context = context;
        this.timestamp = System.currentTimeMillis();
    }
    
    public UUID getEntryId() {
        return entryId;
    }
    
    public UUID getTargetId() {
        return targetId;
    }
    
    public UUID getStaffId() {
        return staffId;
    }
    
    public AuditAction getAction() {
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
        // Leaves out the entry id, context and timestamp.
        return String.format("AuditEntry{target=%s, staff=%s, action=%s, details=%s}",
            targetId, staffId, action, details);
    }
}
