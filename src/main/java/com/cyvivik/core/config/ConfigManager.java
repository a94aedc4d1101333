package com.cyvivik.core.config;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Centralized configuration manager for all plugin YAML files.
 * <ul>
 *   <li>Handles config.yml, combat.yml, combat-config.yml, attribute-config.yml, mob-health-config.yml,
 *       playerdata.yml, worldrules.yml, moderation.yml, economy.yml, territories.yml,
 *       daily_rewards.yml and starter_kit.yml</li>
 *   <li>Migrates legacy settings into their dedicated files without overwriting existing keys</li>
 *   <li>Provides safe access to configuration values with fallbacks</li>
 *   <li>Includes reload for all config files and save for config.yml and playerdata.yml</li>
 * </ul>
 */
public final class ConfigManager {
    private static ConfigManager instance;
    private static YamlFile coreConfig; // config.yml

    private YamlFile combatConfigFile;
    private YamlFile combatSettingsFile; // legacy combat settings file (combat-config.yml)
    private YamlFile attributeConfigFile;
    private YamlFile mobHealthConfigFile;
    private YamlFile playerDataConfigFile;
    private YamlFile worldRulesFile;
    private YamlFile moderationConfigFile;
    private YamlFile economyConfigFile; // dedicated economy config (economy.yml)
    private YamlFile dailyRewardsConfigFile; // daily rewards config
    private YamlFile starterKitConfigFile; // starter kit config
    private YamlFile territoriesConfigFile; // Dedicated claims/towns config
    private final RunestoneCore plugin;
    private static final Set<String> warnedMissingKeys = ConcurrentHashMap.newKeySet();
    private static volatile boolean startupValidationLogged = false;

    private static volatile boolean warnedLegacyPermissions = false;

    // === Registry of reloadable config files (name -> YamlFile) ===
    // LinkedHashMap keeps the reload order deterministic.
    private final Map<String, YamlFile> reloadableFiles = new LinkedHashMap<>();

