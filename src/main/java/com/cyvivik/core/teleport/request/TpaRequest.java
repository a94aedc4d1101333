/*
 * Immutable record of one request: sender, target, direction, and creation and expiry times in
 * epoch milliseconds, plus the id TpaManager uses to match it across its indexes.
 */
package com.cyvivik.core.teleport.request;

import java.util.UUID;

public final class TpaRequest {
    public enum Type {
        TPA,
        TPAHERE
    }

    private final UUID id;
    private final UUID senderId;
    private final UUID targetId;
    private final Type type;
    private final long createdAtMs;
    private final long expiresAtMs;

    public TpaRequest(UUID id, UUID senderId, UUID targetId, Type type, long createdAtMs, long expiresAtMs) {
        this.id = id;
        this.senderId = senderId;
        this.targetId = targetId;
        this.type = type;
        this.createdAtMs = createdAtMs;
        this.expiresAtMs = expiresAtMs;
    }

    public UUID getId() {
        return id;
    }

    public UUID getSenderId() {
        return senderId;
    }

    public UUID getTargetId() {
        return targetId;
    }

    public Type getType() {
        return type;
    }

    public long getCreatedAtMs() {
        return createdAtMs;
    }

    public long getExpiresAtMs() {
        return expiresAtMs;
    }

    /**
     * Expired from the expiry instant itself: with expiresAtMs 61000, a check at 61000 returns
     * true.
     */
    public boolean isExpired(long now) {
        return now >= expiresAtMs;
    }
}
