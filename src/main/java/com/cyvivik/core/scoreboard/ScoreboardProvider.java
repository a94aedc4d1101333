/*
 * Answers named yes/no conditions about a player for scoreboard display and holds short-lived
 * per-player state that other code pushes in through the setters. evaluateCondition trims and
 * lowercases the key, then sends it either to a built-in check (combat and menu flags, world,
 * region, permission, display name, health, level, economy balance) or to a handler registered
 * under that key. Keys that match nothing are logged once and yield false. Region lookups try
 * WorldGuard and then Residence through reflection, and the answer is cached per player. The
 * constructor probes which integrations are enabled and schedules a repeating sweep that drops
 * per-player map entries for players no longer online.
 */
package com.cyvivik.core.scoreboard;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Centralized provider for scoreboard data and evaluations.
 * Handles player state tracking and condition evaluation.
 */
public final class ScoreboardProvider {
    private final Plugin plugin;
    private final Logger logger;

    // In-memory storage for ephemeral metrics
    private final Map<UUID, Boolean> inCombat = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> inMenu = new ConcurrentHashMap<>();
    /**
     * Read only by the target getters below and never consulted by evaluateCondition. These three
     * maps are cleared together by clearPlayerCombatTarget, or by setPlayerCombatTarget with a
     * blank label.
     */
    private final Map<UUID, String> combatTarget = new ConcurrentHashMap<>();
    private final Map<UUID, Double> combatTargetHealth = new ConcurrentHashMap<>();
    private final Map<UUID, Double> combatTargetMaxHealth = new ConcurrentHashMap<>();

    // Cache for player regions to avoid frequent API calls
    private final Map<UUID, String> lastRegion = new ConcurrentHashMap<>();

    // Cache for unknown condition keys to avoid spamming logs
    private final Set<String> unknownKeys = ConcurrentHashMap.newKeySet();

    // Custom condition handlers
    private final Map<String, Function<Player, Boolean>> customConditions = new HashMap<>();

    // Plugin integration flags
    private volatile boolean worldGuardAvailable = false;
    private volatile boolean residenceAvailable = false;
    private volatile boolean factionsAvailable = false;

    /**
     * checkPluginIntegrations runs before the log line so that the line reports the probed flags
     * rather than the false defaults.
     */
    public ScoreboardProvider(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        // Check for available plugins
        checkPluginIntegrations();

        // Clean up disconnected players periodically
        startCleanupTask();

        logger.info("ScoreboardProvider initialized with plugin integrations: " +
                "WorldGuard=" + worldGuardAvailable +
                ", Residence=" + residenceAvailable +
                ", Factions=" + factionsAvailable);
    }

