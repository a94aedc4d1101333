/*
 * Keeps an in-memory registry of attribute values per entity, keyed by entity UUID and attribute
 * type, plus a flat index of the same Attribute objects by their own id. It pushes chosen values
 * onto Bukkit's vanilla max health, attack damage, armor and armor toughness. init must run first:
 * until it sets the initialized flag, reads return type defaults and writes return false. Player
 * values come from a registered CombatStatsProvider service when one exists, otherwise from
 * AttributesConfig; other living entities use MobCombatAttributesConfig. Two repeating tasks clear
 * expired temporary attributes and save or discard player data, reload restarts them, and shutdown
 * saves, cancels and clears. Every change fires a Bukkit event on the main thread.
 */
package com.cyvivik.core.attributes;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Central governance for the Core Attribute System.
 */
public final class AttributeManager {

    /**
     * Bounds for the client heart display. syncHealth always requests the default of 20, so the
     * HUD is scaled to a fixed 20 points whatever the real max health is.
     */
    private static final double DEFAULT_PLAYER_HEART_HUD_SCALE = 20.0;
    private static final double MIN_PLAYER_HEART_HUD_SCALE = 1.0;
    private static final double MAX_PLAYER_HEART_HUD_SCALE = 20.0;

    /**
     * Primary store: entity UUID to a map holding at most one Attribute per type.
     */
    private static Map<UUID, Map<AttributeType, Attribute>> entityAttributes;
    /**
     * Flat index, from attribute id to Attribute, over the same objects as entityAttributes.
     * setAttribute, removeAttribute, clearAllAttributes and the expiry cleanup each update both
     * maps together.
     */
    private static Map<UUID, Attribute> allAttributes;

    private static boolean initialized = false;
    /**
     * Defaults: 5 * 60 * 1000 = 300000 ms, and 20 * 60 * 5 = 6000 ticks, which is five minutes at
     * 20 ticks per second.
     */
    private static long cleanupIntervalMs = 5 * 60 * 1000L;
    private static long temporaryDurationMs = 5 * 60 * 1000L;
    private static long autoSaveIntervalTicks = 20L * 60L * 5L;

    /**
     * Kept so reloads can restart the tasks and off-thread events can be scheduled. Shutdown sets
     * it back to null.
     */
    private static RunestoneCore pluginInstance;
    private static BukkitTask cleanupTask;
    private static BukkitTask autoSaveTask;

    private AttributeManager() {
        // Prevent instantiation
    }

    /**
     * A second call returns at once, without re-reading the config or recreating the maps. The
     * maps are created before the flag is set, and every accessor checks the flag rather than the
     * maps.
     */
    public static void init(RunestoneCore plugin) {
        if (initialized) {
            return;
        }
        pluginInstance = plugin;

        entityAttributes = new ConcurrentHashMap<>();
        allAttributes = new ConcurrentHashMap<>();

        // Load configuration settings.
        if (AttributeConfig.isEnabled()) {
            // A tick is 50 ms, so a configured 6000 ticks becomes 300000 ms.
            cleanupIntervalMs = AttributeConfig.getCleanupIntervalTicks() * 50;
            temporaryDurationMs = AttributeConfig.getTemporaryDuration();
            autoSaveIntervalTicks = AttributeConfig.getAutoSaveIntervalTicks();

            LogUtil.info("Loaded AttributeConfig: cleanupInterval=" +
                AttributeConfig.getCleanupIntervalTicks() + " ticks (" + cleanupIntervalMs + "ms)");

            // Validity is checked after the values are read. An invalid config therefore replaces
            // all three values with the defaults, not only the bad one.
            if (!AttributeConfig.isConfigurationValid()) {
                LogUtil.warn("AttributeConfig validation failed - using defaults");
                cleanupIntervalMs = 5 * 60 * 1000L;
                temporaryDurationMs = 5 * 60 * 1000L;
                autoSaveIntervalTicks = 20L * 60L * 5L;
            }

            LogUtil.info("AttributeConfig: " + AttributeConfig.getConfigurationSummary());
        } else {
            LogUtil.info("Attribute system disabled via config");
        }

        // When the system is disabled, no tasks start but initialized still becomes true. Writers
        // then refuse through their own isEnabled checks.
        if (AttributeConfig.isEnabled()) {
            startCleanupTask(plugin);
            startAutoSaveTask(plugin);
        }

        initialized = true;

        LogUtil.info("Core Attribute System initialized.");
    }

