/*
 * Stores each player's moderation data as YAML files under a moderation folder, along with shared
 * lists of reports and jail records. This data covers punishments, staff notes and simple
 * player-state values. Player files live at players/<uuid>.yml, and a file found only at the older
 * flat location is read and then rewritten into players/. Player reads go through a concurrent
 * cache of copies, so loadModerationData never hands out the cached object itself. The single-item
 * savers (savePunishment, saveStaffNote, saveReport, saveJailRecord) each read the current state,
 * change one entry and rewrite the whole file. Every write ends in saveYamlConfiguration, which
 * writes a temp file and moves it over the target.
 */
package com.cyvivik.core.moderation;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.jail.JailRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * ModerationStorage - Handles persistence for moderation data using YAML files.
 *
 * Manages storage of punishments, staff notes, and related moderation data
 * in YAML configuration files.
 */
public class ModerationStorage {

    /**
     * Root moderation folder, which holds reports.yml, jail_records.yml and any player files still
     * in the older flat <uuid>.yml layout.
     */
    private final File dataFolder;
    /**
     * Current home of player files, with one <uuid>.yml per player.
     */
    private final File playersFolder;
    /**
     * Values are copies made on load and on save. A caller's later edits to a returned object
     * therefore reach the cache only when that object is saved again.
     */
    private final Map<UUID, ModerationData> moderationDataCache;
    /**
     * Set true only after loadAllModerationData has scanned both folders, and reset by clearCache.
     * getAllBans and getAllMuteDurations rescan while it is false or while the cache is empty.
     */
    private boolean fullyLoaded = false;

    /**
     * Creates new moderation storage.
     */
    public ModerationStorage() {
        // When the config gives no folder, this falls back to a path relative to the working
        // directory.
        File configuredFolder = CoreConfig.getDataFolder();
        File baseFolder = configuredFolder != null ? configuredFolder : new File("plugins/RunestoneCore");
        this.dataFolder = new File(baseFolder, "moderation");
        this.playersFolder = new File(dataFolder, "players");
        this.moderationDataCache = new ConcurrentHashMap<UUID, ModerationData>();

        // A failure to create either folder is only logged. saveModerationData and
        // saveYamlConfiguration call mkdirs again before each write.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            LogUtil.warn("Could not create moderation data folder: " + dataFolder.getPath());
        }
        if (!playersFolder.exists() && !playersFolder.mkdirs()) {
            LogUtil.warn("Could not create moderation players folder: " + playersFolder.getPath());
        }

