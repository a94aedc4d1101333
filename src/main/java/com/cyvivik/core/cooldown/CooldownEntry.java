package com.cyvivik.core.cooldown;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents a cooldown entry for a specific player and cooldown key.
 * 
 * This class encapsulates all the information about an active cooldown:
 * - Which player it belongs to
 * - Which cooldown it represents
 * - When it started and how long it lasts
 * - When it expires
 * 
 * CooldownEntry is immutable.
 * 
 * Example usage:
 * <pre>
 * CooldownEntry entry = new CooldownEntry(playerId, key, 5000L); // 5 second duration
 * 
 * if (entry.isExpired()) {
 *     // Clean up expired cooldown
 * } else {
 *     long remaining = entry.getRemainingMillis();
 *     // Show countdown to player
 * }
 * </pre>
 */
public final class CooldownEntry {
    
    private final UUID playerId;
    private final CooldownKey key;
    private final long startTime;
    private final long duration;
    private final long endTime;
    
    /**
     * Creates a new cooldown entry with current time as start.
     * 
     * @param playerId The UUID of the player this cooldown belongs to
     * @param key The cooldown key identifier
     * @param duration The duration of the cooldown in milliseconds (must be >= 0)
     * @throws IllegalArgumentException if playerId/key is null or duration is negative
     */
    public CooldownEntry(UUID playerId, CooldownKey key, long duration) {
        // Duration 0 is allowed and gives an entry that is expired immediately, since endTime
        // equals startTime.
        if (playerId == null) {
            throw new IllegalArgumentException("Player ID cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Cooldown key cannot be null");
        }
        if (duration < 0) {
            throw new IllegalArgumentException("Duration cannot be negative: " + duration);
        }
        
        this.playerId = playerId;
        this.key = key;
        // This uses wall-clock time, so changing the system clock moves every expiry along with
        // it.
        this.startTime = System.currentTimeMillis();
        this.duration = duration;
        // There is no overflow check. A duration near Long.MAX_VALUE wraps endTime to a negative
        // number, and the entry then reads as already expired.
        this.endTime = this.startTime + duration;
    }
    
    /**
     * Creates a cooldown entry with a specific start time.
     * 
     * @param playerId The UUID of the player
     * @param key The cooldown key identifier
     * @param startTime The start time in milliseconds
     * @param duration The duration in milliseconds
     * @throws IllegalArgumentException if playerId/key is null, duration is negative
     *                                  or startTime is more than 1 second in the future
     */
    public CooldownEntry(UUID playerId, CooldownKey key, long startTime, long duration) {
        if (playerId == null) {
            throw new IllegalArgumentException("Player ID cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Cooldown key cannot be null");
        }
        if (duration < 0) {
            throw new IllegalArgumentException("Duration cannot be negative: " + duration);
        }
        // Start times up to 1 second ahead of now are accepted to allow for clock skew. Any start
        // time in the past is accepted, so persisted entries may already be expired.
        if (startTime > System.currentTimeMillis() + 1000) { // Allow 1 second clock skew
            throw new IllegalArgumentException("Start time cannot be in the future: " + startTime);
        }
        
        this.playerId = playerId;
        this.key = key;
        this.startTime = startTime;
        this.duration = duration;
        this.endTime = startTime + duration;
    }
    
    /**
     * Gets the player ID this cooldown belongs to.
     * 
     * @return The player's UUID
     */
    public UUID getPlayerId() {
        return playerId;
    }
    
    /**
     * Gets the cooldown key identifier.
     * 
     * @return The cooldown key
     */
    public CooldownKey getKey() {
        return key;
    }
    
    /**
     * Gets the start time of this cooldown.
     * 
     * @return The start time in milliseconds (System.currentTimeMillis format)
     */
    public long getStartTime() {
        return startTime;
    }
    
    /**
     * Gets the total duration of this cooldown.
     * 
     * @return The duration in milliseconds
     */
    public long getDuration() {
        return duration;
    }
    
    /**
     * Gets the end time when this cooldown expires.
     * 
     * @return The end time in milliseconds (System.currentTimeMillis format)
     */
    public long getEndTime() {
        return endTime;
    }
    
    /**
     * Checks if this cooldown has expired.
     * 
     * @return true if the current time is at or past the end time
     */
    public boolean isExpired() {
        // Expiry is inclusive: the entry is expired when now equals endTime.
        return System.currentTimeMillis() >= endTime;
    }
    
    /**
     * Gets the remaining time for this cooldown in milliseconds.
     * 
     * @return Remaining time in milliseconds, 0 if expired
     */
    public long getRemainingMillis() {
        long remaining = endTime - System.currentTimeMillis();
        // Clamped to 0, so callers never see a negative remaining time.
        return Math.max(0, remaining);
    }
    
    /**
     * Gets the remaining time for this cooldown in seconds.
     * 
     * @return Remaining time in fractional seconds, 0.0 if expired
     */
    public double getRemainingSeconds() {
        return getRemainingMillis() / 1000.0;
    }
    
    /**
     * Gets the elapsed time since this cooldown started.
     * 
     * @return Elapsed time in milliseconds
     */
    public long getElapsedMillis() {
        // Not clamped. It can be negative for a start time up to 1 second in the future.
        return System.currentTimeMillis() - startTime;
    }
    
    /**
     * Gets the elapsed time since this cooldown started in seconds.
     * 
     * @return Elapsed time in seconds
     */
    public double getElapsedSeconds() {
        return getElapsedMillis() / 1000.0;
    }
    
    /**
     * Gets the progress of this cooldown as a fraction.
     * 
     * @return Progress from 0.0 (started) to 1.0 (completed), capped at 1.0
     */
    public double getProgress() {
        if (duration == 0) {
            // Returns early to avoid dividing by zero.
            return 1.0; // Zero-duration cooldowns are instantly complete
        }
        
        long elapsed = getElapsedMillis();
        // Example: 2500 ms elapsed out of 5000 gives 0.5. Overshoot is capped at 1.0.
        return Math.min(1.0, (double) elapsed / duration);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CooldownEntry that = (CooldownEntry) obj;
        // Identity is player plus key only, so two entries with different times count as equal. A
        // set or map holds at most one of them.
        return playerId.equals(that.playerId) && key.equals(that.key);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(playerId, key);
    }
    
    @Override
    public String toString() {
        return String.format("CooldownEntry{player=%s, key=%s, remaining=%dms}", 
                           playerId, key, getRemainingMillis());
    }
    
    /**
     * Creates a copy of this entry with a different duration, starting now.
     * 
     * @param newDuration The new duration in milliseconds
     * @return A new CooldownEntry with current start time and the given duration
     * @throws IllegalArgumentException if newDuration is negative
     */
    public CooldownEntry withDuration(long newDuration) {
        // The new entry starts now rather than at the old start time.
        return new CooldownEntry(playerId, key, newDuration);
    }
    
    /**
     * Creates a fresh copy of this entry starting now, lasting for the remaining time.
     * 
     * @return A new CooldownEntry with current start time and the remaining time as duration
     */
    public CooldownEntry refresh() {
        // An expired entry refreshes into a zero-duration entry, which is already expired.
        long newDuration = getRemainingMillis();
        return new CooldownEntry(playerId, key, newDuration);
    }
}
