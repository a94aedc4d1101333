package com.cyvivik.core.cooldown;

import java.time.Duration;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Public API for the Unified Cooldown Manager.
 * 
 * This is the main entry point for all cooldown operations.
 * Provides a clean interface for managing player cooldowns.
 * 
 * The API supports both string-based keys (namespace:key format) and typed CooldownKey objects
 * for maximum flexibility and type safety.
 * 
 * Example usage:
 * <pre>
 * // Set a cooldown using straightforward Bukkit API
 * CooldownAPI.startCooldown(player, "playerorders:bounty_creation", Duration.ofMinutes(5));
 * 
 * // Check if on cooldown
 * if (CooldownAPI.isOnCooldown(player, "playerorders:bounty_creation")) {
 *     long remaining = CooldownAPI.getRemaining(player, "playerorders:bounty_creation");
 *     player.sendMessage("Creation on cooldown: " + formatTime(remaining));
 * }
 * 
 * // Clear a cooldown if needed
 * CooldownAPI.clearCooldown(player.getUniqueId(), "playerorders:bounty_creation");
 * </pre>
 */
public final class CooldownAPI {
    
    /**
     * Static-only utility with no instances.
     */
    private CooldownAPI() {
        // Utility class
    }
    
    // ============================================================
    // Public API - String-based methods using Bukkit-friendly UUID lookups
    // ============================================================
    
    /**
     * Starts a cooldown for the player using duration.
     * This is the simplest API for most use cases.
     * 
     * @param player The Bukkit player
     * @param key The full cooldown key (e.g., "playerorders:bounty_creation")
     * @param duration The cooldown duration
     */
    public static void startCooldown(Player player, String key, Duration duration) {
        // Null arguments are ignored without any report, because this overload returns void. The
        // setCooldown result, which shows whether the key was rejected, is also discarded.
        if (player == null || key == null || duration == null) {
            return;
        }
        // Duration.toMillis() throws ArithmeticException for durations too large to fit in a long.
        // That exception is not caught here.
        setCooldown(player.getUniqueId(), key, duration.toMillis());
    }
    
    /**
     * Checks if the player is on cooldown for the specified key.
     * 
     * @param player The Bukkit player
     * @param key The full cooldown key (e.g., "playerorders:bounty_creation")
     * @return true if player is on cooldown for this key
     */
    public static boolean isOnCooldown(Player player, String key) {
        if (player == null || key == null) {
            return false;
        }
        // Goes through the full-key overload, which passes the string to CooldownManager without
        // catching IllegalArgumentException. Whether a badly formed key throws is decided there.
        return hasCooldown(player.getUniqueId(), key);
    }
    
    /**
     * Gets the remaining cooldown time in milliseconds.
     * 
     * @param player The Bukkit player
     * @param key The full cooldown key (e.g., "playerorders:bounty_creation")
     * @return Remaining time in milliseconds, 0 if not on cooldown
     */
    public static long getRemaining(Player player, String key) {
        if (player == null || key == null) {
            return 0L;
        }
        // Use the lower-level APIs with the player's UUID for Bukkit-friendly operations
        return getRemaining(player.getUniqueId(), key);
    }
    
    // ============================================================
    // Advanced API - Manager-backed methods using UUIDs and string-based CooldownKey API
    // ============================================================
    
