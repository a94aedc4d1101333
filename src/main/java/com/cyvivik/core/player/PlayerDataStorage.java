/*
 * Persists player profiles either in one shared YAML document or in a SQLite table. init picks the
 * backend once from the storage type setting and falls back to YAML whenever SQLite cannot be set
 * up. Each public method checks activeStorageBackend and forwards to a YAML or SQLite helper;
 * load, save and the stat scan run on the default async executor, while exists and
 * discoverStoredPlayerIds run on the calling thread. Saves of one player are chained through
 * inFlightSaves, and a load waits for that player's queued save. YAML access is serialized by
 * YAML_LOCK, and the disk file is re-parsed whenever its modification time changes, so a broken
 * file makes reads return defaults and saves get skipped.
 */
package com.cyvivik.core.player;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.xp.ProfessionXpCurve;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player data persistence manager with pluggable storage backends.
 * Storage selection is config-driven via <code>core.storage.type</code>
 * ("yaml" or "sqlite"). SQLite mode includes startup table initialization
 * and safe YAML fallback on initialization failure.
 */
public final class PlayerDataStorage {

    /**
     * Lower-case values compared with the resolved storage type; resolveStorageType lowercases its
     * result, so configured values match regardless of case.
     */
    private static final String STORAGE_TYPE_YAML = "yaml";
    private static final String STORAGE_TYPE_SQLITE = "sqlite";
    /**
     * The table name is concatenated directly into every SQL statement below; the table holds one
     * row per player, with the uuid string as primary key and the serialized payload as text.
     */
    private static final String SQLITE_TABLE = "player_data";

    /**
     * Shared YAML document taken from ConfigManager. It is null before init, after shutdown and in
     * SQLite mode, and every YAML helper returns a default or does nothing when it is null.
     */
    private static YamlFile playerDataFile;
    /**
     * JDBC URL built by initSqliteStorage from the absolute database path. Each SQLite operation
     * opens a fresh connection from it, and the SQLite helpers treat null or blank as not
     * configured.
     */
    private static String sqliteConnectionUrl;
    /**
     * Checked by every public entry point. It starts as YAML, so calls made before init take the
     * YAML path, which then sees a null playerDataFile and returns defaults.
     */
    private static StorageBackend activeStorageBackend = StorageBackend.YAML;

    /**
     * YAML mutation guard shared across key YAML read/write and stat snapshot scans.
     */
    private static final Object YAML_LOCK = new Object();
    /**
     * Holds, per player, the future of that player's most recent queued save; save appends to it
     * and load waits on it. An entry is removed only by the future that is still stored, so a
     * newer save is never dropped from the map.
     */
    private static final Map<UUID, CompletableFuture<Void>> inFlightSaves = new ConcurrentHashMap<>();
    /**
     * Set once the malformed-file warning has been logged; cleared whenever the file validates or
     * saves again, so the warning appears once per broken state.
     */
    private static final AtomicBoolean yamlMalformedWarningLogged = new AtomicBoolean(false);
    /**
     * True when the on-disk YAML failed to parse at the last check. YAML reads then return
     * defaults or empty results and saves are skipped, so the unreadable file is left as it is on
     * disk.
     */
    private static volatile boolean yamlMalformed;
    /**
     * Modification time seen at the last validation. Long.MIN_VALUE means not yet checked, and -1
     * (stored by refreshYamlHealthLocked) means the file was missing at that check.
     */
    private static volatile long yamlValidatedLastModified = Long.MIN_VALUE;

    /**
     * The storage backends that player data can be persisted to.
     */
    private enum StorageBackend {
        YAML,
        SQLITE
    }

    /**
     * Static-only holder; no instances are created.
     */
    private PlayerDataStorage() {
    }

    /**
     * Initialize storage backend from config and prepare resources.
     */
    public static void init(RunestoneCore plugin) {
        // The resolved type is trimmed and lower-case, so a setting such as ' SQLite ' selects the
        // SQLite branch.
        String configuredStorageType = resolveStorageType();
        String selectedStorageDescription;

        if (STORAGE_TYPE_SQLITE.equals(configuredStorageType)) {
            String sqliteFile = resolveSqliteFile();
            // resolveSqliteFile returns an empty string when neither the canonical nor the legacy
            // key is set.
            if (sqliteFile.isBlank()) {
                LogUtil.warn("PlayerData storage type is sqlite, but core.storage.sqlite.file is missing/blank. Falling back to YAML.");
                initYamlStorage(plugin);
                selectedStorageDescription = "YAML";
            } else if (initSqliteStorage(plugin, sqliteFile)) {
                selectedStorageDescription = "SQLITE (file=" + sqliteFile + ")";
            } else {
                LogUtil.warn("PlayerData sqlite initialization failed. Falling back to YAML.");
                initYamlStorage(plugin);
                selectedStorageDescription = "YAML";
            }
        } else {
            // A blank setting never lands here as an unknown type, because resolveStorageType
            // already maps it to yaml.
            if (!STORAGE_TYPE_YAML.equals(configuredStorageType)) {
                LogUtil.warn("Unknown player data storage type '"
                        + configuredStorageType + "'. Falling back to YAML.");
            }
            initYamlStorage(plugin);
            selectedStorageDescription = "YAML";
        }

        LogUtil.info("PlayerData storage: " + selectedStorageDescription);
    }

    /**
     * Release any backend resources. YAML storage is file-backed and held by
     * ConfigManager, so there is nothing else to close here.
     */
    public static void shutdown() {
        // Clearing these makes later calls behave as uninitialized: YAML helpers see no file and
        // SQLite helpers see no URL. activeStorageBackend is not reset, so in SQLite mode later
        // calls still route to the SQLite helpers, which then return defaults or empty results
        // because the URL is null.
        playerDataFile = null;
        sqliteConnectionUrl = null;
        // Resetting to the never-checked sentinel forces a full re-validation after the next init.
        yamlValidatedLastModified = Long.MIN_VALUE;
        yamlMalformedWarningLogged.set(false);
        yamlMalformed = false;
    }

