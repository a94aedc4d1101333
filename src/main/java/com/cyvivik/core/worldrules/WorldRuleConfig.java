package com.cyvivik.core.worldrules;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.World;

/**
 * Configuration manager for the World Rules system.
 * Handles all world rules configuration options.
 */
public class WorldRuleConfig {

    // Configuration keys
    private static final String WORLD_RULES_ENABLED = "worldrules.enabled";
    private static final String GLOBAL_PREFIX = "worldrules.global.";
    private static final String PLAYER_PREFIX = "worldrules.player.";
    private static final String CONTENT_RESTRICTIONS_PREFIX = "worldrules.content_restrictions.";
    private static final String MMO_PREFIX = "worldrules.mmo.";
    private static final String SLEEP_PREFIX = "worldrules.sleep.";

    /**
     * Check if the world rules system is enabled.
     */
    public static boolean isEnabled() {
        // The system defaults to on when the key is absent.
        return CoreConfig.getBoolean(WORLD_RULES_ENABLED, true);
    }

    /**
     * Check if a global rule is enabled.
     */
    public static boolean isGlobalRuleEnabled(WorldRuleType ruleType) {
        // Null rule types count as disabled instead of building a bogus key.
        if (ruleType == null) return false;
        
        // Key is the global prefix plus the rule's config key, e.g. "worldrules.global." +
        // "disable_hunger"; missing keys default to false.
        String configKey = GLOBAL_PREFIX + ruleType.getConfigKey();
        return CoreConfig.getBoolean(configKey, false);
    }

    /**
     * Check if a player rule is enabled.
     */
    public static boolean isPlayerRuleEnabled(WorldRuleType ruleType) {
        if (ruleType == null) return false;
        
        String configKey = PLAYER_PREFIX + ruleType.getConfigKey();
        return CoreConfig.getBoolean(configKey, false);
    }

    /**
     * Check if elytra loot restriction is enabled.
     */
    public static boolean isElytraLootRestrictionEnabled() {
        return CoreConfig.getBoolean(CONTENT_RESTRICTIONS_PREFIX + "disable_elytra_loot.enabled", false);
    }

    /**
     * Get the list of worlds where elytra loot is restricted.
     */
    public static List<String> getElytraLootRestrictionWorlds() {
        List<String> worlds = CoreConfig.getStringList(CONTENT_RESTRICTIONS_PREFIX + "disable_elytra_loot.worlds");
        // Null from the config is normalised to an empty list so callers can iterate without
        // checks.
        return worlds != null ? worlds : Collections.emptyList();
    }

    /**
     * Check if shulker box crafting restriction is enabled.
     */
    public static boolean isShulkerBoxCraftingRestrictionEnabled() {
        return CoreConfig.getBoolean(CONTENT_RESTRICTIONS_PREFIX + "disable_shulker_box_crafting.enabled", false);
    }

    /**
     * Get the shulker box crafting restriction message.
     */
    public static String getShulkerBoxCraftingRestrictionMessage() {
        return CoreConfig.getString(CONTENT_RESTRICTIONS_PREFIX + "disable_shulker_box_crafting.message", 
            "<red>Shulker box crafting is disabled on this server.");
    }

    /**
     * Get the list of worlds for an MMO rule.
     */
    public static List<String> getMMOWorlds(WorldRuleType ruleType) {
        // Null rule types yield an empty list, so isWorldInMMOList and the status output never see
        // null.
        if (ruleType == null) return Collections.emptyList();
        
        String configKey = MMO_PREFIX + ruleType.getConfigKey();
        List<String> worlds = CoreConfig.getStringList(configKey);
        return worlds != null ? worlds : Collections.emptyList();
    }

    /**
     * Get the list of safe zone world names.
     */
    public static List<String> getSafeZones() {
        List<String> zones = CoreConfig.getStringList(MMO_PREFIX + "safe_zones");
        return zones != null ? zones : Collections.emptyList();
    }

    /**
     * Check if sleep rules are enabled.
     */
    public static boolean isSleepEnabled() {
        return CoreConfig.getBoolean(SLEEP_PREFIX + "enabled", true);
    }

    /**
     * Check if one player sleep is enabled.
     */
    public static boolean isOnePlayerSleepEnabled() {
        return CoreConfig.getBoolean(SLEEP_PREFIX + "one_player_sleep", true);
    }

    /**
     * Get the required sleep percentage.
     */
    public static double getRequiredSleepPercentage() {
        // Fraction of players needed; the 0.5 default means half the players.
        return CoreConfig.getDouble(SLEEP_PREFIX + "required_percentage", 0.5);
    }