    /**
     * Sets a cooldown for a player using namespace and key strings.
     * 
     * @param playerId The UUID of the player
     * @param namespace The namespace for the cooldown (e.g., "playerorders")
     * @param key The key for the cooldown (e.g., "bounty_creation")
     * @param durationMillis The duration in milliseconds
     * @return true if the cooldown was set successfully, false if the arguments were rejected
     */
    public static boolean setCooldown(UUID playerId, String namespace, String key, long durationMillis) {
        // Bad namespace or key text makes the CooldownKey constructor throw. That exception, along
        // with any IllegalArgumentException the manager throws (for example a negative duration,
        // if the manager rejects it), becomes a false return value.
        try {
            CooldownKey cooldownKey = new CooldownKey(namespace, key);
            CooldownManager.setCooldown(playerId, cooldownKey, durationMillis);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Sets a cooldown for a player using a full key string.
     * 
     * The key string must be in "namespace:key" format.
     * 
     * @param playerId The UUID of the player
     * @param fullKey The full cooldown key (e.g., "playerorders:bounty_creation")
     * @param durationMillis The duration in milliseconds
     * @return true if the cooldown was set successfully, false if the arguments were rejected
     */
    public static boolean setCooldown(UUID playerId, String fullKey, long durationMillis) {
        try {
            // Parsing and validating the full key happens inside CooldownManager. Only
            // IllegalArgumentException is turned into false, and any other exception still
            // propagates.
            CooldownManager.setCooldown(playerId, fullKey, durationMillis);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Sets a cooldown for a player using a CooldownKey object.
     * 
     * @param playerId The UUID of the player
     * @param key The cooldown key
     * @param durationMillis The duration in milliseconds
     * @return true if the cooldown was set successfully, false if the arguments were rejected
     */
    public static boolean setCooldown(UUID playerId, CooldownKey key, long durationMillis) {
        try {
            CooldownManager.setCooldown(playerId, key, durationMillis);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Checks if a player has a cooldown for a namespace and key combination.
     * 
     * @param playerId The UUID of the player
     * @param namespace The namespace of the cooldown key
     * @param key The key of the cooldown key
     * @return true if the player has an active, non-expired cooldown
     */
    public static boolean hasCooldown(UUID playerId, String namespace, String key) {
        try {
            CooldownKey cooldownKey = new CooldownKey(namespace, key);
            // A key that cannot be parsed reads as "not on cooldown". A caller therefore cannot
            // tell a typo apart from an expired cooldown.
            return CooldownManager.hasCooldown(playerId, cooldownKey);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Checks if a player has a cooldown for a full key string.
     * 
     * @param playerId The UUID of the player
     * @param fullKey The full cooldown key in "namespace:key" format
     * @return true if the player has an active, non-expired cooldown
     */
    public static boolean hasCooldown(UUID playerId, String fullKey) {
        // Unlike the namespace overload, this one does not catch IllegalArgumentException.
        return CooldownManager.hasCooldown(playerId, fullKey);
    }
    
    /**
     * Checks if a player has a cooldown for a CooldownKey object.
     * 
     * @param playerId The UUID of the player
     * @param key The cooldown key
     * @return true if the player has an active, non-expired cooldown
     */
    public static boolean hasCooldown(UUID playerId, CooldownKey key) {
        return CooldownManager.hasCooldown(playerId, key);
    }
    
    /**
     * Gets the remaining cooldown time for a namespace and key combination.
     * 
     * @param playerId The UUID of the player
     * @param namespace The namespace of the cooldown key
     * @param key The key of the cooldown key
     * @return The remaining time in milliseconds, or 0 if no active cooldown
     */
    public static long getRemaining(UUID playerId, String namespace, String key) {
        try {
            CooldownKey cooldownKey = new CooldownKey(namespace, key);
            return CooldownManager.getRemaining(playerId, cooldownKey);
        } catch (IllegalArgumentException e) {
            // A rejected key gives 0, which is the same value as having no active cooldown.
            return 0L;
        }
    }
    
    /**
     * Gets the remaining cooldown time for a full key string.
     * 
     * @param playerId The UUID of the player
     * @param fullKey The full cooldown key in "namespace:key" format
     * @return The remaining time in milliseconds, or 0 if no active cooldown
     */
    public static long getRemaining(UUID playerId, String fullKey) {
        // Not wrapped in try/catch, unlike getRemaining(UUID, String, String).
        return CooldownManager.getRemaining(playerId, fullKey);
    }
    
    /**
     * Gets the remaining cooldown time for a CooldownKey object.
     * 
     * @param playerId The UUID of the player
     * @param key The cooldown key
     * @return The remaining time in milliseconds, or 0 if no active cooldown
     */
    public static long getRemaining(UUID playerId, CooldownKey key) {
        return CooldownManager.getRemaining(playerId, key);
    }
    
    /**
     * Gets the remaining cooldown time in seconds for a namespace and key combination.
     * 
     * @param playerId The UUID of the player
     * @param namespace The namespace of the cooldown key
     * @param key The key of the cooldown key
     * @return The remaining time in seconds, or 0.0 if no active cooldown
     */
    public static double getRemainingSeconds(UUID playerId, String namespace, String key) {
        try {
            CooldownKey cooldownKey = new CooldownKey(namespace, key);
            // A missing entry gives 0.0. Fractional seconds come from CooldownEntry, so 1500 ms
            // remaining becomes 1.5.
            CooldownEntry entry = CooldownManager.getEntry(playerId, cooldownKey);
            return entry != null ? entry.getRemainingSeconds() : 0.0;
        } catch (IllegalArgumentException e) {
            return 0.0;
        }
    }
    
    /**
     * Gets detailed information about a specific cooldown using namespace and key.
     * 
     * @param playerId The UUID of the player
     * @param namespace The namespace of the cooldown key
     * @param key The key of the cooldown key
     * @return The cooldown entry, or null if no active cooldown exists
     */
    public static CooldownEntry getEntry(UUID playerId, String namespace, String key) {
        try {
            CooldownKey cooldownKey = new CooldownKey(namespace, key);
            return CooldownManager.getEntry(playerId, cooldownKey);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * Gets detailed information about a specific cooldown using a full key string.
     * 
     * @param playerId The UUID of the player
     * @param fullKey The full cooldown key in "namespace:key" format
     * @return The cooldown entry, or null if no active cooldown exists
     */
    public static CooldownEntry getEntry(UUID playerId, String fullKey) {
        // isValid uses the strict pattern, which requires a colon. fromString would otherwise give
        // a bare key the "runestonecore" namespace. Because of this check, "teleport" returns null
        // here instead of looking up "runestonecore:teleport".
        if (!CooldownKey.isValid(fullKey)) {
            return null;
        }
        CooldownKey key = CooldownKey.fromString(fullKey);
        return CooldownManager.getEntry(playerId, key);
    }
    
    /**
     * Clears a specific cooldown for a player using namespace and key.
     * 
     * @param playerId The UUID of the player
     * @param namespace The namespace of the cooldown key
     * @param key The key of the cooldown key
     * @return true if the operation was successful, false if the arguments were rejected
     */
    public static boolean clearCooldown(UUID playerId, String namespace, String key) {
        try {
            CooldownKey cooldownKey = new CooldownKey(namespace, key);
            CooldownManager.clearCooldown(playerId, cooldownKey);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Clears a specific cooldown for a player using a full key string.
     * 
     * @param playerId The UUID of the player
     * @param fullKey The full cooldown key in "namespace:key" format
     * @return true if the operation was successful
     */
    public static boolean clearCooldown(UUID playerId, String fullKey) {
        // A bare key without a namespace is rejected here, even though fromString would accept it.
        if (!CooldownKey.isValid(fullKey)) {
            return false;
        }
        // Returns true once the key is valid, whether or not a cooldown actually existed.
        CooldownManager.clearCooldown(playerId, fullKey);
        return true;
    }
    
    /**
     * Clears a specific cooldown for a player using a CooldownKey object.
     * 
     * @param playerId The UUID of the player
     * @param key The cooldown key to clear
     * @return true if the operation was successful
     */
    public static boolean clearCooldown(UUID playerId, CooldownKey key) {
        // Always returns true. A null key is passed straight through to the manager.
        CooldownManager.clearCooldown(playerId, key);
        return true;
    }
    
    /**
     * Clears all cooldowns for a specific player.
     * 
     * @param playerId The UUID of the player
     * @return true if the operation was successful, false if playerId is null
     */
    public static boolean clearAll(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        CooldownManager.clearAll(playerId);
        return true;
    }
    
    /**
     * Clears all cooldowns for a specific namespace and player.
     * 
     * @param playerId The UUID of the player
     * @param namespace The namespace to clear
     * @return true if the operation was successful, false if playerId or namespace is null
     */
    public static boolean clearNamespace(UUID playerId, String namespace) {
        if (playerId == null || namespace == null) {
            return false;
        }
        // The namespace is passed on as given. Any lowercasing happens in the manager.
        CooldownManager.clearNamespace(playerId, namespace);
        return true;
    }

    
    /**
     * Gets all active cooldowns for a specific player.
     * 
     * @param playerId The UUID of the player
     * @return Collection of all active cooldown entries for the player
     */
    public static Collection<CooldownEntry> getPlayerCooldowns(UUID playerId) {
        return CooldownManager.getPlayerCooldowns(playerId);
    }
    
    /**
     * Gets all active cooldowns for a specific namespace across all players.
     * 
     * @param namespace The namespace to filter by
     * @return Collection of all active cooldown entries in the namespace
     */
    public static Collection<CooldownEntry> getCooldownsByNamespace(String namespace) {
        return CooldownManager.getCooldownsByNamespace(namespace);
    }
    
    // ============================================================
    // Utility methods for convenience
    // ============================================================
    
    /**
     * Creates a CooldownKey from namespace and key strings.
     * 
     * @param namespace The namespace
     * @param key The key
     * @return A new CooldownKey instance
     * @throws IllegalArgumentException if namespace or key is invalid
     */
    public static CooldownKey createKey(String namespace, String key) {
        return new CooldownKey(namespace, key);
    }
    
    /**
     * Parses a full key string into a CooldownKey object.
     * 
     * @param fullKey The full key in "namespace:key" format
     * @return A new CooldownKey instance
     * @throws IllegalArgumentException if the key format is invalid
     */
    public static CooldownKey parseKey(String fullKey) {
        return CooldownKey.fromString(fullKey);
    }
    
    /**
     * Checks if a key string is valid.
     * 
     * @param fullKey The key string to validate
     * @return true if the key is valid
     */
    public static boolean isValidKey(String fullKey) {
        return CooldownKey.isValid(fullKey);
    }
    
    /**
     * Gets cooldown system statistics.
     * 
     * @return int array of statistics from the cooldown manager
     */
    public static int[] getStatistics() {
        // The meaning of each array index is set by CooldownManager.
        return CooldownManager.getStatistics();
    }
    
    /**
     * Checks if the cooldown system is ready and functional.
     * 
     * @return true if the system is ready for use
     */
    public static boolean isAvailable() {
        // Availability is inferred from whether getStatistics throws. Errors (as opposed to
        // exceptions) are not caught.
        try {
            // Try to access one of the methods to verify availability
            CooldownManager.getStatistics();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
