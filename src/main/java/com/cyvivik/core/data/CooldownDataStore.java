/*
 * Keeps every player's cooldown end times in one shared YAML file, data/cooldowns.yml, held in a
 * static YamlFile together with the plugin reference. init loads the file, or creates it with an
 * empty "cooldowns" root. The other entry points call ensureInitialized first, which calls init
 * when the file object is still missing. save and load replace or read a single cooldowns.<uuid>
 * subsection through CooldownManager. loadAll and saveAll handle the map for all players at once,
 * and saveAll rewrites the whole root while dropping end times that have already passed. Every
 * write saves the entire shared file.
 */
package com.cyvivik.core.data;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.cooldown.CooldownEntry;
import com.cyvivik.core.cooldown.CooldownManager;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Stocare persistentă pentru cooldowns.
 *
 * <p>Format fișier: data/cooldowns.yml
 * YAML:
 * cooldowns:
 *   <uuid>:
 *     <key>: <endTimeMillis>
 */
public final class CooldownDataStore {

    /**
     * This is assigned before the first load attempt, so it stays non-null even if that load
     * fails.
     */
    private static YamlFile cooldownsFile;
    private static RunestoneCore plugin;
    /**
     * Each player's entries live under "cooldowns.<uuid>.<key>".
     */
    private static final String ROOT_PATH = "cooldowns";

    private CooldownDataStore() {}

    public static synchronized void init(RunestoneCore pl) {
        if (pl == null) {
            return;
        }
        plugin = pl;
        // The YamlFile is created only on the first init; later calls reuse it and just reload it
        // from disk.
        if (cooldownsFile == null) {
            cooldownsFile = new YamlFile(plugin, "data/cooldowns.yml");
        }
        try {
            cooldownsFile.load();
            FileConfiguration cfg = cooldownsFile.getConfig();
            // The empty root is saved immediately, so a fresh install has the file with the
            // expected section on disk.
            if (!cfg.contains(ROOT_PATH)) {
                cfg.createSection(ROOT_PATH);
                cooldownsFile.save();
            }
        } catch (Exception ex) {
            LogUtil.warn("Failed to initialize " + "cooldowns" + ".yml: " + ex.getMessage());
        }
    }

    private static File getFile() {
        return cooldownsFile != null ? cooldownsFile.getFile() : null;
    }

    public static void save(Player player) {
        if (player == null) {
            return;
        }
        // If no plugin can be found, cooldownsFile stays null; the resulting exception inside the
        // try is caught and logged as a warning.
        ensureInitialized();
        try {
            FileConfiguration cfg = cooldownsFile.getConfig();
            UUID uuid = player.getUniqueId();
            Map<String, Long> data = CooldownManager.getSerializedCooldowns(player);
            String path = ROOT_PATH + "." + uuid;
            // Clearing the player's path first makes the stored set equal the current map: a key
            // saved earlier but no longer returned is removed, and an empty map leaves no section
            // for that player.
            cfg.set(path, null);
            if (!data.isEmpty()) {
                for (Map.Entry<String, Long> entry : data.entrySet()) {
                    cfg.set(path + "." + entry.getKey(), entry.getValue());
                }
            }
            // This writes the whole shared file, not only this player's section.
            cooldownsFile.save();
        } catch (Exception ex) {
            LogUtil.warn("Failed to save cooldowns for player " + player.getName() + ": " + ex.getMessage());
        }
    }

