/*
 * Immutable record of a player's skill level rising. It is validated at construction, so every
 * instance holds a real increase.
 */
package com.cyvivik.core.api.events;

import com.cyvivik.core.api.RunestoneEventBus;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable event emitted when a player advances to a new skill level.
 */
public record RunestonePlayerLevelUpEvent(
        UUID playerId,
        String skillId,
        int oldLevel,
        int newLevel,
        long totalXp
) implements RunestoneEventBus.Event {

    public RunestonePlayerLevelUpEvent {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(skillId, "skillId");

        // Level zero is allowed as a starting point.
        if (oldLevel < 0) {
            throw new IllegalArgumentException("oldLevel must be >= 0");
        }
        // Jumps of several levels pass, for example 3 to 5, but 5 to 5 or 5 to 4 throws.
        if (newLevel <= oldLevel) {
            throw new IllegalArgumentException("newLevel must be > oldLevel");
        }
        if (totalXp < 0) {
            throw new IllegalArgumentException("totalXp must be >= 0");
        }
    }
}