    private ConfigManager(RunestoneCore plugin) {
        this.plugin = plugin;

        coreConfig = new YamlFile(plugin, "config.yml");
        combatConfigFile = new YamlFile(plugin, "combat.yml");
        combatSettingsFile = new YamlFile(plugin, "combat-config.yml");
        attributeConfigFile = new YamlFile(plugin, "attribute-config.yml");
        mobHealthConfigFile = new YamlFile(plugin, "mob-health-config.yml");
        playerDataConfigFile = new YamlFile(plugin, "playerdata.yml");
        worldRulesFile = new YamlFile(plugin, "worldrules.yml");
        moderationConfigFile = new YamlFile(plugin, "moderation.yml");
        economyConfigFile = new YamlFile(plugin, "economy.yml");
        territoriesConfigFile = new YamlFile(plugin, "territories.yml");
        dailyRewardsConfigFile = new YamlFile(plugin, "daily_rewards.yml");
        starterKitConfigFile = new YamlFile(plugin, "starter_kit.yml");

        // core config first
        safeLoad(coreConfig, "config.yml");
        // economy.yml and territories.yml load before the legacy cleanup and routing checks that
        // read them; core config stays first.
        safeLoad(economyConfigFile, "economy.yml");
        safeLoad(territoriesConfigFile, "territories.yml");

        // Remove legacy auction section from config.yml when economy.yml already has auction settings
        removeLegacyAuctionSection(coreConfig);

        // Runs once per JVM run, not once per instance: startupValidationLogged stays true until
        // shutdown() resets it. Later calls from reload() return at once.
        validateCriticalKeys(coreConfig.getConfig());

        // Legacy permissions.* config is no longer used (plugin.yml permission nodes + Bukkit/LuckPerms are used instead).
        warnIfLegacyPermissionsPresent(coreConfig.getConfig());

        // secondary configs (migrate combat settings into canonical combat.yml)
        safeLoad(combatConfigFile, "combat.yml");
        safeLoad(combatSettingsFile, "combat-config.yml");
        // Must run after both combat.yml and combat-config.yml are loaded, so the "only if
        // missing" checks see the real contents of combat.yml. Run earlier, it would copy legacy
        // values over keys the file already holds and then save them.
        migrateCombatSettings();
        safeLoad(attributeConfigFile, "attribute-config.yml");
        safeLoad(mobHealthConfigFile, "mob-health-config.yml");
        safeLoad(playerDataConfigFile, "playerdata.yml");
        safeLoad(dailyRewardsConfigFile, "daily_rewards.yml");
        safeLoad(starterKitConfigFile, "starter_kit.yml");
        safeLoad(worldRulesFile, "worldrules.yml");

        // Ensure worldrules.yml has default structure
        ensureWorldRulesDefaults();

        // Ensure new default boards exist even if config.yml already existed
        mergeScoreboardsFromDefaults();

        // === Register reloadable files ===
        registerReloadable("config.yml", coreConfig);
        // Only files registered here take part in the generic reload loop. attribute, mob-health
        // and playerdata are reloaded separately in reload(); moderation.yml is registered but
        // never loaded in the constructor, so its first load happens on reload() if the file
        // exists.
        registerReloadable("combat.yml", combatConfigFile);
        registerReloadable("combat-config.yml", combatSettingsFile);
        registerReloadable("worldrules.yml", worldRulesFile);
        registerReloadable("moderation.yml", moderationConfigFile);
        registerReloadable("economy.yml", economyConfigFile);
        registerReloadable("territories.yml", territoriesConfigFile);
        registerReloadable("daily_rewards.yml", dailyRewardsConfigFile);
        registerReloadable("starter_kit.yml", starterKitConfigFile);

// One-time migration: if territories.yml is missing claims/towns but config.yml has them,
// copy the top-level 'claims' and 'towns' blocks to territories.yml and save.
        try {
            // Each block is copied only when territories.yml lacks it, so the migration can run
            // every start but does work at most once per block. config.yml keeps its copy; only
            // territories.yml is saved.
            boolean migrated = false;
            FileConfiguration core = coreConfig.getConfig();
            FileConfiguration terr = territoriesConfigFile.getConfig();
            if (core != null && terr != null) {
                if (!terr.contains("claims") && core.contains("claims")) {
                    // migrateTreeOnce fills only missing keys, so even a partial territories.yml
                    // is never overwritten.
                    migrateTreeOnce(core, terr, "claims");
                    migrated = true;
                }
                if (!terr.contains("towns") && core.contains("towns")) {
                    migrateTreeOnce(core, terr, "towns");
                    migrated = true;
                }
                if (migrated) {
                    territoriesConfigFile.save();
                    com.cyvivik.core.logging.LogUtil.info("Migrated claims/towns config from config.yml -> territories.yml");
                }
            }
        } catch (Exception ex) {
            com.cyvivik.core.logging.LogUtil.warn("[ConfigManager] Failed to migrate territories config: " + ex.getMessage());
        }

        LogUtil.info("<green>Core configuration loaded successfully.</green>");
    }

    /**
     * Conditionally removes the legacy auction section from config.yml, only when
     * economy.yml has auction settings (economy.auction or auction).
     */
    private static void removeLegacyAuctionSection(YamlFile core) {
        if (core == null || core.getConfig() == null) return;
        try {
            FileConfiguration cfg = core.getConfig();
            if (!cfg.contains("auction")) {
                return; // already clean
            }

            // Re-read economy.yml from disk to confirm it holds the auction settings
            boolean safeToRemove = false;
            // instance is still null while the constructor runs, because init assigns it only
            // after the constructor returns. So at startup econ is null, safeToRemove stays false
            // and config.yml keeps its auction section; removal can only happen on reload().
            var econ = instance != null ? instance.economyConfigFile : null;
            if (econ != null) {
                File econFile = econ.getFile();
                if (econFile != null && econFile.exists()) {
                    // This reload re-reads economy.yml from disk, discarding any unsaved in-memory
                    // changes to it, and happens before the check so the decision follows the file
                    // as it stands now.
                    econ.reload();
                    var econCfg = econ.getConfig();
                    if (econCfg != null) {
                        // Either layout counts: a nested economy.auction block or a top-level
                        // auction block in economy.yml.
                        safeToRemove = econCfg.contains("economy.auction") || econCfg.contains("auction");
                    }
                }
            }
            if (safeToRemove) {
                // Setting a path to null removes the whole auction subtree from config.yml;
                // core.save() then writes it to disk at once.
                cfg.set("auction", null);
                core.save();
                com.cyvivik.core.logging.LogUtil.info("Removed legacy 'auction' section from config.yml (confirmed economy.yml has auction settings).");
            }
        } catch (Exception ex) {
            com.cyvivik.core.logging.LogUtil.warn("Failed to conditionally cleanup legacy auction config: " + ex.getMessage());
        }
    }


