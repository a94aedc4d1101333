/*
 * Keeps one shared health display per mob and attaches each online player as a viewer of at most
 * one of them. On each update a player's target is chosen. In LAST_DAMAGED mode the mob they last
 * hit wins if it is still eligible. Otherwise the nearest eligible living entity in range is used.
 * When the only-when-relevant option is on, a player sees a bar only inside a time window that
 * damage events open. All state lives in static concurrent maps. Update and record methods do
 * nothing until init runs, and cleanupAll empties the maps and turns them off again.
 */
package com.cyvivik.core.mobhealth;

import com.cyvivik.core.logging.LogUtil;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class MobHealthManager {
    /**
     * One bar per mob UUID, shared by every player viewing that mob; an entry is dropped once its
     * bar is invalid or has no viewers left.
     */
    private static final Map<UUID, MobHealthBar> activeBars = new ConcurrentHashMap<>();
    /**
     * Player to the mob whose bar they currently view; being a map, it allows only one tracked mob
     * per player.
     */
    private static final Map<UUID, UUID> trackedMobByPlayer = new ConcurrentHashMap<>();
    /**
     * Player to the mob they last damaged, consulted only by LAST_DAMAGED selection.
     */
    private static final Map<UUID, UUID> lastDamagedMobByPlayer = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond deadline of each player's relevance window, consulted only when the
     * only-when-relevant option is on.
     */
    private static final Map<UUID, Long> relevantUntilByPlayer = new ConcurrentHashMap<>();

    /**
     * Volatile so a change made by init or cleanupAll is seen by callers on other threads.
     */
    private static volatile boolean initialized = false;

    private MobHealthManager() {}

    /**
     * A second call returns early, so the maps are cleared only on the first call after startup or
     * after cleanupAll.
     */
    public static void init() {
        if (initialized) {
            return;
        }

        initialized = true;
        activeBars.clear();
        trackedMobByPlayer.clear();
        lastDamagedMobByPlayer.clear();
        relevantUntilByPlayer.clear();
        LogUtil.info("Mob Health display manager initialized (visual-only above-mob rendering active).");
    }

    /**
     * Picks a target, moves the player's viewer slot to it, creates the shared bar if needed and
     * refreshes it. A player who is offline or unknown is fully cleaned up instead.
     */
    public static void updatePlayerHealthBar(UUID playerId) {
        if (!initialized) return;
        if (playerId == null) return;

        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            cleanupPlayer(playerId);
            return;
        }

        LivingEntity candidate = findBestCandidate(player);
        UUID previousMobId = trackedMobByPlayer.get(playerId);
        // No eligible mob, or the player is not currently relevant: the player leaves the old bar,
        // which is torn down if that leaves it with no viewers.
        if (candidate == null || !isPlayerRelevant(playerId)) {
            detachViewer(playerId, previousMobId);
            trackedMobByPlayer.remove(playerId);
            return;
        }

        UUID candidateId = candidate.getUniqueId();
        // Example: previous mob A and candidate B give true, so the player leaves A's bar before
        // joining B's and never views two bars at once.
        boolean associationChanged = previousMobId == null || !previousMobId.equals(candidateId);
        if (associationChanged && previousMobId != null) {
            detachViewer(playerId, previousMobId);
        }

        // Players targeting the same mob share one bar; the colour, style and text options are
        // read only when that bar is created.
        MobHealthBar bar = activeBars.computeIfAbsent(
            candidateId,
            ignored -> new MobHealthBar(
                candidate,
                MobHealthConfig.getBossBarColor(),
                MobHealthConfig.getBossBarStyle(),
                MobHealthConfig.isShowPercent(),
                MobHealthConfig.isShowRaw()
            )
        );

        // When the association is unchanged the map already holds this mob, so no write is needed.
        if (associationChanged) {
            trackedMobByPlayer.put(playerId, candidateId);
        }

        boolean wasViewer = bar.isViewer(playerId);
        if (!wasViewer) {
            bar.addPlayer(playerId);
        }

        // Refresh only when the target or viewer changed, or no display is active yet.
        if (associationChanged || !wasViewer || !bar.hasActiveDisplay()) {
            bar.refreshFromMobState();
        }

        // A bar that reports itself invalid after refreshing is removed along with every player's
        // link to that mob.
        if (!bar.isValid()) {
            cleanupEntity(candidateId);
        }
    }

    /**
     * Returns the preferred last-damaged mob if one applies, otherwise the nearest eligible
     * entity. getNearbyEntities searches a cube, and the squared-distance check then trims it to a
     * sphere of radius range.
     */
    private static LivingEntity findBestCandidate(Player player) {
        if (player == null || !player.isOnline() || player.isDead()) return null;

        double range = MobHealthConfig.getRange();
        // Squared so distances can be compared without a square root; a range of 16 gives 256.
        double rangeSq = range * range;
        if (player.getWorld() == null) return null;

        UUID playerWorldId = player.getWorld().getUID();
        Location playerLocation = player.getLocation();

        if (MobHealthConfig.getSelectionMode() == MobHealthConfig.SelectionMode.LAST_DAMAGED) {
            LivingEntity preferred = resolveLastDamagedCandidate(player, rangeSq, playerWorldId, playerLocation);
            if (preferred != null) {
                return preferred;
            }
        }

        LivingEntity nearest = null;
        double nearestDistanceSq = Double.MAX_VALUE;
        int scanCap = MobHealthConfig.getPerPlayerScanCap();
        int scanned = 0;

        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            // The cap counts every returned entity, non-living or ineligible ones included, so
            // only the first scanCap entries the server returns are examined.
            if (++scanned > scanCap) break;

            if (!(entity instanceof LivingEntity living)) continue;

            double distSq = getEligibleDistanceSq(player, living, rangeSq, playerWorldId, playerLocation);
            if (distSq < 0.0) continue;

            // The strict comparison keeps the entity found first when two are equally close.
            if (distSq < nearestDistanceSq) {
                nearestDistanceSq = distSq;
                nearest = living;
            }
        }

        return nearest;
    }

    /**
     * An id that no longer resolves to a living entity is forgotten. An ineligible but living mob
     * keeps its entry and returns null, so the caller falls back to the nearest scan. The
     * two-argument remove leaves a newer id recorded meanwhile untouched.
     */
    private static LivingEntity resolveLastDamagedCandidate(Player player, double rangeSq, UUID playerWorldId, Location playerLocation) {
        UUID playerId = player.getUniqueId();
        UUID candidateId = lastDamagedMobByPlayer.get(playerId);
        if (candidateId == null) return null;

        Entity candidate = Bukkit.getEntity(candidateId);
        if (!(candidate instanceof LivingEntity living)) {
            lastDamagedMobByPlayer.remove(playerId, candidateId);
            return null;
        }

        double distSq = getEligibleDistanceSq(player, living, rangeSq, playerWorldId, playerLocation);
        if (distSq < 0.0) return null;

        return living;
    }

    /**
     * Returns the squared distance, or -1 when the target cannot be shown; callers treat any
     * negative value as ineligible, while 0 is a valid distance.
     */
    private static double getEligibleDistanceSq(Player player, LivingEntity target, double rangeSq, UUID playerWorldId, Location playerLocation) {
        if (playerWorldId == null || playerLocation == null) return -1.0;
        if (target == null || !target.isValid() || target.isDead() || target.getHealth() <= 0.0) return -1.0;
        if (target.getType() == EntityType.ARMOR_STAND) return -1.0;
        if (target.equals(player)) return -1.0;
        if (target instanceof Player && !MobHealthConfig.isShowPlayers()) return -1.0;
        if (target.getWorld() == null) return -1.0;
        if (!playerWorldId.equals(target.getWorld().getUID())) return -1.0;

        double distSq = playerLocation.distanceSquared(target.getLocation());
        if (distSq > rangeSq) return -1.0;

        // Example: health 20 with a max of 20 is skipped as full; a max of 0 or less skips this
        // check.
        if (MobHealthConfig.isHideWhenFull()) {
            double max = MobHealthProfileResolver.resolveMaxHealthValue(target);
            if (max > 0.0 && target.getHealth() >= max) return -1.0;
        }

        return distSq;
    }
    /**
     * Used by pruning to decide whether an existing association may stay; it repeats the liveness,
     * world, range and relevance checks but not the armor-stand, player or full-health filters.
     */
    private static boolean isViewerStillRelevant(Player player, LivingEntity mob) {
        if (player == null || !player.isOnline() || mob == null) return false;
        if (!mob.isValid() || mob.isDead() || mob.getHealth() <= 0.0) return false;
        if (player.getWorld() == null || mob.getWorld() == null) return false;
        if (!player.getWorld().getUID().equals(mob.getWorld().getUID())) return false;

        double range = MobHealthConfig.getRange();
        double rangeSq = range * range;
        if (player.getLocation().distanceSquared(mob.getLocation()) > rangeSq) return false;

        return !MobHealthConfig.isOnlyWhenRelevant() || isPlayerRelevant(player.getUniqueId());
    }

    /**
     * Example: a deadline of 1000 at time 1000 is still relevant, at 1001 it is not and is
     * removed. The two-argument remove keeps a deadline that was extended in between.
     */
    private static boolean isPlayerRelevant(UUID playerId) {
        if (!MobHealthConfig.isOnlyWhenRelevant()) {
            return true;
        }

        Long relevantUntil = relevantUntilByPlayer.get(playerId);
        if (relevantUntil == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (relevantUntil < now) {
            relevantUntilByPlayer.remove(playerId, relevantUntil);
            return false;
        }

        return true;
    }

    /**
     * The map entry is removed before cleanup, and only if it still holds this same bar instance.
     */
    private static void detachViewer(UUID playerId, UUID mobId) {
        if (playerId == null || mobId == null) return;

        MobHealthBar bar = activeBars.get(mobId);
        if (bar == null) return;

        bar.removePlayer(playerId);

        if (!bar.hasPlayers() || !bar.isValid()) {
            activeBars.remove(mobId, bar);
            bar.cleanup();
        }
    }

    /**
     * The tracked mob is taken out first so detachViewer knows which bar to leave; the relevance
     * window and last-damaged link are dropped too.
     */
    public static void cleanupPlayer(UUID playerId) {
        if (playerId == null) return;

        UUID trackedMob = trackedMobByPlayer.remove(playerId);
        detachViewer(playerId, trackedMob);
        relevantUntilByPlayer.remove(playerId);
        lastDamagedMobByPlayer.remove(playerId);
    }

    /**
     * Removes the entity's bar and every tracking and last-damaged link pointing at it; players
     * who lose their target get a new one on their next update.
     */
    public static void cleanupEntity(UUID entityId) {
        if (entityId == null) return;

        MobHealthBar removed = activeBars.remove(entityId);
        if (removed != null) {
            removed.cleanup();
        }

        trackedMobByPlayer.entrySet().removeIf(entry -> entityId.equals(entry.getValue()));
        lastDamagedMobByPlayer.entrySet().removeIf(entry -> entityId.equals(entry.getValue()));
    }

    /**
     * Each bar is cleaned before the maps are emptied, and clearing the flag makes later updates
     * no-ops until init runs again.
     */
    public static void cleanupAll() {
        if (!initialized) return;

        for (MobHealthBar bar : activeBars.values()) {
            bar.cleanup();
        }

        activeBars.clear();
        trackedMobByPlayer.clear();
        lastDamagedMobByPlayer.clear();
        relevantUntilByPlayer.clear();
        initialized = false;

        if (MobHealthConfig.isDebugMode()) {
            LogUtil.debug("MobHealth cleanup executed.");
        }
    }

    /**
     * Only refreshes a bar that already exists and never creates one; a bar left without viewers
     * is dropped instead of refreshed.
     */
    public static void updateMobHealth(LivingEntity mob) {
        if (!initialized) return;
        if (mob == null) return;

        MobHealthBar bar = activeBars.get(mob.getUniqueId());
        if (bar == null) return;

        if (!bar.hasPlayers()) {
            cleanupEntity(mob.getUniqueId());
            return;
        }

        if (!bar.isValid()) {
            cleanupEntity(mob.getUniqueId());
            return;
        }

        bar.refreshFromMobState();
    }

    /**
     * Opens or extends the relevance window, e.g. a 5000 ms timeout at time 100000 gives 105000,
     * and records the mob for LAST_DAMAGED selection.
     */
    public static void recordPlayerDamagedEntity(Player player, LivingEntity mob) {
        if (!initialized || player == null || mob == null) return;

        UUID playerId = player.getUniqueId();
        relevantUntilByPlayer.put(playerId, System.currentTimeMillis() + MobHealthConfig.getRelevantTimeoutMs());
        lastDamagedMobByPlayer.put(playerId, mob.getUniqueId());
        // The bar is attached now rather than at the next periodic update.
        updatePlayerHealthBar(playerId);
    }

    /**
     * Extends the window without recording a mob, so selection for this player uses the last mob
     * they hit or the nearest scan.
     */
    public static void recordPlayerReceivedDamage(Player player) {
        if (!initialized || player == null) return;

        relevantUntilByPlayer.put(player.getUniqueId(), System.currentTimeMillis() + MobHealthConfig.getRelevantTimeoutMs());
        updatePlayerHealthBar(player.getUniqueId());
    }

    /**
     * Updates every online player first so pruning then sees the new associations.
     */
    public static void updateAll() {
        if (!initialized) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerHealthBar(player.getUniqueId());
        }

        pruneInvalidDisplays();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Locale.ROOT keeps the output format independent of the server's default locale.
     */
    public static String getPerformanceStats() {
        return String.format(
            Locale.ROOT,
            "MobHealthManager[initialized=%s, activeDisplays=%d, trackedPlayers=%d]",
            initialized,
            activeBars.size(),
            trackedMobByPlayer.size()
        );
    }

    /**
     * Returns the currently tracked display object for a player, or null if none.
     */
    public static MobHealthBar getPlayerBar(UUID playerId) {
        // Also returns null when the tracked mob's bar has already been removed from activeBars.
        UUID mobId = trackedMobByPlayer.get(playerId);
        return mobId == null ? null : activeBars.get(mobId);
    }

    public static int getActiveBarCount() {
        return activeBars.size();
    }

    public static Map<UUID, MobHealthBar> getAllBars() {
        // A read-only live view, so later additions and removals show through it.
        return Collections.unmodifiableMap(activeBars);
    }

    /**
     * Order matters: expired windows go first so the relevance check sees them; stale associations
     * are detached next; bars left without viewers are then dropped in the last pass.
     */
    public static void pruneInvalidDisplays() {
        long now = System.currentTimeMillis();

        relevantUntilByPlayer.entrySet().removeIf(entry -> entry.getValue() < now);

        // Detaching here changes activeBars, not the map being iterated, and returning true drops
        // the player's association.
        trackedMobByPlayer.entrySet().removeIf(entry -> {
            UUID playerId = entry.getKey();
            UUID mobId = entry.getValue();

            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                detachViewer(playerId, mobId);
                lastDamagedMobByPlayer.remove(playerId);
                return true;
            }

            MobHealthBar bar = activeBars.get(mobId);
            if (bar == null || !bar.isValid() || !isViewerStillRelevant(player, bar.getMob())) {
                detachViewer(playerId, mobId);
                return true;
            }

            return false;
        });

        // Every bar that survives is refreshed on each prune.
        activeBars.entrySet().removeIf(entry -> {
            MobHealthBar bar = entry.getValue();
            if (bar == null) {
                return true;
            }

            if (!bar.isValid() || !bar.hasPlayers()) {
                bar.cleanup();
                return true;
            }

            // Refresh the existing display in place rather than recreating it.
            bar.refreshFromMobState();
            return false;
        });
    }

    /**
     * Identity name for the mob (custom name if present; otherwise vanilla default/non-custom name).
     */
