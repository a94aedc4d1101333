package com.cyvivik.core.cooldown;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Centralized cooldown management system for CyviVik.
 * 
 * Features:
 * - Namespace-safe cooldown keys (prevents conflicts between systems)
 * - Persistent storage (survives restarts)
 * - Auto-cleanup task (removes expired entries)
 * - Fast lookup for runtime checks
 * 
 * Cooldown keys follow the format "namespace:id" (e.g., "skill:mining", "item:teleport_scroll")
 */
public final class CooldownManager {

    /**
     * Outer map is per player UUID; inner map is keyed by the full "namespace:id" string, so one
     * entry per key per player and a repeated set replaces the earlier entry.
     */
    private static Map<UUID, Map<String, CooldownEntry>> playerCooldowns;
    private static boolean initialized = false;
    
    // Configuration settings loaded from config
    private static long cleanupIntervalTicks = 200L; // 10 seconds default
    /**
     * Read from config and reset to 100 when validation fails, but no method in this class reads
     * it to cap entries per player.
     */
    private static int maxCooldownsPerPlayer = 100;
    private static boolean clearOnLogout = true;
    
    // Task reference for management
    private static CooldownTask cooldownTask;
    
    // Plugin instance reference for reloading
    private static RunestoneCore pluginInstance;

    private CooldownManager() {} // Utility class

    /**
     * Initializes the cooldown system with configuration and starts auto-cleanup task.
     */
    public static void init(RunestoneCore plugin) {
        // Store plugin instance for runtime reloading support
        pluginInstance = plugin;

        // Initialize map before loading to avoid NPEs during load
        playerCooldowns = new ConcurrentHashMap<>();

        // Initialize persistent store and load existing cooldowns
        try {
            // Store setup and bulk load share one try block, so a failing store leaves the map
            // empty and init carries on with config and the cleanup task.
            com.cyvivik.core.data.CooldownDataStore.init(plugin);
            Map<UUID, Map<String, Long>> loaded = com.cyvivik.core.data.CooldownDataStore.loadAll();
            int playersLoaded = 0;
            int entriesLoaded = 0;
            // Disk values are absolute end timestamps; entries with a null key or value, an
            // invalid key or no time left are dropped, so only live cooldowns come back.
            if (loaded != null && !loaded.isEmpty()) {
                long now = System.currentTimeMillis();
                for (Map.Entry<UUID, Map<String, Long>> e : loaded.entrySet()) {
                    UUID pid = e.getKey();
                    Map<String, Long> map = e.getValue();
                    if (map == null || map.isEmpty()) continue;
                    for (Map.Entry<String, Long> ce : map.entrySet()) {
                        String fullKey = ce.getKey();
                        Long endTs = ce.getValue();
                        if (fullKey == null || endTs == null) continue;
                        if (!com.cyvivik.core.cooldown.CooldownKey.isValid(fullKey)) continue;
                        long remaining = endTs - now;
                        if (remaining <= 0) continue;
                        // Stored values are end timestamps; convert to the remaining duration
                        setCooldown(pid, fullKey, remaining);
                        entriesLoaded++;
                    }
                    // Counts every player with a non-empty stored map, even if all of that
                    // player's entries were skipped as expired.
                    playersLoaded++;
                }
            }
            com.cyvivik.core.logging.LogUtil.info(
                "Loaded cooldowns from disk: players=" + playersLoaded + ", entries=" + entriesLoaded);
        } catch (Exception ex) {
            com.cyvivik.core.logging.LogUtil.warn("Failed to initialize CooldownDataStore: " + ex.getMessage());
        }
        
        // Load configuration settings
        reloadRuntimeConfiguration(plugin);

        // Load cooldowns for any currently online players (e.g., on reload)
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Runs after config reload, so the cleanup task already exists when online players'
            // data is loaded.
            com.cyvivik.core.data.CooldownDataStore.load(player);
        }