    public static void init(RunestoneCore plugin) {
        instance = new ConfigManager(plugin);
    }

    public static void reload() {
        if (instance == null) {
            LogUtil.warn("ConfigManager is not initialized. Call init(plugin) first.");
            return;
        }

        // Reload every registered file that exists on disk.
        for (Map.Entry<String, YamlFile> entry : instance.reloadableFiles.entrySet()) {
            String filename = entry.getKey();
            YamlFile file = entry.getValue();

            try {
                File physical = file != null ? file.getFile() : null;
                if (physical != null && physical.exists()) {
                    file.reload();
                    LogUtil.info("[ConfigManager] Reloaded " + filename + ".");
                } else {
                    LogUtil.warn("[ConfigManager] Skipping " + filename + " - file missing or not initialized.");
                }
            } catch (Exception ex) {
                LogUtil.warn("[ConfigManager] Failed to reload " + filename + ": " + ex.getMessage());
            }
        }

        // Cleanup legacy auction section after reload
        removeLegacyAuctionSection(coreConfig);

        // Warn about missing critical keys (only once per run)
        validateCriticalKeys(coreConfig.getConfig());

        // Legacy permissions.* config is no longer used (plugin.yml permission nodes + Bukkit/LuckPerms are used instead).
        warnIfLegacyPermissionsPresent(coreConfig.getConfig());

        instance.mergeScoreboardsFromDefaults();

        // Reload secondary configs - each isolated so one broken file doesn't stop the whole reload flow.
        safeReload(instance.combatSettingsFile, "combat-config.yml");
        // After reload this re-fills combat.yml from legacy sources, so a key an admin deleted
        // from combat.yml comes back if it still exists in combat-config.yml or config.yml.
        instance.migrateCombatSettings();
        safeReload(instance.attributeConfigFile, "attribute-config.yml");
        safeReload(instance.mobHealthConfigFile, "mob-health-config.yml");
        safeReload(instance.playerDataConfigFile, "playerdata.yml");

        // Always ensure defaults in worldrules.yml
        instance.ensureWorldRulesDefaults();

        LogUtil.info("<yellow>All configurations reloaded successfully.</yellow>");
    }

    public static void save() {
        if (coreConfig != null) {
            coreConfig.save();
        }
    }

    public static void savePlayerData() {
        if (instance != null && instance.playerDataConfigFile != null) {
            instance.playerDataConfigFile.save();
        }
    }

    public static FileConfiguration get() {
        // This returns the core config.
        if (coreConfig == null) return null;
        return coreConfig.getConfig();
    }

