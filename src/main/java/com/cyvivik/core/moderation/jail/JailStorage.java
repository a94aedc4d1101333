/*
 * Keeps jail locations and jail records in concurrent in-memory maps and persists them as two YAML
 * files in a moderation subfolder of the data folder. Locations are keyed by trimmed lower-case
 * names. Records are keyed by record UUID, with a second index from player UUID to that player's
 * active record, which the add, update, save, delete and cleanup methods keep in step. Loading
 * reads locations and then records; jail entries whose location cannot be resolved are kept as raw
 * maps and written back on save, and a locations file that fails to parse blocks saves of that
 * file. Each save builds a fresh YamlConfiguration from a snapshot, writes it to a .tmp file and
 * moves that over the target. When no jail is loaded and a world exists, a "default" jail at the
 * first world's spawn is added.
 */
package com.cyvivik.core.moderation.jail;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Handles file operations for jail locations and records.
 */
public class JailStorage {


    /**
     * Subfolder under the data folder that holds both YAML files.
     */
    private static final String MODERATION_FOLDER = "moderation";

    private static final String JAIL_LOCATIONS_FILE = "jail_locations.yml";
    private static final String JAIL_RECORDS_FILE   = "jail_records.yml";

    /**
     * Keyed by normalizeJailKey of the name, so " Main" and "main" share one entry.
     */
    private final java.util.Map<String, JailLocation> jailLocations;
    /**
     * Every record, active or not, keyed by its record id.
     */
    private final java.util.Map<UUID, JailRecord> jailRecords;
    /**
     * Holds at most one record per player: the last active record put for that player.
     */
    private final java.util.Map<UUID, JailRecord> activeJailsByPlayer;
    // Jail entries on disk that did not load (e.g. their world is not loaded yet); written back
    // unchanged on save.
    private final java.util.Map<String, java.util.Map<String, Object>> unloadedJails = new ConcurrentHashMap<>();
    // Set when the jails file exists but cannot be parsed; it is then never overwritten.
    private volatile boolean jailFileUnreadable;

    private final RunestoneCore plugin;

