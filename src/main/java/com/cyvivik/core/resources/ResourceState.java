package com.cyvivik.core.resources;

/**
 * Internal runtime state for a player's resources.
 */
public final class ResourceState {
    public int current;
    public int max;

    // Fractional accumulator for precise regen (per tick application)
    public double remainder;

    // when spending occurs we set this; regen can't begin until now >= regenPausedUntilMs
    public long regenPausedUntilMs;

    public long lastSpendMs;

    public ResourceState(int current, int max) {
        // Negative inputs are raised to 0 here, even if negative values are allowed elsewhere.
        this.current = Math.max(0, current);
        this.max = Math.max(0, max);
        this.remainder = 0.0;
        this.regenPausedUntilMs = 0L;
        this.lastSpendMs = 0L;
    }
}