    /**
     * Load a player profile from the configured backend.
     */
    public static CompletableFuture<CorePlayer> load(UUID uuid) {
        // A save of this player that is still queued finishes before the load reads its data.
        CompletableFuture<Void> pending = uuid == null ? null : inFlightSaves.get(uuid);
        // handle turns a failed earlier save into a normal completion so the load still runs, and
        // thenApplyAsync then reads on the default async executor. With no pending save the read
        // starts from an already completed future. A malformed YAML file yields a default profile
        // rather than a failure.
        return (pending == null ? CompletableFuture.<Void>completedFuture(null) : pending.handle((v, t) -> (Void) null))
                .thenApplyAsync(ignored -> {
            if (activeStorageBackend == StorageBackend.SQLITE) {
                return loadFromSqlite(uuid);
            }
            return loadFromYaml(uuid);
        });
    }

    /**
     * Save a player profile using the configured backend.
     *
     * @param player player whose state is snapshotted and persisted
     */
    public static CompletableFuture<Void> save(CorePlayer player) {
        // A null player returns an already completed future and queues nothing.
        if (player == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Snapshot on the calling thread so the async write sees a fixed copy, unaffected by later
        // changes to the live player. Writes of one player are chained in call order, so an older
        // snapshot never reaches the disk after a newer one.
        CompletableFuture<Void> next = inFlightSaves.compute(player.getUuid(), (id, prev) -> {
            // compute runs atomically for this uuid, so two concurrent saves of one player each
            // see the other's future as prev and never both start from an empty chain.
            CorePlayer snapshot = player.snapshot();
            // Failures of the previous save are hidden by handle so this write still runs after
            // it. Example: saves A then B of the same player give B =
            // A.handle(...).thenRunAsync(writeB), so writeB starts only after writeA has ended.
            return (prev == null ? CompletableFuture.<Void>completedFuture(null) : prev.handle((v, t) -> (Void) null))
                    .thenRunAsync(() -> {
                        if (activeStorageBackend == StorageBackend.SQLITE) {
                            saveToSqlite(snapshot);
                            return;
                        }
                        saveToYaml(snapshot);
                    });
        });
        // The two-argument remove deletes the entry only if it still maps to this future; if a
        // later save has replaced it, the later future stays for loads and saves to chain on. If
        // next is already complete, this runs at once on the calling thread.
        next.whenComplete((v, t) -> inFlightSaves.remove(player.getUuid(), next));
        return next;
    }

    /**
     * Return whether a player row exists in the selected backend.
     */
    public static boolean exists(UUID uuid) {
        // Runs synchronously and does not consult inFlightSaves, so a save still queued for a new
        // player may not be visible to this check yet.
        if (activeStorageBackend == StorageBackend.SQLITE) {
            return existsInSqlite(uuid);
        }
        return existsInYaml(uuid);
    }

    /**
     * Scan all persisted player IDs from the active backend.
     * YAML keys that are not UUID format are ignored.
     */
    public static Set<UUID> discoverStoredPlayerIds() {
        // Synchronous like exists; each backend returns an empty set rather than failing when
        // storage is not set up.
        if (activeStorageBackend == StorageBackend.SQLITE) {
            return discoverStoredPlayerIdsFromSqlite();
        }
        return discoverStoredPlayerIdsFromYaml();
    }

    /**
     * Build a read-only stat snapshot for all known storage records.
     */
    public static CompletableFuture<List<PlayerStatSnapshot>> loadAllStatSnapshotsAsync() {
        // Every failure inside is logged or skipped, so the future completes with whatever rows
        // were read, possibly an empty list.
        return CompletableFuture.supplyAsync(() -> {
            List<PlayerStatSnapshot> out = new ArrayList<>();
            if (activeStorageBackend == StorageBackend.SQLITE) {
                // openSqliteConnection throws when no URL is set; that lands in the SQLException
                // handler below and returns an empty list.
                String query = "SELECT uuid, data FROM " + SQLITE_TABLE;
                try (Connection connection = openSqliteConnection();
                     Statement stmt = connection.createStatement();
                     ResultSet rs = stmt.executeQuery(query)) {
                    while (rs.next()) {
                        String uuidStr = rs.getString("uuid");
                        UUID uuid;
                        try {
                            uuid = UUID.fromString(uuidStr);
                        } catch (IllegalArgumentException e) {
                            LogUtil.warn("Skipping sqlite player_data row with invalid UUID: " + uuidStr);
                            continue;
                        }
                        String serialized = rs.getString("data");
                        // Blank payloads are left out of the snapshots, whereas
                        // discoverStoredPlayerIdsFromSqlite still counts them as stored players.
                        if (serialized == null || serialized.isBlank()) {
                            continue;
                        }
                        YamlConfiguration payload = new YamlConfiguration();
                        try {
                            payload.loadFromString(serialized);
                        } catch (InvalidConfigurationException e) {
                            LogUtil.warn("Skipping corrupt sqlite player payload for " + uuid + ": " + e.getMessage());
                            continue;
                        }
                        // Payload keys carry no players.<uuid> prefix because serializePlayer
                        // writes them at the root; missing values fall back to Unknown, 0 and 0.0.
                        String name = payload.getString("preferences.name", "Unknown");
                        long xp = payload.getLong("combat-xp", 0L);
                        double bal = payload.getDouble("balance", 0.0D);
                        // The level is derived from combat XP through ProfessionXpCurve, not read
                        // from the stored level field.
                        int lvl = ProfessionXpCurve.levelFromTotalXp(xp, 99);
                        out.add(new PlayerStatSnapshot(uuid, name, xp, lvl, bal));
                    }
                } catch (SQLException e) {
                    LogUtil.warn("Failed to build player stat snapshots from SQLITE: " + e.getMessage());
                } catch (Throwable t) {
                    LogUtil.warn("Unexpected failure while building sqlite stat snapshots: " + t.getMessage());
                }
                return out;
            }

            if (playerDataFile == null) {
                return out;
            }
            // Holding the lock keeps saveToYaml from mutating the shared configuration while the
            // players section is iterated.
            synchronized (YAML_LOCK) {
                try {
                    // Re-parses the disk file only if its modification time changed since the last
                    // check.
                    refreshYamlHealthLocked();
                    if (yamlMalformed) {
                        return out;
                    }
                    FileConfiguration cfg = playerDataFile.getConfig();
                    ConfigurationSection players = cfg.getConfigurationSection("players");
                    if (players == null) {
                        return out;
                    }
                    // getKeys(false) lists only the direct children of players, which are the
                    // player ids.
                    for (String key : players.getKeys(false)) {
                        try {
                            UUID uuid = UUID.fromString(key);
                            String base = "players." + key + ".";
                            String name = cfg.getString(base + "preferences.name", "Unknown");
                            long xp = cfg.getLong(base + "combat-xp", 0L);
                            int lvl = ProfessionXpCurve.levelFromTotalXp(xp, 99);
                            double bal = cfg.getDouble(base + "balance", 0.0D);
                            out.add(new PlayerStatSnapshot(uuid, name, xp, lvl, bal));
                        } catch (IllegalArgumentException ignored) {
                            // skip non-uuid keys
                        } catch (Throwable ignored) {
                            // guard against malformed YAML entries
                        }
                    }
                } catch (Throwable t) {
                    LogUtil.warn("Failed to build player stat snapshots from YAML: " + t.getMessage());
                }
                return out;
            }
        });
    }

    /**
     * Load player data from the YAML file.
     *
     * @param uuid player identifier
     * @return loaded player object, or defaults if no record exists
     */
    private static CorePlayer loadFromYaml(UUID uuid) {
        // Before init, after shutdown or in SQLite mode there is no YAML file, so a fresh default
        // profile is returned.
        if (playerDataFile == null) {
            return new CorePlayer(uuid);
        }
        synchronized (YAML_LOCK) {
            refreshYamlHealthLocked();
            // A broken file yields a default profile rather than partial data; saveToYaml refuses
            // to write while the file stays malformed, so that default is not written over the
            // stored record.
            if (yamlMalformed) {
                return new CorePlayer(uuid);
            }
            FileConfiguration config = playerDataFile.getConfig();

            String path = "players." + uuid;
            // A player with no section gets the same default profile as a new player.
            if (!config.contains(path)) {
                return new CorePlayer(uuid);
            }

            CorePlayer player = new CorePlayer(uuid);
            // getLong without a default returns 0 for a missing key, so records without these
            // fields load them as zero.
            player.setFirstJoin(config.getLong(path + ".firstJoin"));
            player.setLastJoin(config.getLong(path + ".lastJoin"));
            player.setPlaytime(config.getLong(path + ".playtime"));
            player.setActiveTitle(config.getString(path + ".activeTitle", ""));
            player.setBalance(config.getDouble(path + ".balance", 0.0D));
            // Missing values load as level 1 and zero experience, XP and kills; TPA defaults to
            // allowed just below.
            player.setLevel(config.getInt(path + ".level", 1));
            player.setExperience(config.getDouble(path + ".experience", 0.0D));
            player.setCombatXp(config.getLong(path + ".combat-xp", 0L));
            player.setMobKills(config.getInt(path + ".mob-kills", 0));
            boolean allowTpa = config.getBoolean(path + ".teleport.allowTpa", true);
            player.setAllowTpa(allowTpa);
            if (config.contains(path + ".questTags")) {
                // Tags are added to the collection already on the new CorePlayer rather than
                // replacing it.
                player.getQuestTags().addAll(config.getStringList(path + ".questTags"));
            }
            // Passing the current getter result as the fallback keeps the CorePlayer default when
            // the key is absent; mana and the HUD flag below use the same pattern.
            player.setVillageName(config.getString(path + ".village.name", player.getVillageName()));
            ConfigurationSection villageBuildings = config.getConfigurationSection(path + ".village.buildings");
            if (villageBuildings != null) {
                for (String b : villageBuildings.getKeys(false)) {
                    // Building levels are applied one at a time, and a non-numeric value reads as
                    // 0.
                    player.setBuildingLevel(b, villageBuildings.getInt(b, 0));
                }
            }
            player.setManaCurrent(config.getInt(path + ".resources.mana.current", player.getManaCurrent()));
            player.setManaMax(config.getInt(path + ".resources.mana.max", player.getManaMax()));
            player.setHudResourcesEnabled(config.getBoolean(path + ".hud.resourcesEnabled", player.isHudResourcesEnabled()));

            ConfigurationSection togglesSection = config.getConfigurationSection(path + ".toggles");
            if (togglesSection != null) {
                // Toggles and preferences are merged into the profile's existing maps, so any
                // entries already present stay unless the file overrides them.
                Map<String, Boolean> toggles = new HashMap<>();
                for (String key : togglesSection.getKeys(false)) {
                    toggles.put(key, togglesSection.getBoolean(key));
                }
                player.getToggles().putAll(toggles);
            }

            ConfigurationSection preferencesSection = config.getConfigurationSection(path + ".preferences");
            if (preferencesSection != null) {
                Map<String, String> preferences = new HashMap<>();
                for (String key : preferencesSection.getKeys(false)) {
                    Object val = preferencesSection.get(key);
                    // One level of nesting is flattened into dotted keys: preferences ui:
                    // {scoreboard: sidebar} becomes the key ui.scoreboard with value sidebar.
                    // Deeper levels are not walked further.
                    if (val instanceof ConfigurationSection sec) {
                        for (String sub : sec.getKeys(false)) {
                            preferences.put(key + "." + sub, sec.getString(sub, ""));
                        }
                    } else {
                        preferences.put(key, preferencesSection.getString(key, ""));
                    }
                }
                // Mirrors the nested ui.scoreboard value into ui_scoreboard when only the nested
                // form exists; if both are present, the stored ui_scoreboard is kept.
                if (!preferences.containsKey("ui_scoreboard") && preferences.containsKey("ui.scoreboard")) {
                    preferences.put("ui_scoreboard", preferences.get("ui.scoreboard"));
                }
                player.getPreferences().putAll(preferences);
            }
            // unlocked titles (optional)
            if (config.contains(path + ".unlockedTitles")) {
                // Titles replace the profile's list only when the key is present.
                player.setUnlockedTitles(config.getStringList(path + ".unlockedTitles"));
            }
            // Bank balances, and attributes below, are always replaced with a fresh map, which is
            // empty when the section is missing.
            Map<String, Double> bankBalances = new HashMap<>();
            ConfigurationSection bankBalancesSection = config.getConfigurationSection(path + ".bankBalances");
            if (bankBalancesSection != null) {
                for (String currencyId : bankBalancesSection.getKeys(false)) {
                    bankBalances.put(currencyId, bankBalancesSection.getDouble(currencyId));
                }
            }
            player.setBankBalances(bankBalances);
            Map<String, Double> attributes = new HashMap<>();
            ConfigurationSection attributesSection = config.getConfigurationSection(path + ".attributes");
            if (attributesSection != null) {
                for (String key : attributesSection.getKeys(false)) {
                    attributes.put(key, attributesSection.getDouble(key));
                }
            }
            player.setAttributes(attributes);
            // daily rewards (optional)
            String drBase = path + ".dailyRewards";
            String lastClaim = config.getString(drBase + ".lastClaimDate", "");
            // Absent daily-reward fields load as day 1 of the cycle, zero streaks and empty date
            // strings.
            int currentDay = config.getInt(drBase + ".currentCycleDay", 1);
            int dayStreak = config.getInt(drBase + ".dayStreak", 0);
            int streakWeeks = config.getInt(drBase + ".streakWeeks", 0);
            String lastCycleCompleted = config.getString(drBase + ".lastCycleCompletedDate", "");
            player.setDailyRewardsLastClaimDate(lastClaim);
            player.setDailyRewardsCurrentCycleDay(currentDay);
            player.setDailyRewardsDayStreak(dayStreak);
            player.setDailyRewardsStreakWeeks(streakWeeks);
            player.setDailyRewardsLastCycleCompletedDate(lastCycleCompleted);
            // mailbox (optional)
            long nextId = config.getLong(path + ".mailbox.nextId", 1L);
            // Mail ids start at 1 for records without a mailbox section.
            player.setMailboxNextId(nextId);
            // Each mail map is copied with its keys turned into strings and null keys dropped;
            // null list entries are kept as nulls so positions stay the same. An empty or missing
            // list leaves the profile's own mailbox list untouched.
            java.util.List<Map<?, ?>> rawMails = config.getMapList(path + ".mailbox.items");
            if (rawMails != null && !rawMails.isEmpty()) {
                java.util.List<java.util.Map<String, Object>> copy = new java.util.ArrayList<>(rawMails.size());
                for (Map<?, ?> m : rawMails) {
                    if (m == null) {
                        copy.add(null);
                        continue;
                    }
                    java.util.HashMap<String, Object> typed = new java.util.HashMap<>();
                    for (Map.Entry<?, ?> e : m.entrySet()) {
                        if (e.getKey() != null) {
                            typed.put(e.getKey().toString(), e.getValue());
                        }
                    }
                    copy.add(typed);
                }
                player.setMailboxItems(copy);
            }
            return player;
        }
    }

    /**
     * Persist player data in the YAML file.
     *
     * @param player player object to save
     */
    private static void saveToYaml(CorePlayer player) {
        // With no file there is nothing to write, and the call returns silently.
        if (playerDataFile == null) {
            return;
        }
        synchronized (YAML_LOCK) {
            refreshYamlHealthLocked();
            // Saving is refused while the disk file fails to parse, so the unreadable file is not
            // overwritten; this snapshot is dropped and only logged.
            if (yamlMalformed) {
                LogUtil.warn("Skipping player data save for " + player.getUuid()
                        + " because the player data file is malformed.");
                return;
            }
            // Changes go into the shared in-memory document held by ConfigManager and are then
            // written out as a whole; the lock keeps other YAML readers from seeing a half-applied
            // player.
            FileConfiguration config = playerDataFile.getConfig();

            String path = "players." + player.getUuid();
            config.set(path + ".firstJoin", player.getFirstJoin());
            config.set(path + ".lastJoin", player.getLastJoin());
            config.set(path + ".playtime", player.getPlaytime());
            config.set(path + ".activeTitle", player.getActiveTitle());
            config.set(path + ".balance", player.getBalance());
            config.set(path + ".level", player.getLevel());
            config.set(path + ".experience", player.getExperience());
            config.set(path + ".combat-xp", player.getCombatXp());
            config.set(path + ".mob-kills", player.getMobKills());
            config.set(path + ".teleport.allowTpa", player.isAllowTpa());
            // Quest tags and building levels are copied, so the stored values do not share the
            // snapshot's collections.
            config.set(path + ".questTags", new ArrayList<>(player.getQuestTags()));
            config.set(path + ".village.name", player.getVillageName());
            config.set(path + ".village.buildings", new HashMap<>(player.getBuildingLevels()));
            config.set(path + ".resources.mana.current", player.getManaCurrent());
            config.set(path + ".resources.mana.max", player.getManaMax());
            config.set(path + ".hud.resourcesEnabled", player.isHudResourcesEnabled());
            // Clearing this section first makes the entries written below the full set of
            // balances, so a currency absent from the player disappears from the file.
            config.set(path + ".bankBalances", null);

            // Toggles are written key by key without clearing the section, so a toggle missing
            // from the player keeps its stored value; preferences below are written the same way.
            if (!player.getToggles().isEmpty()) {
                for (Map.Entry<String, Boolean> entry : player.getToggles().entrySet()) {
                    config.set(path + ".toggles." + entry.getKey(), entry.getValue());
                }
            }

            if (!player.getPreferences().isEmpty()) {
                // The scoreboard value goes under ui_scoreboard, taking ui_scoreboard first and
                // ui.scoreboard as the fallback. The dotted key is skipped in the loop because set
                // treats its dot as a path separator and would create a nested ui section.
                String v = player.getPreferences().getOrDefault("ui_scoreboard", player.getPreferences().get("ui.scoreboard"));
                if (v != null && !v.isBlank()) {
                    config.set(path + ".preferences.ui_scoreboard", v);
                }
                for (Map.Entry<String, String> entry : player.getPreferences().entrySet()) {
                    String k = entry.getKey();
                    String val = entry.getValue();
                    if ("ui.scoreboard".equals(k)) {
                        continue;
                    }
                    // A key with one dot is stored as a nested section, which loadFromYaml
                    // flattens back to the same dotted key.
                    config.set(path + ".preferences." + k, val);
                }
            }
            // Titles are written only when non-empty, so an empty list leaves any previously
            // stored titles in the file.
            if (player.getUnlockedTitles() != null && !player.getUnlockedTitles().isEmpty()) {
                config.set(path + ".unlockedTitles", player.getUnlockedTitles());
            }
            Map<String, Double> bankBalances = player.getBankBalances();
            if (bankBalances != null && !bankBalances.isEmpty()) {
                for (Map.Entry<String, Double> entry : bankBalances.entrySet()) {
                    config.set(path + ".bankBalances." + entry.getKey(), entry.getValue());
                }
            }
            Map<String, Double> attributes = player.getAttributes();
            // Attributes and daily rewards are cleared before being rewritten, so for them the
            // file mirrors the snapshot exactly.
            config.set(path + ".attributes", null);
            if (attributes != null && !attributes.isEmpty()) {
                for (Map.Entry<String, Double> entry : attributes.entrySet()) {
                    config.set(path + ".attributes." + entry.getKey(), entry.getValue());
                }
            }
            // daily rewards
            String drBase = path + ".dailyRewards";
            config.set(drBase, null);
            config.set(drBase + ".lastClaimDate", player.getDailyRewardsLastClaimDate());
            config.set(drBase + ".currentCycleDay", player.getDailyRewardsCurrentCycleDay());
            config.set(drBase + ".dayStreak", player.getDailyRewardsDayStreak());
            config.set(drBase + ".streakWeeks", player.getDailyRewardsStreakWeeks());
            config.set(drBase + ".lastCycleCompletedDate", player.getDailyRewardsLastCycleCompletedDate());
            // mailbox
            String mb = path + ".mailbox";
            config.set(mb + ".nextId", player.getMailboxNextId());
            java.util.List<java.util.Map<String, Object>> items = player.getMailboxItems();
            if (items != null && !items.isEmpty()) {
                java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>(items.size());
                for (java.util.Map<String, Object> m : items) {
                    // Each mail map is copied so the stored list does not share the snapshot's
                    // maps; null entries stay null.
                    out.add(m == null ? null : new java.util.HashMap<>(m));
                }
                config.set(mb + ".items", out);
            } else {
                // An empty list is written rather than leaving the key alone, so a cleared mailbox
                // replaces previously stored mail.
                config.set(mb + ".items", new java.util.ArrayList<>());
            }

            // The whole document is written, including every other player held in memory.
            saveYamlConfigurationAtomically(config, playerDataFile.getFile());
        }
    }

    /**
     * Return YAML profile existence for a player UUID.
     */
    private static boolean existsInYaml(UUID uuid) {
        // Like the other YAML readers, reports false both when there is no file and when it is
        // malformed, so false does not by itself prove the player is new.
        if (playerDataFile == null) {
            return false;
        }
        synchronized (YAML_LOCK) {
            refreshYamlHealthLocked();
            if (yamlMalformed) {
                return false;
            }
            FileConfiguration config = playerDataFile.getConfig();

            String path = "players." + uuid;
            return config.contains(path);
        }
    }

    /**
     * Read YAML player IDs by scanning the players section.
     */
    private static Set<UUID> discoverStoredPlayerIdsFromYaml() {
        // Returns a mutable set, empty in every failure case.
        Set<UUID> ids = new HashSet<>();
        if (playerDataFile == null) {
            return ids;
        }
        synchronized (YAML_LOCK) {
            refreshYamlHealthLocked();
            if (yamlMalformed) {
                return ids;
            }
            try {
                FileConfiguration config = playerDataFile.getConfig();
                ConfigurationSection playersSection = config.getConfigurationSection("players");
                if (playersSection == null) {
                    return ids;
                }
                for (String key : playersSection.getKeys(false)) {
                    try {
                        // Keys that are not UUIDs are ignored.
                        ids.add(UUID.fromString(key));
                    } catch (IllegalArgumentException ignored) { }
                }
            } catch (Throwable t) {
                // An unexpected error while walking the section marks the file malformed, which
                // also blocks YAML saves until the file changes on disk and parses again, or init
                // runs again.
                yamlMalformed = true;
                logMalformedYamlOnce(playerDataFile.getFile(), t);
            }
            return ids;
        }
    }

    /**
     * Read SQLITE player IDs from the player table.
     */
    private static Set<UUID> discoverStoredPlayerIdsFromSqlite() {
        Set<UUID> ids = new HashSet<>();
        // Without a URL there is no database to scan.
        if (sqliteConnectionUrl == null || sqliteConnectionUrl.isBlank()) {
            return ids;
        }
        // The data column is read as well so each payload can be checked; rows whose uuid is not a
        // UUID are skipped.
        String query = "SELECT uuid, data FROM " + SQLITE_TABLE;
        try (Connection connection = openSqliteConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                String uuidString = resultSet.getString("uuid");
                UUID playerId;
                try {
                    playerId = UUID.fromString(uuidString);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                // rows with a corrupt payload are skipped; empty payloads still count
                String payloadData = resultSet.getString("data");
                if (payloadData != null && !payloadData.isBlank()) {
                    YamlConfiguration payload = new YamlConfiguration();
                    try {
                        payload.loadFromString(payloadData);
                    } catch (InvalidConfigurationException ignored) {
                        continue;
                    }
                }
                ids.add(playerId);
            }
        } catch (SQLException e) {
            // A database error returns the ids collected before it.
            LogUtil.warn("Failed to scan sqlite player IDs: " + e.getMessage());
        }
        return ids;
    }

    /**
     * Writes the full document to a sibling .tmp file and then moves it over the target, so a
     * failed write leaves the old file in place, and with an atomic move a reader sees either the
     * old or the new content. The atomic move is tried first; a plain replacing move is used where
     * the file system does not support it.
     */
    private static void saveYamlConfigurationAtomically(FileConfiguration config, File target) {
        if (config == null || target == null) {
            return;
        }
        File parent = target.getParentFile();
        // A parent directory that cannot be created ends the save with a warning; the in-memory
        // changes stay but nothing is written.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogUtil.warn("Could not create parent directory for player data: " + parent.getAbsolutePath());
            return;
        }

        // For a bare file name getParentFile is null, so the absolute path's parent is used to
        // place the temp file next to the target.
        File tempParent = parent != null ? parent : target.getAbsoluteFile().getParentFile();
        if (tempParent == null) {
            LogUtil.error("Failed to resolve parent directory for player data file: " + target.getAbsolutePath());
            return;
        }
        // The temp name is fixed, for example playerdata.yml.tmp; the only caller holds YAML_LOCK,
        // so two saves never share it at once.
        File tempFile = new File(tempParent, target.getName() + ".tmp");
        Path tempPath = tempFile.toPath();
        Path targetPath = target.toPath();

        try {
            Files.writeString(tempPath, config.saveToString(), StandardCharsets.UTF_8);
            try {
                Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tempPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
            // A successful write means the file now holds freshly serialized YAML, so the
            // malformed flag and the warning latch are reset.
            yamlMalformed = false;
            // Recording this timestamp stops refreshYamlHealthLocked from re-parsing a file this
            // method just produced.
            yamlValidatedLastModified = target.exists() ? target.lastModified() : Long.MIN_VALUE;
            yamlMalformedWarningLogged.set(false);
        } catch (IOException e) {
            LogUtil.error("Failed to save player data file '" + target.getAbsolutePath() + "': "
                    + e.getMessage(), e);
        } finally {
            try {
                // After a successful move the temp file no longer exists; after a failure this
                // removes the leftover before the next save.
                Files.deleteIfExists(tempPath);
            } catch (IOException ignored) { }
        }
    }

    /**
     * Re-validate the on-disk YAML file when the timestamp changes.
     * Caller must hold {@link #YAML_LOCK}.
     */
    private static void refreshYamlHealthLocked() {
        // With no file configured there is nothing to validate, so the state is reset to not
        // checked and not malformed.
        if (playerDataFile == null) {
            yamlMalformed = false;
            yamlValidatedLastModified = Long.MIN_VALUE;
            return;
        }

        File file = playerDataFile.getFile();
        if (file == null) {
            yamlMalformed = false;
            yamlValidatedLastModified = Long.MIN_VALUE;
            return;
        }

        // A missing file is recorded as -1, distinct from the Long.MIN_VALUE never-checked value.
        // Example: the first call on a missing file stores -1 and returns; the next call sees -1
        // equal to the stored value and returns at once until the file appears.
        long lastModified = file.exists() ? file.lastModified() : -1L;
        if (lastModified == yamlValidatedLastModified) {
            return;
        }

        // The timestamp is stored before parsing, so a file that fails to parse or read is not
        // retried until its modification time changes.
        yamlValidatedLastModified = lastModified;
        if (!file.exists()) {
            yamlMalformed = false;
            yamlMalformedWarningLogged.set(false);
            return;
        }

        try {
            String raw = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // An empty or whitespace-only file counts as valid, meaning no players stored.
            if (!raw.isBlank()) {
                YamlConfiguration probe = new YamlConfiguration();
                // Parsing into a separate probe checks the disk content without touching the
                // in-memory document that readers use.
                probe.loadFromString(raw);
            }
            yamlMalformed = false;
            yamlMalformedWarningLogged.set(false);
        } catch (InvalidConfigurationException e) {
            yamlMalformed = true;
            logMalformedYamlOnce(file, e);
        } catch (IOException e) {
            // An unreadable file leaves the malformed flag as it was, because only a parse failure
            // marks the content as broken.
            LogUtil.warn("Unable to validate playerdata.yml at '" + file.getAbsolutePath()
                    + "': " + e.getMessage());
        }
    }

    /**
     * Logs the malformed-file warning at most once per broken state: compareAndSet lets only the
     * first caller through until a successful validation, save, init or shutdown clears the latch.
     * Null arguments log nothing and leave the latch unset.
     */
    private static void logMalformedYamlOnce(File file, Throwable throwable) {
        if (file == null || throwable == null) {
            return;
        }
        if (!yamlMalformedWarningLogged.compareAndSet(false, true)) {
            return;
        }
        LogUtil.warn("Malformed player data file at '" + file.getAbsolutePath()
                + "'. Dashboard/player-id YAML scans are disabled until this file is repaired or restored."
                + " Cause: " + throwable.getMessage());
    }

    /**
     * Creates the database file's directories under the plugin data folder, then opens one test
     * connection to create the table if it does not exist. Only when that succeeds does it switch
     * the backend to SQLite and drop the YAML file reference; a false result leaves the URL null
     * and the backend YAML, so init can fall back.
     */
    private static boolean initSqliteStorage(RunestoneCore plugin, String sqliteFileName) {
        if (!ensureDirectory(plugin.getDataFolder())) {
            LogUtil.warn("Failed to create plugin data folder for sqlite storage.");
            return false;
        }

        // The configured name is resolved relative to the data folder, so a value such as
        // data/players.db also needs its data subdirectory created.
        File sqliteFile = new File(plugin.getDataFolder(), sqliteFileName);
        File parent = sqliteFile.getParentFile();
        if (parent != null && !ensureDirectory(parent)) {
            LogUtil.warn("Failed to create sqlite parent directory for file: " + sqliteFileName);
            return false;
        }

        // The URL has to be set before the test connection because openSqliteConnection reads it
        // from this field.
        sqliteConnectionUrl = "jdbc:sqlite:" + sqliteFile.getAbsolutePath();
        try (Connection connection = openSqliteConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + SQLITE_TABLE + " (uuid TEXT PRIMARY KEY, data TEXT NOT NULL)");
            playerDataFile = null;
            activeStorageBackend = StorageBackend.SQLITE;
            return true;
        } catch (SQLException e) {
            LogUtil.error("Failed to initialize sqlite player data storage: " + e.getMessage(), e);
            sqliteConnectionUrl = null;
            activeStorageBackend = StorageBackend.YAML;
            return false;
        }
    }

