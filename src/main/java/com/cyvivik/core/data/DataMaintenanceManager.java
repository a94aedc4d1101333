/*
 * Periodically flushes dirty player data and writes timestamped zip backups of the plugin's data
 * files, then prunes older archives. A single instance created by init reads intervals and options
 * from config, then registers two repeating timers with TaskRegistry. reloadFromConfig
 * re-registers them only while a timer is active. Each backup tick hands performBackup to a
 * CompletableFuture, which archives fixed top-level YAML files, the SQLite database and its
 * sidecar files when SQLite storage is configured, and every file under data. The config-derived
 * fields are volatile, so that async thread sees values written by later reloads.
 */
package com.cyvivik.core.data;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.tasks.TaskRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.FileConfiguration;

public final class DataMaintenanceManager {

    /**
     * Zero-padded fields make lexicographic order of backup names match chronological order, which
     * pruneOldBackups relies on when sorting by name.
     */
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private static DataMaintenanceManager instance;

    private final RunestoneCore plugin;

    // Tasks
    private int autosaveTaskId = -1;
    /**
     * A value of -1 means no timer is registered; cancelTasks and reloadFromConfig both test for
     * it.
     */
    private int backupTaskId = -1;

    // Config-derived values
    private volatile long autoSaveInterval;   // ticks
    /**
     * At 20 ticks per second, the 72000-tick default is one hour and the 6000-tick autosave
     * default is five minutes.
     */
    private volatile long backupInterval;     // ticks
    private volatile boolean compress;
    /**
     * Zero disables pruning entirely, so every backup is kept.
     */
    private volatile int retention;           // max number of backups to keep

    private DataMaintenanceManager(RunestoneCore plugin) {
        this.plugin = plugin;
        // While this runs both task ids are still -1, so it does not schedule on its own. If the
        // config is null, the intervals stay 0 and schedule clamps them to its minimums of 20 and
        // 1200 ticks.
        reloadFromConfig();
        schedule();
    }

    /**
     * Initialize the singleton DataMaintenanceManager and schedule its autosave and backup tasks.
     *
     * Safe to call multiple times; if already initialized this is a no-op.
     *
     * @param plugin the owning RunestoneCore instance used to locate the data folder for backups
     */
    public static synchronized void init(RunestoneCore plugin) {
        // Synchronization ensures only one instance is built; later calls ignore their plugin
        // argument.
        if (instance == null) {
            instance = new DataMaintenanceManager(plugin);
            LogUtil.info("Initialized DataMaintenanceManager");
        }
    }

    /**
     * Retrieve the singleton DataMaintenanceManager instance.
     *
     * @return the singleton DataMaintenanceManager, or `null` if the manager has not been initialized
     */
    public static DataMaintenanceManager getInstance() {
        return instance;
    }

    /**
     * Stops the scheduled autosave and backup tasks.
     *
     * Idempotent: safe to call multiple times.
     */
    public void shutdown() {
        // Cancelling resets both ids to -1, so a later reloadFromConfig will not restart the
        // timers.
        cancelTasks();
        LogUtil.info("Shutdown DataMaintenanceManager");
    }

    /**
     * Load maintenance-related settings from the configuration and apply them to the manager.
     *
     * Reads core.data.auto_save_interval, core.data.backup_interval, core.data.compress_data, and
     * core.data.backup_retention from the plugin configuration; applies fallback defaults for invalid values
     * (auto-save = 6000 ticks, backup = 72000 ticks, retention minimum 0). If scheduled maintenance tasks
     * are currently running, the tasks are rescheduled to use the newly loaded intervals.
     */
    public void reloadFromConfig() {
        FileConfiguration cfg = ConfigManager.get();
        // With no config loaded, the previous values are kept and nothing is rescheduled.
        if (cfg == null) return;
        this.autoSaveInterval = cfg.getLong("core.data.auto_save_interval", 6000L);
        // Zero or negative values fall back to the default; for example, -5 becomes 6000.
        if (this.autoSaveInterval <= 0) this.autoSaveInterval = 6000L;
        this.backupInterval = cfg.getLong("core.data.backup_interval", 72000L);
        if (this.backupInterval <= 0) this.backupInterval = 72000L;
        this.compress = cfg.getBoolean("core.data.compress_data", true);
        this.retention = cfg.getInt("core.data.backup_retention", 14);
        // A negative retention clamps to 0, which means unlimited backups.
        if (this.retention < 0) this.retention = 0;
        // Reschedule with updated intervals if already running
        if (autosaveTaskId != -1 || backupTaskId != -1) {
            schedule();
        }
    }

