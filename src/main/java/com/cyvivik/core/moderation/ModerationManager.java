package com.cyvivik.core.moderation;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.events.ModerationEvents;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.jail.JailManager;
import com.cyvivik.core.moderation.server.AuditAction;
import com.cyvivik.core.moderation.server.AuditTrailManager;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Central moderation manager for RunestoneCore system.
 * Handles punishments, reports, staff notes, and player moderation history.
 *
 * Lifecycle methods:
 * - init(plugin)
 * - loadAllModerationData()
 * - saveAllModerationData()
 * - shutdown()
 */
public class ModerationManager {

    /**
     * Set by the constructor and kept for the life of the plugin; null until init runs.
     */
    private static ModerationManager instance;
    private RunestoneCore plugin;

    // Storage and managers
    private final Map<UUID, ModerationData> moderationDataCache;
    private final ModerationStorage storage;
    private final ReportManager reportManager;
    private final StaffChatManager staffChatManager;

    // Cleanup task management (registered with TaskRegistry)
    private ModerationCleanupTask cleanupTask;
    /**
     * -1 means no cleanup task is scheduled; stopCleanupTask relies on this value.
     */
    private int cleanupTaskId;

    public static ModerationManager getInstance() {
        return instance;
    }

    private ModerationManager(RunestoneCore plugin) {
        this.plugin = plugin;
        // The instance is published before loading starts, so code reached from
        // loadAllModerationData can already call getInstance.
        instance = this;
        this.moderationDataCache = new ConcurrentHashMap<>();
        this.storage = new ModerationStorage();
        this.reportManager = new ReportManager(storage);
        this.staffChatManager = new StaffChatManager(plugin);
        this.cleanupTask = null;
        this.cleanupTaskId = -1;
        LogUtil.info("ModerationManager initialized");
    }

    /**
     * Initialize the ModerationManager. Call once during plugin startup.
     * This creates a single static instance, loads data and starts the cleanup task.
     */
    public static ModerationManager init(RunestoneCore plugin) {
        // Only the first call builds the manager, loads data and starts the cleanup task. Later
        // calls return the existing instance, and the plugin they pass is ignored.
        if (instance == null) {
            instance = new ModerationManager(plugin);
            // Load data and start cleanup task
            instance.loadAllModerationData();
            instance.startCleanupTask();
        }
        return instance;
    }

    // ===== Player Moderation Data Management =====

    /**
     * Get or load moderation data for a player
     */
    public ModerationData getModerationData(UUID playerId) {
        // Cache-first lookup. Storage is read only on a cache miss.
        ModerationData data = moderationDataCache.get(playerId);
        if (data == null) {
            data = storage.loadModerationData(playerId);
            if (data == null) {
                // A player with nothing stored gets an empty record. It is cached too, so the next
                // lookup skips storage.
                data = new ModerationData(playerId);
            }
            moderationDataCache.put(playerId, data);
        }
        return data;
    }

    // ===== Punishment Management =====