    /**
     * Check if sleep broadcast messages are enabled.
     */
    public static boolean isSleepBroadcastEnabled() {
        return CoreConfig.getBoolean(SLEEP_PREFIX + "broadcast_messages", true);
    }

    /**
     * Get the sleep skipping message.
     */
    public static String getSleepSkippingMessage(String playerName) {
        String message = CoreConfig.getString(SLEEP_PREFIX + "messages.skipping", 
            "<yellow>%player% is sleeping... skipping night!");
        // Every "%player%" occurrence is replaced, including any inside a configured message.
        return message.replace("%player%", playerName);
    }

    /**
     * Get the sleep done message.
     */
    public static String getSleepDoneMessage() {
        return CoreConfig.getString(SLEEP_PREFIX + "messages.done", 
            "<green>The night has been skipped.");
    }

    /**
     * Check if a world is in an MMO rule list.
     */
    public static boolean isWorldInMMOList(World world, WorldRuleType ruleType) {
        if (world == null || ruleType == null) return false;
        
        List<String> worlds = getMMOWorlds(ruleType);
        // Matches on exact, case-sensitive world names.
        return worlds.contains(world.getName());
    }

    /**
     * Get all world names from MMO rules.
     */
    public static Set<String> getAllMMOWorlds() {
        Set<String> allWorlds = new HashSet<>();
        
        // SAFE_ZONES is left out, so safe-zone worlds appear only if they are also listed under
        // one of these three rules.
        for (WorldRuleType ruleType : new WorldRuleType[]{
            WorldRuleType.NO_DEATH_PENALTY_WORLDS,
            WorldRuleType.NO_XP_WORLDS,
            WorldRuleType.COMBAT_RESTRICTED_WORLDS
        }) {
            allWorlds.addAll(getMMOWorlds(ruleType));
        }
        
        return allWorlds;
    }

    /**
     * Log that the configuration was reloaded.
     */
    public static void reload() {
        // Only logs; values are read from CoreConfig on each call, so nothing is cached here.
        LogUtil.info("World Rules configuration reloaded");
    }

    /**
     * Get a status summary of the global rules configuration.
     */
    public static String getGlobalRulesStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("Global Rules Status:\n");
        
        WorldRuleType[] globalRules = {
            WorldRuleType.DISABLE_FALL_DAMAGE,
            WorldRuleType.DISABLE_FIRE_SPREAD,
            WorldRuleType.DISABLE_EXPLOSIONS,
            WorldRuleType.DISABLE_MOB_GRIEFING,
            WorldRuleType.DISABLE_MOB_SPAWNING,
            WorldRuleType.DISABLE_HUNGER,
            WorldRuleType.DISABLE_NATURAL_REGEN
        };
        
        for (WorldRuleType rule : globalRules) {
            boolean enabled = isGlobalRuleEnabled(rule);
            sb.append("  ").append(rule.getConfigKey()).append(": ")
              .append(enabled ? "enabled" : "disabled").append("\n");
        }
        
        return sb.toString();
    }

    /**
     * Get a status summary of all player rules configuration.
     */
    public static String getPlayerRulesStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("Player Rules Status:\n");
        
        WorldRuleType[] playerRules = {
            WorldRuleType.DISABLE_ELYTRA,
            WorldRuleType.DISABLE_ENDER_PEARLS,
            WorldRuleType.DISABLE_TOTEMS,
            WorldRuleType.DISABLE_TELEPORTATION,
            WorldRuleType.DISABLE_FLIGHT
        };
        
        for (WorldRuleType rule : playerRules) {
            boolean enabled = isPlayerRuleEnabled(rule);
            sb.append("  ").append(rule.getConfigKey()).append(": ")
              .append(enabled ? "enabled" : "disabled").append("\n");
        }
        
        return sb.toString();
    }

    /**
     * Get a status summary of all MMO rules configuration.
     */
    public static String getMMORulesStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append("MMO Rules Status:\n");
        
        // Unlike the other status blocks, this prints each rule's world list rather than an on/off
        // flag.
        WorldRuleType[] mmoRules = {
            WorldRuleType.SAFE_ZONES,
            WorldRuleType.NO_DEATH_PENALTY_WORLDS,
            WorldRuleType.NO_XP_WORLDS,
            WorldRuleType.COMBAT_RESTRICTED_WORLDS
        };
        
        for (WorldRuleType rule : mmoRules) {
            List<String> worlds = getMMOWorlds(rule);
            sb.append("  ").append(rule.getConfigKey()).append(": ")
              .append(worlds).append("\n");
        }
        
        return sb.toString();
    }
}
