/*
 * Exposes mob health bars to admin code as static calls that mostly hand off to MobHealthManager
 * and MobHealthConfig. Most calls first check isReady(). If the system is not ready, calls that
 * change something return false, and lookups return null, zero or an empty list. Exceptions thrown
 * by the manager during updates and cleanup are caught and returned as false. Player overloads
 * reject null and then call their UUID version, and findNearestMob does its own search of nearby
 * entities around the player.
 */
package com.cyvivik.core.mobhealth;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Admin-oriented API surface for mob health bars.
 * Internal tasks and listeners should continue to use {@link MobHealthManager} directly.
 */
public final class MobHealthAPI {

    private MobHealthAPI() {
    }

    /**
     * Both parts must hold: the configuration must report ready and the manager must be
     * initialized, so this stays false until both are set up.
     */
    public static boolean isReady() {
        return MobHealthConfig.isSystemReady() && MobHealthManager.isInitialized();
    }

    public static double getRange() {
        return MobHealthConfig.getRange();
    }

    public static boolean setRange(double range) {
        if (range < 1.0 || range > 100.0) {
            return false;
        }
        return true;
    }

    public static BarColor getBossBarColor() {
        return MobHealthConfig.getBossBarColor();
    }

    public static BarStyle getBossBarStyle() {
        return MobHealthConfig.getBossBarStyle();
    }

    public static boolean updateMobHealth(LivingEntity mob) {
        if (!isReady() || mob == null) {
            return false;
        }

        // Any exception from the manager becomes false, so callers test a boolean and never need a
        // try block.
        try {
            MobHealthManager.updateMobHealth(mob);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean updatePlayerHealthBar(UUID playerId) {
        if (!isReady() || playerId == null) {
            return false;
        }

        try {
            MobHealthManager.updatePlayerHealthBar(playerId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean updatePlayerHealthBar(Player player) {
        // The && stops at a null player, so getUniqueId is never called on null.
        return player != null && updatePlayerHealthBar(player.getUniqueId());
    }

    public static boolean cleanupPlayer(UUID playerId) {
        if (!isReady() || playerId == null) {
            return false;
        }

        try {
            MobHealthManager.cleanupPlayer(playerId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean cleanupPlayer(Player player) {
        return player != null && cleanupPlayer(player.getUniqueId());
    }

    public static MobHealthBar getPlayerHealthBar(UUID playerId) {
        if (!isReady() || playerId == null) {
            return null;
        }
        return MobHealthManager.getPlayerBar(playerId);
    }

    public static MobHealthBar getPlayerHealthBar(Player player) {
        return player == null ? null : getPlayerHealthBar(player.getUniqueId());
    }

    public static int getActiveBarCount() {
        if (!isReady()) {
            return 0;
        }
        return MobHealthManager.getActiveBarCount();
    }

    public static Collection<MobHealthBar> getAllActiveBars() {
        if (!isReady()) {
            // When not ready this returns an empty immutable list, so callers can iterate without
            // a null check.
            return Collections.emptyList();
        }
        return MobHealthManager.getAllBars().values();
    }

    public static boolean canSeeHealthBars(Player player) {
        if (!isReady() || player == null) {
            return false;
        }
        // Once the system is ready, only online status is checked; range and viewer sets play no
        // part.
        return player.isOnline();
    }

    /**
     * Searches the box around the player, skips ineligible entities, and keeps the closest one
     * within the configured range; returns null when nothing qualifies.
     */
    public static LivingEntity findNearestMob(Player player) {
        if (!isReady() || player == null) {
            return null;
        }

        double range = MobHealthConfig.getRange();
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        // getNearbyEntities takes half-sizes, so this searches a cube 2*range wide; the distance
        // check below trims it to a sphere, e.g. with range 10 an entity offset (10, 0, 10) is in
        // the box but about 14.14 away, so it is rejected.
        for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), range, range, range)) {
            if (!(entity instanceof LivingEntity)) {
                continue;
            }
            // The player is itself a LivingEntity at distance 0 and would always win without this
            // skip.
            if (entity.equals(player)) {
                continue;
            }

            LivingEntity living = (LivingEntity) entity;
            if (living.isDead() || living.getHealth() <= 0) {
                continue;
            }
            if (living instanceof Player && !MobHealthConfig.isShowPlayers()) {
                continue;
            }

            double distance = living.getLocation().distance(player.getLocation());
            // Strict < keeps the first entity found when two are equally close.
            if (distance <= range && distance < nearestDistance) {
                nearestDistance = distance;
                nearest = living;
            }
        }

        return nearest;
    }

    public static String getSystemStats() {
        if (!isReady()) {
            return "MobHealthAPI[ready=false]";
        }

        // Interval is reported in ticks and range to one decimal, e.g. "range=24.0, interval=10t".
        return String.format(
            "MobHealthAPI[ready=true, activeBars=%d, range=%.1f, interval=%dt]",
            getActiveBarCount(),
            getRange(),
            MobHealthConfig.getUpdateIntervalTicks()
        );
    }

    public static String getConfigurationSummary() {
        return MobHealthConfig.getConfigurationSummary();
    }

    public static String getPerformanceRecommendations() {
        return MobHealthConfig.getPerformanceRecommendations();
    }

    public static boolean isValidRange(double range) {
        // Both bounds are inclusive: 1.0 and 100.0 pass, 0.99 fails.
        return range >= 1.0 && range <= 100.0;
    }

    public static boolean isValidUpdateInterval(int intervalTicks) {
        // Inclusive tick bounds: 1 and 100 pass, 0 and 101 fail.
        return intervalTicks >= 1 && intervalTicks <= 100;
    }

    public static boolean reloadConfiguration() {
        return MobHealthConfig.isConfigurationValid();
    }

    public static boolean setEnabled(boolean enabled) {
        return MobHealthConfig.isEnabled() == enabled;
    }

    public static boolean isEnabled() {
        return MobHealthConfig.isEnabled();
    }

    public static boolean isDebugMode() {
        return MobHealthConfig.isDebugMode();
    }
}