    /**
     * Issue a punishment to a player.
     * durationMillis may be null for permanent punishments.
     * Returns a PunishmentResult for callers to consume.
     */
    public PunishmentResult issuePunishment(UUID playerId, UUID staffId, PunishmentType type,
                                            String reason, Long durationMillis,
                                            String context) {
        // Check if moderation system is enabled
        if (!CoreConfig.getBoolean("moderation.enabled", true)) {
            return new PunishmentResult("Moderation system is disabled");
        }

        // Check if core punishments are enabled
        if (!CoreConfig.getBoolean("moderation.core_punishments.enabled", true)) {
            return new PunishmentResult("Core punishments are disabled");
        }

        // Verify CorePlayer exists
        CorePlayer corePlayer = PlayerDataManager.get(playerId);
        if (corePlayer == null) {
            return new PunishmentResult("Player data not found");
        }

        // Get moderation data and check for existing active punishments
        ModerationData modData = getModerationData(playerId);
        Punishment existing = modData.getActivePunishment(type);
        // Warnings and kicks may stack. Every other type is refused while one of the same type is
        // still active.
        if (existing != null && !type.equals(PunishmentType.WARNING) && !type.equals(PunishmentType.KICK)) {
            return new PunishmentResult("Player already has active " + type.getDisplayName());
        }

        // Determine duration: use provided duration, otherwise apply config default for temp types
        Long effectiveDuration = resolveDuration(type, durationMillis);

        // Create punishment record
        Punishment punishment = new Punishment(playerId, staffId, type, reason, effectiveDuration, context);

        // Allow listeners to cancel before persisting
        ModerationEvents.PlayerPunishEvent event =
                new ModerationEvents.PlayerPunishEvent(playerId, staffId, punishment);
        // Listeners run before anything is recorded. A cancelled punishment leaves no trace in
        // data, audit or storage.
        Bukkit.getPluginManager().callEvent(event);

        if (event.isCancelled()) {
            LogUtil.info("Punishment cancelled by event for " + playerId);
            return new PunishmentResult("Punishment was cancelled");
        }

        // Add to moderation data
        modData.addPunishment(punishment);

        // Log to audit trail (map to AuditAction where appropriate)
        AuditAction auditAction = mapToAuditAction(type);
        if (auditAction != null) {
            AuditTrailManager.getInstance().logPlayerAction(
                    playerId, staffId, auditAction, reason,
                    effectiveDuration != null ? effectiveDuration : "Permanent"
            );
        }

        // Save changes
        storage.savePunishment(punishment);
        storage.saveModerationData(modData);

        // Apply punishment effects
        applyPunishmentEffects(punishment);

        // Fire issued event
        Bukkit.getPluginManager().callEvent(
                new ModerationEvents.PlayerPunishedEvent(playerId, staffId, punishment));

        // Check for warning overflow (config-driven)
        if (type == PunishmentType.WARNING) {
            // Runs after the new warning is added, so the count includes it. With max 3, the third
            // warning triggers the overflow.
            checkWarningOverflow(playerId, modData);
        }

        // Optionally broadcast the punishment if configured
        broadcastPunishmentIfConfigured(punishment);

        LogUtil.info("Punishment issued: " + type + " to " + playerId + " by " + staffId);
        return new PunishmentResult(punishment);
    }

    /**
     * Pardon a player from a punishment
     */
    public boolean pardonPlayer(UUID playerId, PunishmentType type, UUID staffId, String reason) {
        ModerationData modData = getModerationData(playerId);
        Punishment active = modData.getActivePunishment(type);
        if (active == null) {
            return false;
        }

        // Deactivate punishment
        removePunishmentEffects(active);
        active.setActive(false);

        // Log to audit trail using the same action as the punishment type
        AuditAction auditAction = mapToAuditAction(type);
        if (auditAction != null) {
            AuditTrailManager.getInstance().logPlayerAction(
                    playerId, staffId, auditAction,
                    "Pardon: " + reason, "Pardoned"
            );
        }

        // Save changes
        storage.savePunishment(active);
        storage.saveModerationData(modData);

        // Fire pardon event
        Bukkit.getPluginManager().callEvent(
                new ModerationEvents.PlayerPardonEvent(playerId, staffId, active, reason));

        LogUtil.info("Pardoned " + playerId + " from " + type + " by " + staffId);
        return true;
    }

    /**
     * Get a complete player moderation history
     */
    public PlayerHistory getFullPlayerHistory(UUID playerId) {
        ModerationData modData = getModerationData(playerId);
        PlayerHistory history = new PlayerHistory(playerId);

        // Copy all punishments into the history
        for (Punishment p : modData.getAllPunishments()) {
            history.addPunishment(p);
        }

        // Copy all notes into the history
        for (StaffNote n : modData.getNotes()) {
            history.addNote(n);
        }

        return history;
    }

