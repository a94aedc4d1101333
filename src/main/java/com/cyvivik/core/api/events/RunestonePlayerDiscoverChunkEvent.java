/*
 * Reports a player's discovery of one chunk, identified by world key and chunk coordinates, as a
 * cancellable event on the Runestone event bus.
 */
package com.cyvivik.core.api.events;

import com.cyvivik.core.api.RunestoneEventBus;

import java.util.Objects;
import java.util.UUID;

/**
 * Cancellable event emitted when a player discovers a chunk.
 */
public record RunestonePlayerDiscoverChunkEvent(
        UUID playerId,
        String worldKey,
        int chunkX,
        int chunkZ,
        String reason
) implements RunestoneEventBus.CancellableEvent {

    /**
     * Only the two ids are checked; reason may be null, and the coordinates can take any value.
     */
    public RunestonePlayerDiscoverChunkEvent {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(worldKey, "worldKey");
    }
}