        LogUtil.info("Core Cooldown Service Loaded.");
    }

    /**
     * Persists all current cooldowns to storage (public wrapper).
     */
    public static void saveAll() {
        try {
            // Passes the live map, not a copy, so entries may change while the store writes them.
            com.cyvivik.core.data.CooldownDataStore.saveAll(getAllCooldowns());
        } catch (Exception ex) {
            com.cyvivik.core.logging.LogUtil.warn("Failed to save cooldowns: " + ex.getMessage());
        }
    }

    /**
     * Reloads runtime configuration and restarts the cleanup task with updated timing.
     * Safe to call during operation.
     */
    public static synchronized void reloadRuntimeConfiguration(RunestoneCore plugin) {
        if (plugin != null) {
            pluginInstance = plugin;
        }

        // Reload from config
        CooldownConfig.reload();
        
        // Apply configuration settings
        cleanupIntervalTicks = CooldownConfig.getCleanupIntervalTicks();
        // Values are applied before validation so that an invalid config can overwrite them with
        // the defaults below.
        maxCooldownsPerPlayer = CooldownConfig.getMaxCooldownsPerPlayer();
        clearOnLogout = CooldownConfig.isClearOnLogout();
        
        // Validate configuration
        if (!CooldownConfig.isConfigurationValid()) {
            LogUtil.warn("Cooldown configuration validation failed during reload - using defaults");
            // Only interval and per-player cap fall back; clearOnLogout keeps the value just read.
            cleanupIntervalTicks = 200L;
            maxCooldownsPerPlayer = 100;
        }
        
        // Stop existing task
        if (cooldownTask != null) {
            // Any previous task is cancelled before deciding whether to start a new one, so
            // reloading with the system disabled stops cleanup.
            cooldownTask.cancel();
            cooldownTask = null;
        }
        
        if (!CooldownConfig.isEnabled()) {
            // Marked initialized even when disabled or without a plugin, so shutdown still saves
            // cooldowns.
            initialized = true;
            LogUtil.info("Cooldown system disabled via config");
            return;
        }

        RunestoneCore activePlugin = pluginInstance;
        if (activePlugin == null) {
            initialized = true;
            LogUtil.warn("Cooldown runtime reload could not start cleanup task: plugin instance is unavailable");
            return;
        }

        // May return null when config is disabled or invalid or scheduling fails; cooldownTask is
        // then left null.
        cooldownTask = CooldownTask.start(activePlugin);
        initialized = true;

        LogUtil.info("Loaded CooldownConfig: cleanup=" + cleanupIntervalTicks + " ticks, maxPerPlayer=" + maxCooldownsPerPlayer);
    }
    
    /**
     * Sets a cooldown for a player using a namespaced key.
     */
    public static void setCooldown(UUID playerId, CooldownKey key, long durationMillis) {
        if (playerId == null) {
            throw new IllegalArgumentException("Player ID cannot be null");
        }
        if (key == null) {
            throw new IllegalArgumentException("Cooldown key cannot be null");
        }
        if (durationMillis < 0) {
            throw new IllegalArgumentException("Duration cannot be negative: " + durationMillis);
        }
        
        // Zero is a clear request, not a zero-length entry, so set(…, 0) removes any existing
        // cooldown.
        if (durationMillis == 0) {
            // Zero duration means clear the cooldown
            clearCooldown(playerId, key);
            return;
        }
        
        CooldownEntry entry = new CooldownEntry(playerId, key, durationMillis);
        // Inner maps are concurrent so expiry removal in readers and the cleanup task can run
        // alongside writes.
        playerCooldowns.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>())
                      .put(key.getFullKey(), entry);
        
        if (CoreConfig.getBoolean("core.debug")) {
            LogUtil.debug("Set cooldown for " + playerId + ": " + key + " (" + durationMillis + "ms)");
        }
    }
    
    /**
     * Sets a cooldown for a player using string key format "namespace:id".
     * Automatically parses the key and creates a namespaced cooldown.
     */
    public static void setCooldown(UUID playerId, String keyString, long durationMillis) {
        // The key string is parsed without a prior isValid check, unlike the read and clear
        // overloads, which quietly return defaults for bad keys.
        CooldownKey key = CooldownKey.fromString(keyString);
        setCooldown(playerId, key, durationMillis);
    }
    
    /**
     * Checks if a player has an active cooldown.
     */
    public static boolean hasCooldown(UUID playerId, CooldownKey key) {
        if (playerId == null || key == null) {
            return false;
        }
        
        Map<String, CooldownEntry> cooldowns = playerCooldowns.get(playerId);
        if (cooldowns == null) {
            return false;
        }
        
        CooldownEntry entry = cooldowns.get(key.getFullKey());
        if (entry == null) {
            return false;
        }
        
        // Auto-clean expired cooldowns
        if (entry.isExpired()) {
            cooldowns.remove(key.getFullKey());
            if (cooldowns.isEmpty()) {
                playerCooldowns.remove(playerId);
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks if a player has an active cooldown using string key format.
     */
    public static boolean hasCooldown(UUID playerId, String keyString) {
        // Invalid strings count as "no cooldown" rather than throwing.
        if (!CooldownKey.isValid(keyString)) {
            return false;
        }
        CooldownKey key = CooldownKey.fromString(keyString);
        return hasCooldown(playerId, key);
    }
    
    /**
     * Gets the remaining time for a player's cooldown in milliseconds.
     */
    public static long getRemaining(UUID playerId, CooldownKey key) {
        if (playerId == null || key == null) {
            return 0L;
        }
        
        Map<String, CooldownEntry> cooldowns = playerCooldowns.get(playerId);
        if (cooldowns == null) {
            return 0L;
        }
        
        CooldownEntry entry = cooldowns.get(key.getFullKey());
        if (entry == null) {
            return 0L;
        }
        
        // Auto-clean expired cooldowns
        if (entry.isExpired()) {
            cooldowns.remove(key.getFullKey());
            if (cooldowns.isEmpty()) {
                playerCooldowns.remove(playerId);
            }
            return 0L;
        }
        
        // Not a live view: each call computes the time left from the entry at that moment.
        return entry.getRemainingMillis();
    }
    
    /**
     * Gets the remaining time for a player's cooldown using string key format.
     */
    public static long getRemaining(UUID playerId, String keyString) {
        if (!CooldownKey.isValid(keyString)) {
            return 0L;
        }
        CooldownKey key = CooldownKey.fromString(keyString);
        return getRemaining(playerId, key);
    }
    
    /**
     * Gets the cooldown entry for a player's specific cooldown.
     * Returns null if no active cooldown exists.
     */
    public static CooldownEntry getEntry(UUID playerId, CooldownKey key) {
        if (playerId == null || key == null) {
            return null;
        }
        
        Map<String, CooldownEntry> cooldowns = playerCooldowns.get(playerId);
        if (cooldowns == null) {
            return null;
        }
        
        CooldownEntry entry = cooldowns.get(key.getFullKey());
        if (entry == null) {
            return null;
        }
        
        // Auto-clean expired cooldowns
        if (entry.isExpired()) {
            cooldowns.remove(key.getFullKey());
            if (cooldowns.isEmpty()) {
                playerCooldowns.remove(playerId);
            }
            return null;
        }
        
        return entry;
    }
    
    /**
     * Clears a specific cooldown for a player.
     */
    public static void clearCooldown(UUID playerId, CooldownKey key) {
        if (playerId == null || key == null) {
            return;
        }
        
        Map<String, CooldownEntry> cooldowns = playerCooldowns.get(playerId);
        if (cooldowns != null) {
            cooldowns.remove(key.getFullKey());
            if (cooldowns.isEmpty()) {
                playerCooldowns.remove(playerId);
            }
        }
    }
    
    /**
     * Clears a specific cooldown for a player using string key format.
     */
    public static void clearCooldown(UUID playerId, String keyString) {
        if (!CooldownKey.isValid(keyString)) {
            return;
        }
        CooldownKey key = CooldownKey.fromString(keyString);
        clearCooldown(playerId, key);
    }
    
    /**
     * Clears all cooldowns for a player.
     */
    public static void clearAll(UUID playerId) {
        if (playerId != null) {
            playerCooldowns.remove(playerId);
        }
    }

    /**
     * Clears all cooldowns for a player within a namespace.
     */
    public static void clearNamespace(UUID playerId, String namespace) {
        if (playerId == null || namespace == null) {
            return;
        }
        
        Map<String, CooldownEntry> cooldowns = playerCooldowns.get(playerId);
        if (cooldowns != null) {
            // Split with limit 2 so only the text before the first colon is compared; "skill:a:b"
            // is in namespace "skill".
            cooldowns.entrySet().removeIf(entry -> {
                String fullKey = entry.getKey();
                String keyNamespace = fullKey.split(":", 2)[0];
                return namespace.equals(keyNamespace);
            });
            
            if (cooldowns.isEmpty()) {
                playerCooldowns.remove(playerId);
            }
        }
    }

    /**
     * Retrieves all active cooldowns for a specific player.
     * Returns empty collection if player has no cooldowns.
     */
    public static Collection<CooldownEntry> getPlayerCooldowns(UUID playerId) {
        if (playerId == null) {
            // Hands back a fresh empty set for a null id; callers must not expect writes to it to
            // reach the manager.
            return ConcurrentHashMap.newKeySet();
        }
        
        Map<String, CooldownEntry> cooldowns = playerCooldowns.get(playerId);
        // Returns the live values view, which may include expired entries and reflects later
        // changes.
        return cooldowns != null ? cooldowns.values() : ConcurrentHashMap.newKeySet();
    }

    /**
     * Returns a snapshot of currently active cooldowns for a player.
     * The returned map will never contain expired entries and updates to the
     * manager after this call will not affect the returned map.
     *
     * Keys are the namespaced keys in `namespace:path` format and values are the
     * `CooldownEntry` objects.
     */
    public static Map<String, CooldownEntry> getActiveCooldowns(UUID playerId) {
        if (playerId == null || playerCooldowns == null) {
            return Collections.emptyMap();
        }

        Map<String, CooldownEntry> source = playerCooldowns.get(playerId);
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }

        long now = System.currentTimeMillis();
        Map<String, CooldownEntry> snapshot = new HashMap<>();
        // Copy entries to avoid concurrent modification while iterating
        for (Map.Entry<String, CooldownEntry> e : new HashMap<>(source).entrySet()) {
            CooldownEntry ce = e.getValue();
            if (ce == null) continue;
            if (ce.getEndTime() <= now) continue; // skip expired
            snapshot.put(e.getKey(), ce);
        }

        return snapshot;
    }
    
    /**
     * Gets all cooldowns for a player as end timestamps (used for data serialization).
     * Only returns active (non-expired) cooldowns; expired ones are removed from memory.
     */
    public static Map<String, Long> getSerializedCooldowns(Player player) {
        if (player == null || playerCooldowns == null) {
            return Collections.emptyMap();
        }

        UUID playerId = player.getUniqueId();
        Map<String, CooldownEntry> cooldowns = playerCooldowns.get(playerId);
        if (cooldowns == null || cooldowns.isEmpty()) {
            return Collections.emptyMap();
        }
        
        Map<String, Long> serialized = new HashMap<>();
        long currentTime = System.currentTimeMillis();
        
        // Only save active cooldowns
        cooldowns.entrySet().removeIf(entry -> {
            CooldownEntry cooldownEntry = entry.getValue();
            if (cooldownEntry != null && cooldownEntry.getEndTime() > currentTime) {
                serialized.put(entry.getKey(), cooldownEntry.getEndTime());
                return false; // Keep entry
            }
            return true; // Remove expired entry
        });
        
        // Remove empty map
        if (cooldowns.isEmpty()) {
            playerCooldowns.remove(playerId);
        }
        
        return serialized;
    }
    
    /**
     * Loads cooldowns from serialized data (used to restore player cooldowns on join).
     */
    public static void loadSerializedCooldowns(Player player, Map<String, Long> cooldowns) {
        if (player == null || playerCooldowns == null) {
            return;
        }

        UUID playerId = player.getUniqueId();
        if (cooldowns == null || cooldowns.isEmpty()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : cooldowns.entrySet()) {
            String key = entry.getKey();
            Long endTimestamp = entry.getValue();
            if (key == null || endTimestamp == null) continue;
            if (!CooldownKey.isValid(key)) continue;
            // Skip already expired cooldowns
            long remainingMillis = endTimestamp - currentTime;
            if (remainingMillis <= 0) continue;
            // Convert the stored end timestamp to the remaining duration
            setCooldown(playerId, key, remainingMillis);
        }
    }

    /**
     * Loads cooldowns from serialized data for a player by UUID.
     */
    public static void loadSerializedCooldowns(UUID playerId, Map<String, Long> cooldowns) {
        if (playerId == null || playerCooldowns == null) {
            return;
        }

        if (cooldowns == null || cooldowns.isEmpty()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : cooldowns.entrySet()) {
            String key = entry.getKey();
            Long endTimestamp = entry.getValue();
            if (key == null || endTimestamp == null) continue;
            if (!CooldownKey.isValid(key)) continue;
            long remainingMillis = endTimestamp - currentTime;
            if (remainingMillis <= 0) continue;
            setCooldown(playerId, key, remainingMillis);
        }
    }
    
    /**
     * Gets all cooldowns for all players (used for administrative purposes).
     */
    public static Map<UUID, Map<String, CooldownEntry>> getAllCooldowns() {
        return playerCooldowns;
    }

        /**
         * Clears all in-memory cooldowns without persisting.
         */
        private static void clearAllInMemory() {
            if (playerCooldowns != null) {
                playerCooldowns.clear();
            }
        }

        /**
         * Reloads all cooldowns from disk, replacing in-memory state.
         */
        public static synchronized void reload() {
            // Without a plugin (before init or after shutdown) reload does nothing and keeps
            // memory as it is.
            if (pluginInstance == null) return;
            try {
                com.cyvivik.core.data.CooldownDataStore.init(pluginInstance);
                Map<UUID, Map<String, Long>> all = com.cyvivik.core.data.CooldownDataStore.loadAll();
                // Reset memory and apply loaded
                clearAllInMemory();
                int playersLoaded = 0; int entriesLoaded = 0;
                if (all != null && !all.isEmpty()) {
                    for (Map.Entry<UUID, Map<String, Long>> e : all.entrySet()) {
                        loadSerializedCooldowns(e.getKey(), e.getValue());
                        // Counts raw stored entries, including expired or invalid ones that
                        // loadSerializedCooldowns skipped.
                        if (e.getValue() != null) entriesLoaded += e.getValue().size();
                        playersLoaded++;
                    }
                }
                com.cyvivik.core.logging.LogUtil.info(
                    "Cooldowns reloaded from disk: players=" + playersLoaded + ", entries=" + entriesLoaded);
            } catch (Exception ex) {
                com.cyvivik.core.logging.LogUtil.warn("Failed to reload cooldowns: " + ex.getMessage());
            }
        }
    
    /**
     * Gets cooldowns filtered by namespace (for administrative purposes).
     */
    public static Collection<CooldownEntry> getCooldownsByNamespace(String namespace) {
        if (namespace == null) {
            return ConcurrentHashMap.newKeySet();
        }
        
        Collection<CooldownEntry> result = ConcurrentHashMap.newKeySet();
        String namespacePrefix = namespace + ":";
        
        for (Map<String, CooldownEntry> cooldowns : playerCooldowns.values()) {
            for (CooldownEntry entry : cooldowns.values()) {
                // Matches on the prefix "namespace:" so "skill" does not match a namespace like
                // "skills".
                if (entry.getKey().getFullKey().startsWith(namespacePrefix)) {
                    result.add(entry);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Manually triggers cleanup of expired cooldowns.
     * This is called by CooldownTask automatically.
     */
    public static void cleanupExpiredCooldowns() {
        int removedCount = 0;
        long currentTime = System.currentTimeMillis();
        
        // Iterate through all players
        for (Map.Entry<UUID, Map<String, CooldownEntry>> playerEntry : playerCooldowns.entrySet()) {
            UUID playerId = playerEntry.getKey();
            Map<String, CooldownEntry> cooldowns = playerEntry.getValue();
            
            // Concurrent maps allow removing while iterating entrySet, so empty player maps can be
            // dropped mid-loop.
            if (cooldowns == null || cooldowns.isEmpty()) {
                playerCooldowns.remove(playerId);
                continue;
            }
            
            // Remove expired cooldowns
            int[] counter = { 0 };
            cooldowns.entrySet().removeIf(entry -> {
                // Uses <= now, the same boundary as the snapshot and serializer, so an entry
                // ending exactly now counts as expired.
                boolean expired = entry.getValue().getEndTime() <= currentTime;
                if (expired) {
                    counter[0]++;
                }
                return expired;
            });
            removedCount += counter[0];
            
            // Remove player entry if no cooldowns remain
            if (cooldowns.isEmpty()) {
                playerCooldowns.remove(playerId);
            }
        }
        
        if (removedCount > 0 && CoreConfig.getBoolean("core.debug")) {
            LogUtil.debug("Cleaned up " + removedCount + " expired cooldowns");
        }
    }
    
    /**
     * Gets statistics about the current state of the cooldown manager.
     * Useful for debugging and performance monitoring.
     */
    public static int[] getStatistics() {
        int totalCooldowns = 0;
        int totalPlayers = playerCooldowns.size();
        int expiredCount = 0;
        long currentTime = System.currentTimeMillis();
        
        for (Map<String, CooldownEntry> cooldowns : playerCooldowns.values()) {
            for (CooldownEntry entry : cooldowns.values()) {
                totalCooldowns++;
                if (entry.getEndTime() <= currentTime) {
                    expiredCount++;
                }
            }
        }
        
        // Order is fixed: [0] total entries, [1] players, [2] expired entries; CooldownTask reads
        // it by index.
        return new int[]{totalCooldowns, totalPlayers, expiredCount};
    }
    
    /**
     * Shuts down the cooldown manager and cleanup task.
     * Saves and clears all cooldowns and stops background processes.
     */
    public static synchronized void shutdown() {
        // If init never finished, nothing is saved, only a leftover task is cancelled.
        if (!initialized) {
            // Hard cancel any stray task
            if (cooldownTask != null) {
                cooldownTask.cancel();
                cooldownTask = null;
            }
            return;
        }
        // Persist then clear
        saveAll();
        if (cooldownTask != null) {
            cooldownTask.cancel();
            cooldownTask = null;
        }

        if (playerCooldowns != null) {
            playerCooldowns.clear();
        }
        // Clearing the plugin makes later reload() calls return early until init runs again.
        pluginInstance = null;
    initialized = false;

        LogUtil.info("Core Cooldown System shutdown.");
    }
    
    /**
     * Fast shutdown that skips persistence.
     */
    public static synchronized void shutdownFast() {
        // Skips persistence, so any cooldown not already stored is lost.
        if (cooldownTask != null) {
            cooldownTask.cancel();
            cooldownTask = null;
        }
        
        if (playerCooldowns != null) {
            playerCooldowns.clear();
        }
        pluginInstance = null;
        initialized = false;
    }
    
    /**
     * Gets the current CooldownTask instance for monitoring and control.
     * Returns null if system is not initialized or disabled.
     */
    public static CooldownTask getCooldownTask() {
        return cooldownTask;
    }
}
