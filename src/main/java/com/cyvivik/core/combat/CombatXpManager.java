/*
 * Awards, stores and reports combat XP for players. A kill enters through awardCombatXp, which
 * checks the enable and permission settings and takes the mob's base reward. It scales that reward
 * by world, biome and baby-variant multipliers, rounds and clamps it, then hands it to
 * addCombatXp. That method updates the stored total while holding the CorePlayer lock, derives
 * levels on a curve capped at 99 and shows an action-bar message. It fires level-up events when
 * the level rises and marks the player data dirty for saving. Reads and writes of the total
 * synchronize on the same CorePlayer object.
 */
package com.cyvivik.core.combat;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.events.RunestonePlayerLevelUpEvent;
import com.cyvivik.core.combat.config.CombatConfig;
import com.cyvivik.core.combat.config.CombatXpConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.ColorUtil;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.xp.ProfessionXpCurve;

import org.bukkit.block.Biome;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class CombatXpManager {

    private CombatXpManager() {}

    /**
     * Kill without a slain entity, so the baby-variant check always sees a non-baby.
     */
    public static void awardCombatXp(Player player, EntityType entityType) {
        awardCombatXp(player, null, entityType);
    }

    public static void awardCombatXp(Player player, LivingEntity slain, EntityType entityType) {
        if (player == null || entityType == null) return;
        if (!CombatXpConfig.isEnabled()) return;

        // permission gating
        if (CombatXpConfig.isPermissionRequired()) {
            String perm = CombatXpConfig.getPermissionNode();
            // A null or empty permission node disables the check even when permission is required.
            if (perm != null && !perm.isEmpty() && !player.hasPermission(perm)) return;
        }

        long base = CombatXpSource.getXpForMob(entityType);
        // Mobs with no positive configured reward give nothing and skip the modifier lookups.
        if (base <= 0) return;

        long finalXp = applyXpModifiers(player, slain, entityType, base);
        // Rounding and clamping can bring the result to zero or below, in which case nothing is
        // awarded.
        if (finalXp <= 0) return;

        addCombatXp(player, finalXp);

        if (CombatConfig.isDebugEnabled()) {
            LogUtil.info(String.format("[CombatXP] Awarded %d XP to %s for %s (base=%d)", finalXp, player.getName(), entityType.name(), base));
        }
    }

    public static long getCombatXp(Player player) {
        if (player == null) return 0L;
        CorePlayer core = PlayerDataManager.get(player.getUniqueId());
        if (core == null) return 0L;
        synchronized (core) { return core.getCombatXp(); }
    }

    public static void setCombatXp(Player player, long totalXp) {
        if (player == null) return;
        CorePlayer core = PlayerDataManager.get(player.getUniqueId());
        if (core == null) return;
        // Negative totals are stored as zero; the player is marked dirty after the lock is
        // released.
        synchronized (core) { core.setCombatXp(Math.max(0L, totalXp)); }
        PlayerDataManager.markDirty(player.getUniqueId());
    }

    /**
     * Ignores non-positive amounts and players without loaded data. Old and new levels are both
     * computed inside the lock so they match the stored totals, while messages and events are sent
     * outside it.
     */
    public static void addCombatXp(Player player, long amount) {
        if (player == null || amount <= 0) return;
        CorePlayer core = PlayerDataManager.get(player.getUniqueId());
        if (core == null) return;
        long newTotal;
        int oldLevel;
        int newLevel;
        synchronized (core) {
            long old = core.getCombatXp();
            newTotal = old + amount;
            core.setCombatXp(newTotal);
            oldLevel = ProfessionXpCurve.levelFromTotalXp(old, 99);
            newLevel = ProfessionXpCurve.levelFromTotalXp(newTotal, 99);
        }
        player.sendActionBar(ColorUtil.format("<green>+" + amount + " Combat XP</green>"));
        // A single event is fired per call even when several levels are crossed: going from level
        // 5 to 7 yields one event with newLevel 7.
        if (newLevel > oldLevel) {
            // Skips the Bukkit event when no server instance is set.
            if (org.bukkit.Bukkit.getServer() != null) {
                org.bukkit.Bukkit.getPluginManager().callEvent(
                        new com.cyvivik.core.api.events.CombatEvents.CombatLevelUpEvent(player, newLevel, newTotal)
                );
            }
            // Also posts to the core event bus when the API is available; a failure there is
            // logged and does not stop the dirty marking below.
            if (RunestoneCoreAPI.isAvailable()) {
                try {
                    RunestoneCoreAPI.get().getEventBus().post(
                            new RunestonePlayerLevelUpEvent(player.getUniqueId(), "combat", oldLevel, newLevel, newTotal)
                    );
                } catch (Throwable t) {
                    LogUtil.warn("Failed to dispatch RunestonePlayerLevelUpEvent: " + t.getMessage());
                }
            }
        }
        PlayerDataManager.markDirty(player.getUniqueId());
    }

    /**
     * Rounds to the nearest whole XP: 2.5 becomes 3, while 0.4 becomes 0 and is then dropped by
     * addCombatXp.
     */
    public static void giveCombatXp(Player player, double amount) {
        if (amount <= 0.0) return;
        addCombatXp(player, Math.round(amount));
    }

    /**
     * Players without loaded data count as level 1.
     */
    public static int getCombatLevel(Player player) {
        if (player == null) return 1;
        CorePlayer core = PlayerDataManager.get(player.getUniqueId());
        if (core == null) return 1;
        synchronized (core) { return ProfessionXpCurve.levelFromTotalXp(core.getCombatXp(), 99); }
    }

    /**
     * Multiplies the base by the world, biome and variant multipliers, applies the configured
     * rounding, then clamps. For example, a base of 10 with multipliers 1.5, 2.0 and 0.5 gives
     * 15.0 before rounding. The max clamp runs last, so with min 5 and max 3 a value of 4 is
     * raised to 5 and then lowered to 3.
     */
    private static long applyXpModifiers(Player player, LivingEntity slain, EntityType entityType, long leveledBase) {
        if (player == null) return leveledBase;
        double worldMult = CombatXpConfig.getWorldMultiplier(player.getWorld().getEnvironment());
        double biomeMult = 1.0;
        // Any failure resolving the biome leaves its multiplier at 1.0.
        try {
            String biomeKey = resolveBiomeKeyLowercase(player);
            biomeMult = CombatXpConfig.getBiomeMultiplier(biomeKey);
        } catch (Throwable ignored) {}
        boolean isBaby = isBabyVariant(slain);
        double variantMult = CombatXpConfig.getVariantMultiplier(isBaby);
        double combined = leveledBase * worldMult * biomeMult * variantMult;
        long rounded = CombatXpConfig.getRounding().apply(combined);
        long min = CombatXpConfig.getClampMin();
        long max = CombatXpConfig.getClampMax();
        if (rounded < min) rounded = min;
        if (rounded > max) rounded = max;
        return rounded;
    }

    /**
     * Uses Ageable's adult flag when available, otherwise a public isBaby method found by
     * reflection. A missing entity, a missing method, a non-Boolean result or any error counts as
     * not a baby.
     */
    private static boolean isBabyVariant(LivingEntity entity) {
        if (entity == null) return false;
        try {
            if (entity instanceof org.bukkit.entity.Ageable ageable) {
                return !ageable.isAdult();
            }
            try {
                java.lang.reflect.Method m = entity.getClass().getMethod("isBaby");
                Object val = m.invoke(entity);
                return (val instanceof Boolean b) && b;
            } catch (NoSuchMethodException ignored) {}
        } catch (Throwable ignored) {}
        return false;
    }

    // Resolve the biome's key path in lowercase via reflection, falling back to toString
    private static String resolveBiomeKeyLowercase(Player player) {
        // The biome comes from the block at the player's location, not from the slain mob.
        Biome biome = player.getLocation().getBlock().getBiome();
        // Try getKey()
        try {
            java.lang.reflect.Method getKey = biome.getClass().getMethod("getKey");
            Object keyObj = getKey.invoke(biome);
            String path = extractPathFromKeyObject(keyObj);
            if (path != null) return path.toLowerCase(java.util.Locale.ROOT);
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable ignored) {}
        // Try key()
        try {
            // Reached when getKey is absent, fails or yields no path.
            java.lang.reflect.Method keyMethod = biome.getClass().getMethod("key");
            Object keyObj = keyMethod.invoke(biome);
            String path = extractPathFromKeyObject(keyObj);
            if (path != null) return path.toLowerCase(java.util.Locale.ROOT);
        } catch (NoSuchMethodException ignored) {
        } catch (Throwable ignored) {}
        // Fallback to toString
        return biome.toString().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Returns the key's path without its namespace, trying a NamespacedKey first and then value,
     * getKey and asString methods found by reflection; returns null when none yields a String.
     */
    private static String extractPathFromKeyObject(Object keyObj) {
        if (keyObj == null) return null;
        // Try NamespacedKey
        try {
            if (keyObj instanceof org.bukkit.NamespacedKey nk) {
                return nk.getKey();
            }
        } catch (Throwable ignored) {}
        // Try value()
        try {
            java.lang.reflect.Method value = keyObj.getClass().getMethod("value");
            Object v = value.invoke(keyObj);
            if (v instanceof String s) return stripNamespace(s);
        } catch (Throwable ignored) {}
        // Try getKey()
        try {
            java.lang.reflect.Method getKey = keyObj.getClass().getMethod("getKey");
            Object v = getKey.invoke(keyObj);
            if (v instanceof String s) return stripNamespace(s);
        } catch (Throwable ignored) {}
        // Try asString() then strip
        try {
            java.lang.reflect.Method asString = keyObj.getClass().getMethod("asString");
            Object v = asString.invoke(keyObj);
            if (v instanceof String s) return stripNamespace(s);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Drops everything up to the first colon, so "ns:plains" becomes "plains". A string with no
     * colon, or one ending in its only colon such as "ns:", is returned unchanged.
     */
    private static String stripNamespace(String namespaced) {
        if (namespaced == null) return null;
        int idx = namespaced.indexOf(':');
        return (idx >= 0 && idx + 1 < namespaced.length()) ? namespaced.substring(idx + 1) : namespaced;
    }
}
