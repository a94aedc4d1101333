/*
 * Cancellable notice that a named player stat is about to move from one value to another, with an
 * unchecked cause string.
 */
package com.cyvivik.core.api.events;

import com.cyvivik.core.api.RunestoneEventBus;

import java.util.Objects;
import java.util.UUID;

/**
 * Cancellable event emitted when a player stat is about to change.
 */
public record RunestonePlayerStatChangeEvent(
        UUID playerId,
        String statKey,
        double oldValue,
        double newValue,
        String cause
) implements RunestoneEventBus.CancellableEvent {

    public RunestonePlayerStatChangeEvent {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(statKey, "statKey");

        // NaN and both infinities are rejected. Equal old and new values, and a null cause, are
        // still accepted.
        if (!Double.isFinite(oldValue)) {
            throw new IllegalArgumentException("oldValue must be finite");
        }
        if (!Double.isFinite(newValue)) {
            throw new IllegalArgumentException("newValue must be finite");
        }
    }
}