    private void schedule() {
        // Cancelling first keeps repeated calls from stacking duplicate timers.
        cancelTasks();
        TaskRegistry registry = TaskRegistry.getInstance();
        // The clamped value serves as both the initial delay and the period; for example, a
        // configured 10 becomes 20 ticks, while 6000 stays 6000.
        long as = Math.max(20L, autoSaveInterval); // minimum 1 second
        this.autosaveTaskId = registry.runTaskTimer(() -> {
            try {
                // Exceptions are caught and logged here rather than propagating out of the timer
                // callback.
                int n = PlayerDataManager.flushDirtyNow();
                if (n > 0) LogUtil.debug("[Data] Autosave flushed " + n + " dirty players");
            } catch (Throwable t) {
                LogUtil.warn("[Data] Autosave error: " + t.getMessage());
            }
        }, as, as);

        // The minimum is 1200 ticks, so a configured 600 becomes 1200.
        long bi = Math.max(20L * 60, backupInterval); // at least 1 minute
        this.backupTaskId = registry.runTaskTimer(this::kickoffAsyncBackup, bi, bi);
    }

    private void cancelTasks() {
        TaskRegistry reg = TaskRegistry.getInstance();
        if (autosaveTaskId != -1) {
            reg.cancel(autosaveTaskId);
            autosaveTaskId = -1;
        }
        if (backupTaskId != -1) {
            reg.cancel(backupTaskId);
            backupTaskId = -1;
        }
    }

    private void kickoffAsyncBackup() {
        try {
            // The timer callback returns immediately while the archive is built on the common
            // ForkJoinPool.
            CompletableFuture.runAsync(this::performBackup);
        } catch (Throwable t) {
            LogUtil.warn("[Backup] Failed to start async backup: " + t.getMessage());
        }
    }