        LogUtil.info("ModerationStorage initialized with data folder: " + dataFolder.getPath());
    }

    /**
     * Loads moderation data for a player.
     *
     * @param playerId The UUID of the player
     * @return ModerationData instance or null if not found
     */
    public ModerationData loadModerationData(UUID playerId) {
        if (playerId == null) {
            return null;
        }

        // A cache hit returns a copy, so the caller can change it without altering the cached
        // state.
        ModerationData cached = moderationDataCache.get(playerId);
        if (cached != null) {
            return cached.copy();
        }

        File playerFile = getPlayerDataFile(playerId);
        File legacyFile = getLegacyPlayerDataFile(playerId);
        // The players/ file wins when both files exist. The flat legacy file is read only when the
        // new one is missing.
        File sourceFile = playerFile.exists() ? playerFile : legacyFile;
        if (!sourceFile.exists()) {
            return null;
        }

        try {
            // Uses load rather than loadConfiguration, so a parse or IO error throws into the
            // outer catch and the method returns null. saveModerationData relies on that null to
            // tell an unreadable file from a missing one.
            YamlConfiguration config = new YamlConfiguration();
            config.load(sourceFile);
            ModerationData moderationData = new ModerationData(playerId);
            // Both key spellings are accepted. Example: if lastUpdated is absent and last_updated
            // is "1700", the result is 1700. If lastUpdated is 0 or less and last_updated is
            // absent, the current time is used.
            long lastUpdated = safeLong(config.get("lastUpdated"), 0L);
            if (lastUpdated <= 0L) {
                lastUpdated = safeLong(config.get("last_updated"), System.currentTimeMillis());
            }
            moderationData.setLastUpdated(lastUpdated);

            ConfigurationSection punishmentsSection = config.getConfigurationSection("punishments");
            if (punishmentsSection != null) {
                // Each punishment is stored under its id as the section key. A bad entry is logged
                // and skipped, so the rest of the player's history still loads.
                for (String key : punishmentsSection.getKeys(false)) {
                    try {
                        ConfigurationSection punishmentSection = punishmentsSection.getConfigurationSection(key);
                        if (punishmentSection == null) {
                            LogUtil.warn("Skipping invalid punishment entry '" + key + "' for player " + playerId);
                            continue;
                        }
                        // The section key overrides any id field inside the entry, and both
                        // spellings are set so fromMap finds whichever one it reads. The target
                        // player is filled in from the file only when the entry lacks it.
                        Map<String, Object> punishmentMap = sectionToDeepMap(punishmentSection);
                        punishmentMap.put("punishmentId", key);
                        punishmentMap.put("punishment_id", key);
                        punishmentMap.putIfAbsent("targetUuid", playerId.toString());
                        punishmentMap.putIfAbsent("player_id", playerId.toString());
                        Punishment punishment = Punishment.fromMap(punishmentMap);
                        if (punishment != null) {
                            moderationData.addPunishment(punishment);
                        } else {
                            LogUtil.warn("Skipping corrupt punishment '" + key + "' for player " + playerId);
                        }
                    } catch (Exception e) {
                        LogUtil.warn("Skipping corrupt punishment entry '" + key + "' for player " + playerId + ": " + e.getMessage());
                    }
                }
            }

            ConfigurationSection notesSection = config.getConfigurationSection("staff_notes");
            if (notesSection != null) {
                for (String key : notesSection.getKeys(false)) {
                    try {
                        ConfigurationSection noteSection = notesSection.getConfigurationSection(key);
                        if (noteSection == null) {
                            LogUtil.warn("Skipping invalid staff note entry '" + key + "' for player " + playerId);
                            continue;
                        }
                        // Applies the same id and target handling as for punishments, using the
                        // note key names.
                        Map<String, Object> noteMap = sectionToDeepMap(noteSection);
                        noteMap.put("noteId", key);
                        noteMap.put("note_id", key);
                        noteMap.putIfAbsent("targetUuid", playerId.toString());
                        noteMap.putIfAbsent("player_id", playerId.toString());
                        StaffNote note = StaffNote.fromMap(noteMap);
                        if (note != null) {
                            moderationData.addNote(note);
                        } else {
                            LogUtil.warn("Skipping corrupt staff note '" + key + "' for player " + playerId);
                        }
                    } catch (Exception e) {
                        LogUtil.warn("Skipping corrupt staff note entry '" + key + "' for player " + playerId + ": " + e.getMessage());
                    }
                }
            }

            ConfigurationSection playerStateSection = config.getConfigurationSection("player_state");
            if (playerStateSection != null) {
                for (String key : playerStateSection.getKeys(false)) {
                    try {
                        Object value = playerStateSection.get(key);
                        // Only scalar values are kept. A nested section or list under player_state
                        // is dropped without a warning, matching the filter used on save.
                        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                            moderationData.setPlayerState(key, value);
                        }
                    } catch (Exception e) {
                        LogUtil.warn("Skipping corrupt player_state entry '" + key + "' for player " + playerId + ": " + e.getMessage());
                    }
                }
            }

            // The cache entry is stored before the migration save below. Because of this, the
            // guard in saveModerationData sees the key and does not call back into this method.
            moderationDataCache.put(playerId, moderationData.copy());
            // The result of this write does not affect what is returned. The legacy file is left
            // in place, so if the write fails, the next uncached load reads the flat file and
            // tries again.
            if (!playerFile.exists() && sourceFile.equals(legacyFile)) {
                // Opportunistic migration from flat layout to players/ subfolder layout.
                saveModerationData(moderationData);
            }
            // Returns the freshly built instance, while the cache keeps its own copy.
            return moderationData;

        } catch (Exception e) {
            LogUtil.error("Error loading moderation data for " + playerId + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Saves moderation data for a player.
     *
     * @param data The moderation data to save
     * @return true if successful
     */
    public boolean saveModerationData(ModerationData data) {
        // The player id is required because it chooses the target file.
        if (data == null || data.getPlayerId() == null) {
            return false;
        }

        try {
            // The guard below only runs for players not yet cached. It loads the existing file
            // first, which also caches it. A null result while a file exists means the file could
            // not be parsed, and the method returns false.
            File playerFile = getPlayerDataFile(data.getPlayerId());
            // An existing file that cannot be read is not overwritten, so its history is kept.
            if (!moderationDataCache.containsKey(data.getPlayerId())
                    && (playerFile.exists() || getLegacyPlayerDataFile(data.getPlayerId()).exists())
                    && loadModerationData(data.getPlayerId()) == null) {
                LogUtil.warn("Not saving moderation data: existing data for " + data.getPlayerId() + " could not be read");
                return false;
            }
            // The cache is updated before the file is written. If the write below fails, later
            // loads still return this new state from the cache.
            moderationDataCache.put(data.getPlayerId(), data.copy());

            File parent = playerFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                LogUtil.warn("Could not create moderation directory: " + parent.getPath());
            }

            YamlConfiguration config = new YamlConfiguration();
            // Every id and timestamp is written under both key spellings, matching the load path,
            // which accepts either.
            config.set("player_id", data.getPlayerId().toString());
            config.set("playerId", data.getPlayerId().toString());
            // A timestamp of zero or less is replaced with the current time when written.
            long persistedLastUpdated = data.getLastUpdated() > 0L
                ? data.getLastUpdated()
                : System.currentTimeMillis();
            config.set("last_updated", persistedLastUpdated);
            config.set("lastUpdated", persistedLastUpdated);

            ConfigurationSection punishmentsSection = config.createSection("punishments");
            // Entries with no id are skipped because the id becomes the section key. An entry
            // whose toMap throws is logged and left out, and the others are still written.
            for (Punishment p : data.getAllPunishments()) {
                if (p == null || p.getPunishmentId() == null) {
                    continue;
                }
                try {
                    ConfigurationSection pSection = punishmentsSection.createSection(p.getPunishmentId().toString());
                    for (Map.Entry<String, Object> entry : p.toMap().entrySet()) {
                        pSection.set(entry.getKey(), entry.getValue());
                    }
                } catch (Exception e) {
                    LogUtil.warn("Skipping punishment during save for player " + data.getPlayerId() + ": " + e.getMessage());
                }
            }

            ConfigurationSection notesSection = config.createSection("staff_notes");
            // Notes follow the same rules as punishments: an id is required, and a failing entry
            // is skipped on its own.
            for (StaffNote n : data.getNotes()) {
                if (n == null || n.getNoteId() == null) {
                    continue;
                }
                try {
                    ConfigurationSection nSection = notesSection.createSection(n.getNoteId().toString());
                    for (Map.Entry<String, Object> entry : n.toMap().entrySet()) {
                        nSection.set(entry.getKey(), entry.getValue());
                    }
                } catch (Exception e) {
                    LogUtil.warn("Skipping staff note during save for player " + data.getPlayerId() + ": " + e.getMessage());
                }
            }

            // Applies the same scalar-only filter as the load path, so other value types are not
            // persisted.
            ConfigurationSection playerStateSection = config.createSection("player_state");
            for (Map.Entry<String, Object> entry : data.getAllPlayerState().entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    playerStateSection.set(entry.getKey(), value);
                }
            }

            // Returns false when the temp file cannot be written or moved. In that case the target
            // file keeps its earlier contents unless the move itself partly ran.
            if (!saveYamlConfiguration(config, playerFile, "player moderation data")) {
                return false;
            }

            LogUtil.debug("Saved moderation data for player: " + data.getPlayerId());
            return true;

        } catch (Exception e) {
            LogUtil.error("Error saving moderation data for " + data.getPlayerId() + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Saves a punishment record.
     *
     * @param punishment The punishment to save
     * @return true if successful
     */
    public boolean savePunishment(Punishment punishment) {
        // Without a player id there is no file to add the punishment to.
        if (punishment == null || punishment.getPlayerId() == null) {
            return false;
        }

        try {
            // Load existing player data
            ModerationData playerData = loadModerationData(punishment.getPlayerId());
            // Null means either no file exists or the file could not be read. In the second case,
            // the fresh data built here is refused by the guard in saveModerationData, and false
            // is returned.
            if (playerData == null) {
                playerData = new ModerationData(punishment.getPlayerId());
            }

            // Add punishment and save
            playerData.addPunishment(punishment);
            return saveModerationData(playerData);

        } catch (Exception e) {
            LogUtil.error("Error saving punishment: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Saves a staff note.
     *
     * @param staffNote The staff note to save
     * @return true if successful
     */
    public boolean saveStaffNote(StaffNote staffNote) {
        if (staffNote == null || staffNote.getPlayerId() == null) {
            return false;
        }

        try {
            // Load existing player data
            ModerationData playerData = loadModerationData(staffNote.getPlayerId());
            // A null result has the same two meanings as in savePunishment, with the same outcome
            // for an unreadable file.
            if (playerData == null) {
                playerData = new ModerationData(staffNote.getPlayerId());
            }

            // Add note and save
            playerData.addNote(staffNote);
            return saveModerationData(playerData);

        } catch (Exception e) {
            LogUtil.error("Error saving staff note: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Gets all punishments for a player.
     *
     * @param playerId The UUID of the player
     * @return List of punishments
     */
    public List<Punishment> getPunishments(UUID playerId) {
        // A null or unknown player gives a new empty list rather than null.
        ModerationData playerData = loadModerationData(playerId);
        return playerData != null ? playerData.getAllPunishments() : new ArrayList<Punishment>();
    }

    /**
     * Gets an active punishment for a player.
     *
     * @param playerId The UUID of the player
     * @param type The punishment type
     * @return The active punishment or null
     */
    public Punishment getActivePunishment(UUID playerId, PunishmentType type) {
        // Null arguments return null without touching the cache or disk.
        if (playerId == null || type == null) {
            return null;
        }

        ModerationData playerData = loadModerationData(playerId);
        return playerData != null ? playerData.getActivePunishment(type) : null;
    }

    /**
     * Saves a jail record.
     *
     * @param record The jail record to save
     * @return true if successful
     */
    public boolean saveJailRecord(JailRecord record) {
        if (record == null || record.getRecordId() == null) {
            return false;
        }

        // Reads every record, replaces or adds the one with this record id, and rewrites the whole
        // file. loadAllJailRecords returns only what it could parse, so the written file holds
        // those records plus this one.
        try {
            Map<UUID, JailRecord> records = loadAllJailRecords();
            records.put(record.getRecordId(), record);
            return saveAllJailRecords(records);
        } catch (Exception e) {
            LogUtil.error("Error saving jail record: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Gets all active bans.
     *
     * @return Collection of active ban punishments
     */
    public Collection<Punishment> getAllBans() {
        // Runs a full scan of both folders, which fills the cache, when no scan has finished or
        // the cache is empty. Otherwise only players already in the cache are checked.
        if (!fullyLoaded || moderationDataCache.isEmpty()) {
            loadAllModerationData();
        }

        List<Punishment> bans = new ArrayList<Punishment>();
        for (ModerationData data : moderationDataCache.values()) {
            // A permanent ban is checked before a temporary one, so each player contributes at
            // most one ban.
            Punishment ban = data.getActivePunishment(PunishmentType.BAN);
            if (ban == null) {
                ban = data.getActivePunishment(PunishmentType.TEMP_BAN);
            }
            if (ban != null) {
                bans.add(ban);
            }
        }
        return bans;
    }

    /**
     * Gets all active mutes.
     *
     * @return Map of player UUID to remaining mute duration
     */
    public Map<UUID, Long> getAllMuteDurations() {
        if (!fullyLoaded || moderationDataCache.isEmpty()) {
            loadAllModerationData();
        }

        Map<UUID, Long> mutes = new HashMap<UUID, Long>();
        for (ModerationData data : moderationDataCache.values()) {
            // A permanent mute is preferred over a temporary one. Its remaining time is whatever
            // getRemainingTime reports for it.
            Punishment mute = data.getActivePunishment(PunishmentType.MUTE);
            if (mute == null) {
                mute = data.getActivePunishment(PunishmentType.TEMP_MUTE);
            }
            if (mute != null) {
                mutes.put(data.getPlayerId(), mute.getRemainingTime());
            }
        }
        return mutes;
    }

    /**
     * Saves a report.
     *
     * @param report The report to save
     * @return true if successful
     */
    public boolean saveReport(Report report) {
        if (report == null || report.getReportId() == null) {
            return false;
        }

        try {
            // Follows the same read-all, put, write-all cycle as saveJailRecord, keyed by report
            // id, so saving the same id again replaces the earlier report.
            Map<UUID, Report> reports = loadAllReports();
            reports.put(report.getReportId(), report);
            return saveAllReports(reports);
        } catch (Exception e) {
            LogUtil.error("Error saving report: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Loads all reports from storage.
     *
     * @return Map of report UUID to Report
     */
    public Map<UUID, Report> loadAllReports() {
        Map<UUID, Report> reports = new HashMap<UUID, Report>();
        File reportsFile = getReportsFile();

        if (!reportsFile.exists()) {
            return reports;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(reportsFile);
            // A file with no top-level reports section gives an empty map.
            ConfigurationSection reportsSection = config.getConfigurationSection("reports");
            if (reportsSection == null) {
                return reports;
            }

            for (String key : reportsSection.getKeys(false)) {
                try {
                    ConfigurationSection reportSection = reportsSection.getConfigurationSection(key);
                    if (reportSection == null) {
                        LogUtil.warn("Skipping invalid report entry '" + key + "'");
                        continue;
                    }

                    Map<String, Object> reportMap = sectionToDeepMap(reportSection);
                    // The section key overrides any id stored inside the entry. An entry whose
                    // parsed report has no id is dropped, because the id is the map key.
                    reportMap.put("reportId", key);
                    reportMap.put("report_id", key);
                    Report report = Report.fromMap(reportMap);
                    if (report != null && report.getReportId() != null) {
                        reports.put(report.getReportId(), report);
                    } else {
                        LogUtil.warn("Failed to deserialize report '" + key + "'");
                    }
                } catch (Exception e) {
                    LogUtil.warn("Skipping corrupt report entry '" + key + "': " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // On a failure partway through, the map still holds the entries read before it.
            LogUtil.error("Error loading reports: " + e.getMessage(), e);
        }

        return reports;
    }

    /**
     * Saves all reports.
     *
     * @param reports Map of reports to save
     * @return true if successful
     */
    public boolean saveAllReports(Map<UUID, Report> reports) {
        try {
            File reportsFile = getReportsFile();
            File parent = reportsFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                LogUtil.warn("Could not create reports directory: " + parent.getPath());
            }

            YamlConfiguration config = new YamlConfiguration();
            ConfigurationSection reportsSection = config.createSection("reports");

            // Copies the caller's map before iterating. A null map is treated as empty, which
            // writes a file containing no reports.
            Map<UUID, Report> snapshot = reports != null ? new HashMap<UUID, Report>(reports) : new HashMap<UUID, Report>();
            for (Map.Entry<UUID, Report> entry : snapshot.entrySet()) {
                Report report = entry.getValue();
                // The report's own id is preferred as the section key, and the map key is used
                // only when the report has none. Example: map key A holding a report with id B is
                // written under B.
                UUID reportId = report != null && report.getReportId() != null ? report.getReportId() : entry.getKey();
                if (report == null || reportId == null) {
                    continue;
                }
                try {
                    ConfigurationSection rSection = reportsSection.createSection(reportId.toString());
                    for (Map.Entry<String, Object> field : report.toMap().entrySet()) {
                        rSection.set(field.getKey(), field.getValue());
                    }
                } catch (Exception e) {
                    LogUtil.warn("Skipping report during save '" + reportId + "': " + e.getMessage());
                }
            }

            return saveYamlConfiguration(config, reportsFile, "reports data");

        } catch (Exception e) {
            LogUtil.error("Error saving reports: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Gets the data file for a player.
     */
    private File getPlayerDataFile(UUID playerId) {
        return new File(playersFolder, playerId.toString() + ".yml");
    }

    /**
     * Legacy location where player files lived directly in dataFolder.
     */
    private File getLegacyPlayerDataFile(UUID playerId) {
        // Same file name as getPlayerDataFile but one folder up, next to the shared reports and
        // jail files. This is why the legacy scan in loadAllModerationData excludes those names.
        return new File(dataFolder, playerId.toString() + ".yml");
    }

    /**
     * Gets the reports file.
     */
    private File getReportsFile() {
        return new File(dataFolder, "reports.yml");
    }

    /**
     * Gets the jail records file.
     */
    private File getJailRecordsFile() {
        return new File(dataFolder, "jail_records.yml");
    }

    /**
     * Loads all jail records from storage.
     */
    private Map<UUID, JailRecord> loadAllJailRecords() {
        Map<UUID, JailRecord> records = new HashMap<UUID, JailRecord>();
        File file = getJailRecordsFile();
        if (!file.exists()) {
            return records;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection recordsSection = config.getConfigurationSection("records");
            if (recordsSection == null) {
                return records;
            }

            // The section key becomes the record id. Non-section entries are skipped without a
            // warning, unlike in the report and player loaders.
            for (String key : recordsSection.getKeys(false)) {
                try {
                    ConfigurationSection recordSection = recordsSection.getConfigurationSection(key);
                    if (recordSection == null) {
                        continue;
                    }
                    Map<String, Object> recordMap = sectionToDeepMap(recordSection);
                    recordMap.put("record_id", key);
                    recordMap.put("recordId", key);
                    JailRecord record = JailRecord.fromMap(recordMap);
                    if (record != null) {
                        records.put(record.getRecordId(), record);
                    }
                } catch (Exception e) {
                    LogUtil.warn("Skipping corrupt jail record entry '" + key + "': " + e.getMessage());
                }
            }
        } catch (Exception e) {
            LogUtil.error("Error loading jail records: " + e.getMessage(), e);
        }

        return records;
    }

    /**
     * Saves all jail records to storage.
     */
    private boolean saveAllJailRecords(Map<UUID, JailRecord> records) {
        try {
            File file = getJailRecordsFile();
            YamlConfiguration config = new YamlConfiguration();
            ConfigurationSection recordsSection = config.createSection("records");
            // Section keys come from the map keys, not from each record's own id.
            for (Map.Entry<UUID, JailRecord> entry : records.entrySet()) {
                JailRecord record = entry.getValue();
                if (record == null) {
                    continue;
                }
                ConfigurationSection recordSection = recordsSection.createSection(entry.getKey().toString());
                for (Map.Entry<String, Object> field : record.toMap().entrySet()) {
                    recordSection.set(field.getKey(), field.getValue());
                }
            }
            return saveYamlConfiguration(config, file, "jail records data");
        } catch (Exception e) {
            LogUtil.error("Error saving jail records: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Saves YAML files with an atomic-ish temp-file swap.
     */
    private boolean saveYamlConfiguration(YamlConfiguration config, File target, String contextName) {
        // A failure to create the parent folder is only logged; the save below then fails and
        // returns false.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogUtil.warn("Could not create parent directory for " + contextName + ": " + parent.getPath());
        }

        // The temp file sits next to the target as <name>.tmp, so the move stays within one
        // directory.
        File tempFile = new File(parent != null ? parent : dataFolder, target.getName() + ".tmp");
        try {
            config.save(tempFile);
            Path tempPath = tempFile.toPath();
            Path targetPath = target.toPath();
            try {
                // Tries an atomic replace first. If that throws, for example because the
                // filesystem does not support ATOMIC_MOVE, a plain replacing move is used.
                Files.move(tempPath, targetPath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            LogUtil.error("Failed to save " + contextName + ": " + e.getMessage(), e);
            return false;
        } finally {
            // Removes a temp file left behind when the save or move failed. After a successful
            // move, the temp file no longer exists.
            if (tempFile.exists() && !tempFile.equals(target) && !tempFile.delete()) {
                LogUtil.debug("Could not delete temporary file: " + tempFile.getPath());
            }
        }
    }

    /**
     * Converts a ConfigurationSection into a deep Map by recursively walking
     * nested ConfigurationSections (so fromMap receives Maps, not Sections).
     */
    private static Map<String, Object> sectionToDeepMap(ConfigurationSection section) {
        // Always returns a new mutable map, which lets callers add the id keys to it afterwards.
        Map<String, Object> map = new HashMap<String, Object>();
        if (section == null) {
            return map;
        }
        for (String key : section.getKeys(false)) {
            Object v = section.get(key);
            // Nested sections become nested maps. Lists and scalar values are passed through
            // exactly as the section returned them.
            if (v instanceof ConfigurationSection) {
                map.put(key, sectionToDeepMap((ConfigurationSection) v));
            } else {
                map.put(key, v);
            }
        }
        return map;
    }

    /**
     * Coerces a value to long, tolerating String/Number/null inputs.
     */
    private static long safeLong(Object value, long def) {
        // Examples: a Double 5.9 becomes 5, and the string " 42 " becomes 42. The string "abc",
        // null or a Boolean returns def.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    /**
     * Clears all cached data.
     */
    public void clearCache() {
        // Resetting the flag makes the next bulk query rescan both folders.
        moderationDataCache.clear();
        fullyLoaded = false;
        LogUtil.debug("Moderation storage cache cleared");
    }

    /**
     * Gets all moderation data entries (for bulk operations).
     *
     * @return Map of ModerationData by UUID
     */
    public Map<UUID, ModerationData> loadAllModerationData() {
        // The returned map is separate from the cache, although each loadModerationData call here
        // also fills the cache.
        Map<UUID, ModerationData> allData = new HashMap<UUID, ModerationData>();

        // Names in players/ that are not UUIDs are logged and skipped.
        File[] playerFiles = playersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles != null) {
            for (File file : playerFiles) {
                UUID playerId = parsePlayerIdFromFile(file);
                if (playerId == null) {
                    LogUtil.warn("Skipping invalid moderation player file name: " + file.getName());
                    continue;
                }
                ModerationData data = loadModerationData(playerId);
                if (data != null) {
                    allData.put(playerId, data);
                }
            }
        }

        // Legacy migration read path for flat files.
        File[] legacyFiles = dataFolder.listFiles((dir, name) ->
            name.endsWith(".yml")
                && !"reports.yml".equalsIgnoreCase(name)
                && !"jail_records.yml".equalsIgnoreCase(name)
                && !"jail_locations.yml".equalsIgnoreCase(name));
        // Shared files in dataFolder are excluded by name, and other names that are not UUIDs are
        // skipped silently. Players already found in players/ are skipped. Each remaining legacy
        // load also writes a players/ copy through the migration in loadModerationData.
        if (legacyFiles != null) {
            for (File file : legacyFiles) {
                UUID playerId = parsePlayerIdFromFile(file);
                if (playerId != null && !allData.containsKey(playerId)) {
                    ModerationData data = loadModerationData(playerId);
                    if (data != null) {
                        allData.put(playerId, data);
                    }
                }
            }
        }

        // Set even when some files failed to load, so later bulk queries reuse the cache until
        // clearCache is called.
        fullyLoaded = true;
        return allData;
    }

    /**
     * Example: "abc.yml" becomes "abc", UUID.fromString throws, and the method returns null. A
     * name that does not end in .yml also returns null.
     */
    private UUID parsePlayerIdFromFile(File file) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        if (!name.endsWith(".yml")) {
            return null;
        }
        String idText = name.substring(0, name.length() - 4);
        try {
            return UUID.fromString(idText);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Gets statistics about the storage.
     *
     * @return CacheStatistics object
     */
    public CacheStatistics getCacheStatistics() {
        // Counts the players cached at the moment of the call.
        return new CacheStatistics(moderationDataCache.size());
    }

    /**
     * Statistics about the storage cache.
     */
    public static class CacheStatistics {
        /**
         * Fixed at construction, so it does not follow later changes to the cache.
         */
        private final int cachedPlayers;

        public CacheStatistics(int cachedPlayers) {
            this.cachedPlayers = cachedPlayers;
        }

        public int getCachedPlayers() {
            return cachedPlayers;
        }
    }
}