    private static void warnIfLegacyPermissionsPresent(FileConfiguration config) {
        // Warns at most once per run. Unlike startupValidationLogged, shutdown() does not reset
        // this flag.
        if (warnedLegacyPermissions) return;
        if (config == null) return;

        try {
            ConfigurationSection permissions = config.getConfigurationSection("permissions");
            if (permissions == null) return;

            // Only warn if the section contains anything other than the legacy master toggle.
            Set<String> keys = permissions.getKeys(true);
            if (keys == null || keys.isEmpty()) return;

            boolean hasNonMasterKeys = false;
            for (String k : keys) {
                if (k == null) continue;
                if (!"enabled".equalsIgnoreCase(k)) {
                    hasNonMasterKeys = true;
                    break;
                }
            }

            if (hasNonMasterKeys) {
                LogUtil.warn("[Permissions] Legacy permissions.* config detected but ignored. " +
                        "RunestoneCore uses Bukkit/LuckPerms + plugin.yml permission nodes.");
                // The flag is set only when a warning is logged, so a section holding only
                // "enabled" is checked again on each call.
                warnedLegacyPermissions = true;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies any MISSING scoreboards.<layoutId> entries from the bundled default config.yml
     * into the server's live config.yml.
     *
     * - Works even when config.yml already exists on the server.
     * - Lets new layouts appear automatically.
     * - Never overwrites existing custom layouts.
     */
    private void mergeScoreboardsFromDefaults() {
        try {
            FileConfiguration live = coreConfig.getConfig();
            if (live == null) return;

            // Bundled default config from inside the plugin JAR
            try (InputStream in = plugin.getResource("config.yml")) {
                if (in == null) return; // no packaged default, nothing to merge

                YamlConfiguration def = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)
                );

                ConfigurationSection defBoards = def.getConfigurationSection("scoreboards");
                if (defBoards == null) return;

                // The return value is unused; the scoreboards section is created implicitly by
                // createSection on the first copied layout.
                live.getConfigurationSection("scoreboards");
                // If "scoreboards" doesn't exist at all, it is created on first copy.
                boolean changed = false;

                // Only top-level layout ids are compared. A layout already on the server is never
                // changed, even if the bundled version gained new keys.
                for (String layoutId : defBoards.getKeys(false)) {
                    String path = "scoreboards." + layoutId;

                    // Only add layouts that don't exist yet on the server
                    if (!live.isConfigurationSection(path)) {
                        ConfigurationSection defLayout = defBoards.getConfigurationSection(layoutId);
                        if (defLayout != null) {
                            live.createSection(path, defLayout.getValues(true));
                            changed = true;
                        }
                    }
                }

                if (changed) {
                    coreConfig.save();
                    LogUtil.info("[ConfigManager] Merged missing scoreboard layouts from defaults into config.yml");
                }
            }
        } catch (Exception ex) {
            LogUtil.warn("[ConfigManager] Failed to merge default scoreboard layouts: " + ex.getMessage());
        }
    }

    // ==== Routing helpers for config paths ====
    // === Path classifiers ===
    // Null-safe helpers used by the public getters below.

    private static boolean isEconomyPath(String path) {
        if (path == null) return false;
        // toLowerCase uses the default locale, and matching ignores case, but the lookup below
        // still uses the original path; "Economy.x" routes to economy.yml yet only matches a key
        // spelled that way.
        String p = path.toLowerCase();
        // Prefixes include the trailing dot, so a bare root such as "economy" or "auction" is not
        // routed and is read from config.yml.
        return p.startsWith("economy.")
                || p.startsWith("auction.")
                || p.startsWith("playershops.")
                || p.startsWith("treasury.")
                || p.startsWith("dynamic_pricing.")
                || p.startsWith("market_dashboard.")
                || p.startsWith("seasonal_resets.");
    }

    private static boolean isTerritoriesPath(String path) {
        if (path == null) return false;
        String p = path.toLowerCase();
        // As with economy paths, bare "claims" or "towns" fall through to config.yml.
        return p.startsWith("claims.") || p.startsWith("towns.");
    }

    private static FileConfiguration getEconomyConfigOrNull() {
        return (instance != null && instance.economyConfigFile != null)
                ? instance.economyConfigFile.getConfig()
                : null;
    }

    private static boolean isCombatPath(String path) {
        if (path == null) return false;
        String p = path.toLowerCase();

        if (p.startsWith("combat.")) return true;

        // Scoreboard combat keys and combat_modifiers.* are also routed to combat.yml.
        if ("scoreboard.track_combat".equals(p)) return true;
        if ("scoreboard.combat_duration_seconds".equals(p)) return true;
        if (p.startsWith("combat_modifiers.")) return true;
        return false;
    }

    private static FileConfiguration getCombatConfigOrNull() {
        if (instance != null && instance.combatConfigFile != null) {
            return instance.combatConfigFile.getConfig();
        }
        return null;
    }
    /**
     * The owning file wins only if it contains the exact path; otherwise the lookup falls back to
     * config.yml, so legacy values in config.yml still apply until migrated. Checks run in a fixed
     * order: economy, starter kit, combat, territories. With no instance yet, every path resolves
     * to config.yml, or null before init.
     */
    private static FileConfiguration resolveConfigFor(String path) {
        FileConfiguration core = get();

        if (isEconomyPath(path)) {
            FileConfiguration econ = getEconomyConfigOrNull();
            if (econ != null && econ.contains(path)) return econ;
            return core;
        }

        if (isStarterKitPath(path)) {
            FileConfiguration sk = getStarterKitConfigOrNull();
            if (sk != null && sk.contains(path)) return sk;
            return core;
        }

        if (isCombatPath(path)) {
            FileConfiguration combatCfg = getCombatConfigOrNull();
            if (combatCfg != null && combatCfg.contains(path)) return combatCfg;
            return core;
        }

        if (isTerritoriesPath(path)) {
            if (instance != null && instance.territoriesConfigFile != null) {
                FileConfiguration terr = instance.territoriesConfigFile.getConfig();
                if (terr != null && terr.contains(path)) return terr;
            }
            return core;
        }

        return core;
    }

    private static boolean isStarterKitPath(String path) {
        if (path == null) return false;
        String p = path.toLowerCase();
        // Starter kit accepts the bare root "starter_kit" as well as subpaths, unlike the other
        // classifiers.
        return "starter_kit".equals(p) || p.startsWith("starter_kit.");
    }

    private static FileConfiguration getStarterKitConfigOrNull() {
        return (instance != null && instance.starterKitConfigFile != null)
                ? instance.starterKitConfigFile.getConfig()
                : null;
    }

    // ----- Routed convenience getters (owning config file if it has the path, otherwise core file) -----
    public static boolean getBoolean(String path, boolean def) {
        FileConfiguration cfg = resolveConfigFor(path);
        return cfg != null ? cfg.getBoolean(path, def) : def;
    }

    public static double getDouble(String path, double def) {
        FileConfiguration cfg = resolveConfigFor(path);
        return cfg != null ? cfg.getDouble(path, def) : def;
    }

    public static String getString(String path, String def) {
        FileConfiguration cfg = resolveConfigFor(path);
        return cfg != null ? cfg.getString(path, def) : def;
    }

    public static int getInt(String path, int def) {
        FileConfiguration cfg = resolveConfigFor(path);
        return cfg != null ? cfg.getInt(path, def) : def;
    }

    public static long getLong(String path, long def) {
        FileConfiguration cfg = resolveConfigFor(path);
        return cfg != null ? cfg.getLong(path, def) : def;
    }

    /**
     * Unlike resolveConfigFor, this has no combat branch, so combat sections are always read from
     * config.yml, never from combat.yml.
     */
    public static ConfigurationSection getSection(String path) {
        if (path == null) return null;
        FileConfiguration core = get();
        if (isEconomyPath(path)) {
            FileConfiguration econ = getEconomyConfigOrNull();
            if (econ != null && econ.contains(path)) return econ.getConfigurationSection(path);
            return core != null ? core.getConfigurationSection(path) : null;
        }
        if (isStarterKitPath(path)) {
            FileConfiguration sk = getStarterKitConfigOrNull();
            if (sk != null && sk.contains(path)) return sk.getConfigurationSection(path);
            return core != null ? core.getConfigurationSection(path) : null;
        }
        if (isTerritoriesPath(path)) {
            if (instance != null && instance.territoriesConfigFile != null) {
                FileConfiguration terr = instance.territoriesConfigFile.getConfig();
                if (terr != null && terr.contains(path)) return terr.getConfigurationSection(path);
            }
            return core != null ? core.getConfigurationSection(path) : null;
        }
        return core != null ? core.getConfigurationSection(path) : null;
    }

    /**
     * Returns a string list for the given path, resolving from the correct config file
     * (core, economy, combat, territories, or starter_kit) based on the path prefix,
     * falling back to {@code defaultValue} if the list is missing or empty.
     */
    public static java.util.List<String> getStringListRouted(String path, java.util.List<String> defaultValue) {
        FileConfiguration cfg = resolveConfigFor(path);
        if (cfg == null) return defaultValue;
        java.util.List<String> list = cfg.getStringList(path);
        // A present but empty list also yields defaultValue, so a config cannot use an empty list
        // to clear a non-empty default.
        if (list == null || list.isEmpty()) return defaultValue;
        return list;
    }


    /**
     * Returns the singleton ConfigManager instance.
     */
    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * Clears the two log-once guards used by validation but not warnedLegacyPermissions. After
     * this, static getters return null or their defaults until init is called again.
     */
    public static void shutdown() {
        instance = null;
        coreConfig = null;
        startupValidationLogged = false;
        warnedMissingKeys.clear();
    }

    public static File getDataFolder() {
        // Assumes getFile() is non-null once coreConfig exists; this returns the folder holding
        // config.yml.
        return coreConfig == null ? null : coreConfig.getFile().getParentFile();
    }

    private static void validateCriticalKeys(FileConfiguration config) {
        if (config == null || startupValidationLogged) return;
        startupValidationLogged = true;

        // Only logs; nothing here writes the default value into the config. Each path warns at
        // most once per run through warnedMissingKeys.
        warnIfMissing(config, "core.storage.type", "yaml");
        warnIfMissing(config, "economy.enabled", "true");
        warnIfMissing(config, "scoreboard.enabled", "true");
        warnIfMissing(config, "moderation.enabled", "true");
        warnIfMissing(config, "worldrules.enabled", "true");
        warnIfMissing(config, "storage.type", "yaml");
    }

    private static void warnIfMissing(FileConfiguration config, String path, String defaultValue) {
        if (config.contains(path)) {
            return;
        }
        // add returns false for a path already warned, which makes this thread-safe dedup through
        // the concurrent key set.
        if (!warnedMissingKeys.add(path)) {
            return;
        }
        LogUtil.warn("Missing config key '" + path + "'. Using default value '" + defaultValue + "'.");
    }

    // ==== Getters for secondary configs ====
    public static FileConfiguration getCombatConfig() {
        // combat.yml is canonical; combat-config.yml is only used for legacy migration.
        if (instance != null && instance.combatConfigFile != null) {
            return instance.combatConfigFile.getConfig();
        }
        return null;
    }

    public static FileConfiguration getCombatSettings() {
        // Backward-compatible alias of getCombatConfig().
        return getCombatConfig();
    }

    public static FileConfiguration getAttributeConfig() {
        return (instance != null && instance.attributeConfigFile != null)
                ? instance.attributeConfigFile.getConfig()
                : null;
    }

    public static FileConfiguration getMobHealthConfig() {
        return (instance != null && instance.mobHealthConfigFile != null)
                ? instance.mobHealthConfigFile.getConfig()
                : null;
    }

    public static FileConfiguration getPlayerDataConfig() {
        // This returns the FileConfiguration object itself, not the YamlFile object.
        return (instance != null && instance.playerDataConfigFile != null)
                ? instance.playerDataConfigFile.getConfig()
                : null;
    }

    public static YamlFile getPlayerDataFile() {
        return instance != null ? instance.playerDataConfigFile : null;
    }

    public static FileConfiguration getDailyRewardsConfig() {
        return (instance != null && instance.dailyRewardsConfigFile != null)
                ? instance.dailyRewardsConfigFile.getConfig()
                : null;
    }

    public static YamlFile getDailyRewardsFile() {
        return instance != null ? instance.dailyRewardsConfigFile : null;
    }

    public static FileConfiguration getWorldRulesConfig() {
        return (instance != null && instance.worldRulesFile != null)
                ? instance.worldRulesFile.getConfig()
                : null;
    }
    public static YamlFile getWorldRulesFile() {
        return (instance != null) ? instance.worldRulesFile : null;
    }

    /**
     * Ensure worldrules.yml has a default structure.
     */
    private void ensureWorldRulesDefaults() {
        try {
            if (worldRulesFile == null) return;

            FileConfiguration cfg = worldRulesFile.getConfig();
            if (cfg == null) return;

            // Only creates the empty regions section when the key is wholly absent; existing
            // regions are never touched. It saves only when something changed.
            if (!cfg.contains("regions")) {
                // Create a stub so future entries can be added
                cfg.createSection("regions");
                worldRulesFile.save();
                LogUtil.info("Initialized default structure in worldrules.yml (empty 'regions' section).");
            }
        } catch (Exception ex) {
            LogUtil.warn("Failed to initialize defaults for worldrules.yml: " + ex.getMessage());
        }
    }

    /**
     * === Helper: register a reloadable YAML file by logical filename ===
     * Null filenames or files are ignored.
     */
    private void registerReloadable(String filename, YamlFile file) {
        if (filename == null || file == null) return;
        reloadableFiles.put(filename, file);
    }

    // Safe reload helper: prevents exceptions from bubbling up to core reload() flow.
    private static void safeReload(YamlFile file, String name) {
        if (file == null) return;
        try {
            file.reload();
        } catch (Exception e) {
            LogUtil.error("<red>Failed to reload " + name + ": " + e.getMessage() + "</red>");
        }
    }

    private static void safeLoad(YamlFile file, String name) {
        if (file == null) return;
        try {
            file.load();
        } catch (Exception e) {
            LogUtil.error("<red>Failed to load " + name + ": " + e.getMessage() + "</red>");
        }
    }

    /**
     * Combat settings migration:
     * - Treat combat.yml as the canonical combat config file.
     * - Migrate any previous combat settings from:
     *   - combat-config.yml (old separate settings file)
     *   - config.yml        (old monolithic config)
     * into combat.yml.
     * - Migration is "only if missing" so later edits in combat.yml are never overwritten.
     */
    private void migrateCombatSettings() {
        try {
            if (combatSettingsFile == null || combatConfigFile == null || coreConfig == null) {
                return;
            }

            FileConfiguration target = combatConfigFile.getConfig();
            if (target == null) return;

            // Source 1: old combat-config.yml
            File combatCfgPhysical = combatSettingsFile.getFile();
            if (combatCfgPhysical != null && combatCfgPhysical.exists()) {
                FileConfiguration legacyCombatSettings = combatSettingsFile.getConfig();
                if (legacyCombatSettings != null) {
                    // Scoreboard combat keys that belong inside combat.yml
                    migrateKeyOnce(legacyCombatSettings, target, "scoreboard.track_combat");
                    migrateKeyOnce(legacyCombatSettings, target, "scoreboard.combat_duration_seconds");

                    // Full trees from combat-config.yml that should become combat.yml trees
                    migrateTreeOnce(legacyCombatSettings, target, "combat");
                    migrateTreeOnce(legacyCombatSettings, target, "combat_modifiers");
                }
            }

            // Source 2: legacy monolithic config.yml (top-level keys)
            FileConfiguration core = coreConfig.getConfig();
            if (core != null) {
                migrateKeyOnce(core, target, "scoreboard.track_combat");
                migrateKeyOnce(core, target, "scoreboard.combat_duration_seconds");

                migrateTreeOnce(core, target, "combat");
                migrateTreeOnce(core, target, "combat_modifiers");
            }

            // Persist combat.yml updates
            combatConfigFile.save();
        } catch (Exception ex) {
            LogUtil.warn("[ConfigManager] Failed to migrate combat settings: " + ex.getMessage());
        }
    }

    /**
     * Overwrites every destination key with the source value, with no missing-only check.
     */
    private static void copyAllKeys(FileConfiguration source, FileConfiguration dest) {
        if (source == null || dest == null) return;
        Set<String> keys = source.getKeys(true);
        if (keys == null) return;
        for (String key : keys) {
            if (key == null || key.isBlank()) continue;
            Object val = source.get(key);
            dest.set(key, val);
        }
    }

    private static void migrateKeyOnce(FileConfiguration source, FileConfiguration dest, String path) {
        if (source == null || dest == null || path == null) return;
        if (!source.contains(path)) return;
        // contains is true for any existing value, including a section, so nothing at that path is
        // ever replaced.
        if (dest.contains(path)) return; // never overwrite destination
        dest.set(path, source.get(path));
    }

    private static void migrateTreeOnce(FileConfiguration source, FileConfiguration dest, String rootPath) {
        if (source == null || dest == null || rootPath == null || rootPath.isBlank()) return;
        if (!source.contains(rootPath)) return;

        ConfigurationSection section = source.getConfigurationSection(rootPath);
        if (section == null) return;

        Set<String> keys = section.getKeys(true);
        if (keys == null) return;

        // getKeys(true) lists section paths as well as leaves. A section path missing in dest is
        // set to the source section object, which copies that subtree in one step; its child paths
        // then already exist and are skipped.
        for (String child : keys) {
            // A blank child key maps back to the root path itself.
            String full = (child == null || child.isBlank()) ? rootPath : rootPath + "." + child;
            // Only fill missing keys (never overwrite)
            if (!dest.contains(full)) {
                dest.set(full, source.get(full));
            }
        }
    }

}