    /**
     * Evaluates a scoreboard condition for a specific player.
     * 
     * @param player         The player to evaluate for
     * @param conditionKey   The condition key (case-insensitive)
     * @param conditionValue The expected value
     * @return true if the condition is met, false otherwise
     */
    public boolean evaluateCondition(Player player, String conditionKey, Object conditionValue) {
        // A null key gives false without logging. A blank key becomes "" and falls through to the
        // unknown-key path.
        if (conditionKey == null)
            return false;

        // Custom keys are stored with the same trim and lowercase in registerCustomCondition, so "
        // In_Combat " and "in_combat" reach the same case or handler.
        String key = conditionKey.trim().toLowerCase();

        // Any exception from a check, including one thrown by a custom handler, is logged with its
        // message and turns into false.
        try {
            switch (key) {
                case "in_combat":
                    // A player with no entry yields null, so the result is false even when the
                    // expected value is false; a player never flagged fails both in_combat=true
                    // and in_combat=false.
                    return evaluateBooleanCondition(inCombat.get(player.getUniqueId()), conditionValue);

                case "in_menu":
                    return evaluateBooleanCondition(inMenu.get(player.getUniqueId()), conditionValue);

                // All four aliases compare the world name ignoring case, so "World_Nether" matches
                // "world_nether".
                case "in_world":
                case "world":
                case "world_name":
                case "player_world":
                    // Support case-insensitive world equality check
                    return evaluateStringListConditionIgnoreCase(player.getWorld().getName(), conditionValue);

                // Unlike the world check, this comparison is case-sensitive against the single
                // region id returned by getPlayerRegion, which can be "wilderness".
                case "in_region":
                    return evaluateStringListCondition(getPlayerRegion(player), conditionValue);

                case "has_permission":
                    return evaluatePermissionCondition(player, conditionValue);

                // The display name is serialized to legacy section-sign colour codes, so the
                // expected string must contain those codes exactly as well as the same letter
                // case.
                case "has_title":
                    return evaluateStringCondition(player, conditionValue,
                            p -> LegacyComponentSerializer.legacySection().serialize(p.displayName()));

                // The comparison is strict: a player at 20.0 health fails health_above 20, and so
                // does health_below 20.
                case "health_above":
                    return evaluateNumericCondition(player.getHealth(), conditionValue, (a, b) -> a > b);

                case "health_below":
                    return evaluateNumericCondition(player.getHealth(), conditionValue, (a, b) -> a < b);

                // The int level is widened to double before comparing, so level_above "9.5" is met
                // at level 10.
                case "level_above":
                    return evaluateNumericCondition(player.getLevel(), conditionValue, (a, b) -> a > b);

                case "level_below":
                    return evaluateNumericCondition(player.getLevel(), conditionValue, (a, b) -> a < b);

                case "balance_above":
                    return evaluateBalanceCondition(player, conditionValue, (a, b) -> a > b);

                case "balance_below":
                    return evaluateBalanceCondition(player, conditionValue, (a, b) -> a < b);

                // Custom handlers are consulted only after every built-in case has missed, so a
                // handler registered under a built-in name such as "in_combat" is never reached.
                default:
                    // Check for custom conditions
                    Function<Player, Boolean> customFunction = customConditions.get(key);
                    if (customFunction != null) {
                        // Evaluate custom condition and compare its result against the expected value
                        Boolean result = customFunction.apply(player);
                        // A handler that returns null counts as false. Otherwise its result is
                        // matched against the expected value like the built-in boolean flags.
                        return result != null && evaluateBooleanCondition(result, conditionValue);
                    }

                    // Set.add returns true only the first time, so each unknown key is warned
                    // about once for the life of this provider; the set is never pruned.
                    if (unknownKeys.add(key)) {
                        logger.warning("Unknown condition key: " + key);
                    }
                    return false;
            }
        } catch (Exception e) {
            logger.warning("Error evaluating condition '" + conditionKey + "' for player " + player.getName() + ": "
                    + e.getMessage());
            return false;
        }
    }

    /**
     * Evaluates a boolean condition.
     */
    private boolean evaluateBooleanCondition(Boolean actualValue, Object expectedValue) {
        // A missing flag fails the condition whatever value is expected.
        if (actualValue == null)
            return false;

        if (expectedValue instanceof Boolean) {
            return actualValue.equals(expectedValue);
        } else if (expectedValue instanceof String) {
            // parseBoolean treats only "true" in any case as true, so any other string means
            // false. With an actual value of false, an expected "yes" gives false == false and
            // therefore true.
            return Boolean.parseBoolean(expectedValue.toString()) == actualValue;
        }

        // Other expected types, such as the number 1, never match.
        return false;
    }

    /**
     * Evaluates a string list condition (supports single values or lists).
     */
    private boolean evaluateStringListCondition(String actualValue, Object expectedValue) {
        if (actualValue == null || expectedValue == null)
            return false;

        // contains compares with equals, so list elements that are not strings never match and do
        // not throw despite the unchecked cast.
        if (expectedValue instanceof List) {
            @SuppressWarnings("unchecked")
            List<String> valueList = (List<String>) expectedValue;
            return valueList.contains(actualValue);
        } else if (expectedValue instanceof String) {
            return actualValue.equals(expectedValue.toString());
        }

        return false;
    }

