/*
 * Keeps the server's jail system: an in-memory map of jail locations keyed by normalized name and
 * a map of active jail records keyed by player UUID, both loaded from and written back through
 * JailStorage. init builds the singleton, loads storage, seeds a "default" jail from
 * moderation.yml, rebuilds active records and registers this object as a Bukkit listener, in that
 * order. Jail calls resolve a jail with fallbacks, store a record, teleport the player and message
 * them. Release calls update or delete the record and send the player back to the saved original
 * location. Move, join and quit handlers enforce the jail area, and a minute timer auto-releases
 * expired sentences.
 */
package com.cyvivik.core.moderation.jail;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.listeners.ListenerRegistry;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages jail system including player imprisonment, jail locations, and
 * shutdown persistence.
 * 
 * Features:
 * - Jail location management
 * - Player imprisonment with timed releases
 * - Shutdown/startup persistence
 * - Location-based jail enforcement
 * - Automatic release on expiration
 */
public class JailManager implements Listener {

    /**
     * Singleton reference. It is set inside the constructor and again by init, so it is non-null
     * once init has run.
     */
    private static JailManager instance;
    private final RunestoneCore plugin;

    // Storage
    private final Map<String, JailLocation> jailLocations;
    /**
     * Records currently being enforced, keyed by player UUID. Only these are checked by the move
     * handler, the cleanup timer and releasePlayer, while some lookups read storage instead.
     */
    private final Map<UUID, JailRecord> activeJails;
    /**
     * Persistent backing store. The in-memory maps are filled from it in initialize and written
     * through to it on every jail, release and location change.
     */
    private final JailStorage storage;
    /**
     * Null when no plugin was supplied, in which case getMessage falls back to the inline default
     * templates.
     */
    private final YamlFile messagesFile;
    /**
     * Loaded lazily on the first call to ensureDefaultJailFromConfig and reused afterwards.
     */
    private YamlFile moderationFile;

    /**
     * Get the JailManager instance
     * 
     * @return The JailManager instance
     */
    public static JailManager getInstance() {
        // Returns null until init has been called.
        return instance;
    }

    /**
     * Private so creation goes through init, which also loads data and registers the listener. The
     * messages file is loaded here so message lookups work before initialize runs.
     */
    private JailManager(RunestoneCore plugin) {
        this.plugin = plugin;
        JailManager.instance = this;

        this.jailLocations = new ConcurrentHashMap<>();
        this.activeJails = new ConcurrentHashMap<>();
        this.storage = new JailStorage();
        this.messagesFile = plugin != null ? new YamlFile(plugin, "messages.yml") : null;
        if (messagesFile != null) {
            messagesFile.load();
        }

        LogUtil.info("JailManager initialized");
    }