    /**
     * Does nothing before init. The values are re-read even when the system is disabled. Disabling
     * only stops the tasks and keeps stored attributes. Enabling restarts both tasks, each start
     * cancelling its previous task so timers never stack, and then fully resyncs online players
     * with persisted data restored.
     */
    public static synchronized void reloadRuntimeConfiguration() {
        if (!initialized) {
            return;
        }

        cleanupIntervalMs = AttributeConfig.getCleanupIntervalTicks() * 50L;
        temporaryDurationMs = AttributeConfig.getTemporaryDuration();
        autoSaveIntervalTicks = AttributeConfig.getAutoSaveIntervalTicks();

        if (!AttributeConfig.isConfigurationValid()) {
            LogUtil.warn("AttributeConfig validation failed during reload - using defaults");
            cleanupIntervalMs = 5 * 60 * 1000L;
            temporaryDurationMs = 5 * 60 * 1000L;
            autoSaveIntervalTicks = 20L * 60L * 5L;
        }

        if (!AttributeConfig.isEnabled()) {
            cancelRuntimeTasks();
            LogUtil.info("Attribute runtime tasks disabled by configuration reload.");
            return;
        }

        startCleanupTask(pluginInstance);
        startAutoSaveTask(pluginInstance);

        // Re-sync all online players with the reloaded settings.
        resyncOnlinePlayersFull(true);

        LogUtil.info("Attribute runtime configuration reloaded: " + AttributeConfig.getConfigurationSummary());
    }