    /**
     * Get a player's punishments, newest first.
     */
    public List<Punishment> getPlayerHistory(UUID playerId) {
        ModerationData modData = getModerationData(playerId);
        List<Punishment> history = modData.getAllPunishments();
        // Sorts the list that getAllPunishments returned, in place, newest issued time first.
        history.sort((a, b) -> Long.compare(b.getIssuedTime(), a.getIssuedTime()));
        return history;
    }

    // ===== Staff Note Management =====

    /**
     * Add a staff note to a player's record
     */
    public boolean addStaffNote(UUID playerId, String note, UUID staffId) {
        ModerationData modData = getModerationData(playerId);
        StaffNote staffNote = new StaffNote(playerId, staffId, note);
        modData.addNote(staffNote);
        // The note is saved on its own and inside the player record, matching how punishments are
        // stored.
        storage.saveStaffNote(staffNote);
        storage.saveModerationData(modData);

        // Notes have no audit action of their own, so they are logged as a command execution, with
        // the note text in the reason.
        AuditTrailManager.getInstance().logPlayerAction(
                playerId, staffId, AuditAction.COMMAND_EXECUTE,
                "Added staff note: " + note, null
        );

        LogUtil.info("Staff note added for " + playerId + " by " + staffId);
        return true;
    }

    // ===== Report Management =====

    /**
     * File a report about a player
     */
    public Report fileReport(UUID reporterId, UUID reportedId, String reason, String evidence) {
        return reportManager.fileReport(reporterId, reportedId, reason, evidence);
    }

    /**
     * Get all active reports
     */
    public List<Report> getActiveReports() {
        return reportManager.getActiveReports();
    }

    /**
     * Get report manager for direct access
     */
    public ReportManager getReportManager() {
        return reportManager;
    }

    /**
     * Get staff chat manager
     */
    public StaffChatManager getStaffChatManager() {
        return staffChatManager;
    }

    // ===== Data Management =====

    /**
     * Save moderation data for a specific player
     */
    public void saveModerationData(UUID playerId) {
        // Only cached players are saved. An uncached player is silently skipped rather than
        // loaded.
        ModerationData data = moderationDataCache.get(playerId);
        if (data != null) {
            storage.saveModerationData(data);
        }
    }

    /**
     * Get all cached moderation data
     */
    public Collection<ModerationData> getAllModerationData() {
        // Returns a snapshot copy, so callers cannot change the cache through it.
        return new ArrayList<>(moderationDataCache.values());
    }

    /**
     * Return whether the player currently has an active mute/tempmute.
     */
    public boolean isMuted(UUID playerId) {
        ModerationData data = getModerationData(playerId);
        return data != null && data.isMuted();
    }

    /**
     * Return active mute punishment (or null).
     */
    public Punishment getActiveMute(UUID playerId) {
        ModerationData data = getModerationData(playerId);
        if (data == null) {
            return null;
        }
        return data.getActivePunishments().stream()
                .filter(p -> p != null && (p.getType() == PunishmentType.MUTE || p.getType() == PunishmentType.TEMP_MUTE) && p.isActive())
                .findFirst()
                .orElse(null);
    }

    /**
     * Helper to provide remaining mute time as a human-friendly string, or null if permanent/none.
     */
    public String getMuteRemainingString(UUID playerId) {
        Punishment mute = getActiveMute(playerId);
        if (mute == null) {
            return null;
        }
        // A permanent mute returns null, the same as having no mute; callers tell the two apart
        // with isMuted.
        if (mute.isPermanent()) {
            return null;
        }
        return mute.getRemainingTimeString();
    }

    /**
     * Unmute a player (removes active mute/temp_mute) and returns true if anything was removed.
     */
    public boolean unmute(UUID playerId, UUID staffId, String reason) {
        // Try MUTE then TEMP_MUTE
        if (pardonPlayer(playerId, PunishmentType.MUTE, staffId, reason)) {
            return true;
        }
        return pardonPlayer(playerId, PunishmentType.TEMP_MUTE, staffId, reason);
    }