    /**
     * Creates and wires the manager only on the first call; later calls return the existing
     * instance unchanged. The listener is registered even when initialize returns early because
     * the jail system is disabled.
     */
    public static JailManager init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new JailManager(plugin);
            instance.initialize();
            ListenerRegistry.getInstance().register(instance);
        }
        return instance;
    }

    /**
     * Initialize the jail manager
     */
    public void initialize() {
        // When disabled, nothing is loaded and the cleanup timer is never scheduled, so the maps
        // stay empty.
        if (!CoreConfig.getBoolean("moderation.jail.enabled", true)) {
            LogUtil.info("Jail system is disabled in configuration");
            return;
        }

        // Load data from storage
        storage.loadAll();

        // Load jail locations into memory
        Map<String, JailLocation> storedLocations = storage.getAllJailLocations();
        // Null values from storage are skipped, and keys are normalized so that lookups through
        // resolveJailEntry, which lowercase and trim, find them.
        for (Map.Entry<String, JailLocation> entry : storedLocations.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            jailLocations.put(normalizeJailKey(entry.getKey()), entry.getValue());
        }

        // If no default jail exists, create one from config
        ensureDefaultJailFromConfig();

        // Reconstruct active jails from records
        loadJailedPlayers();

        // After this log line, cleanupExpired is scheduled on the main thread every 1200 ticks,
        // which is 60 seconds at Bukkit's 20 ticks per second, with the first run also 60 seconds
        // after startup.
        LogUtil.info("JailManager initialized with " + jailLocations.size() + " locations and " + activeJails.size()
                + " active prisoners");

        // Start cleanup task (every minute)
        Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpired, 1200L, 1200L);
    }

    /**
     * Load all jailed players from storage on startup
     */
    public void loadJailedPlayers() {
        // Clearing first lets this method be called again to rebuild the active set from storage
        // without leaving stale entries.
        activeJails.clear();

        // Load all jail records
        Collection<JailRecord> records = storage.getAllJailRecords().values();

        // Only records with a player id that report isActive are enforced. Any online player found
        // outside their jail radius is pulled back immediately, without fallback warnings.
        for (JailRecord record : records) {
            if (record == null || record.getPlayerId() == null) {
                continue;
            }
            if (!record.isActive()) {
                continue;
            }
            activeJails.put(record.getPlayerId(), record);

            Player online = Bukkit.getPlayer(record.getPlayerId());
            if (online != null && online.isOnline()) {
                JailLocation jail = resolveJailForRecord(record, false);
                if (jail != null && !jail.isWithinRadius(online.getLocation())) {
                    online.teleport(jail.getLocation());
                    LogUtil.info("Re-jailed online player " + online.getName() + " during load");
                }
            }
        }
    }

    /**
     * Seeds a "default" jail from moderation.yml only when none is loaded yet. Every failure path
     * logs a warning and returns, so startup continues without a default jail.
     */
    private void ensureDefaultJailFromConfig() {
        try {
            if (moderationFile == null) {
                moderationFile = new YamlFile(plugin, "moderation.yml");
                moderationFile.load();
            }
            // A missing key yields the built-in string "world,0,100,0"; only an explicitly blank
            // value skips creation silently.
            String locStr = moderationFile.getConfig().getString("moderation.jail.location",
                    "world,0,100,0");
            if (locStr == null || locStr.isBlank()) {
                return;
            }
            // An existing default jail, loaded from storage or added earlier, always wins over the
            // config value.
            if (jailLocations.containsKey("default")) {
                return;
            }

            // Parts beyond the fourth are ignored, so "world,10,64,-5,extra" still parses as x=10,
            // y=64, z=-5.
            String[] parts = locStr.split(",");
            if (parts.length < 4) {
                LogUtil.warn("Invalid moderation.jail.location format in moderation.yml. Expected 'world,x,y,z'. Got: "
                        + locStr);
                return;
            }

            String worldName = parts[0].trim();
            // The world must already be loaded when initialize runs, otherwise no default jail is
            // created.
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                LogUtil.warn("World not found for jail location: " + worldName + ". Default jail not created.");
                return;
            }

            double x;
            double y;
            double z;
            // Each part is trimmed, so "world, 10 , 64, -5" parses the same as the compact form.
            try {
                x = Double.parseDouble(parts[1].trim());
                y = Double.parseDouble(parts[2].trim());
                z = Double.parseDouble(parts[3].trim());
            } catch (NumberFormatException ex) {
                LogUtil.warn("Invalid coordinates in moderation.jail.location: " + locStr);
                return;
            }

            Location location = new Location(world, x, y, z);

            JailLocation jailLocation = new JailLocation("default", location, new UUID(0, 0));
            jailLocations.put("default", jailLocation);

            // Written to storage only if storage lacks the entry, and saved only when the add
            // succeeds.
            if (!storage.getAllJailLocations().containsKey("default")) {
                boolean added = storage.addJailLocation(jailLocation);
                if (added) {
                    storage.save();
                    LogUtil.info("Default jail created from moderation.yml at " + worldName + " (" + x + ", " + y + ", "
                            + z + ")");
                }
            }
        } catch (Exception ex) {
            // Any unexpected exception from file loading or parsing is reduced to a warning with
            // its message.
            LogUtil.warn("Failed to ensure default jail from moderation.yml: " + ex.getMessage());
        }
    }

    // ==================== Jail Player Management ====================

    /**
     * Jail a player with optional duration.
     *
     * @param target The player to jail
     * @param duration Optional duration (null or negative = permanent)
     * @param reason The reason for jailing
     * @return true if successful
     */
    public boolean jailPlayer(Player target, Duration duration, String reason) {
        if (target == null) {
            return false;
        }
        // A null or negative Duration becomes null, which the UUID overload treats as permanent.
        // For example, Duration.ofMinutes(5) becomes 300000 ms, and Duration.ZERO passes through
        // as 0.
        Long durationMillis = (duration == null || duration.isNegative()) ? null : duration.toMillis();
        // Always targets the "default" jail, which resolveJailEntry replaces with another jail if
        // no default exists.
        return jailPlayer(target.getUniqueId(), "default", new UUID(0, 0), reason, durationMillis);
    }

    /**
     * Apply a jail record to an online player.
     *
     * @param player The player
     * @param record The jail record
     * @return true if applied successfully
     */
    public boolean jailPlayer(Player player, JailRecord record) {
        // Applies an existing record, for example one built elsewhere. Unlike the UUID overload,
        // it does not check the moderation.jail.enabled setting.
        if (player == null || record == null) {
            return false;
        }
        UUID playerId = player.getUniqueId();
        // A player already in activeJails is not jailed twice, and the existing record is left
        // untouched.
        if (activeJails.containsKey(playerId)) {
            return false;
        }
        // The fallback may pick a different jail than the record names. The record keeps its own
        // jail name, while the player is sent to the resolved jail.
        Map.Entry<String, JailLocation> jailEntry = resolveJailEntry(record.getJailName(), true);
        if (jailEntry == null) {
            LogUtil.warn("Jail location not found and no fallback exists: " + record.getJailName());
            return false;
        }
        String jailKey = jailEntry.getKey();
        JailLocation jail = jailEntry.getValue();

        // Keeps an original location already stored in the record, so reapplying a record does not
        // overwrite where the player will be returned to.
        if (record.getPlayerState("original_location", Location.class) == null) {
            record.setPlayerState("original_location", player.getLocation().clone());
        }
        // The record is stored in memory and storage before the teleport, so the move handler
        // already sees it when the teleport fires.
        activeJails.put(playerId, record);
        storage.saveJailRecord(record);

        player.teleport(jail.getLocation());
        sendError(player, "moderation.jail.jailed", "<red>You have been jailed at <jail>.</red>",
                Map.of("jail", safeValue(jail.getName(), jailKey)));
        sendInfo(player, "moderation.jail.reason", "<gray>Reason: <white><reason></white></gray>",
                Map.of("reason", record.getReason()));
        if (record.getDuration() != null) {
            sendInfo(player, "moderation.jail.duration", "<gray>Duration: <white><duration></white></gray>",
                    Map.of("duration", record.getRemainingTimeString()));
        }

        LogUtil.info("Jailed player " + playerId + " at " + jailKey + " by " + record.getJailedBy());
        return true;
    }

    /**
     * Jail a player
     * 
     * @param playerId   The player's UUID
     * @param jailName   The jail location name
     * @param staffId    The staff member jailing the player
     * @param reason     The reason for jailing
     * @param durationMs Duration in milliseconds, or null for permanent
     * @return true if successful
     */
    public boolean jailPlayer(UUID playerId, String jailName, UUID staffId, String reason, Long durationMs) {
        if (!CoreConfig.getBoolean("moderation.jail.enabled", true)) {
            return false;
        }

        // Check if already jailed
        if (activeJails.containsKey(playerId)) {
            // Only the in-memory map is consulted here, so a record that is only in storage does
            // not block a new jail.
            return false;
        }

        // Check if jail location exists
        Map.Entry<String, JailLocation> jailEntry = resolveJailEntry(jailName, true);
        // A null result means no jail locations exist at all; any name resolves as long as at
        // least one jail exists.
        if (jailEntry == null) {
            LogUtil.warn("Jail location not found and no fallback exists: " + jailName);
            return false;
        }
        String jailKey = jailEntry.getKey();
        JailLocation jail = jailEntry.getValue();

        // Get original location if player is online
        Player player = Bukkit.getPlayer(playerId);
        // The location is cloned before the teleport further down, otherwise the saved original
        // location would end up being the jail position.
        Location originalLocation = (player != null) ? player.getLocation().clone() : null;

        // Create jail record
        String normalizedReason = (reason == null || reason.isBlank()) ? "No reason specified" : reason;
        // The record stores the resolved key, not the requested name, so a fallback choice sticks
        // with the record.
        JailRecord record = new JailRecord(playerId, jailKey, staffId, normalizedReason, durationMs);
        if (originalLocation != null) {
            record.setPlayerState("original_location", originalLocation);
        }

        // Save to memory and storage
        activeJails.put(playerId, record);
        // Offline players are jailed too: the record is stored and enforced by onPlayerJoin when
        // they next connect.
        storage.saveJailRecord(record);

        // Teleport player if online
        if (player != null) {
            // Messages are built from messages.yml keys with the inline templates as fallbacks,
            // and the duration line is only sent for timed sentences.
            player.teleport(jail.getLocation());
            sendError(player, "moderation.jail.jailed", "<red>You have been jailed at <jail>.</red>",
                    Map.of("jail", safeValue(jail.getName(), jailKey)));
            sendInfo(player, "moderation.jail.reason", "<gray>Reason: <white><reason></white></gray>",
                    Map.of("reason", normalizedReason));
            if (durationMs != null) {
                sendInfo(player, "moderation.jail.duration", "<gray>Duration: <white><duration></white></gray>",
                        Map.of("duration", record.getRemainingTimeString()));
            }
        }

        LogUtil.info("Jailed player " + playerId + " at " + jailKey + " by " + staffId);
        return true;
    }

    /**
     * Unjail a player by Bukkit Player.
     * Restores original location and deletes the jail record.
     *
     * @param player The player to unjail
     * @return true if successful
     */
    public boolean unjailPlayer(Player player) {
        // Deletes the record outright, unlike releasePlayer, which keeps a released record in
        // storage.
        if (player == null) {
            return false;
        }

        UUID playerId = player.getUniqueId();
        // Active state is read from storage, not from activeJails, so this works for a record that
        // storage holds but memory does not.
        JailRecord record = storage.loadJailRecord(playerId);
        if (record == null || !record.isActive()) {
            return false;
        }

        // The player is returned to the saved position only when one was recorded; otherwise they
        // stay where they are.
        Location originalLocation = record.getPlayerState("original_location", Location.class);
        if (originalLocation != null) {
            player.teleport(originalLocation);
        }

        // The record is removed from memory before storage deletion, so the move handler stops
        // enforcing it at once.
        activeJails.remove(playerId);
        storage.deleteJailRecord(playerId);

        sendSuccess(player, "moderation.jail.released", "<green>You have been released from jail.</green>", Map.of());
        LogUtil.info("Unjailed player " + playerId + " and deleted record.");
        return true;
    }

    /**
     * Unjail a player by UUID
     * 
     * @param playerId The player's UUID
     * @return true if successful
     */
    public boolean unjailPlayer(UUID playerId) {
        // Delegates to releasePlayer, so it succeeds only for players present in activeJails.
        return releasePlayer(playerId, new UUID(0, 0), "Released via API");
    }

    /**
     * Checks storage rather than memory, so it can disagree with isJailed for records that are
     * loaded in only one of the two places.
     */
    public boolean isPlayerJailed(UUID playerId) {
        JailRecord record = storage.loadJailRecord(playerId);
        return record != null && record.isActive();
    }

    /**
     * Returns -1 both for players not actively jailed and for permanent sentences, otherwise
     * milliseconds left.
     */
    public long getRemainingJailTime(UUID playerId) {
        JailRecord record = getJailRecord(playerId);
        if (record == null) {
            return -1;
        }
        if (record.isPermanent()) {
            return -1;
        }
        Long remaining = record.getRemainingTime();
        // A null remaining time counts as 0, and negative values are clamped, so a record 500 ms
        // past expiry reports 0.
        return (remaining == null) ? 0L : Math.max(0L, remaining);
    }

    /**
     * Release a player from jail
     * 
     * @param playerId The player's UUID
     * @param staffId  The staff member releasing the player
     * @param reason   The reason for release
     * @return true if successful
     */
    public boolean releasePlayer(UUID playerId, UUID staffId, String reason) {
        // Only in-memory records can be released; a player missing from activeJails returns false
        // even if storage holds an active record.
        JailRecord record = activeJails.get(playerId);
        if (record == null) {
            return false;
        }

        // Mark as released
        String normalizedReason = (reason == null || reason.isBlank()) ? "No reason specified" : reason;
        // The record is marked released and then saved, so storage keeps a history entry instead
        // of deleting it.
        record.release(staffId, normalizedReason);

        // Remove from active jails
        activeJails.remove(playerId);
        // Memory removal happens before saving, so an online player is not held by the move
        // handler during the teleport below.
        storage.saveJailRecord(record);

        // Teleport player back if online
        Player player = Bukkit.getPlayer(playerId);
        // Offline players are released without any teleport, because only Bukkit.getPlayer on an
        // online player yields the player to send back.
        if (player != null) {
            Location originalLocation = record.getPlayerState("original_location", Location.class);
            if (originalLocation != null) {
                player.teleport(originalLocation);
            }
            sendSuccess(player, "moderation.jail.released", "<green>You have been released from jail.</green>",
                    Map.of());
            sendInfo(player, "moderation.jail.release_reason", "<gray>Reason: <white><reason></white></gray>",
                    Map.of("reason", normalizedReason));
        }

        LogUtil.info("Released player " + playerId + " from jail by " + staffId);
        return true;
    }

    /**
     * Check if a player is currently jailed
     * 
     * @param playerId The player's UUID
     * @return true if jailed
     */
    public boolean isJailed(UUID playerId) {
        // Reads memory only; a record that is present but reports inactive still counts as not
        // jailed.
        JailRecord record = activeJails.get(playerId);
        return record != null && record.isActive();
    }

    /**
     * Get the active jail record for a player
     * 
     * @param playerId The player's UUID
     * @return JailRecord or null
     */
    public JailRecord getJailRecord(UUID playerId) {
        // May return a record whose sentence has expired but has not yet been cleaned up by the
        // timer.
        return activeJails.get(playerId);
    }

    // ==================== Jail Location Management ====================

    /**
     * Get all jail locations
     * 
     * @return Collection of jail locations
     */
    public Collection<JailLocation> getAllJailLocations() {
        // Returns a copy, so callers can iterate or modify it without affecting the live
        // concurrent map.
        return new ArrayList<>(jailLocations.values());
    }

    /**
     * Get a jail location by name
     * 
     * @param name The jail name
     * @return JailLocation or null
     */
    public JailLocation getJailLocation(String name) {
        // Uses the same fallback chain as jailing, so an unknown name returns the default or
        // another jail. Null only comes back when no jails exist.
        Map.Entry<String, JailLocation> jailEntry = resolveJailEntry(name, false);
        return jailEntry != null ? jailEntry.getValue() : null;
    }

    /**
     * Add a jail location
     * 
     * @param name      The jail name
     * @param location  The location
     * @param createdBy The staff member creating the jail
     * @return true if successful
     */
    public boolean addJailLocation(String name, Location location, UUID createdBy) {
        // Names are compared case-insensitively after trimming, so "Spawn" and " spawn " collide.
        String jailKey = normalizeJailKey(name);
        if (jailLocations.containsKey(jailKey)) {
            return false;
        }

        // The display name keeps the caller's casing: " Spawn " is stored under key "spawn" with
        // display name "Spawn". A null or blank name maps to "default" for both.
        String jailDisplayName = (name == null || name.trim().isEmpty()) ? jailKey : name.trim();
        JailLocation jailLocation = new JailLocation(jailDisplayName, location, createdBy);
        // The memory entry is added before storage, and it stays even if the storage add returns
        // false.
        jailLocations.put(jailKey, jailLocation);
        return storage.addJailLocation(jailLocation);
    }

    /**
     * Remove a jail location
     * 
     * @param name The jail name
     * @return true if successful
     */
    public boolean removeJailLocation(String name) {
        // Removal uses the normalized key both in memory and in storage. Existing records naming
        // this jail are not touched and will fall back on their next lookup.
        String jailKey = normalizeJailKey(name);
        JailLocation removed = jailLocations.remove(jailKey);
        if (removed != null) {
            return storage.removeJailLocation(jailKey);
        }
        return false;
    }

    /**
     * Get jail location names
     * 
     * @return Set of jail names
     */
    public Set<String> getJailLocationNames() {
        // The names returned are normalized keys, lowercased, not the display names.
        return new HashSet<>(jailLocations.keySet());
    }

    /**
     * Teleport a player to jail.
     *
     * @param playerId The player's UUID
     * @param jailName The jail name
     * @return true if successful
     */
    public boolean teleportToJail(UUID playerId, String jailName) {
        // Teleports without creating or checking any record, using the fallback jail when the name
        // is unknown.
        Map.Entry<String, JailLocation> jailEntry = resolveJailEntry(jailName, true);
        if (jailEntry == null) {
            return false;
        }
        // Returns false when the player is offline.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            player.teleport(jailEntry.getValue().getLocation());
            return true;
        }
        return false;
    }

    // ==================== Persistence ====================

    /**
     * Save all jail data to storage
     */
    public void saveAll() {
        // Both persistence methods delegate entirely to JailStorage.saveAll.
        storage.saveAll();
    }

    /**
     * Shutdown and save all data
     */
    public void shutdown() {
        // Shutdown only saves; the scheduled cleanup task is not cancelled here.
        saveAll();
    }

    // ==================== Task Handlers ====================

    /**
     * Cleanup expired jail records and auto-release
     */
    public void cleanupExpired() {
        // Expired ids are collected first, so releasePlayer's removals from activeJails happen
        // after iteration instead of during it.
        List<UUID> toRelease = new ArrayList<>();

        // Offline players are included, so sentences run out and are released even while the
        // player is not connected.
        for (Map.Entry<UUID, JailRecord> entry : activeJails.entrySet()) {
            JailRecord record = entry.getValue();
            if (record == null) {
                continue;
            }
            if (record.isExpired()) {
                toRelease.add(entry.getKey());
            }
        }

        // Old-record pruning and the storage save below only run when at least one player was
        // released in this pass.
        if (toRelease.isEmpty()) {
            return;
        }

        // The same fixed id is used for every automatic release.
        UUID systemStaff = new UUID(0, 0);
        for (UUID playerId : toRelease) {
            releasePlayer(playerId, systemStaff, "Sentence completed");
            LogUtil.info("Auto-released " + playerId + " from jail (sentence completed)");
        }

        LogUtil.info("Auto-released " + toRelease.size() + " players from completed jail sentences");
        // Released records older than the configured retention (30 days by default) are pruned,
        // then storage is written once.
        storage.cleanupOldRecords(CoreConfig.getInt("moderation.jail.record_retention_days", 30));
        storage.save();
    }

    // ==================== Utilities ====================

    public static class JailStatistics {
        /**
         * Immutable snapshot of the two map sizes taken at the moment getStatistics was called.
         */
        private final int totalJailLocations;
        private final int activeJails;

        public JailStatistics(int totalJailLocations, int activeJails) {
            this.totalJailLocations = totalJailLocations;
            this.activeJails = activeJails;
        }

        public int getTotalJailLocations() {
            return totalJailLocations;
        }

        public int getActiveJails() {
            return activeJails;
        }
    }

    /**
     * Get jail statistics
     * 
     * @return JailStatistics
     */
    public JailStatistics getStatistics() {
        // Counts the entries held in memory, so records that exist only in storage are not
        // included.
        int totalLocations = jailLocations.size();
        int activeJailCount = activeJails.size();

        return new JailStatistics(totalLocations, activeJailCount);
    }

    /**
     * Runs on every player movement, so players without an active in-memory record leave at the
     * first check.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        JailRecord record = activeJails.get(playerId);
        if (record == null) {
            return;
        }

        // With no jails defined at all, the player is left free to move even while their record is
        // active.
        JailLocation jail = resolveJailForRecord(record, false);
        if (jail == null) {
            return;
        }

        // Check if player is outside jail radius
        Location from = event.getFrom();
        // Bukkit can report a null destination, which cannot be checked, so such events are
        // ignored.
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        // Only check if player actually moved (not just head movement)
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            // Only position changes are checked; pure head rotation keeps the same x, y and z and
            // is let through.
            return;
        }

        // Both cancelling and teleporting back to the previous position are done, so the player
        // stays at their last point inside the radius.
        if (!jail.isWithinRadius(to)) {
            event.setCancelled(true);
            player.teleport(from);
            sendError(player, "moderation.jail.escape_blocked", "<red>You cannot escape the jail area.</red>",
                    Map.of());

            // Increment escape attempts (virtual state)
            Integer attemptsObj = record.getPlayerState("escape_attempts", Integer.class);
            // The counter lives in the record's player state and starts at 0 when absent.
            int attempts = (attemptsObj != null) ? attemptsObj : 0;
            record.setPlayerState("escape_attempts", attempts + 1);

            // The check uses the count before incrementing, so the alert starts on the fourth
            // blocked move: reads 0, 1 and 2 are silent, and read 3 alerts and stores 4.
            if (attempts >= 3) {
                sendError(player, "moderation.jail.escape_alerted",
                        "<red>Multiple escape attempts detected. Staff have been notified.</red>", Map.of());
            }
        }
    }

    /**
     * Handle player quit - log that a jailed player disconnected
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only logs; the record stays in activeJails, so the cleanup timer can still release the
        // player while they are offline.
        UUID playerId = event.getPlayer().getUniqueId();
        JailRecord record = activeJails.get(playerId);
        // A quit by a player without an in-memory record produces no log line.
        if (record != null) {
            // Leave the record active; storage/load will reapply on rejoin
            LogUtil.info("Jailed player " + playerId + " disconnected while jailed");
        }
    }

    /**
     * Handle player join - reapply jail state
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Rejoin handling reads from storage, which covers players jailed while offline and
        // records loaded only on disk.
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Inactive or missing records leave the player untouched.
        JailRecord record = storage.loadJailRecord(playerId);
        if (record != null && record.isActive()) {
            // Check if still active/time remaining
            if (record.isExpired()) {
                // Auto-release logic
                releasePlayer(playerId, new UUID(0, 0), "Sentence expired");
                // releasePlayer acts only on records already in activeJails, so an expired stored
                // record that is not in memory stays unreleased, and the player is not confined
                // either.
                return;
            }

            // Replaces any in-memory record with the stored one, so storage is the source of truth
            // at join time.
            activeJails.put(playerId, record);

            // Teleport to jail if needed
            JailLocation jail = resolveJailForRecord(record, false);
            // The player is only teleported and messaged if they logged in outside the jail
            // radius.
            if (jail != null && !jail.isWithinRadius(player.getLocation())) {
                player.teleport(jail.getLocation());
                sendError(player, "moderation.jail.returned", "<red>You have been returned to jail.</red>", Map.of());
            }

            // The combined status text is sent as raw text through Messages.sendInfo, without
            // messages.yml lookup or placeholder substitution.
            String info = formatJailInfo(record);
            if (info != null && !info.isBlank()) {
                Messages.sendInfo(player, info);
            }
        }
    }

    /**
     * Builds a two-line status string in the same tag style as the message templates. Returns null
     * only for a null record.
     */
    public String formatJailInfo(JailRecord record) {
        if (record == null) {
            return null;
        }
        // A blank or null reason becomes "No reason specified", matching the default used when
        // jailing.
        String reason = (record.getReason() == null || record.getReason().isBlank())
                ? "No reason specified"
                : record.getReason();
        // Permanent sentences show "Permanent"; otherwise the record's remaining-time text is
        // used, or "Unknown" when that text is blank.
        String timePart = record.isPermanent()
                ? "Permanent"
                : safeValue(record.getRemainingTimeString(), "Unknown");
        // For reason "spam" and remaining text "5m", this yields "<gray>You are jailed. Reason:
        // <white>spam</white></gray>" followed by a newline and "<gray>Time remaining:
        // <white>5m</white></gray>".
        return "<gray>You are jailed. Reason: <white>" + reason + "</white></gray>\n"
                + "<gray>Time remaining: <white>" + timePart + "</white></gray>";
    }

    /**
     * Null-safe wrapper returning only the JailLocation. The logFallback flag controls both the
     * fallback warnings and the no-jail warning.
     */
    private JailLocation resolveJailForRecord(JailRecord record, boolean logFallback) {
        if (record == null) {
            return null;
        }
        Map.Entry<String, JailLocation> jailEntry = resolveJailEntry(record.getJailName(), logFallback);
        if (jailEntry == null) {
            if (logFallback) {
                LogUtil.warn("No jail locations available for active record " + record.getRecordId());
            }
            return null;
        }
        return jailEntry.getValue();
    }

    /**
     * Lookup order is: exact normalized key, then "default", then any one remaining jail. The
     * returned key tells callers which jail was actually chosen.
     */
    private Map.Entry<String, JailLocation> resolveJailEntry(String name, boolean logFallback) {
        // A null or blank name normalizes to "default", so it resolves straight to the default
        // jail when one exists.
        String requestedKey = normalizeJailKey(name);
        JailLocation direct = jailLocations.get(requestedKey);
        if (direct != null) {
            return Map.entry(requestedKey, direct);
        }

        // For a request "EastWing" with no "eastwing" entry, the default jail is returned under
        // key "default".
        JailLocation defaultJail = jailLocations.get("default");
        if (defaultJail != null) {
            if (logFallback) {
                LogUtil.warn("Jail '" + name + "' not found; using default jail");
            }
            return Map.entry("default", defaultJail);
        }

        // The last fallback takes the first entry of the concurrent map's iteration, which follows
        // no defined order, so which jail is picked is unspecified.
        if (!jailLocations.isEmpty()) {
            // The live map entry is returned; callers only read its key and value.
            Map.Entry<String, JailLocation> fallbackEntry = jailLocations.entrySet().iterator().next();
            if (logFallback) {
                LogUtil.warn("Jail '" + name + "' not found; using fallback jail '" + fallbackEntry.getKey() + "'");
            }
            return fallbackEntry;
        }
        return null;
    }

    /**
     * Looks up "messages." plus the key, so "moderation.jail.jailed" reads
     * "messages.moderation.jail.jailed".
     */
    private String getMessage(String key, String fallback) {
        if (messagesFile == null) {
            return fallback;
        }
        // A configured but blank value also falls back to the inline template.
        String value = messagesFile.getConfig().getString("messages." + key, fallback);
        return (value == null || value.isBlank()) ? fallback : value;
    }

    /**
     * Replaces each "<name>" token with its value; tags that do not match a placeholder key are
     * left for the message formatter.
     */
    private String applyPlaceholders(String template, Map<String, String> placeholders) {
        String resolved = (template == null) ? "" : template;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String replacement = safeValue(entry.getValue(), "");
            // With jail="spawn", "<red>You have been jailed at <jail>.</red>" becomes "<red>You
            // have been jailed at spawn.</red>". Null or blank values are substituted as empty
            // text.
            resolved = resolved.replace("<" + entry.getKey() + ">", replacement);
        }
        return resolved;
    }

    /**
     * The three send helpers differ only in the Messages styling call; each resolves the template
     * and substitutes placeholders first.
     */
    private void sendError(Player player, String key, String fallback, Map<String, String> placeholders) {
        Messages.sendError(player, applyPlaceholders(getMessage(key, fallback), placeholders));
    }

    private void sendInfo(Player player, String key, String fallback, Map<String, String> placeholders) {
        Messages.sendInfo(player, applyPlaceholders(getMessage(key, fallback), placeholders));
    }

    private void sendSuccess(Player player, String key, String fallback, Map<String, String> placeholders) {
        Messages.sendSuccess(player, applyPlaceholders(getMessage(key, fallback), placeholders));
    }

    /**
     * Treats null, empty and whitespace-only values the same way.
     */
    private static String safeValue(String value, String fallback) {
        return (value == null || value.isBlank()) ? fallback : value;
    }

    /**
     * Every jail-map key goes through this, so stored, requested and config keys all compare the
     * same way.
     */
    private static String normalizeJailKey(String name) {
        if (name == null) {
            return "default";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "default";
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so "  EastWing
        // " always becomes "eastwing".
        return trimmed.toLowerCase(Locale.ROOT);
    }
}
