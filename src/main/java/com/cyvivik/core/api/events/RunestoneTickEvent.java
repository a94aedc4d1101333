/*
 * Immutable per-tick event that holds the tick counter and a nanosecond timestamp.
 */
package com.cyvivik.core.api.events;

import com.cyvivik.core.api.RunestoneEventBus;

/**
 * Immutable tick-level event dispatched during server tick updates.
 */
public record RunestoneTickEvent(long tick, long nanoTime) implements RunestoneEventBus.Event {

    public RunestoneTickEvent {
        // Zero passes for both fields, so the first tick can be 0.
        if (tick < 0) {
            throw new IllegalArgumentException("tick must be >= 0");
        }
        if (nanoTime < 0) {
            throw new IllegalArgumentException("nanoTime must be >= 0");
        }
    }
}