    /**
     * Builds a fresh Attribute and stores it inside ConcurrentHashMap.compute, so the cap check
     * and the insert are atomic for that entity. Replacing a type the entity already has is always
     * allowed. A new type is refused once the cap is reached: with a cap of 3 and HEALTH, DEFENSE
     * and ATTACK_DAMAGE stored, a fourth type returns false, while a new HEALTH value replaces the
     * old one. Exceptions are logged and give false.
     */
    public static boolean setAttribute(UUID entityId, AttributeType type, double value, UUID sourceId,
            String sourceName) {
        if (!initialized || !AttributeConfig.isEnabled()) {
            return false;
        }

        try {
            Attribute attribute = new Attribute(entityId, type, value, sourceId, sourceName);
            // Math.max keeps a configured cap of 0 or less from blocking every write. It still
            // allows one type.
            int maxAttributesPerEntity = Math.max(1, AttributeConfig.getMaxAttributesPerEntity());
            // A lambda cannot assign a local variable, so this flag carries out of compute whether
            // the value was stored.
            java.util.concurrent.atomic.AtomicBoolean applied =
                new java.util.concurrent.atomic.AtomicBoolean(false);

            entityAttributes.compute(entityId, (id, attributesForEntity) -> {
                java.util.Map<AttributeType, Attribute> currentAttributes =
                    attributesForEntity != null
                        ? attributesForEntity
                        : new java.util.concurrent.ConcurrentHashMap<>();

                Attribute previous = currentAttributes.get(type);
                if (previous == null && currentAttributes.size() >= maxAttributesPerEntity) {
                    return currentAttributes;
                }

                previous = currentAttributes.put(type, attribute);
                if (previous != null) {
                    // Drops the replaced object's id from the flat index so that it stays in step
                    // with the primary map.
                    allAttributes.remove(previous.getId());
                }

                allAttributes.put(attribute.getId(), attribute);
                applied.set(true);
                return currentAttributes;
            });

            if (!applied.get()) {
                if (AttributeConfig.isDebugMode()) {
                    LogUtil.debug(String.format(
                        "Skipped attribute: %s for entity %s (max_per_entity=%d reached)",
                        type.getKey(),
                        entityId,
                        maxAttributesPerEntity));
                }
                return false;
            }

            // Fired only after a successful store, outside compute, so listeners never run while
            // the map entry is being computed.
            fireAttributeChangeEvent(entityId, type, value, sourceId, sourceName);

            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug(String.format("Set attribute: %s = %.2f for entity %s (source: %s)",
                    type.getKey(), value, entityId, sourceName));
            }

            return true;
        } catch (Exception e) {
            LogUtil.error("Error setting attribute " + type.getKey() + " for entity " + entityId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Uses a null source id and the source name "system".
     */
    public static boolean setAttribute(UUID entityId, AttributeType type, double value) {
        return setAttribute(entityId, type, value, null, "system");
    }

    /**
     * Checks only initialized, not isEnabled, so reads keep working when the system is disabled. A
     * missing entity or a missing type both give the type's default.
     */
    public static double getAttribute(UUID entityId, AttributeType type) {
        if (!initialized) {
            return type.getDefaultValue();
        }

        Map<AttributeType, Attribute> attributes = entityAttributes.get(entityId);
        if (attributes == null) {
            return type.getDefaultValue();
        }

        Attribute attribute = attributes.get(type);
        return attribute != null ? attribute.getValue() : type.getDefaultValue();
    }

    public static double getAttribute(Entity entity, AttributeType type) {
        if (entity == null || type == null) {
            // A null type gives 0.0. A null entity with a known type gives that type's default.
            return type == null ? 0.0 : type.getDefaultValue();
        }
        return getAttribute(entity.getUniqueId(), type);
    }

    /**
     * Obtain the CombatStatsProvider via Bukkit ServicesManager, if available.
     */
    private static com.cyvivik.core.api.combat.CombatStatsProvider getCombatStatsProvider() {
        // ServicesManager.load returns null when no provider is registered. Callers treat null as
        // "use config values".
        return org.bukkit.Bukkit.getServicesManager()
            .load(com.cyvivik.core.api.combat.CombatStatsProvider.class);
    }

    /**
     * Reads the configured AttributeSet for the entity's kind, not the values stored in this
     * manager. Entities that are not living get 0.0.
     */
    public static double getAttributeValue(Entity entity, AttributeType type) {
        if (entity == null || type == null) {
            return 0.0;
        }

        if (entity instanceof LivingEntity le) {
            return getAttributes(le).get(type);
        }

        return 0.0;
    }

    /**
     * All players share one configured set. Other living entities are looked up by EntityType,
     * with a fallback to defaults.
     */
    public static com.cyvivik.core.attributes.AttributeSet getAttributes(LivingEntity entity) {
        if (entity == null) {
            return com.cyvivik.core.attributes.AttributesConfig.getDefaultAttributes();
        }

        if (entity instanceof Player) {
            return com.cyvivik.core.attributes.AttributesConfig.getPlayerAttributes();
        } else {
            return com.cyvivik.core.attributes.MobCombatAttributesConfig.getAttributesOrDefault(entity.getType());
        }
    }

    /**
     * Writes every type from the configured set, each through setAttribute, so each write fires
     * its own change event and is subject to the per-entity cap. Bukkit max health and the combat
     * attributes are then taken from the same set rather than from stored values, so they follow
     * the config even if a write was refused.
     */
    public static void applyConfiguredAttributes(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        com.cyvivik.core.attributes.AttributeSet set = getAttributes(entity);
        UUID entityId = entity.getUniqueId();

        for (AttributeType type : AttributeType.values()) {
            setAttribute(entityId, type, set.get(type));
        }

        // Apply configured HEALTH to the Bukkit MAX_HEALTH attribute.
        syncHealthFromAttributes(entity, set);
        applyCombatBukkitAttributes(entity, set);
    }

    /**
     * Returns the stored object itself, not a copy, or null before init or when the type is
     * absent.
     */
    public static Attribute getAttributeInstance(UUID entityId, AttributeType type) {
        if (!initialized) {
            return null;
        }

        Map<AttributeType, Attribute> attributes = entityAttributes.get(entityId);
        return attributes != null ? attributes.get(type) : null;
    }

    /**
     * Returns the live values view of the entity's inner map, not a copy, unlike the no-argument
     * getAllAttributes.
     */
    public static Collection<Attribute> getAllAttributes(UUID entityId) {
        if (!initialized) {
            return java.util.Collections.emptyList();
        }

        return entityAttributes.getOrDefault(entityId, java.util.Collections.emptyMap()).values();
    }

    /**
     * Snapshot the current player's attributes as a serialization-friendly map.
     */
    public static java.util.Map<String, Double> getSerializedAttributes(Player player) {
        if (player == null) {
            return java.util.Collections.emptyMap();
        }

        java.util.Map<String, Double> serialized = new java.util.HashMap<>();
        for (Attribute attribute : getAllAttributes(player.getUniqueId())) {
            serialized.put(attribute.getType().name(), attribute.getValue());
        }

        return serialized;
    }

    /**
     * Restore a player's attributes from serialized data.
     * Clears existing attributes first, then applies the saved values.
     */
    public static void loadSerializedAttributes(Player player, java.util.Map<String, Double> data) {
        // Null or empty data leaves the current attributes untouched. Otherwise everything is
        // cleared first, which fires a cleared event, so types missing from the data end up unset
        // and read back as defaults.
        if (player == null || data == null || data.isEmpty()) {
            return;
        }

        clearAllAttributes(player.getUniqueId());

        for (java.util.Map.Entry<String, Double> entry : data.entrySet()) {
            try {
                // Upper-casing lets "health" match HEALTH. valueOf throws IllegalArgumentException
                // for an unknown name, and the loop logs that entry and goes on.
                AttributeType type = AttributeType.valueOf(entry.getKey().toUpperCase());
                setAttribute(player.getUniqueId(), type, entry.getValue());
            } catch (IllegalArgumentException ex) {
                LogUtil.warn("Unknown attribute type in serialized data: " + entry.getKey());
            }
        }
    }

    /**
     * Base pass for a player. With a provider, the resolved-stat snapshot is fetched once and each
     * type passes through resolveProviderStat. Without one, the configured player values are
     * stored unchanged. Bukkit attributes are then synced from the stored state.
     */
    public static void applyAllAttributes(Player player) {
        if (player == null) {
            return;
        }
        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        UUID playerId = player.getUniqueId();

        // Apply base/resolved player attributes.
        com.cyvivik.core.api.combat.CombatStatsProvider provider = getCombatStatsProvider();
        if (provider != null) {
            Map<AttributeType, Double> resolvedStats = provider.getResolvedStats(player);
            for (AttributeType type : AttributeType.values()) {
                double value = resolveProviderStat(provider, player, type, resolvedStats);
                setAttribute(playerId, type, value);
            }
        } else {
            // No provider registered — use raw config defaults, no scaling.
            AttributeSet defaults = AttributesConfig.getPlayerAttributes();
            for (AttributeType type : AttributeType.values()) {
                setAttribute(playerId, type, defaults.get(type));
            }
        }

        // Sync in-memory Attribute values to Bukkit vanilla attributes.
        Map<AttributeType, Double> values = new java.util.EnumMap<>(AttributeType.class);
        for (AttributeType type : AttributeType.values()) {
            values.put(type, getAttribute(playerId, type));
        }
        AttributeSet set = new AttributeSet(values);
        syncHealthFromAttributes(player);
        applyCombatBukkitAttributes(player, set);
    }

    /**
     * Does nothing unless a provider exists and reports scaling rules. It overwrites only the
     * types the provider lists as scaled, so every other type keeps its current value, such as a
     * restored persisted one. It then re-pushes health and the combat attributes.
     */
    public static void applyScaledPlayerAttributes(Player player) {
        if (player == null) {
            return;
        }
        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        com.cyvivik.core.api.combat.CombatStatsProvider provider = getCombatStatsProvider();
        if (provider == null || !provider.hasScalingRules()) {
            return;
        }

        Map<AttributeType, Double> resolvedStats = provider.getResolvedStats(player);
        UUID playerId = player.getUniqueId();
        for (AttributeType type : provider.getScaledAttributes()) {
            double value = resolveProviderStat(provider, player, type, resolvedStats);
            setAttribute(playerId, type, value);
        }

        Map<AttributeType, Double> values = new java.util.EnumMap<>(AttributeType.class);
        for (AttributeType type : AttributeType.values()) {
            values.put(type, getAttribute(playerId, type));
        }
        AttributeSet set = new AttributeSet(values);
        syncHealthFromAttributes(player);
        applyCombatBukkitAttributes(player, set);

        if (AttributeConfig.isDebugMode()) {
            LogUtil.debug("[Attributes] Applied scaled attributes to " + player.getName());
        }
    }

    /**
     * The value comes from the batch snapshot when that has the type, and otherwise from a
     * per-stat provider call. A non-finite result such as NaN or infinity falls back to the type
     * default, and clampValue then keeps the result within the type's range.
     */
    private static double resolveProviderStat(
        com.cyvivik.core.api.combat.CombatStatsProvider provider,
        Player player,
        AttributeType type,
        Map<AttributeType, Double> resolvedStats) {
        if (provider == null || player == null || type == null) {
            return type != null ? type.getDefaultValue() : 0.0;
        }

        Double snapshotValue = resolvedStats != null ? resolvedStats.get(type) : null;
        double rawValue;
        if (snapshotValue != null) {
            rawValue = snapshotValue;
        } else {
            rawValue = provider.getResolvedStat(player, type);
        }

        if (!Double.isFinite(rawValue)) {
            rawValue = type.getDefaultValue();
        }

        return type.clampValue(rawValue);
    }

    /**
     * Shared player-attribute lifecycle entrypoint.
     */
    public static void applyPlayerLifecycleAttributes(Player player, boolean restorePersisted) {
        if (player == null) {
            return;
        }

        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        // The base pass runs first, and persisted data is loaded after it so that saved values
        // replace the provider or config values.
        applyAllAttributes(player);
        if (restorePersisted && AttributeConfig.isPersistOnLogout()) {
            AttributePersistence.loadAttributes(player);
            // Combat attributes are pushed again because the load may have replaced values that
            // applyAllAttributes had already synced to Bukkit.
            Map<AttributeType, Double> values = new java.util.EnumMap<>(AttributeType.class);
            for (AttributeType type : AttributeType.values()) {
                values.put(type, getAttribute(player.getUniqueId(), type));
            }
            applyCombatBukkitAttributes(player, new AttributeSet(values));
        }

        applyScaledPlayerAttributes(player);
        syncHealthFromAttributes(player);
    }

    /**
     * Apply configured attributes to all currently loaded living entities except armor stands.
     * Players are only included when {@code includePlayers} is true.
     */
    public static void resyncOnlineEntities(boolean includePlayers) {
        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        int resynced = 0;
        int skippedPlayers = 0;
        for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
            for (org.bukkit.entity.LivingEntity entity : world.getLivingEntities()) {
                if (entity instanceof org.bukkit.entity.Player && !includePlayers) {
                    skippedPlayers++;
                    continue;
                }
                if (entity.getType() == org.bukkit.entity.EntityType.ARMOR_STAND) {
                    continue;
                }
                applyConfiguredAttributes(entity);
                resynced++;
            }
        }

        if (AttributeConfig.isDebugMode()) {
            LogUtil.debug("[Attributes] Resynced attributes for " + resynced + " online entities.");
            if (skippedPlayers > 0) {
                LogUtil.warn("[Attributes] Skipped resync for " + skippedPlayers
                    + " players (preserving persisted stats).");
            }
        }
    }

    /**
     * Needs a provider with scaling rules. It then applies scaling to every online player, and the
     * count covers all of them.
     */
    public static void resyncOnlinePlayerScaling() {
        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        com.cyvivik.core.api.combat.CombatStatsProvider provider = getCombatStatsProvider();
        if (provider == null || !provider.hasScalingRules()) {
            return;
        }

        int updated = 0;
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            applyScaledPlayerAttributes(player);
            updated++;
        }

        if (AttributeConfig.isDebugMode()) {
            LogUtil.debug("[Attributes] Resynced scaled attributes for " + updated + " players.");
        }
    }

