package com.cyvivik.core.economy.ledger;

import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages player economy transaction ledgers.
 * Provides player-visible transaction history.
 */
public class LedgerManager {
    
    // Thread-safe storage for player ledgers; each list is guarded by its own monitor
    private static final Map<UUID, List<LedgerEntry>> ledgers = new ConcurrentHashMap<>();
    private static int maxEntries = 100;
    private static volatile long lastNullWarnAt = 0L;
    
    private LedgerManager() {
        // Private constructor for utility class
    }
    
    /**
     * Initialize the ledger system.
     */
    public static void init() {
        maxEntries = ConfigManager.getInt("economy.history.max_entries", 100);
        LogUtil.info("Ledger System initialized with max " + maxEntries + " entries per player");
    }
    
    /**
     * Shutdown the ledger system.
     */
    public static void shutdown() {
        clearAll();
        LogUtil.info("Ledger System shutdown.");
    }
    
    /**
     * Add a ledger entry for a player.
     * 
     * @param playerId The player UUID
     * @param entry The ledger entry
     */
    public static void add(UUID playerId, LedgerEntry entry) {
        if (!isEnabled()) {
            return;
        }
        if (playerId == null || entry == null) {
            long now = System.currentTimeMillis();
            // Null-argument warnings are rate-limited to one per minute; the check-then-set is not
            // atomic, so two threads may each log one.
            if (now - lastNullWarnAt > 60_000L) {
                lastNullWarnAt = now;
                LogUtil.warn("LedgerManager.add called with null " + (playerId == null ? "playerId" : "entry") + ". Skipping entry.");
            }
            return;
        }
        
        // computeIfAbsent makes creating the list atomic, so two first writes for the same player
        // share one list; the list itself is only guarded by its own monitor below.
        List<LedgerEntry> ledger = ledgers.computeIfAbsent(playerId, k -> new ArrayList<>());
        synchronized (ledger) {
            ledger.add(entry);
            
            // Trim if exceeding max entries
            if (ledger.size() > maxEntries) {
                // trim locks the same list again; Java monitors are reentrant, so this nested lock
                // does not deadlock.
                trim(playerId);
            }
        }
    }
    
    /**
     * Get all ledger entries for a player.
     * 
     * @param playerId The player UUID
     * @return List of ledger entries (empty if none)
     */
    public static List<LedgerEntry> get(UUID playerId) {
        List<LedgerEntry> ledger = ledgers.get(playerId);
        if (ledger == null) {
            return Collections.emptyList();
        }
        
        synchronized (ledger) {
            // A copy is returned under the list's lock so callers can iterate without holding it
            // while other threads append or trim.
            return new ArrayList<>(ledger);
        }
    }
    
    /**
     * Get paginated ledger entries for a player.
     * 
     * @param playerId The player UUID
     * @param page The page number (1-indexed)
     * @param pageSize The number of entries per page
     * @return List of ledger entries for the requested page
     */
    public static List<LedgerEntry> get(UUID playerId, int page, int pageSize) {
        List<LedgerEntry> allEntries = get(playerId);
        if (allEntries.isEmpty()) {
            return Collections.emptyList();
        }
        
        int totalEntries = allEntries.size();
        // pageSize must be positive; zero gives an infinite ceiling that casts to
        // Integer.MAX_VALUE, and the later page arithmetic then breaks. Example: 45 entries with
        // pageSize 10 gives 5 pages.
        int totalPages = (int) Math.ceil((double) totalEntries / pageSize);
        
        // Validate page number
        if (page < 1 || page > totalPages) {
            return Collections.emptyList();
        }
        
        // Calculate start and end indices (0-indexed for list)
        int startIndex = (page - 1) * pageSize;
        // The last page may be short: page 5 of 45 entries at size 10 covers indices 40 to 44.
        int endIndex = Math.min(startIndex + pageSize, totalEntries);
        
        return new ArrayList<>(allEntries.subList(startIndex, endIndex));
    }
    
    /**
     * Get the total number of pages for a player's ledger.
     * 
     * @param playerId The player UUID
     * @param pageSize The number of entries per page
     * @return Total number of pages
     */
    public static int getTotalPages(UUID playerId, int pageSize) {
        List<LedgerEntry> ledger = ledgers.get(playerId);
        if (ledger == null || ledger.isEmpty()) {
            return 0;
        }
        
        // Reads size without the list's lock, so the count can lag a concurrent add or trim.
        return (int) Math.ceil((double) ledger.size() / pageSize);
    }
    
    /**
     * Trim old entries from a player's ledger.
     * 
     * @param playerId The player UUID
     */
    public static void trim(UUID playerId) {
        List<LedgerEntry> ledger = ledgers.get(playerId);
        if (ledger == null) {
            return;
        }
        
        synchronized (ledger) {
            if (ledger.size() > maxEntries) {
                int excess = ledger.size() - maxEntries;
                // Oldest entries sit at the front because add appends, so clearing the head range
                // keeps the newest maxEntries. Example: 105 entries with max 100 removes the first
                // 5.
                ledger.subList(0, excess).clear();
                LogUtil.debug("Trimmed " + excess + " old entries from player " + playerId + "'s ledger");
            }
        }
    }
    
    /**
     * Clear a player's ledger.
     * 
     * @param playerId The player UUID
     */
    public static void clear(UUID playerId) {
        // Removing the map entry does not stop a thread already holding the old list; its later
        // add goes to a list no longer reachable.
        ledgers.remove(playerId);
    }
    
    /**
     * Clear all ledgers.
     */
    public static void clearAll() {
        ledgers.clear();
        LogUtil.info("All player ledgers cleared");
    }
    
    /**
     * Get the size of a player's ledger.
     * 
     * @param playerId The player UUID
     * @return The number of entries in the ledger
     */
    public static int getSize(UUID playerId) {
        List<LedgerEntry> ledger = ledgers.get(playerId);
        return ledger != null ? ledger.size() : 0;
    }
    
    /**
     * Get the total number of players with ledgers.
     * 
     * @return The number of players tracked
     */
    public static int getPlayerCount() {
        return ledgers.size();
    }
    
    /**
     * Check if the ledger system is enabled.
     * 
     * @return True if enabled
     */
    public static boolean isEnabled() {
        return ConfigManager.getBoolean("economy.history.enabled", true);
    }
    
    /**
     * Set the maximum entries per player and trim existing ledgers.
     * 
     * @param newMaxEntries The new maximum entries
     */
    public static void setMaxEntries(int newMaxEntries) {
        // maxEntries is a plain static field, so other threads may not see the new value at once;
        // each ledger is trimmed under its own lock.
        maxEntries = newMaxEntries;
        // Trim all ledgers to new max
        for (UUID playerId : ledgers.keySet()) {
            trim(playerId);
        }
        LogUtil.info("Ledger max entries updated to " + maxEntries);
    }
    
    /**
     * Get statistics about the ledger system.
     * 
     * @return Map of statistics
     */
    public static Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("enabled", isEnabled());
        stats.put("max_entries", maxEntries);
        stats.put("players_tracked", getPlayerCount());
        
        // Sizes are read without each list's lock, so the total is approximate while writes are in
        // progress.
        int totalEntries = ledgers.values().stream()
            .mapToInt(List::size)
            .sum();
        stats.put("total_entries", totalEntries);
        
        return stats;
    }
}