    public static void load(Player player) {
        if (player == null) {
            return;
        }
        ensureInitialized();
        UUID uuid = player.getUniqueId();
        ConfigurationSection section = cooldownsFile.getConfig().getConfigurationSection(ROOT_PATH + "." + uuid);
        Map<String, Long> restored = new HashMap<>();
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Values that are not whole numbers are skipped; isInt is also accepted because
                // YAML loads numbers that fit in an int as Integer.
                if (!(section.isLong(key) || section.isInt(key))) {
                    continue;
                }
                restored.put(key, section.getLong(key));
            }
        }
        // This is called even when the player has no stored section, in which case CooldownManager
        // receives an empty map.
        CooldownManager.loadSerializedCooldowns(player, restored);
    }

    // --- API de persistență la disable/enable global ---

    /**
     * Încarcă toate cooldowns din data/cooldowns.yml.
     * @return Map uuid -> (key -> endEpochMillis)
     */
    public static synchronized Map<UUID, Map<String, Long>> loadAll() {
        ensureInitialized();
        Map<UUID, Map<String, Long>> result = new HashMap<>();
        try {
            FileConfiguration cfg = cooldownsFile.getConfig();
            ConfigurationSection root = cfg.getConfigurationSection(ROOT_PATH);
            if (root == null) {
                return result;
            }
            Set<String> uuids = root.getKeys(false);
            if (uuids == null || uuids.isEmpty()) {
                return result;
            }
            for (String uuidStr : uuids) {
                try {
                    // UUID.fromString throws IllegalArgumentException for a key that is not a
                    // UUID; the catch below skips only that player.
                    UUID uuid = UUID.fromString(uuidStr);
                    ConfigurationSection sec = root.getConfigurationSection(uuidStr);
                    if (sec == null) continue;
                    Map<String, Long> map = new HashMap<>();
                    for (String key : sec.getKeys(false)) {
                        if (!(sec.isLong(key) || sec.isInt(key))) continue;
                        long v = sec.getLong(key);
                        map.put(key, v);
                    }
                    // Players with no numeric entries are left out of the result entirely.
                    if (!map.isEmpty()) {
                        result.put(uuid, map);
                    }
                } catch (IllegalArgumentException ignore) {
                    // ignorăm chei invalide
                }
            }
            // Observabilitate: log de succes cu statistici simple
            int entries = result.values().stream().mapToInt(m -> m != null ? m.size() : 0).sum();
            LogUtil.info("Cooldowns loaded: players=" + result.size() + ", entries=" + entries);
        } catch (Exception ex) {
            LogUtil.warn("Failed to load " + "cooldowns" + ".yml: " + ex.getMessage());
        }
        // If an unexpected exception interrupts the loop, the players read so far are still
        // returned.
        return result;
    }

    /**
     * Salvează toate cooldowns active în data/cooldowns.yml.
     * Se persistă doar intervalele active (end > now).
     * Format compact: uuid -> key -> end epoch millis
     */
    public static synchronized void saveAll(Map<UUID, Map<String, CooldownEntry>> all) {
        // Initialization runs before the null check, so even saveAll(null) may load the file.
        ensureInitialized();
        if (all == null) {
            return;
        }
        // Observabilitate: avertizează dacă fișierul crește peste ~1MB (rotire manuală recomandată)
        try {
            File f = getFile();
            if (f != null && f.exists()) {
                long size = f.length();
                // The threshold is 1,000,000 bytes; this only logs a warning, and nothing is
                // trimmed or rotated.
                if (size > 1_000_000L) {
                    LogUtil.warn("cooldowns.yml is large (" + size + " bytes). Consider manual rotation.");
                }
            }
        } catch (Exception ignore) {}
        try {
            FileConfiguration cfg = cooldownsFile.getConfig();
            // The root is dropped and recreated, so players missing from the map are removed from
            // the file.
            cfg.set(ROOT_PATH, null);
            ConfigurationSection root = cfg.createSection(ROOT_PATH);
            long now = System.currentTimeMillis();
            int players = 0;
            int entries = 0;
            for (Map.Entry<UUID, Map<String, CooldownEntry>> pe : all.entrySet()) {
                UUID uuid = pe.getKey();
                Map<String, CooldownEntry> map = pe.getValue();
                if (uuid == null || map == null || map.isEmpty()) {
                    continue;
                }
                // The section is created before entries are filtered, so a player whose entries
                // have all expired still gets an empty section and is counted. For example, one
                // entry ending 5 ms ago gives players=1, entries=0.
                ConfigurationSection sec = root.createSection(uuid.toString());
                for (Map.Entry<String, CooldownEntry> ce : map.entrySet()) {
                    CooldownEntry entry = ce.getValue();
                    if (entry == null) {
                        continue;
                    }
                    long end = entry.getEndTime();
                    // An end time equal to now also counts as expired and is not written.
                    if (end <= now) {
                        // nu persistăm intervale expirate
                        continue;
                    }
                    sec.set(ce.getKey(), end);
                    entries++;
                }
                players++;
            }
            // One save for the whole map, after all sections are built.
            cooldownsFile.save();
            // Observabilitate: log de succes compact
            LogUtil.info("Cooldowns saved: players=" + players + ", entries=" + entries);
        } catch (Exception ex) {
            LogUtil.warn("Failed to save " + "cooldowns" + ".yml: " + ex.getMessage());
        }
    }

    /**
     * The stored plugin field is tried first, then a plugin-manager lookup by the name
     * "RunestoneCore". If neither yields a RunestoneCore, nothing happens and cooldownsFile stays
     * null.
     */
    private static void ensureInitialized() {
        if (cooldownsFile == null) {
            RunestoneCore pl = plugin;
            if (pl == null && Bukkit.getPluginManager() != null) {
                Plugin p = Bukkit.getPluginManager().getPlugin("RunestoneCore");
                if (p instanceof RunestoneCore rc) {
                    pl = rc;
                }
            }
            if (pl != null) {
                init(pl);
            }
        }
    }
}