    /**
     * Uses the plugin singleton and three fresh concurrent maps.
     */
    public JailStorage() {
        this(RunestoneCore.getInstance(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    /**
     * Maps passed in are assigned directly, so the caller and this storage share the same state; a
     * null map is replaced by a new ConcurrentHashMap.
     */
    public JailStorage(
            RunestoneCore plugin,
            java.util.Map<String, JailLocation> jailLocations,
            java.util.Map<UUID, JailRecord> jailRecords,
            java.util.Map<UUID, JailRecord> activeJailsByPlayer
    ) {
        this.plugin = plugin;
        this.jailLocations = jailLocations != null ? jailLocations : new ConcurrentHashMap<>();
        this.jailRecords = jailRecords != null ? jailRecords : new ConcurrentHashMap<>();
        this.activeJailsByPlayer = activeJailsByPlayer != null ? activeJailsByPlayer : new ConcurrentHashMap<>();
    }

    /**
     * Clears every map, including the unloaded-jail store, before reading, so entries no longer on
     * disk do not survive a reload.
     */
    public void loadAll() {
        jailLocations.clear();
        jailRecords.clear();
        activeJailsByPlayer.clear();
        unloadedJails.clear();
        load();
    }

    public void saveAll() {
        save();
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------
    public void load() {
        // load() alone does not clear anything, so calling it directly lays disk entries over the
        // current maps.
        loadJailLocations();
        loadJailRecords();
    }

    public void save() {
        saveJailLocations();
        saveJailRecords();
    }

    // Jail locations
    public java.util.Map<String, JailLocation> getAllJailLocations() {
        // Returns a copy of the map, so callers can iterate it while other threads change the
        // storage; the JailLocation objects themselves are shared.
        return new HashMap<>(jailLocations);
    }

    public JailLocation getJailLocation(String name) {
        // The name is normalized first, so a null or blank name looks up the "default" jail.
        return jailLocations.get(normalizeJailKey(name));
    }

    public boolean addJailLocation(JailLocation location) {
        if (location == null || location.getName() == null) {
            return false;
        }

        try {
            // Replaces any jail with the same normalized name. Nothing is written to disk until
            // save runs; on save, this in-memory entry wins over an unloaded entry with the same
            // key.
            jailLocations.put(normalizeJailKey(location.getName()), location);
            com.cyvivik.core.logging.LogUtil.debug("Added jail location: " + location.getName());
            return true;
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Error adding jail location: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean removeJailLocation(String name) {
        if (name == null) {
            return false;
        }

        try {
            // Only the loaded map is changed; an entry of the same key held in unloadedJails stays
            // and is written back by the next save.
            JailLocation removed = jailLocations.remove(normalizeJailKey(name));
            if (removed == null) {
                return false;
            }
            com.cyvivik.core.logging.LogUtil.debug("Removed jail location: " + name);
            return true;
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Error removing jail location: " + e.getMessage(), e);
            return false;
        }
    }

    // Jail records
    public java.util.Map<UUID, JailRecord> getAllJailRecords() {
        return new HashMap<>(jailRecords);
    }

    public JailRecord getActiveJailRecord(UUID playerId) {
        if (playerId == null) {
            return null;
        }
        // Returns null when the player has no record in the active index.
        return activeJailsByPlayer.get(playerId);
    }

    public java.util.Map<UUID, JailRecord> getPlayerJailRecords(UUID playerId) {
        java.util.Map<UUID, JailRecord> playerRecords = new HashMap<>();

        if (playerId == null) {
            return playerRecords;
        }

        // Linear scan over all records; the result includes inactive ones and is keyed by record
        // id.
        for (JailRecord record : jailRecords.values()) {
            if (record.getPlayerId() != null && record.getPlayerId().equals(playerId)) {
                playerRecords.put(record.getRecordId(), record);
            }
        }

        return playerRecords;
    }

    public boolean addJailRecord(JailRecord record) {
        if (record == null) {
            return false;
        }

        try {
            // Memory only; callers persist with save or saveJailRecord.
            jailRecords.put(record.getRecordId(), record);

            if (record.isActive()) {
                // A newer active record replaces any record already indexed for this player; the
                // older one remains in jailRecords.
                activeJailsByPlayer.put(record.getPlayerId(), record);
            }

            com.cyvivik.core.logging.LogUtil.debug("Added jail record: " + record.getRecordId());
            return true;
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Error adding jail record: " + e.getMessage(), e);
            return false;
        }
    }

    public boolean updateJailRecord(JailRecord record) {
        if (record == null) {
            return false;
        }

        try {
            jailRecords.put(record.getRecordId(), record);

            if (record.isActive()) {
                activeJailsByPlayer.put(record.getPlayerId(), record);
            } else {
                // The two-argument remove drops the index entry only while it still points at this
                // record, so deactivating an older record leaves a newer active one indexed.
                activeJailsByPlayer.remove(record.getPlayerId(), record);
            }

            com.cyvivik.core.logging.LogUtil.debug("Updated jail record: " + record.getRecordId());
            return true;
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Error updating jail record: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Updates the in-memory record and persists all records.
     */
    public boolean saveJailRecord(JailRecord record) {
        if (record == null) {
            return false;
        }

        // Indexes the record the same way as updateJailRecord, then rewrites the whole records
        // file rather than just this entry.
        jailRecords.put(record.getRecordId(), record);

        if (record.isActive()) {
            activeJailsByPlayer.put(record.getPlayerId(), record);
        } else {
            activeJailsByPlayer.remove(record.getPlayerId(), record);
        }

        saveJailRecords();
        return true;
    }

    /**
     * Returns the active record for a player (if present).
     */
    public JailRecord loadJailRecord(java.util.UUID playerId) {
        // Reads only the active index; inactive history is never returned here.
        return getActiveJailRecord(playerId);
    }

    /**
     * Removes any active jail record for the player and persists.
     */
    public boolean deleteJailRecord(java.util.UUID playerId) {
        if (playerId == null) {
            return false;
        }

        // Only the active record goes; the player's inactive records stay. When there is no active
        // record, nothing is written.
        JailRecord record = activeJailsByPlayer.remove(playerId);
        if (record != null) {
            jailRecords.remove(record.getRecordId());
            saveJailRecords();
            return true;
        }

        return false;
    }

    public int cleanupOldRecords(int daysToKeep) {
        // The long literals keep the product in long arithmetic. Example: daysToKeep 30 gives 30 ×
        // 86,400,000 = 2,592,000,000 ms, which would overflow int.
        long cutoffTime = System.currentTimeMillis() - (daysToKeep * 24L * 60L * 60L * 1000L);
        // A one-element array, because the lambda cannot assign to a captured local.
        int[] counter = {0};

        // removeIf on the values view deletes straight from jailRecords. Only inactive records
        // jailed before the cutoff go, and nothing is saved to disk here.
        jailRecords.values().removeIf(record -> {
            if (!record.isActive() && record.getJailTime() < cutoffTime) {
                counter[0]++;
                // Conditional remove, so the player's entry is dropped only if it still refers to
                // this record.
                activeJailsByPlayer.remove(record.getPlayerId(), record);
                return true;
            }
            return false;
        });

        int removed = counter[0];

        if (removed > 0) {
            com.cyvivik.core.logging.LogUtil.info("Cleaned up " + removed + " old jail records");
        }

        return removed;
    }

    // ---------------------------------------------------------------------
    // Internal: paths (SnakeYAML backed via YamlConfiguration)
    // ---------------------------------------------------------------------
    private File getDataFolder() {
        // CoreConfig's folder takes priority, then the plugin's folder, then a relative path when
        // there is no plugin.
        File configured = CoreConfig.getDataFolder();
        if (configured != null) {
            return configured;
        }
        return plugin != null ? plugin.getDataFolder() : new File("plugins/RunestoneCore");
    }

    private File getModerationFolder() {
        return new File(getDataFolder(), MODERATION_FOLDER);
    }

    private File getJailLocationsFile() {
        return new File(getModerationFolder(), JAIL_LOCATIONS_FILE);
    }

    private File getJailRecordsFile() {
        return new File(getModerationFolder(), JAIL_RECORDS_FILE);
    }

    // ---------------------------------------------------------------------
    // Internal: load/save to YAML
    // ---------------------------------------------------------------------

    private void loadJailLocations() {
        File file = getJailLocationsFile();
        if (!file.exists()) {
            // If missing, ensure there is a default jail based on the server default world.
            ensureDefaultJailIfNeeded();
            return;
        }

        try {
            // Set before parsing and cleared only after load returns, so any read or parse
            // exception leaves it true and saveJailLocations will not overwrite the file.
            jailFileUnreadable = true;
            YamlConfiguration config = new YamlConfiguration();
            // Unlike the loadConfiguration call used for records, load throws on a bad file, which
            // is what lets the flag above detect it.
            config.load(file);
            jailFileUnreadable = false;
            ConfigurationSection jailsSection = config.getConfigurationSection("jails");

            if (jailsSection != null) {
                for (String key : jailsSection.getKeys(false)) {
                    try {
                        ConfigurationSection jailSection = jailsSection.getConfigurationSection(key);
                        if (jailSection == null) {
                            com.cyvivik.core.logging.LogUtil.warn("Skipping jail entry '" + key + "' because it is not a section");
                            continue;
                        }

                        // A null result means a missing location, a world that is not loaded, or
                        // bad coordinates. The raw section is kept under the normalized key, so
                        // the next save writes it back unchanged.
                        JailLocation jail = loadJailFromSection(key, jailSection);
                        if (jail != null) {
                            jailLocations.put(normalizeJailKey(key), jail);
                        } else {
                            unloadedJails.put(normalizeJailKey(key), sectionToDeepMap(jailSection));
                        }
                    } catch (Exception e) {
                        // An entry that throws is logged but neither loaded nor kept in
                        // unloadedJails, so the next save omits it.
                        com.cyvivik.core.logging.LogUtil.warn("Skipping corrupt jail entry '" + key + "': " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Failed to load jail locations: " + e.getMessage(), e);
        }

        // Also runs after a failed parse. The file exists in that case, so a default jail is added
        // in memory only and is not written.
        ensureDefaultJailIfNeeded();
    }

    private void loadJailRecords() {
        File file = getJailRecordsFile();
        if (!file.exists()) {
            return;
        }

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection recordsSection = config.getConfigurationSection("records");

            if (recordsSection == null) {
                return;
            }

            for (String key : recordsSection.getKeys(false)) {
                try {
                    ConfigurationSection recordSection = recordsSection.getConfigurationSection(key);
                    if (recordSection == null) {
                        com.cyvivik.core.logging.LogUtil.warn("Skipping jail record '" + key + "' because it is not a section");
                        continue;
                    }

                    // The section key is taken as the record id and written under both recordId
                    // and record_id, overriding any id field inside the entry.
                    java.util.Map<String, Object> recordMap = sectionToDeepMap(recordSection);
                    recordMap.put("recordId", key);
                    recordMap.put("record_id", key);

                    JailRecord record = JailRecord.fromMap(recordMap);
                    if (record == null) {
                        com.cyvivik.core.logging.LogUtil.warn("Skipping corrupt jail record '" + key + "'");
                        continue;
                    }

                    jailRecords.put(record.getRecordId(), record);

                    // Rebuilds the active index from the stored active flag. If a player has
                    // several active records, the last one iterated wins.
                    if (record.isActive()) {
                        activeJailsByPlayer.put(record.getPlayerId(), record);
                    }
                } catch (Exception e) {
                    com.cyvivik.core.logging.LogUtil.warn("Skipping corrupt jail record '" + key + "': " + e.getMessage());
                }
            }
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Failed to load jail records: " + e.getMessage(), e);
        }
    }

    private void saveJailLocations() {
        try {
            File file = getJailLocationsFile();
            // Keeps a file that failed to parse intact instead of replacing it with only what is
            // in memory.
            if (jailFileUnreadable) {
                com.cyvivik.core.logging.LogUtil.warn("Not saving jail locations: " + file.getPath() + " could not be read");
                return;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                com.cyvivik.core.logging.LogUtil.warn("Could not create jail locations folder: " + parent.getPath());
            }

            // The config is built from memory; entries on disk that did not load are added back
            // below.
            YamlConfiguration config = new YamlConfiguration();
            ConfigurationSection jailsSection = config.createSection("jails");

            // Works on a snapshot, so concurrent changes during the loop do not affect this save.
            java.util.Map<String, JailLocation> locationsSnapshot = new HashMap<>(jailLocations);
            for (java.util.Map.Entry<String, JailLocation> entry : locationsSnapshot.entrySet()) {
                String rawKey = entry.getKey();
                JailLocation jail = entry.getValue();
                if (rawKey == null || jail == null) {
                    continue;
                }

                try {
                    // The section name comes from the map key, normalized again; the stored name
                    // is the trimmed display name, falling back to that key.
                    String jailKeyLower = normalizeJailKey(rawKey);
                    Location location = jail.getLocation();
                    // Returns null when the location or its world is null; such a jail is left out
                    // of the file.
                    java.util.Map<String, Object> locationMap = serializeLocation(location);
                    if (locationMap == null) {
                        com.cyvivik.core.logging.LogUtil.warn("Skipping jail '" + jailKeyLower + "' because location is invalid");
                        continue;
                    }

                    ConfigurationSection jailSection = jailsSection.createSection(jailKeyLower);
                    String name = jail.getName() != null && !jail.getName().trim().isEmpty()
                            ? jail.getName().trim()
                            : jailKeyLower;
                    // A non-positive radius is saved as 5.0, the same default the loader applies.
                    double escapeRadius = jail.getEscapeRadius() > 0.0 ? jail.getEscapeRadius() : 5.0;

                    jailSection.set("name", name);
                    jailSection.set("escape_radius", escapeRadius);
                    jailSection.set("location", locationMap);
                } catch (Exception e) {
                    com.cyvivik.core.logging.LogUtil.warn("Skipping jail '" + rawKey + "' during save: " + e.getMessage());
                }
            }

            // Entries that did not load are kept as they were on disk.
            for (java.util.Map.Entry<String, java.util.Map<String, Object>> entry : unloadedJails.entrySet()) {
                // Loaded jails take precedence. An unloaded entry is written only when no loaded
                // jail produced a section with the same key.
                if (!jailsSection.contains(entry.getKey())) {
                    jailsSection.createSection(entry.getKey(), entry.getValue());
                }
            }

            saveYamlConfiguration(config, file, "jail locations");
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Failed to save jail locations: " + e.getMessage(), e);
        }
    }

    private void saveJailRecords() {
        try {
            File file = getJailRecordsFile();
            File parent = file.getParentFile();
            // A mkdirs failure is only warned about; the attempt continues and fails later in
            // saveYamlConfiguration if the folder is really missing.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                com.cyvivik.core.logging.LogUtil.warn("Could not create jail records folder: " + parent.getPath());
            }

            YamlConfiguration config = new YamlConfiguration();
            ConfigurationSection recordsSection = config.createSection("records");

            java.util.Map<java.util.UUID, JailRecord> recordsSnapshot = new HashMap<>(jailRecords);
            for (java.util.Map.Entry<java.util.UUID, JailRecord> entry : recordsSnapshot.entrySet()) {
                try {
                    JailRecord record = entry.getValue();
                    if (record == null) {
                        continue;
                    }

                    // Prefers the record's own id and falls back to the map key it was stored
                    // under.
                    java.util.UUID resolvedRecordId = record.getRecordId() != null ? record.getRecordId() : entry.getKey();
                    if (resolvedRecordId == null) {
                        com.cyvivik.core.logging.LogUtil.warn("Skipping jail record save because record id is missing");
                        continue;
                    }

                    ConfigurationSection recordSection = recordsSection.createSection(resolvedRecordId.toString());
                    // Each field of toMap is set on the record's section, one entry per field.
                    java.util.Map<String, Object> serialized = record.toMap();
                    for (java.util.Map.Entry<String, Object> field : serialized.entrySet()) {
                        recordSection.set(field.getKey(), field.getValue());
                    }
                } catch (Exception e) {
                    com.cyvivik.core.logging.LogUtil.warn("Skipping jail record '" + entry.getKey() + "' during save: " + e.getMessage());
                }
            }

            saveYamlConfiguration(config, file, "jail records");
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Failed to save jail records: " + e.getMessage(), e);
        }
    }

    private boolean saveYamlConfiguration(YamlConfiguration config, File target, String contextName) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            com.cyvivik.core.logging.LogUtil.warn("Could not create parent directory for " + contextName + ": " + parent.getPath());
        }

        // The temp file sits beside the target, for example jail_records.yml.tmp, so the move
        // stays within one directory.
        File tempFile = new File(parent != null ? parent : getDataFolder(), target.getName() + ".tmp");
        try {
            config.save(tempFile);
            try {
                // With ATOMIC_MOVE, readers see either the old file or the new one. If the move
                // throws an IOException, including when atomic moves are not supported, a plain
                // replacing move is tried instead.
                Files.move(tempFile.toPath(), target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException moveEx) {
                Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Failed to save " + contextName + ": " + e.getMessage(), e);
            return false;
        } finally {
            // Removes a temp file left behind by a failed write or move; after a successful move
            // it no longer exists.
            if (tempFile.exists() && !tempFile.delete()) {
                com.cyvivik.core.logging.LogUtil.debug("Could not delete temporary file: " + tempFile.getPath());
            }
        }
    }

    private void ensureDefaultJailIfNeeded() {
        // Counts only loaded jails. A file whose jails all sit in worlds that are not loaded still
        // gets a default in memory.
        if (!jailLocations.isEmpty()) {
            return;
        }

        // If we have no worlds yet (very early load), skip.
        if (Bukkit.getWorlds().isEmpty()) {
            return;
        }

        try {
            World world = Bukkit.getWorlds().get(0);
            if (world == null) {
                return;
            }

            Location spawn = world.getSpawnLocation();
            if (spawn == null || spawn.getWorld() == null) {
                return;
            }

            JailLocation defaultJail = new JailLocation("default", spawn, null);
            defaultJail.setEscapeRadius(5.0);

            // Stored under "default", the key that normalizeJailKey returns for null or blank
            // names, so a lookup without a name finds this jail.
            jailLocations.put("default", defaultJail);

            // An existing file is left untouched, so jails it holds are not replaced by the default.
            if (!getJailLocationsFile().exists()) {
                saveJailLocations();
            }
            com.cyvivik.core.logging.LogUtil.info("Created default jail location at spawn of world '" + world.getName() + "'");
        } catch (Exception e) {
            com.cyvivik.core.logging.LogUtil.error("Failed to create default jail location: " + e.getMessage(), e);
        }
    }

    private JailLocation loadJailFromSection(String key, ConfigurationSection section) {
        // A flattened copy is used for the radius, location and creator fields; the name is read
        // from the section itself.
        java.util.Map<String, Object> serialized = sectionToDeepMap(section);

        String name = section.getString("name");
        if (name == null || name.trim().isEmpty()) {
            name = key;
        }

        double escapeRadius = safeDouble(serialized.get("escape_radius"), 5.0);
        if (escapeRadius <= 0.0) {
            escapeRadius = 5.0;
        }

        Object locationObj = serialized.get("location");
        // The location must be a nested map, which sectionToDeepMap produces from a child section.
        if (!(locationObj instanceof java.util.Map<?, ?> rawLocationMap)) {
            com.cyvivik.core.logging.LogUtil.warn("Jail '" + key + "' is missing a valid location section");
            return null;
        }

        java.util.Map<String, Object> locationMap = new HashMap<>();
        // Keys are converted to strings and null keys are dropped, because YAML maps may have keys
        // that are not strings.
        for (java.util.Map.Entry<?, ?> field : rawLocationMap.entrySet()) {
            if (field.getKey() == null) {
                continue;
            }
            locationMap.put(String.valueOf(field.getKey()), field.getValue());
        }

        Location location = deserializeLocation(locationMap);
        if (location == null) {
            com.cyvivik.core.logging.LogUtil.warn("Jail '" + key + "' has invalid location/world data");
            return null;
        }

        // Accepts either created_by or createdBy; a missing or malformed value leaves the creator
        // null.
        UUID createdBy = safeUuid(serialized.get("created_by"));
        if (createdBy == null) {
            createdBy = safeUuid(serialized.get("createdBy"));
        }

        JailLocation jail = new JailLocation(name, location, createdBy);
        jail.setEscapeRadius(escapeRadius);
        return jail;
    }

    // ---------------------------------------------------------------------
    // Internal: helpers (Map <-> Configuration)
    // ---------------------------------------------------------------------

    private static java.util.Map<String, Object> sectionToDeepMap(ConfigurationSection sec) {
        // Recurses so that nested sections become nested HashMaps, which can be kept in
        // unloadedJails and handed back to createSection on save.
        java.util.Map<String, Object> map = new HashMap<>();
        if (sec == null) {
            return map;
        }
        for (String key : sec.getKeys(false)) {
            Object value = sec.get(key);
            if (value instanceof ConfigurationSection child) {
                map.put(key, sectionToDeepMap(child));
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    private static java.util.Map<String, Object> serializeLocation(org.bukkit.Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return null;
        }
        java.util.Map<String, Object> map = new HashMap<>();
        // The world is stored by name, so a saved location loads again only while a world with
        // that name is loaded.
        map.put("world", loc.getWorld().getName());
        map.put("x", loc.getX());
        map.put("y", loc.getY());
        map.put("z", loc.getZ());
        map.put("yaw", loc.getYaw());
        map.put("pitch", loc.getPitch());
        return map;
    }

    private static org.bukkit.Location deserializeLocation(java.util.Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        Object worldObj = map.get("world");
        // Only a non-blank string counts as a world name; any other type rejects the location.
        String worldName = (worldObj instanceof String) ? ((String) worldObj).trim() : null;
        if (worldName == null || worldName.isEmpty()) {
            return null;
        }

        // Returns null for a world that is not loaded, which is how a jail ends up in
        // unloadedJails.
        org.bukkit.World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        // NaN acts as the missing marker: a coordinate that is absent or cannot be parsed rejects
        // the whole location, while yaw and pitch default to 0.
        double x = safeDouble(map.get("x"), Double.NaN);
        double y = safeDouble(map.get("y"), Double.NaN);
        double z = safeDouble(map.get("z"), Double.NaN);
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z)) {
            return null;
        }

        float yaw = (float) safeDouble(map.get("yaw"), 0.0);
        float pitch = (float) safeDouble(map.get("pitch"), 0.0);
        return new org.bukkit.Location(world, x, y, z, yaw, pitch);
    }

    private static java.util.UUID safeUuid(Object val) {
        // Only strings are parsed; any other type, or a malformed string, yields null.
        if (val instanceof String s) {
            try {
                return java.util.UUID.fromString(s);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    private static long safeLong(Object val, long def) {
        try {
            if (val instanceof Number n) {
                return n.longValue();
            }
            if (val instanceof String s) {
                return Long.parseLong(s.trim());
            }
        } catch (Exception ignored) {
        }
        return def;
    }

    /**
     * Numbers are converted and strings are trimmed and parsed. Example: " 2.5 " gives 2.5, while
     * "abc" or a non-numeric type gives def.
     */
    private static double safeDouble(Object val, double def) {
        try {
            if (val instanceof Number n) {
                return n.doubleValue();
            }
            if (val instanceof String s) {
                return Double.parseDouble(s.trim());
            }
        } catch (Exception ignored) {
        }
        return def;
    }

    /**
     * Example: " Main " becomes "main", and null or "  " becomes "default". Locale.ROOT keeps
     * lower-casing the same whatever the server locale.
     */
    private static String normalizeJailKey(String name) {
        if (name == null) {
            return "default";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "default";
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }
}