    private void performBackup() {
        Path dataFolder = plugin.getDataFolder().toPath();
        Path backupsDir = dataFolder.resolve("backups");
        try {
            Files.createDirectories(backupsDir);
        } catch (IOException e) {
            LogUtil.warn("[Backup] Could not create backups directory: " + e.getMessage());
            return;
        }

        // Names have one-second resolution, so two backups started in the same second collide and
        // CREATE_NEW fails with FileAlreadyExistsException.
        String fileName = "runestonecore-backup-" + TS.format(LocalDateTime.now()) + ".zip";
        Path zipPath = backupsDir.resolve(fileName);
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath, StandardOpenOption.CREATE_NEW))) {
            // With compress off, entries are still written through the deflater, but at level 0.
            zos.setLevel(compress ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);

            // Include top-level data files
            includeIfExists(zos, dataFolder.resolve("playerdata.yml"), dataFolder);
            // A missing file is skipped silently by includeIfExists.
            includeIfExists(zos, dataFolder.resolve("economy.yml"), dataFolder);
            includeIfExists(zos, dataFolder.resolve("daily_rewards.yml"), dataFolder);
            includeIfExists(zos, dataFolder.resolve("moderation.yml"), dataFolder);
            includeIfExists(zos, dataFolder.resolve("worldrules.yml"), dataFolder);

            // If using SQLite storage, include the database file in the backup (best-effort).
            try {
                String storage = resolveStorageType();
                if ("sqlite".equalsIgnoreCase(storage)) {
                    String sqliteFileName = resolveSqliteFileName();
                    if (sqliteFileName == null || sqliteFileName.isBlank()) sqliteFileName = "runestonecore.db";

                    // An absolute path is kept as is. includeIfExists names its entry relative to
                    // the data folder when relativize succeeds, and otherwise under a sqlite/
                    // prefix.
                    Path dbPath = Paths.get(sqliteFileName);
                    if (!dbPath.isAbsolute()) {
                        dbPath = dataFolder.resolve(sqliteFileName);
                    }
                    // If the path is missing or is a directory, a warning is logged and no sidecar
                    // files are looked for.
                    if (Files.exists(dbPath) && !Files.isDirectory(dbPath)) {
                        includeIfExists(zos, dbPath, dataFolder);
                        // Also include sidecar files (-wal, -shm, -journal)
                        try {
                            String baseName = dbPath.getFileName().toString();
                            // For example, runestonecore.db yields runestonecore.db-wal, -shm and
                            // -journal in the same directory; any that are absent are skipped.
                            Path wal = dbPath.resolveSibling(baseName + "-wal");
                            Path shm = dbPath.resolveSibling(baseName + "-shm");
                            Path journal = dbPath.resolveSibling(baseName + "-journal");
                            includeIfExists(zos, wal, dataFolder);
                            includeIfExists(zos, shm, dataFolder);
                            includeIfExists(zos, journal, dataFolder);
                        } catch (Throwable t) {
                            LogUtil.warn("[Backup] Failed to include sqlite sidecar files: " + t.getMessage());
                        }
                    } else {
                        LogUtil.warn("[Backup] SQLite storage enabled but database file not found: " + dbPath);
                    }
                }
            } catch (Throwable t) {
                LogUtil.warn("[Backup] Failed to include sqlite database: " + t.getMessage());
            }

            // Include data directory contents
            Path dataDir = dataFolder.resolve("data");
            if (Files.isDirectory(dataDir)) {
                // Walks recursively, and each file's entry is named relative to dataFolder, such
                // as data/x.yml. A path like data/cache/a.tmp is dropped by includeIfExists
                // because it contains /cache/.
                Files.walk(dataDir)
                        .filter(p -> !Files.isDirectory(p))
                        // exclude backups directory itself
                        .filter(p -> !p.startsWith(backupsDir))
                        .forEach(p -> includeIfExists(zos, p, dataFolder));
            }

            LogUtil.info("[Backup] Created archive: " + zipPath.getFileName());
        } catch (IOException e) {
            LogUtil.warn("[Backup] Failed to create archive: " + e.getMessage());
            // FileAlreadyExistsException means the existing zip belongs to another backup, so it
            // is left in place; any other failure deletes the partial archive. Returning also
            // skips pruning.
            if (!(e instanceof FileAlreadyExistsException)) {
                try { Files.deleteIfExists(zipPath); } catch (IOException ignored) {}
            }
            return;
        }

        // Prune old backups
        pruneOldBackups(backupsDir);
    }

    private void includeIfExists(ZipOutputStream zos, Path path, Path root) {
        try {
            // Null paths, missing paths and directories produce no entry.
            if (path == null || !Files.exists(path) || Files.isDirectory(path)) return;
            String norm;
            try {
                // Backslashes become forward slashes, so entries use the zip path separator even
                // on Windows.
                norm = root.relativize(path).toString().replace('\\', '/');
            } catch (IllegalArgumentException iae) {
                // path is not under root (e.g., external sqlite file) - fall back to filename placed under a sqlite/ prefix
                norm = ("sqlite/" + path.getFileName().toString()).replace('\\', '/');
            }
            // Skip backups, logs, cache and temp files
            String lower = norm.toLowerCase();
            // Matching is done on the lowercased relative name. Apart from the top-level backups/
            // prefix, each rule needs a slash before the directory name.
            if (lower.startsWith("backups/") || lower.contains("/logs/") || lower.contains("/cache/") || lower.contains("/temp/")) return;
            ZipEntry entry = new ZipEntry(norm);
            zos.putNextEntry(entry);
            try (InputStream in = Files.newInputStream(path, StandardOpenOption.READ)) {
                // The whole file is copied into the current entry, and closeEntry finishes it. An
                // IOException anywhere skips this file without failing the whole backup.
                in.transferTo(zos);
            }
            zos.closeEntry();
        } catch (IOException ignored) {}
    }

    private String resolveStorageType() {
        // Canonical key first, then legacy fallback.
        String canonicalType = CoreConfig.getString("core.storage.type", "").trim();
        if (!canonicalType.isEmpty()) {
            return canonicalType.toLowerCase(Locale.ROOT);
        }

        String legacyType = CoreConfig.getString("storage.type", "").trim();
        if (!legacyType.isEmpty()) {
            return legacyType.toLowerCase(Locale.ROOT);
        }

        return "yaml";
    }

    private String resolveSqliteFileName() {
        // Canonical key first, then legacy fallback.
        String sqliteFile = CoreConfig.getString("core.storage.sqlite.file", "").trim();
        if (!sqliteFile.isEmpty()) {
            return sqliteFile;
        }

        sqliteFile = CoreConfig.getString("storage.sqlite.file", "").trim();
        if (!sqliteFile.isEmpty()) {
            return sqliteFile;
        }

        return "runestonecore.db";
    }

    private void pruneOldBackups(Path backupsDir) {
        try {
            // Retention 0 keeps every archive.
            if (retention <= 0) return;
            List<Path> zips = new ArrayList<>();
            // The glob matches only this manager's naming pattern, so other zips in the backups
            // directory are never pruned.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(backupsDir, "runestonecore-backup-*.zip")) {
                for (Path p : ds) if (Files.isRegularFile(p)) zips.add(p);
            }
            // Sorting names in descending order puts the newest first. With retention 14 and 16
            // archives, indices 14 and 15, the two oldest, are deleted.
            zips.sort(Comparator.comparing(Path::getFileName).reversed()); // newest first by name (timestamped)
            for (int i = retention; i < zips.size(); i++) {
                try { Files.deleteIfExists(zips.get(i)); } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }

}