    /**
     * With no URL configured, the default profile is returned without touching the database.
     */
    private static CorePlayer loadFromSqlite(UUID uuid) {
        if (sqliteConnectionUrl == null || sqliteConnectionUrl.isBlank()) {
            return new CorePlayer(uuid);
        }

        CorePlayer player = new CorePlayer(uuid);
        String query = "SELECT data FROM " + SQLITE_TABLE + " WHERE uuid = ?";
        try (Connection connection = openSqliteConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // A missing row, blank data or corrupt YAML return a default profile; a SQL error
                // fails the future, so no save overwrites the stored record with a default.
                if (!resultSet.next()) {
                    return player;
                }

                String serializedData = resultSet.getString("data");
                if (serializedData == null || serializedData.isBlank()) {
                    return player;
                }

                YamlConfiguration payload = new YamlConfiguration();
                try {
                    payload.loadFromString(serializedData);
                } catch (InvalidConfigurationException e) {
                    LogUtil.warn("Skipping corrupt sqlite player payload for " + uuid + ": " + e.getMessage());
                    return player;
                }
                applyPayloadToPlayer(payload, player);
                return player;
            }
        } catch (SQLException e) {
            LogUtil.error("Failed to load sqlite player data for " + uuid + ": " + e.getMessage(), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Upserts the whole serialized profile as one row: a new player is inserted, and an existing
     * row has its data column replaced. Errors are logged and not rethrown, so the save future
     * still completes normally.
     */
    private static void saveToSqlite(CorePlayer player) {
        if (sqliteConnectionUrl == null || sqliteConnectionUrl.isBlank()) {
            return;
        }

        String upsert = "INSERT INTO " + SQLITE_TABLE + " (uuid, data) VALUES (?, ?) "
                + "ON CONFLICT(uuid) DO UPDATE SET data=excluded.data";
        try (Connection connection = openSqliteConnection();
             PreparedStatement statement = connection.prepareStatement(upsert)) {
            statement.setString(1, player.getUuid().toString());
            statement.setString(2, serializePlayer(player));
            statement.executeUpdate();
        } catch (SQLException e) {
            LogUtil.error("Failed to save sqlite player data for " + player.getUuid() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reports false for a missing URL and for a database error, as well as for a missing row.
     */
    private static boolean existsInSqlite(UUID uuid) {
        if (sqliteConnectionUrl == null || sqliteConnectionUrl.isBlank()) {
            return false;
        }

        String query = "SELECT 1 FROM " + SQLITE_TABLE + " WHERE uuid = ? LIMIT 1";
        try (Connection connection = openSqliteConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException e) {
            LogUtil.error("Failed to check sqlite player data existence for " + uuid + ": " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Each call opens a new connection through DriverManager, and every caller closes it with
     * try-with-resources. Throwing for a missing URL routes that case into the callers'
     * SQLException handling.
     */
    private static Connection openSqliteConnection() throws SQLException {
        if (sqliteConnectionUrl == null || sqliteConnectionUrl.isBlank()) {
            throw new SQLException("sqliteConnectionUrl is not initialized");
        }
        return DriverManager.getConnection(sqliteConnectionUrl);
    }

    /**
     * Builds the SQLite payload as YAML text with the same keys as a YAML player section, minus
     * the players.<uuid> prefix, so applyPayloadToPlayer reads it with the same relative paths.
     * Maps such as toggles and balances are emitted as nested YAML and come back as sections once
     * the text is parsed.
     */
    private static String serializePlayer(CorePlayer player) {
        YamlConfiguration payload = new YamlConfiguration();
        payload.set("firstJoin", player.getFirstJoin());
        payload.set("lastJoin", player.getLastJoin());
        payload.set("playtime", player.getPlaytime());
        payload.set("activeTitle", player.getActiveTitle());
        payload.set("balance", player.getBalance());
        payload.set("level", player.getLevel());
        payload.set("experience", player.getExperience());
        payload.set("combat-xp", player.getCombatXp());
        payload.set("mob-kills", player.getMobKills());
        // The sqlite payload stores quest tags, village, mana and HUD fields. The YAML backend
        // stores them too.
        payload.set("questTags", new ArrayList<>(player.getQuestTags()));
        payload.set("village.name", player.getVillageName());
        payload.set("village.buildings", new HashMap<>(player.getBuildingLevels()));
        payload.set("toggles", player.getToggles());
        payload.set("preferences", player.getPreferences());
        payload.set("unlockedTitles", player.getUnlockedTitles());
        payload.set("bankBalances", player.getBankBalances());
        payload.set("attributes", player.getAttributes());
        payload.set("dailyRewards.lastClaimDate", player.getDailyRewardsLastClaimDate());
        payload.set("dailyRewards.currentCycleDay", player.getDailyRewardsCurrentCycleDay());
        payload.set("dailyRewards.dayStreak", player.getDailyRewardsDayStreak());
        payload.set("dailyRewards.streakWeeks", player.getDailyRewardsStreakWeeks());
        payload.set("dailyRewards.lastCycleCompletedDate", player.getDailyRewardsLastCycleCompletedDate());
        payload.set("resources.mana.current", player.getManaCurrent());
        payload.set("resources.mana.max", player.getManaMax());
        payload.set("hud.resourcesEnabled", player.isHudResourcesEnabled());
        payload.set("teleport.allowTpa", player.isAllowTpa());
        payload.set("mailbox.nextId", player.getMailboxNextId());
        java.util.List<java.util.Map<String, Object>> items = player.getMailboxItems();
        // Mail maps are copied, and an empty list is written when there is no mail, matching
        // saveToYaml.
        if (items != null && !items.isEmpty()) {
            java.util.List<java.util.Map<String, Object>> out = new java.util.ArrayList<>(items.size());
            for (java.util.Map<String, Object> m : items) {
                out.add(m == null ? null : new java.util.HashMap<>(m));
            }
            payload.set("mailbox.items", out);
        } else {
            payload.set("mailbox.items", new java.util.ArrayList<>());
        }
        return payload.saveToString();
    }

    /**
     * Fills an existing CorePlayer from a parsed payload. Scalar fields are overwritten; toggles,
     * preferences and quest tags are merged into the profile's existing collections; and balances
     * and attributes are replaced. Fields missing from the payload take fixed defaults, or keep
     * the profile's current value where that value is passed as the default.
     */
    private static void applyPayloadToPlayer(FileConfiguration payload, CorePlayer player) {
        player.setFirstJoin(payload.getLong("firstJoin"));
        player.setLastJoin(payload.getLong("lastJoin"));
        player.setPlaytime(payload.getLong("playtime"));
        player.setActiveTitle(payload.getString("activeTitle", ""));
        player.setBalance(payload.getDouble("balance", 0.0D));
        player.setLevel(payload.getInt("level", 1));
        player.setExperience(payload.getDouble("experience", 0.0D));
        player.setCombatXp(payload.getLong("combat-xp", 0L));
        // Mob kills fall back to the profile's current count when the key is absent.
        player.setMobKills(payload.getInt("mob-kills", player.getMobKills()));

        ConfigurationSection togglesSection = payload.getConfigurationSection("toggles");
        if (togglesSection != null) {
            for (String key : togglesSection.getKeys(false)) {
                player.getToggles().put(key, togglesSection.getBoolean(key));
            }
        }

        ConfigurationSection preferencesSection = payload.getConfigurationSection("preferences");
        if (preferencesSection != null) {
            Map<String, String> preferences = new HashMap<>();
            for (String key : preferencesSection.getKeys(false)) {
                Object val = preferencesSection.get(key);
                if (val instanceof ConfigurationSection sec) {
                    for (String sub : sec.getKeys(false)) {
                        preferences.put(key + "." + sub, sec.getString(sub, ""));
                    }
                } else {
                    preferences.put(key, preferencesSection.getString(key, ""));
                }
            }
            // Applies the same ui.scoreboard to ui_scoreboard mirroring as loadFromYaml, keeping
            // an existing ui_scoreboard.
            if (!preferences.containsKey("ui_scoreboard") && preferences.containsKey("ui.scoreboard")) { preferences.put("ui_scoreboard", preferences.get("ui.scoreboard")); }
            player.getPreferences().putAll(preferences);
        }

        if (payload.contains("unlockedTitles")) {
            player.setUnlockedTitles(payload.getStringList("unlockedTitles"));
        }
        if (payload.contains("questTags")) {
            List<String> tags = payload.getStringList("questTags");
            if (tags != null) { player.getQuestTags().addAll(tags); }
        }
        // A missing village name becomes an empty string here, while loadFromYaml keeps the
        // CorePlayer default.
        String villageName = payload.getString("village.name", "");
        player.setVillageName(villageName);
        ConfigurationSection vb = payload.getConfigurationSection("village.buildings");
        if (vb != null) {
            for (String b : vb.getKeys(false)) {
                int lvl = vb.getInt(b, 0);
                player.setBuildingLevel(b, lvl);
            }
        }

        Map<String, Double> bankBalances = new HashMap<>();
        ConfigurationSection bankBalancesSection = payload.getConfigurationSection("bankBalances");
        if (bankBalancesSection != null) {
            for (String currencyId : bankBalancesSection.getKeys(false)) {
                bankBalances.put(currencyId, bankBalancesSection.getDouble(currencyId));
            }
        }
        player.setBankBalances(bankBalances);

        Map<String, Double> attributes = new HashMap<>();
        ConfigurationSection attributesSection = payload.getConfigurationSection("attributes");
        if (attributesSection != null) {
            for (String key : attributesSection.getKeys(false)) {
                attributes.put(key, attributesSection.getDouble(key));
            }
        }
        player.setAttributes(attributes);

        String lastClaim = payload.getString("dailyRewards.lastClaimDate", "");
        int currentDay = payload.getInt("dailyRewards.currentCycleDay", 1);
        int dayStreak = payload.getInt("dailyRewards.dayStreak", 0);
        int streakWeeks = payload.getInt("dailyRewards.streakWeeks", 0);
        String lastCycleCompleted = payload.getString("dailyRewards.lastCycleCompletedDate", "");
        player.setDailyRewardsLastClaimDate(lastClaim);
        player.setDailyRewardsCurrentCycleDay(currentDay);
        player.setDailyRewardsDayStreak(dayStreak);
        player.setDailyRewardsStreakWeeks(streakWeeks);
        player.setDailyRewardsLastCycleCompletedDate(lastCycleCompleted);

        // TPA defaults to allowed; the mana and HUD fields keep the profile's values when absent.
        player.setAllowTpa(payload.getBoolean("teleport.allowTpa", true));
        player.setManaCurrent(payload.getInt("resources.mana.current", player.getManaCurrent()));
        player.setManaMax(payload.getInt("resources.mana.max", player.getManaMax()));
        player.setHudResourcesEnabled(payload.getBoolean("hud.resourcesEnabled", player.isHudResourcesEnabled()));

        // Mail is rebuilt with string keys and null entries kept, as in loadFromYaml; an empty
        // list leaves the profile's mailbox untouched.
        player.setMailboxNextId(payload.getLong("mailbox.nextId", player.getMailboxNextId()));
        java.util.List<java.util.Map<?, ?>> mails = payload.getMapList("mailbox.items");
        if (mails != null && !mails.isEmpty()) {
            java.util.List<java.util.Map<String, Object>> copy = new java.util.ArrayList<>(mails.size());
            for (java.util.Map<?, ?> m : mails) {
                if (m == null) {
                    copy.add(null);
                    continue;
                }
                java.util.HashMap<String, Object> typed = new java.util.HashMap<>();
                for (java.util.Map.Entry<?, ?> e : m.entrySet()) {
                    if (e.getKey() != null) {
                        typed.put(e.getKey().toString(), e.getValue());
                    }
                }
                copy.add(typed);
            }
            player.setMailboxItems(copy);
        }
    }

    /**
     * Switches to YAML: takes the shared player data document from ConfigManager, resets the
     * health state so the file is validated from scratch, and runs that first check under the lock
     * so a broken file is flagged and logged at startup. Clearing the URL keeps the SQLite helpers
     * inactive.
     */
    private static void initYamlStorage(RunestoneCore plugin) {
        playerDataFile = ConfigManager.getPlayerDataFile();
        yamlMalformed = false;
        yamlValidatedLastModified = Long.MIN_VALUE;
        yamlMalformedWarningLogged.set(false);
        if (playerDataFile != null) {
            synchronized (YAML_LOCK) {
                refreshYamlHealthLocked();
            }
        }
        sqliteConnectionUrl = null;
        activeStorageBackend = StorageBackend.YAML;
    }

    /**
     * Reads core.storage.type first and the legacy storage.type second, trimming and lowercasing
     * with Locale.ROOT so the result does not depend on the server locale. If the configuration is
     * not loaded, or both keys are blank, the result is yaml. Example: a blank core.storage.type
     * and a storage.type of 'SQLITE' return sqlite and log a warning.
     */
    private static String resolveStorageType() {
        FileConfiguration config = ConfigManager.get();
        if (config == null) {
            LogUtil.warn("Core configuration is unavailable while selecting player data storage. Defaulting to YAML.");
            return STORAGE_TYPE_YAML;
        }

        String canonicalType = CoreConfig.getString("core.storage.type", "").trim();
        if (!canonicalType.isEmpty()) {
            return canonicalType.toLowerCase(Locale.ROOT);
        }

        String legacyType = CoreConfig.getString("storage.type", "").trim();
        if (!legacyType.isEmpty()) {
            LogUtil.warn("Missing/blank canonical storage key core.storage.type; using legacy key storage.type.");
            return legacyType.toLowerCase(Locale.ROOT);
        }

        return STORAGE_TYPE_YAML;
    }

    /**
     * Uses the same canonical-then-legacy lookup for the database file name; the value is trimmed
     * but keeps its case because it is a path. An empty result means no file is configured.
     */
    private static String resolveSqliteFile() {
        String sqliteFile = CoreConfig.getString("core.storage.sqlite.file", "").trim();
        if (!sqliteFile.isEmpty()) {
            return sqliteFile;
        }

        sqliteFile = CoreConfig.getString("storage.sqlite.file", "").trim();
        if (!sqliteFile.isEmpty()) {
            LogUtil.warn("Missing canonical sqlite file key core.storage.sqlite.file; using legacy key storage.sqlite.file.");
            return sqliteFile;
        }

        return "";
    }

    /**
     * Returns true when the directory already exists or was created; an existing path that is a
     * regular file returns false and is left in place.
     */
    private static boolean ensureDirectory(File directory) {
        if (directory.exists()) {
            return directory.isDirectory();
        }
        return directory.mkdirs();
    }
}