    /**
     * Evaluates a string list condition (case-insensitive, supports single values
     * or lists).
     */
    private boolean evaluateStringListConditionIgnoreCase(String actualValue, Object expectedValue) {
        if (actualValue == null || expectedValue == null)
            return false;

        // Null list entries are skipped and other entries are compared by their toString, so an
        // empty list fails.
        if (expectedValue instanceof List) {
            List<?> valueList = (List<?>) expectedValue;
            for (Object item : valueList) {
                if (item != null && actualValue.equalsIgnoreCase(item.toString())) {
                    return true;
                }
            }
            return false;
        } else if (expectedValue instanceof String) {
            return actualValue.equalsIgnoreCase(expectedValue.toString());
        }

        return false;
    }

    /**
     * Evaluates a permission condition (supports single permissions or lists).
     */
    private boolean evaluatePermissionCondition(Player player, Object expectedValue) {
        // A single string needs that permission. For a list, any one granted permission is enough,
        // non-string entries are ignored, and an empty list fails.
        if (expectedValue instanceof String) {
            return player.hasPermission((String) expectedValue);
        } else if (expectedValue instanceof List) {
            List<?> permissions = (List<?>) expectedValue;
            for (Object perm : permissions) {
                if (perm instanceof String && player.hasPermission((String) perm))
                    return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Evaluates a string condition.
     */
    private boolean evaluateStringCondition(Player player, Object expectedValue,
            java.util.function.Function<Player, String> function) {
        // A null result from the function makes evaluateStringListCondition return false.
        String actualValue = function.apply(player);
        return evaluateStringListCondition(actualValue, expectedValue);
    }

    /**
     * Evaluates a numeric condition.
     */
    private boolean evaluateNumericCondition(Number actualValue, Object expectedValue,
            java.util.function.BiFunction<Double, Double, Boolean> comparator) {
        if (actualValue == null || expectedValue == null)
            return false;

        try {
            // The expected value is parsed from its toString, so a Number and a numeric String
            // both work. Text such as "abc" throws NumberFormatException and yields false.
            double expected = Double.parseDouble(expectedValue.toString());
            double actual = actualValue.doubleValue();
            return comparator.apply(actual, expected);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Evaluates a balance condition using Vault economy.
     */
    private boolean evaluateBalanceCondition(Player player, Object expectedValue,
            java.util.function.BiFunction<Double, Double, Boolean> comparator) {
        try {
            // Vault and its Economy registration are looked up again on every evaluation. A
            // missing plugin, registration or provider, or any exception from the economy, gives
            // false silently, with no log line.
            if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
                return false;
            }

            RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp == null)
                return false;

            Economy economy = rsp.getProvider();
            if (economy == null)
                return false;

            double balance = economy.getBalance(player);
            return evaluateNumericCondition(balance, expectedValue, comparator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the region a player is currently in.
     */
    private String getPlayerRegion(Player player) {
        UUID playerId = player.getUniqueId();

        // Check cache first
        String cachedRegion = lastRegion.get(playerId);
        // A cached region, "wilderness" included, is returned without checking the player's
        // current location. It stays until clearPlayerRegionCache or the periodic sweep removes
        // it.
        if (cachedRegion != null) {
            return cachedRegion;
        }

        // Try WorldGuard first
        if (worldGuardAvailable) {
            try {
                // The calls go through reflection, so this class loads without WorldGuard on the
                // classpath. A missing class or method throws and lands in the catch below.
                Class<?> wgClass = Class.forName("com.sk89q.worldguard.bukkit.WorldGuardPlugin");
                Object worldGuard = wgClass.getMethod("inst").invoke(null);

                if (worldGuard != null) {
                    Object container = worldGuard.getClass().getMethod("getRegionContainer").invoke(worldGuard);
                    Object query = container.getClass().getMethod("createQuery").invoke(container);
                    Object applicableRegions = query.getClass()
                            .getMethod("getApplicableRegions", Class.forName("org.bukkit.Location"))
                            .invoke(query, player.getLocation());

                    Object regionsSet = applicableRegions.getClass().getMethod("getRegions").invoke(applicableRegions);
                    // An empty region set falls through to Residence without disabling WorldGuard.
                    // With several regions, the first element in the set's iteration order
                    // supplies the id.
                    if (regionsSet instanceof Collection && !((Collection<?>) regionsSet).isEmpty()) {
                        Object firstRegion = ((Collection<?>) regionsSet).iterator().next();
                        String regionName = (String) firstRegion.getClass().getMethod("getId").invoke(firstRegion);

                        lastRegion.put(playerId, regionName);
                        return regionName;
                    }
                }
            } catch (Exception e) {
                // The flag is set only by checkPluginIntegrations, which runs once in the
                // constructor, so one failure disables WorldGuard lookups for the rest of this
                // instance's life.
                worldGuardAvailable = false;
                logger.info("WorldGuard integration disabled: " + e.getMessage());
            }
        }

        // Try Residence if WorldGuard didn't work
        if (residenceAvailable) {
            try {
                Class<?> residenceClass = Class.forName("com.bekvon.bukkit.residence.Residence");
                Object residence = residenceClass.getMethod("getInstance").invoke(null);

                if (residence != null) {
                    Object residenceManager = residence.getClass().getMethod("getResidenceManager").invoke(residence);
                    String regionName = (String) residenceManager.getClass()
                            .getMethod("getNameByLoc", Class.forName("org.bukkit.Location"))
                            .invoke(residenceManager, player.getLocation());

                    // A null name means no residence at this location, and the lookup falls
                    // through to the wilderness default.
                    if (regionName != null) {
                        lastRegion.put(playerId, regionName);
                        return regionName;
                    }
                }
            } catch (Exception e) {
                // Like WorldGuard, one failure turns Residence lookups off for good in this
                // instance.
                residenceAvailable = false;
                logger.info("Residence integration disabled: " + e.getMessage());
            }
        }

        // Default to wilderness
        lastRegion.put(playerId, "wilderness");
        return "wilderness";
    }

    /**
     * Checks for available plugin integrations.
     */
    private void checkPluginIntegrations() {
        // The check runs once at construction, so a plugin enabled later is not picked up.
        worldGuardAvailable = Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
        residenceAvailable = Bukkit.getPluginManager().isPluginEnabled("Residence");
        factionsAvailable = Bukkit.getPluginManager().isPluginEnabled("Factions");
    }

    /**
     * Starts cleanup task to remove disconnected players from memory.
     */
    private void startCleanupTask() {
        // Each of the six per-player maps is swept on its own. customConditions and unknownKeys
        // are not swept.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Clean up disconnected players
            if (inCombat != null) {
                inCombat.entrySet().removeIf(entry -> !Bukkit.getOfflinePlayer(entry.getKey()).isOnline());
            }
            if (inMenu != null) {
                inMenu.entrySet().removeIf(entry -> !Bukkit.getOfflinePlayer(entry.getKey()).isOnline());
            }
            if (combatTarget != null) {
                combatTarget.entrySet().removeIf(entry -> !Bukkit.getOfflinePlayer(entry.getKey()).isOnline());
            }
            if (combatTargetHealth != null) {
                combatTargetHealth.entrySet().removeIf(entry -> !Bukkit.getOfflinePlayer(entry.getKey()).isOnline());
            }
            if (combatTargetMaxHealth != null) {
                combatTargetMaxHealth.entrySet().removeIf(entry -> !Bukkit.getOfflinePlayer(entry.getKey()).isOnline());
            }
            if (lastRegion != null) {
                lastRegion.entrySet().removeIf(entry -> !Bukkit.getOfflinePlayer(entry.getKey()).isOnline());
            }
        }, 120 * 50L, 120 * 50L); // Every 6000 ticks (5 minutes at 20 ticks per second)
    }

    // State management methods
    public void setPlayerInCombat(Player player, boolean inCombat) {
        // The player must be non-null, because its UUID is read without a guard.
        this.inCombat.put(player.getUniqueId(), inCombat);
    }

    public void setPlayerCombatTarget(Player player, String targetLabel) {
        if (player == null)
            return;
        // A null or blank label clears the target together with both health values.
        if (targetLabel == null || targetLabel.isBlank()) {
            combatTarget.remove(player.getUniqueId());
            combatTargetHealth.remove(player.getUniqueId());
            combatTargetMaxHealth.remove(player.getUniqueId());
            return;
        }
        // A new label leaves any earlier health values in place, so setPlayerCombatTargetHealth
        // must follow to show the new target's health.
        combatTarget.put(player.getUniqueId(), targetLabel);
    }

    public void setPlayerCombatTargetHealth(Player player, double current, double max) {
        if (player == null)
            return;
        // Both values are stored as given, with no check that current lies between 0 and max.
        combatTargetHealth.put(player.getUniqueId(), current);
        combatTargetMaxHealth.put(player.getUniqueId(), max);
    }

    public void clearPlayerCombatTarget(Player player) {
        if (player == null)
            return;
        combatTarget.remove(player.getUniqueId());
        combatTargetHealth.remove(player.getUniqueId());
        combatTargetMaxHealth.remove(player.getUniqueId());
    }

    public String getPlayerCombatTarget(Player player) {
        if (player == null)
            return "";
        // An absent entry or a null player gives "", just as the health getters give 0.0.
        return combatTarget.getOrDefault(player.getUniqueId(), "");
    }

    public double getPlayerCombatTargetHealth(Player player) {
        if (player == null)
            return 0.0;
        return combatTargetHealth.getOrDefault(player.getUniqueId(), 0.0);
    }

    public double getPlayerCombatTargetMaxHealth(Player player) {
        if (player == null)
            return 0.0;
        return combatTargetMaxHealth.getOrDefault(player.getUniqueId(), 0.0);
    }

    /**
     * The player must be non-null, as in setPlayerInCombat.
     */
    public void setPlayerInMenu(Player player, boolean inMenu) {
        this.inMenu.put(player.getUniqueId(), inMenu);
    }

    public void clearPlayerRegionCache(Player player) {
        // Call this when a player may have changed region, so that the next in_region check
        // queries the integrations again instead of returning the cached id.
        lastRegion.remove(player.getUniqueId());
    }

    /**
     * Registers a custom condition handler.
     *
     * @param conditionKey The condition key (case-insensitive)
     * @param function     The function to evaluate the condition
     */
    public void registerCustomCondition(String conditionKey, Function<Player, Boolean> function) {
        // A null key is ignored. Registering the same normalized key again replaces the earlier
        // handler, and a null function acts as if the key were unregistered.
        if (conditionKey == null)
            return;
        customConditions.put(conditionKey.trim().toLowerCase(), function);
        logger.info("Registered custom condition: " + conditionKey.trim());
    }

    /**
     * Unregisters a custom condition handler.
     *
     * @param conditionKey The condition key to unregister
     */
    public void unregisterCustomCondition(String conditionKey) {
        if (conditionKey == null)
            return;
        customConditions.remove(conditionKey.trim().toLowerCase());
        logger.info("Unregistered custom condition: " + conditionKey.trim());
    }

    /**
     * Gets all registered custom conditions.
     *
     * @return A copy of the custom conditions map
     */
    public Map<String, Function<Player, Boolean>> getCustomConditions() {
        // A shallow copy: changing the returned map does not change the registrations, but the
        // handler objects themselves are shared.
        return new java.util.HashMap<>(customConditions);
    }

    public boolean isPlayerInCombat(Player player) {
        // A player never flagged reads as false. The player must be non-null.
        return inCombat.getOrDefault(player.getUniqueId(), false);
    }

    public boolean isPlayerInMenu(Player player) {
        return inMenu.getOrDefault(player.getUniqueId(), false);
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Logger getLogger() {
        return logger;
    }

    // Plugin availability getters
    public boolean isWorldGuardAvailable() {
        // The value can change from true to false after a failed region lookup, so it reflects the
        // current state rather than the startup probe.
        return worldGuardAvailable;
    }

    public boolean isResidenceAvailable() {
        return residenceAvailable;
    }

    public boolean isFactionsAvailable() {
        return factionsAvailable;
    }
}
