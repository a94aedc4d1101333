package com.cyvivik.core.economy;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Balance cache.
 * Caches player balances in memory.
 */
public class BalanceCache {

    /**
     * ConcurrentHashMap rejects null keys and values, which is why every write below returns early
     * on a null player or balance.
     */
    private final Map<UUID, BigDecimal> balanceCache = new ConcurrentHashMap<>();
    private final Logger logger;

    /**
     * Not volatile, so a change made on one thread is not guaranteed to be seen by readers on
     * another thread.
     */
    private boolean enabled;

    /**
     * Creates a new BalanceCache.
     *
     * @param logger Logger for cache operations
     */
    public BalanceCache(Logger logger) {
        this.logger = logger;
        this.enabled = true; // Enable by default
    }

    /**
     * Gets a cached balance for a player.
     *
     * @param playerId The player's UUID
     * @return The cached balance, or null if not cached
     */
    public BigDecimal getCachedBalance(UUID playerId) {
        // While disabled, every lookup reports a miss, so callers must fall back to their own
        // source of the balance.
        if (!enabled || playerId == null) {
            return null;
        }

        return balanceCache.get(playerId);
    }

    /**
     * Caches a balance for a player.
     *
     * @param playerId The player's UUID
     * @param balance The balance to cache
     */
    public void cacheBalance(UUID playerId, BigDecimal balance) {
        if (!enabled || playerId == null || balance == null) {
            return;
        }

        // Replaces any earlier entry for the player; only the latest balance is kept.
        balanceCache.put(playerId, balance);
    }

    /**
     * Removes a cached balance for a player.
     *
     * @param playerId The player's UUID
     */
    public void removeCachedBalance(UUID playerId) {
        if (!enabled || playerId == null) {
            return;
        }

        balanceCache.remove(playerId);
    }

    /**
     * Updates a cached balance for a player.
     *
     * @param playerId The player's UUID
     * @param newBalance The new balance
     */
    public void updateCachedBalance(UUID playerId, BigDecimal newBalance) {
        if (!enabled || playerId == null || newBalance == null) {
            return;
        }

        balanceCache.put(playerId, newBalance);
    }

    /**
     * Clears all cached balances.
     */
    public void clearCache() {
        // The size is read before clearing so the log shows how many entries were dropped.
        int size = balanceCache.size();
        balanceCache.clear();

        logger.info("Balance cache cleared (" + size + " entries)");
    }

    /**
     * Gets the current cache size.
     *
     * @return The number of cached balances
     */
    public int getCacheSize() {
        return balanceCache.size();
    }

    /**
     * Enables or disables the cache.
     *
     * @param enabled Whether the cache should be enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Disabling empties the cache so that entries written before it was disabled cannot be
        // served after it is enabled again.
        if (!enabled) {
            clearCache(); // Clear cache when disabling
        }

    }

    /**
     * Checks if the cache is enabled.
     *
     * @return true if cache is enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }
}
