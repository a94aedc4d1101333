/*
 * Cancels creature spawns that would push a mob category past its configured limit. Each spawn
 * event asks the singleton MobSpawnLimiterManager for the mob's category, whether its spawn reason
 * is limited and whether it is exempt. It then checks a per-chunk count and, when enabled, a
 * per-player count around each player near the spawn point. The first cap found reached cancels
 * the event. The counting helpers scan entities live on every event rather than keeping running
 * tallies.
 */
package com.cyvivik.core.performance.spawn;

import com.cyvivik.core.logging.LogUtil;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Listener applying mob spawn limits.
 */
public final class MobSpawnLimitListener implements Listener {

    /**
     * HIGHEST priority runs this after lower-priority handlers, and ignoreCancelled skips spawns
     * those handlers already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Skip breeding immediately
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.BREEDING) return;

        MobSpawnLimiterManager mgr = MobSpawnLimiterManager.getInstance();
        // getInstance is null until init has run, so spawns pass untouched before then.
        if (mgr == null || !mgr.isEnabled()) return;

        LivingEntity entity = event.getEntity();
        MobSpawnLimiterManager.Category cat = MobSpawnLimiterManager.categorize(entity);
        // Living entities that fit none of the three categories get null here and are never
        // limited.
        if (cat == null) return;

        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        if (!mgr.isReasonLimited(cat, reason)) return;

        if (mgr.isExempt(entity)) return;

        // Per-chunk cap
        int chunkCap = mgr.getPerChunkCap(cat);
        // A negative cap turns the chunk check off, and zero blocks every limited spawn of the
        // category. Reaching the cap blocks the spawn: with cap 15 and 15 animals already in the
        // chunk, the spawn is cancelled.
        if (chunkCap >= 0) {
            Chunk chunk = entity.getLocation().getChunk();
            int countInChunk = countCategoryInChunk(chunk, cat);
            if (countInChunk >= chunkCap) {
                event.setCancelled(true);
                if (mgr.isDebugLogBlocks()) {
                    Location l = entity.getLocation();
                    LogUtil.info(String.format(
                            "[SpawnLimiter] Blocked spawn (CHUNK_CAP) cat=%s count=%d cap=%d reason=%s @ %s (%d,%d)",
                            cat, countInChunk, chunkCap, reason, l.getWorld().getName(), chunk.getX(), chunk.getZ()
                    ));
                }
                // Returning here means a spawn blocked by the chunk cap is never also checked
                // against player caps.
                return;
            }
        }

        // Per-player cap (optional)
        if (mgr.isPerPlayerEnabled()) {
            int radius = mgr.getPerPlayerRadius();
            int cap = mgr.getPerPlayerCap(cat);
            if (cap >= 0) {
                Location loc = entity.getLocation();
                World world = loc.getWorld();
                if (world != null) {
                    // Comparing squared distances avoids a square root per player; radius 32 gives
                    // 1024.
                    double r2 = (double) radius * radius;
                    for (Player p : world.getPlayers()) {
                        if (p == null || !p.isValid()) continue;
                        if (!p.getWorld().equals(world)) continue;
                        // Only players within a sphere of that radius around the spawn are
                        // considered, but the count around each of them covers a box.
                        if (p.getLocation().distanceSquared(loc) > r2) continue;
                        // The count is centred on the player, not on the spawn, so one crowded
                        // player can block spawns up to radius blocks away.
                        int nearCount = countCategoryNearby(p.getLocation(), radius, cat);
                        if (nearCount >= cap) {
                            event.setCancelled(true);
                            if (mgr.isDebugLogBlocks()) {
                                LogUtil.info(String.format(
                                        "[SpawnLimiter] Blocked spawn (PLAYER_CAP) cat=%s near=%d cap=%d reason=%s player=%s r=%d @ %s",
                                        cat, nearCount, cap, reason, p.getName(), radius, world.getName()
                                ));
                            }
                            // The first player whose surroundings are at the cap cancels the
                            // spawn, and the remaining players are not checked.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts living entities of one category among the chunk's entities. Any Throwable ends the
     * scan and returns the count so far, which can let a spawn through.
     */
    private static int countCategoryInChunk(Chunk chunk, MobSpawnLimiterManager.Category cat) {
        int count = 0;
        try {
            for (Entity e : chunk.getEntities()) {
                if (!(e instanceof LivingEntity)) continue;
                if (MobSpawnLimiterManager.categorize(e) == cat) count++;
            }
        } catch (Throwable ignored) {}
        return count;
    }

    private static int countCategoryNearby(Location center, int radius, MobSpawnLimiterManager.Category cat) {
        World world = center.getWorld();
        if (world == null) return 0;
        // A one-element array serves as a mutable counter because the lambda can only capture
        // effectively final locals.
        int[] counter = new int[1];
        try {
            // getNearbyEntities takes half-extents, so this searches a cube 2×radius wide around
            // center. The predicate keeps only living entities of the wanted category.
            world.getNearbyEntities(center, radius, radius, radius, nearby -> {
                if (!(nearby instanceof LivingEntity)) return false;
                return MobSpawnLimiterManager.categorize(nearby) == cat;
            }).forEach(ignored -> counter[0]++);
        } catch (Throwable ignored) {}
        return counter[0];
    }
}