public static Component getMobIdentityName(LivingEntity mob) {
    // A declared custom name wins unless it looks like a health display; otherwise the entity's
    // own name() is used.
    if (mob == null) return null;

    Component customIdentity = tryResolveDeclaredIdentityName(mob);
    if (customIdentity != null) return customIdentity;

    return mob.name();
}


    /**
     * Friendly mob name: custom/default name, falling back to the humanized entity type.
     * Returns null only for a null mob.
     */
    public static Component getMobDisplayNameComponent(LivingEntity mob) {
        if (mob == null) return null;

        Component identity = getMobIdentityName(mob);
        if (identity != null) return identity;

        // Example: ZOMBIE_VILLAGER becomes "zombie villager" and then "Zombie Villager".
        String typeName = mob.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        StringBuilder sb = new StringBuilder();
        for (String word : typeName.split(" ")) {
            if (word.isEmpty()) continue;
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(" ");
        }
        return net.kyori.adventure.text.Component.text(sb.toString().trim());
    }

    /**
     * Calls customName() reflectively; any exception, a non-Component result or a null result
     * yields null.
     */
    private static Component tryResolveDeclaredIdentityName(LivingEntity mob) {
        try {
            Object resolved = mob.getClass().getMethod("customName").invoke(mob);
            if (!(resolved instanceof Component component)) return null;

            // Defensive guardrail: never accept obviously transient health-bar artifacts as identity.
            if (isTransientHealthArtifact(component)) return null;

            return component;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Plain text equal to "slain" in any case, or containing the heart or circle symbols, counts
     * as a health display written into the name; blank text does not.
     */
    private static boolean isTransientHealthArtifact(Component component) {
        if (component == null) return false;

        String plain = PlainTextComponentSerializer.plainText().serialize(component).trim();
        if (plain.isEmpty()) return false;

        return plain.equalsIgnoreCase("slain")
                || plain.contains("❤")
                || plain.contains("●")
                || plain.contains("○");
    }
}