    public static void resyncOnlinePlayersFull() {
        resyncOnlinePlayersFull(false);
    }

    /**
     * With restorePersisted false, the no-argument form, each player is rebuilt from provider or
     * config values plus scaling, without loading saved data.
     */
    public static void resyncOnlinePlayersFull(boolean restorePersisted) {
        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        int updated = 0;
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            applyPlayerLifecycleAttributes(player, restorePersisted);
            updated++;
        }

        if (AttributeConfig.isDebugMode()) {
            LogUtil.debug("[Attributes] Fully resynced attributes for " + updated + " players.");
        }
    }

    /**
     * Uses the stored HEALTH value, or the type default when none is stored.
     */
    public static void syncHealthFromAttributes(LivingEntity entity) {
        if (entity == null) {
            return;
        }

        double health = getAttribute(entity, AttributeType.HEALTH);
        syncHealth(entity, health);
    }

    /**
     * Uses the HEALTH value from the given set instead of the stored one.
     */
    private static void syncHealthFromAttributes(LivingEntity entity, com.cyvivik.core.attributes.AttributeSet set) {
        if (entity == null || set == null) {
            return;
        }

        syncHealth(entity, set.get(AttributeType.HEALTH));
    }

    /**
     * Maps DEFENSE to vanilla ARMOR. Values are written to the base value as they are, without
     * clamping here.
     */
    private static void applyCombatBukkitAttributes(LivingEntity entity, AttributeSet set) {
        if (entity == null || set == null) {
            return;
        }

        syncBukkitAttribute(entity, org.bukkit.attribute.Attribute.ATTACK_DAMAGE,
            set.get(AttributeType.ATTACK_DAMAGE));
        syncBukkitAttribute(entity, org.bukkit.attribute.Attribute.ARMOR,
            set.get(AttributeType.DEFENSE));
        syncBukkitAttribute(entity, org.bukkit.attribute.Attribute.ARMOR_TOUGHNESS,
            set.get(AttributeType.ARMOR_TOUGHNESS));
    }

    /**
     * Sets max health and keeps the current health ratio. Target max is min(baseHealth, configured
     * max), raised to at least 1.0 unless negative health is allowed. A NaN base stays NaN through
     * min and max and is caught by the finite check below. For example, an entity at 10/20 with a
     * new target of 40 ends at 20/40.
     */
    private static void syncHealth(LivingEntity entity, double baseHealth) {
        if (entity == null) {
            return;
        }

        double targetMax = Math.min(baseHealth, AttributeConfig.getMaxHealthValue());
        if (!AttributeConfig.isAllowNegativeHealth()) {
            targetMax = Math.max(1.0, targetMax);
        }

        // Keep the server-side MAX_HEALTH attribute positive and finite.
        if (!Double.isFinite(targetMax) || targetMax <= 0.0) {
            targetMax = AttributeConfig.isAllowNegativeHealth() ? 0.1 : 1.0;
        }

        AttributeInstance healthAttribute = entity.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH);
        if (healthAttribute == null) {
            return;
        }

        // getValue includes modifiers. The base value, and then the target itself, stand in when
        // the effective maximum is not a positive finite number, which gives a ratio of at most 1.
        double effectiveOldMax = healthAttribute.getValue();
        if (!Double.isFinite(effectiveOldMax) || effectiveOldMax <= 0.0) {
            effectiveOldMax = healthAttribute.getBaseValue();
            if (!Double.isFinite(effectiveOldMax) || effectiveOldMax <= 0.0) {
                effectiveOldMax = targetMax;
            }
        }

        double oldHealth = entity.getHealth();
        if (!Double.isFinite(oldHealth) || oldHealth < 0.0) {
            oldHealth = 0.0;
        }

        // Prevent clipping against stale/invalid max values before we apply the new base max.
        if (effectiveOldMax > 0.0 && oldHealth > effectiveOldMax) {
            oldHealth = effectiveOldMax;
        }

        // The base is set before the new health is computed, so setHealth is checked against the
        // new maximum. Bukkit throws IllegalArgumentException for health above the entity's
        // effective maximum, which the catch below absorbs.
        healthAttribute.setBaseValue(targetMax);

        double ratio = effectiveOldMax > 0.0 ? (oldHealth / effectiveOldMax) : 1.0;
        if (!Double.isFinite(ratio)) {
            ratio = 1.0;
        }
        ratio = Math.max(0.0, Math.min(1.0, ratio));

        double newHealth = ratio * targetMax;
        // New health never drops below 1.0, or 0.1 when negative health is allowed. A ratio of 0
        // against a target of 20 therefore gives 1.0.
        double minCurrent = AttributeConfig.isAllowNegativeHealth() ? 0.1 : 1.0;
        if (!Double.isFinite(newHealth)) {
            newHealth = targetMax;
        }
        newHealth = Math.max(minCurrent, Math.min(newHealth, targetMax));
        // Skips setHealth when the change is under one millionth, so an unchanged value does not
        // trigger a needless update.
        if (Math.abs(entity.getHealth() - newHealth) > 0.000001) {
            try {
                entity.setHealth(newHealth);
            } catch (IllegalArgumentException ignored) {
                // Health rejected by the server; leave it unchanged.
            }
        }

        applyPlayerHeartHudScale(entity, DEFAULT_PLAYER_HEART_HUD_SCALE);
    }

    /**
     * Only players have a heart display. Scaling is switched on before the scale is set.
     */
    static void applyPlayerHeartHudScale(LivingEntity entity, double desiredScale) {
        if (!(entity instanceof Player player)) {
            return;
        }

        double resolvedScale = resolvePlayerHeartHudScale(desiredScale);
        player.setHealthScaled(true);
        player.setHealthScale(resolvedScale);
    }

    /**
     * Non-finite or non-positive requests become 20, and the result is then clamped to the range 1
     * to 20. For example, NaN or -5 gives 20, 0.5 gives 1, 40 gives 20 and 12 stays 12.
     */
    static double resolvePlayerHeartHudScale(double desiredScale) {
        double safeScale = desiredScale;
        if (!Double.isFinite(safeScale) || safeScale <= 0.0) {
            safeScale = DEFAULT_PLAYER_HEART_HUD_SCALE;
        }

        return Math.max(MIN_PLAYER_HEART_HUD_SCALE,
            Math.min(MAX_PLAYER_HEART_HUD_SCALE, safeScale));
    }

    /**
     * Entity types without the vanilla attribute are skipped without an error.
     */
    private static void syncBukkitAttribute(LivingEntity entity, org.bukkit.attribute.Attribute attribute, double value) {
        if (entity == null || attribute == null) {
            return;
        }

        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        instance.setBaseValue(value);
    }

    /**
     * Scans the whole flat index and returns a new list, which costs time in proportion to every
     * stored attribute.
     */
    public static Collection<Attribute> getAttributesByType(AttributeType type) {
        if (!initialized) {
            return java.util.Collections.emptyList();
        }

        java.util.List<Attribute> result = new java.util.ArrayList<>();

        for (Attribute attribute : allAttributes.values()) {
            if (attribute.getType().equals(type)) {
                result.add(attribute);
            }
        }

        return result;
    }

    /**
     * Changes only existing attributes, and before init getAttributeInstance returns null.
     * Dividing by zero gives 0.0. For example, 10 with MULTIPLY 1.5 becomes 15. The result goes
     * through setAttribute with the old source id and name, and the cap never blocks it because
     * the type is already present.
     */
    public static boolean modifyAttribute(UUID entityId, AttributeType type, AttributeOperation operation, double value) {
        Attribute current = getAttributeInstance(entityId, type);
        if (current == null) {
            return false;
        }

        try {
            double newValue;
            switch (operation) {
                case ADD -> newValue = current.getValue() + value;
                case SUBTRACT -> newValue = current.getValue() - value;
                case MULTIPLY -> newValue = current.getValue() * value;
                case DIVIDE -> newValue = value == 0.0 ? 0.0 : current.getValue() / value;
                case SET -> newValue = value;
                default -> {
                    return false;
                }
            }

            current.withValue(newValue);

            return setAttribute(entityId, type, newValue, current.getSourceId(), current.getSourceName());
        } catch (Exception e) {
            LogUtil.error("Error modifying attribute " + type.getKey() + " for entity " + entityId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes the type from the entity's map and its id from the flat index, then fires a removed
     * event.
     */
    public static boolean removeAttribute(UUID entityId, AttributeType type) {
        if (!initialized) {
            return false;
        }

        try {
            Map<AttributeType, Attribute> attributes = entityAttributes.get(entityId);
            if (attributes == null) {
                return false;
            }

            Attribute removed = attributes.remove(type);
            if (removed == null) {
                return false;
            }

            allAttributes.remove(removed.getId());

            fireAttributeRemoveEvent(entityId, type, removed);

            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug(String.format("Removed attribute: %s from entity %s", type.getKey(), entityId));
            }

            return true;
        } catch (Exception e) {
            LogUtil.error("Error removing attribute " + type.getKey() + " for entity " + entityId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes the entity's whole map in one step. It returns false only when the entity had no
     * entry. An empty map still returns true but fires no event.
     */
    public static boolean clearAllAttributes(UUID entityId) {
        if (!initialized) {
            return false;
        }

        try {
            Map<AttributeType, Attribute> attributes = entityAttributes.remove(entityId);
            if (attributes == null) {
                return false;
            }

            for (Attribute attribute : attributes.values()) {
                allAttributes.remove(attribute.getId());
            }

            // Snapshot the removed attributes for the cleared event.
            Collection<Attribute> clearedSnapshot = new ArrayList<Attribute>(attributes.values());
            if (!clearedSnapshot.isEmpty()) {
                fireAttributesClearEvent(entityId, clearedSnapshot);
            }

            if (AttributeConfig.isDebugMode()) {
                LogUtil.debug("Cleared all attributes from entity " + entityId);
            }

            return true;
        } catch (Exception e) {
            LogUtil.error("Error clearing attributes for entity " + entityId + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean hasAttribute(UUID entityId, AttributeType type) {
        return getAttributeInstance(entityId, type) != null;
    }

    /**
     * Returns {attribute count, entity count, estimated MB}. The estimate assumes 64 bytes per
     * attribute and 256 per entity, with integer division. For example, 100000 attributes and 2000
     * entities give 6912000 bytes, then 6750 KB, then 6 MB. Anything under 1 MB shows as 0.
     */
    public static long[] getStatistics() {
        if (!initialized) {
            return new long[]{0, 0, 0};
        }

        long totalAttributes = allAttributes.size();
        long totalEntities = entityAttributes.size();
        long memoryUsage = (totalAttributes * 64 + totalEntities * 256) / 1024 / 1024;

        return new long[]{totalAttributes, totalEntities, memoryUsage};
    }

    /**
     * Walks the flat index and removes temporary attributes older than temporaryDurationMs. The
     * index is a ConcurrentHashMap, so its iterator supports remove and tolerates changes made at
     * the same time. Each removal is repeated in the entity's map, and an entity entry is dropped
     * once it is empty. No events fire here.
     */
    public static void cleanupExpiredAttributes() {
        if (!initialized) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        int removedCount = 0;

        java.util.Iterator<Attribute> iterator = allAttributes.values().iterator();
        while (iterator.hasNext()) {
            Attribute attribute = iterator.next();

            if (attribute.isTemporary() && attribute.isExpired(temporaryDurationMs)) {
                iterator.remove();

                Map<AttributeType, Attribute> entityAttrs = entityAttributes.get(attribute.getEntityId());
                if (entityAttrs != null) {
                    entityAttrs.remove(attribute.getType());
                    if (entityAttrs.isEmpty()) {
                        entityAttributes.remove(attribute.getEntityId());
                    }
                }

                removedCount++;
            }
        }

        if (removedCount > 0 && AttributeConfig.isDebugMode()) {
            LogUtil.debug("Cleaned up " + removedCount + " expired attributes");
        }
    }

    /**
     * Cancels any running cleanup task first, so restarts never stack. The interval is at least
     * one tick. The first run comes one interval after scheduling, on the main thread.
     */
    private static synchronized void startCleanupTask(RunestoneCore plugin) {
        if (plugin == null) {
            return;
        }

        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }

        long intervalTicks = Math.max(1L, AttributeConfig.getCleanupIntervalTicks());
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                cleanupExpiredAttributes();
            }
        }.runTaskTimer(plugin, intervalTicks, intervalTicks);

        LogUtil.info("Attribute cleanup task started with interval: " + intervalTicks + " ticks");
    }

    /**
     * The old task is cancelled even when no new one starts. Reloading with an interval of 0 or
     * less therefore turns autosave off.
     */
    private static synchronized void startAutoSaveTask(RunestoneCore plugin) {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }

        if (plugin == null || autoSaveIntervalTicks <= 0L) {
            return;
        }

        long intervalTicks = autoSaveIntervalTicks;
        autoSaveTask = new BukkitRunnable() {
            @Override
            public void run() {
                runAutoSavePass();
            }
        }.runTaskTimer(plugin, intervalTicks, intervalTicks);

        LogUtil.info("Attribute autosave task started with interval: " + intervalTicks + " ticks");
    }

    /**
     * When persist-on-logout is off, each online player's saved data is discarded instead of
     * written.
     */
    private static void runAutoSavePass() {
        if (!initialized || !AttributeConfig.isEnabled()) {
            return;
        }

        boolean persistOnLogout = AttributeConfig.isPersistOnLogout();
        for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (persistOnLogout) {
                AttributePersistence.saveAttributes(player);
            } else {
                AttributePersistence.discardAttributes(player);
            }
        }
    }

    private static void cancelRuntimeTasks() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
    }

    /**
     * Before init it only cancels tasks. Otherwise, while the system is enabled, it runs one final
     * save pass, then cancels tasks, empties both maps and resets the flag, so a later init builds
     * fresh maps.
     */
    public static synchronized void shutdown() {
        if (!initialized) {
            cancelRuntimeTasks();
            return;
        }

        if (AttributeConfig.isEnabled()) {
            runAutoSavePass();
        }

        cancelRuntimeTasks();

        if (entityAttributes != null) {
            entityAttributes.clear();
        }
        if (allAttributes != null) {
            allAttributes.clear();
        }

        pluginInstance = null;
        initialized = false;

        LogUtil.info("Core Attribute System shutdown.");
    }

    private static void fireAttributeChangeEvent(UUID entityId, AttributeType type, double value, UUID sourceId, String sourceName) {
        // The event carries the source id as a string, with null kept as null.
        String sourceIdValue = sourceId != null ? sourceId.toString() : null;
        dispatchAttributeEvent(new AttributeAPI.AttributeChangedEvent(entityId, type, value, sourceIdValue, sourceName));
    }

    private static void fireAttributeRemoveEvent(UUID entityId, AttributeType type, Attribute attribute) {
        dispatchAttributeEvent(new AttributeAPI.AttributeRemovedEvent(entityId, type, attribute));
    }

    private static void fireAttributesClearEvent(UUID entityId, Collection<Attribute> attributes) {
        dispatchAttributeEvent(new AttributeAPI.AttributesClearedEvent(entityId, attributes));
    }

    /**
     * On the main thread the event is called at once. From other threads it is scheduled onto the
     * main thread with runTask, so listeners run later. It is dropped when the plugin is missing
     * or disabled, for example after shutdown.
     */
    private static void dispatchAttributeEvent(Event event) {
        if (event == null) {
            return;
        }

        if (Bukkit.isPrimaryThread()) {
            callAttributeEvent(event);
            return;
        }

        RunestoneCore plugin = pluginInstance;
        if (plugin == null || !plugin.isEnabled()) {
            if (AttributeConfig.isDebugMode()) {
                LogUtil.warn(
                    "Skipping attribute event dispatch off-thread because plugin is unavailable.");
            }
            return;
        }

        Bukkit.getScheduler().runTask(plugin, () -> callAttributeEvent(event));
    }

    /**
     * Any exception thrown by callEvent is logged with the event name and swallowed, so the change
     * that raised the event still stands.
     */
    private static void callAttributeEvent(Event event) {
        try {
            Bukkit.getPluginManager().callEvent(event);
        } catch (Exception ex) {
            LogUtil.error(
                "Error dispatching attribute event " + event.getEventName() + ": " + ex.getMessage());
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns a copy of the flat index, unlike the per-entity overload, which returns a live view.
     */
    public static Collection<Attribute> getAllAttributes() {
        return initialized ? new ArrayList<>(allAttributes.values()) : java.util.Collections.emptyList();
    }

    /**
     * Formats the three getStatistics values. The memory figure is the rough estimate described
     * there.
     */
    public static String getPerformanceInfo() {
        if (!initialized) {
            return "AttributeManager[initialized=false]";
        }

        long[] stats = getStatistics();
        return String.format("AttributeManager[initialized=true, attributes=%d, entities=%d, memory=%dMB]",
            stats[0], stats[1], stats[2]);
    }
}