    /**
     * Load all moderation data (warmup)
     */
    public void loadAllModerationData() {
        LogUtil.info("Loading moderation data...");
        // Clearing first makes this a full reload: cached entries that storage does not return are
        // dropped.
        moderationDataCache.clear();
        moderationDataCache.putAll(storage.loadAllModerationData());

        // Load for known players if not already in cache
        for (CorePlayer corePlayer : PlayerDataManager.getAllPlayers().values()) {
            // Fills in known players that the bulk load missed, without replacing entries it
            // already loaded.
            moderationDataCache.computeIfAbsent(corePlayer.getUniqueId(), storage::loadModerationData);
        }

        // Ensure no null entries
        moderationDataCache.entrySet().removeIf(entry -> entry.getValue() == null);

        reportManager.loadReports();
        LogUtil.info("Moderation data loaded successfully (" + moderationDataCache.size() + " players)");
    }

    /**
     * Save all moderation data to storage
     */
    public void saveAllModerationData() {
        LogUtil.info("Saving moderation data...");
        for (ModerationData data : moderationDataCache.values()) {
            storage.saveModerationData(data);
        }
        reportManager.saveReports();
        LogUtil.info("Moderation data saved successfully");
    }

    /**
     * Clean up expired punishments
     */
    public void cleanupExpiredPunishments() {
        int cleaned = 0;
        for (ModerationData data : moderationDataCache.values()) {
            // The active count is compared before and after the cleanup, so only records that
            // actually changed are written back.
            int before = data.getActivePunishmentCount();
            data.cleanupExpiredPunishments();
            int after = data.getActivePunishmentCount();
            if (before != after) {
                storage.saveModerationData(data);
                // Adds the number of punishments that expired in this record to the total reported
                // below.
                cleaned += (before - after);
            }
        }

        if (cleaned > 0) {
            LogUtil.info("Cleaned up " + cleaned + " expired punishments");
        }
    }

    // ===== Private Helper Methods =====

    /**
     * Apply per-punishment effects to a player/state.
     * Jailing is delegated to JailManager.
     */
    private void applyPunishmentEffects(Punishment punishment) {
        UUID playerId = punishment.getPlayerId();
        // Bukkit.getPlayer returns null when the player is offline, so the online-only effects
        // below are skipped then.
        Player player = Bukkit.getPlayer(playerId);

        switch (punishment.getType()) {
            case KICK:
                if (player != null) {
                    // The kick is handed to the scheduler so it runs on the main server thread in
                    // a later tick, not inside this call.
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.kick(LegacyComponentSerializer.legacySection().deserialize(formatKickMessage(punishment))));
                }
                break;

            case BAN:
            case TEMP_BAN:
                if (player != null) {
                    // Kick affected players immediately
                    Bukkit.getScheduler().runTask(plugin,
                            () -> player.kick(LegacyComponentSerializer.legacySection().deserialize(formatBanMessage(punishment))));
                }
                break;

            case FREEZE:
                // Freezing does not depend on the player being online; it goes to
                // PlayerStateManager either way.
                PlayerStateManager.getInstance().freezePlayer(playerId, punishment.getReason());
                break;

            case JAIL:
                // Delegate to JailManager
                String jailName = punishment.getContext();
                if (jailName == null || jailName.isEmpty()) {
                    // A punishment with no or empty context sends the player to the jail named
                    // "default".
                    jailName = "default";
                }
                JailManager.getInstance().jailPlayer(
                        playerId,
                        jailName,
                        punishment.getStaffId(),
                        punishment.getReason(),
                        punishment.getDuration()
                );
                break;

            case MUTE:
            case TEMP_MUTE:
                // Notify the player if online
                if (player != null) {
                    player.sendMessage(formatMuteMessage(punishment));
                }
                break;

            case WARNING:
                // Send warning message (if player online)
                if (player != null) {
                    player.sendMessage(formatWarningMessage(punishment));
                }
                break;
        }
    }

    /**
     * Remove effects of a punishment (called on pardon)
     */
    private void removePunishmentEffects(Punishment punishment) {
        UUID playerId = punishment.getPlayerId();

        switch (punishment.getType()) {
            case FREEZE:
                PlayerStateManager.getInstance().unfreezePlayer(playerId);
                break;

            case JAIL:
                // Delegate to JailManager to release. Provide a reason and staff id.
                JailManager.getInstance().releasePlayer(playerId, punishment.getStaffId(), "Punishment Expiry/Pardon");
                break;

            case MUTE:
            case TEMP_MUTE:
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    player.sendMessage("\u00a7aYour mute has been lifted.");
                }
                break;
        }
    }

    /**
     * Check if a player should receive an automatic punishment from warnings
     */
    private void checkWarningOverflow(UUID playerId, ModerationData modData) {
        int warningCount = modData.getWarningCount();
        int maxWarnings = CoreConfig.getInt("moderation.warnings.max_warnings", 3);

        if (warningCount >= maxWarnings) {
            String overflowType = CoreConfig.getString("moderation.warnings.overflow_punishment", "TEMP_BAN");
            // The default "1d" parses to 86,400,000 ms.
            Long overflowDuration = parseDuration(CoreConfig.getString("moderation.warnings.overflow_duration", "1d"));

            PunishmentType type;
            try {
                // Makes the config value forgiving: "temp-ban" or "Temp_Ban" both resolve to
                // TEMP_BAN.
                type = PunishmentType.valueOf(overflowType.toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException ex) {
                LogUtil.warn("Invalid warning overflow punishment configured: " + overflowType + " (defaulting to TEMP_BAN)");
                type = PunishmentType.TEMP_BAN;
            }

            LogUtil.info("Warning overflow for " + playerId + " - applying " + type);

            // Apply overflow punishment (reason uses the count value)
            issuePunishment(playerId, new UUID(0, 0), type,
                    "Too many warnings (" + warningCount + ")", overflowDuration, null);
        }
    }

    /**
     * Resolve a duration (ms). If durationMillis is provided it will be used.
     * If durationMillis is null, try to fetch a configured default when the
     * punishment type is temporary.
     */
    private Long resolveDuration(PunishmentType type, Long durationMillis) {
        if (durationMillis != null) {
            // 0 or negative means permanent
            return durationMillis > 0 ? durationMillis : null;
        }
        if (type == null) {
            return null;
        }

        String configured = null;
        if (type == PunishmentType.TEMP_BAN) {
            configured = CoreConfig.getString("moderation.punishments.default_temp_ban_duration", null);
        } else if (type == PunishmentType.TEMP_MUTE) {
            configured = CoreConfig.getString("moderation.punishments.default_temp_mute_duration", null);
        } else if (type == PunishmentType.JAIL) {
            configured = CoreConfig.getString("moderation.punishments.default_jail_duration", null);
        }

        // Types other than TEMP_BAN, TEMP_MUTE and JAIL have no config key here, so configured
        // stays null and the result is null (permanent).
        return parseDuration(configured);
    }

    /**
     * Parse duration strings into milliseconds.
     * Supports tokens like: 30s, 15m, 4h, 7d. Returns null if invalid.
     */
    public Long parseDuration(String duration) {
        if (duration == null || duration.isBlank()) {
            return null;
        }

        try {
            // The unit is matched without regard to case, so "4H" is read as 4 hours.
            duration = duration.toLowerCase();
            if (duration.endsWith("d")) {
                long days = Long.parseLong(duration.substring(0, duration.length() - 1));
                // Example: "7d" is 7 × 86,400,000 = 604,800,000 ms. A negative number such as
                // "-1d" parses and stays negative.
                return days * 24L * 60L * 60L * 1000L;
            } else if (duration.endsWith("h")) {
                long hours = Long.parseLong(duration.substring(0, duration.length() - 1));
                return hours * 60L * 60L * 1000L;
            } else if (duration.endsWith("m")) {
                long minutes = Long.parseLong(duration.substring(0, duration.length() - 1));
                return minutes * 60L * 1000L;
            } else if (duration.endsWith("s")) {
                long seconds = Long.parseLong(duration.substring(0, duration.length() - 1));
                return seconds * 1000L;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        // A string with no recognised unit suffix, such as "30", gives null rather than a value in
        // some default unit.
        return null;
    }

    // Simple message formatters that obey config templates where available

    private String formatKickMessage(Punishment punishment) {
        String template = CoreConfig.getString("moderation.messages.kick",
                "&cYou have been kicked!\n&7Reason: &f%reason%\n&7Staff: &f%staff%");
        // A null staff id, or a player name that cannot be resolved, is shown as "Console".
        String staffName = punishment.getStaffId() != null ? Bukkit.getOfflinePlayer(punishment.getStaffId()).getName() : "Console";
        if (staffName == null || staffName.isBlank()) {
            staffName = "Console";
        }
        return template
                .replace("%reason%", punishment.getReason())
                .replace("%staff%", staffName);
    }

    private String formatBanMessage(Punishment punishment) {
        // Permanent and temporary bans use different config keys and default templates. Only the
        // temporary one fills in %time%.
        String template = CoreConfig.getString(
                punishment.isPermanent() ? "moderation.messages.ban" : "moderation.messages.temp_ban",
                punishment.isPermanent()
                        ? "&cYou have been banned!\n&7Reason: &f%reason%\n&7Staff: &f%staff%\n&7Permanent ban."
                        : "&cYou have been temporarily banned!\n&7Reason: &f%reason%\n&7Staff: &f%staff%\n&7Time remaining: &f%time%"
        );
        String staffName = punishment.getStaffId() != null ? Bukkit.getOfflinePlayer(punishment.getStaffId()).getName() : "Console";
        if (staffName == null || staffName.isBlank()) {
            staffName = "Console";
        }

        return template
                .replace("%reason%", punishment.getReason())
                .replace("%staff%", staffName)
                .replace("%time%", punishment.getRemainingTimeString());
    }

    private String formatMuteMessage(Punishment punishment) {
        String template = CoreConfig.getString(
                punishment.isPermanent() ? "moderation.messages.mute" : "moderation.messages.temp_mute",
                punishment.isPermanent()
                        ? "&cYou have been muted!\n&7Reason: &f%reason%\n&7Staff: &f%staff%\n&7Permanent mute."
                        : "&cYou have been temporarily muted!\n&7Reason: &f%reason%\n&7Staff: &f%staff%\n&7Time remaining: &f%time%"
        );
        String staffName = punishment.getStaffId() != null ? Bukkit.getOfflinePlayer(punishment.getStaffId()).getName() : "Console";
        if (staffName == null || staffName.isBlank()) {
            staffName = "Console";
        }
        return template
                .replace("%reason%", punishment.getReason())
                .replace("%staff%", staffName)
                .replace("%time%", punishment.getRemainingTimeString());
    }

    private String formatWarningMessage(Punishment punishment) {
        String template = CoreConfig.getString("moderation.messages.warn",
                "&eYou have received a warning!\n&7Reason: &f%reason%\n&7Staff: &f%staff%");
        String staffName = punishment.getStaffId() != null ? Bukkit.getOfflinePlayer(punishment.getStaffId()).getName() : "Console";
        if (staffName == null || staffName.isBlank()) {
            staffName = "Console";
        }
        return template
                .replace("%reason%", punishment.getReason())
                .replace("%staff%", staffName);
    }

    /**
     * Map PunishmentType to AuditAction where a mapping exists.
     * Returns null for types where an audit action is not applicable.
     */
    private AuditAction mapToAuditAction(PunishmentType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case KICK:
                return AuditAction.PLAYER_KICK;
            case BAN:
            case TEMP_BAN:
                return AuditAction.PLAYER_BAN;
            case FREEZE:
                return AuditAction.PLAYER_FREEZE;
            case JAIL:
                return AuditAction.PLAYER_JAIL;
            case MUTE:
            case TEMP_MUTE:
                return AuditAction.PLAYER_MUTE;
            case WARNING:
                return AuditAction.PLAYER_WARN;
            default:
                return null;
        }
    }

    /**
     * Broadcast the punishment to the server if enabled in config.
     * Template placeholders: %player%, %type%, %reason%, %staff%
     */
    private void broadcastPunishmentIfConfigured(Punishment punishment) {
        if (!CoreConfig.getBoolean("moderation.punishments.broadcast.enabled", false)) {
            return;
        }

        // If the target's name cannot be resolved, the broadcast shows the UUID string instead.
        String targetName = Bukkit.getOfflinePlayer(punishment.getPlayerId()).getName();
        if (targetName == null || targetName.isBlank()) {
            targetName = punishment.getPlayerId().toString();
        }
        String staffName = punishment.getStaffId() != null ? Bukkit.getOfflinePlayer(punishment.getStaffId()).getName() : "Console";
        if (staffName == null || staffName.isBlank()) {
            staffName = "Console";
        }

        String template = CoreConfig.getString("moderation.punishments.broadcast.template",
                "&c[Moderation] &f%player% received %type% &7(%reason%)");
        String message = template
                .replace("%player%", targetName)
                .replace("%type%", punishment.getType().getDisplayName())
                .replace("%reason%", punishment.getReason())
                .replace("%staff%", staffName);

        // Config templates use & or § codes. The legacy section serializer turns § codes into
        // formatting.
        Bukkit.getServer().broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    // ===== Lifecycle / cleanup task =====

    /**
     * Shutdown the moderation manager gracefully (stop scheduled tasks and persist cache).
     */
    public void shutdown() {
        try {
            LogUtil.info("Shutting down ModerationManager...");
            // The cleanup task is stopped first, so no scheduled pass runs while the cache is
            // being saved and then cleared.
            stopCleanupTask();
            saveAllModerationData();

            // Ask JailManager to shut down if present.
            if (com.cyvivik.core.moderation.jail.JailManager.getInstance() != null) {
                com.cyvivik.core.moderation.jail.JailManager.getInstance().shutdown();
            }

            // The cache is cleared only after the save, so nothing held in memory is dropped
            // before it is written.
            moderationDataCache.clear();
            LogUtil.info("ModerationManager shutdown complete");
        } catch (Exception e) {
            LogUtil.error("Error during ModerationManager shutdown: " + e.getMessage(), e);
        }
    }

    private void startCleanupTask() {
        if (!CoreConfig.getBoolean("moderation.cleanup.enabled", true)) {
            LogUtil.info("Moderation cleanup task is disabled in configuration");
            return;
        }

        // The period is at least one minute, whatever the config says.
        int periodMinutes = Math.max(1, CoreConfig.getInt("moderation.cleanup.period_minutes", 30));
        // The scheduler counts 20 ticks per second. Example: 30 minutes is 30 × 60 × 20 = 36,000
        // ticks, used as both the first delay and the repeat interval.
        long periodTicks = (long) periodMinutes * 60L * 20L;

        cleanupTask = new ModerationCleanupTask(this);
        cleanupTaskId = TaskRegistry.getInstance().runTaskTimer(cleanupTask, periodTicks, periodTicks);
        // The registry returns -1 when scheduling fails. The task reference is then dropped so
        // stopCleanupTask has nothing to cancel.
        if (cleanupTaskId == -1) {
            cleanupTask = null;
            LogUtil.warn("Failed to schedule ModerationCleanupTask");
            return;
        }

        LogUtil.info("Moderation cleanup task scheduled every " + periodMinutes + " minute(s), taskId=" + cleanupTaskId);
    }

    private void stopCleanupTask() {
        // The task is cancelled both through the registry and directly below, and each field is
        // reset so a second call does nothing.
        if (cleanupTaskId != -1) {
            TaskRegistry.getInstance().cancel(cleanupTaskId);
            cleanupTaskId = -1;
        }

        if (cleanupTask != null) {
            try {
                // An IllegalStateException from cancel is ignored here, so stopping never fails
                // because of the task's own state.
                cleanupTask.cancel();
            } catch (IllegalStateException ignored) {
            }
            cleanupTask = null;
        }
    }

}
