/*
 * Keeps a last-activity time per player and a set of players judged AFK, and decides whether a
 * creature spawn near an AFK player should be cancelled. reloadFromConfig loads thresholds,
 * messages, spawn reasons and categories, and start runs tick on a repeating timer. tick moves
 * players into or out of the AFK set by comparing elapsed time with the idle limit, and
 * recordActivity resets a player's clock and clears AFK at once. shouldSuppressSpawn runs cheap
 * config checks first, then looks for an online AFK player in range in the same world. One shared
 * instance is created by init and read through getInstance.
 */
package com.cyvivik.core.performance.afk;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.MessageFormatter;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Tracks player activity/AFK state and provides spawn suppression logic.
 */
public final class AfkManager {

    /**
     * Set once by init and never reset, so it stays null until init runs and stays set even after
     * shutdown.
     */
    private static volatile AfkManager instance;

    private final RunestoneCore plugin;

    // Config
    private volatile boolean enabled;
    /**
     * Idle time in milliseconds before a player counts as AFK, at least 5000 because the
     * configured seconds are clamped to a minimum of 5.
     */
    private volatile long idleMsToAfk;
    /**
     * Timer period for tick, at least 20 ticks.
     */
    private volatile long checkIntervalTicks;

    private volatile boolean msgActionbarEnabled;
    private volatile Component msgWentAfk;
    private volatile Component msgReturned;

    private volatile boolean suppressionEnabled;
    private volatile double radiusBlocks;
    /**
     * Squared radius, so distance checks can use distanceSquared; for example a radius of 48 gives
     * 2304.
     */
    private volatile double radiusBlocksSq;

    /**
     * Coarse groups that categorize puts entities into; AMBIENT_WATER covers both ambient mobs and
     * water mobs.
     */
    public enum Category {
        ANIMALS,
        MONSTERS,
        AMBIENT_WATER
    }

    /**
     * Rebuilt on each reload; config names that do not parse are dropped, so a list of only bad
     * names leaves a set empty and no spawn matches it.
     */
    private final Set<CreatureSpawnEvent.SpawnReason> suppressionReasons = ConcurrentHashMap.newKeySet();
    private final Set<Category> suppressionCategories = ConcurrentHashMap.newKeySet();

    // Activity tracking
    private final ConcurrentMap<UUID, Long> lastActivityMs = new ConcurrentHashMap<>();
    /**
     * Being in this set is the AFK state; tick adds players, and tick, recordActivity, clearPlayer
     * and shutdown remove them.
     */
    private final Set<UUID> afkPlayers = ConcurrentHashMap.newKeySet();

    /**
     * -1 means no timer is scheduled.
     */
    private int taskId = -1;

    /**
     * Config is loaded before start so the timer uses the loaded interval; instance is still null
     * here, so the reload does not also start the task.
     */
    private AfkManager(RunestoneCore plugin) {
        this.plugin = plugin;
        reloadFromConfig();
        start();
    }

    /**
     * Calls after the first are ignored, along with the plugin passed to them.
     */
    public static synchronized void init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new AfkManager(plugin);
            LogUtil.info("Initialized AfkManager");
        }
    }

    public static AfkManager getInstance() {
        return instance;
    }

    /**
     * Clears all tracking state, but instance stays set, so a later reloadFromConfig will start
     * the timer again.
     */
    public void shutdown() {
        cancelTask();
        lastActivityMs.clear();
        afkPlayers.clear();
        LogUtil.info("Shutdown AfkManager");
    }

    public void reloadFromConfig() {
        FileConfiguration cfg = ConfigManager.get();
        // With no config, every field keeps its current value; on first construction enabled is
        // still false, so start schedules nothing.
        if (cfg == null) return;

        final String base = "core.performance.afk";
        this.enabled = cfg.getBoolean(base + ".enabled", true);

        // For example, the default of 120 seconds gives 120000 ms, and 3 is raised to 5.
        long seconds = Math.max(5L, cfg.getLong(base + ".idle_seconds_to_afk", 120L));
        this.idleMsToAfk = seconds * 1000L;

        this.checkIntervalTicks = Math.max(20L, cfg.getLong(base + ".check_interval_ticks", 40L));

        String mbase = base + ".messaging.actionbar";
        this.msgActionbarEnabled = cfg.getBoolean(mbase + ".enabled", true);
        String went = cfg.getString(mbase + ".went_afk", "<gray>You are now <yellow>AFK</yellow>.</gray>");
        String back = cfg.getString(mbase + ".returned", "<green>Welcome back!</green> <gray>AFK disabled.</gray>");
        this.msgWentAfk = MessageFormatter.getInstance().parseMessage(went);
        this.msgReturned = MessageFormatter.getInstance().parseMessage(back);

        String sbase = base + ".spawn_suppression";
        this.suppressionEnabled = cfg.getBoolean(sbase + ".enabled", true);
        this.radiusBlocks = Math.max(1.0D, cfg.getDouble(sbase + ".radius_blocks", 48.0D));
        this.radiusBlocksSq = radiusBlocks * radiusBlocks;

        suppressionReasons.clear();
    List<String> reasons = cfg.getStringList(sbase + ".spawn_reasons");
        if (reasons == null || reasons.isEmpty()) {
            reasons = Arrays.asList("NATURAL", "CHUNK_GEN");
        }
        for (String r : reasons) {
            try {
                // Names are trimmed and upper-cased before lookup, and unknown reasons are skipped
                // without a warning.
                suppressionReasons.add(CreatureSpawnEvent.SpawnReason.valueOf(r.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {}
        }

        suppressionCategories.clear();
        List<String> cats = cfg.getStringList(sbase + ".categories");
        if (cats == null || cats.isEmpty()) cats = Arrays.asList("monsters", "animals");
        for (String c : cats) {
            String k = c.trim().toUpperCase(Locale.ROOT);
            // Matching ignores case and surrounding spaces; AMBIENT and WATER are accepted as
            // aliases, and any other name is ignored.
            if (k.equals("ANIMALS")) suppressionCategories.add(Category.ANIMALS);
            else if (k.equals("MONSTERS")) suppressionCategories.add(Category.MONSTERS);
            else if (k.equals("AMBIENT_WATER") || k.equals("AMBIENT") || k.equals("WATER")) suppressionCategories.add(Category.AMBIENT_WATER);
        }

        // The task is restarted on every reload after construction, so that new interval and enabled
        // values apply; the constructor starts it itself after the first load.
        if (instance == this) {
            start();
        }
    }

    private void start() {
        // Cancelling first means a restart after a reload never leaves two timers running.
        cancelTask();
        if (!enabled) return;

        // Seeding every online player with the current time restarts everyone's idle clock
        // whenever the task is started.
        long now = System.currentTimeMillis();
        for (Player p : Bukkit.getOnlinePlayers()) {
            lastActivityMs.put(p.getUniqueId(), now);
        }

        taskId = TaskRegistry.getInstance().runTaskTimer(this::tick, checkIntervalTicks, checkIntervalTicks);
        if (taskId == -1) LogUtil.warn("[AFK] Failed to start AFK check task");
    }

    private void cancelTask() {
        if (taskId != -1) {
            TaskRegistry.getInstance().cancel(taskId);
            taskId = -1;
        }
    }

    private void tick() {
        if (!enabled) return;
        long now = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // A player with no recorded time gets now, so the difference is 0; such a player is
            // never flagged until start or recordActivity stores a time.
            long last = lastActivityMs.getOrDefault(id, now);
            // For example, with last activity at 1000 and now at 121000, the idle time of 120000
            // reaches the 120000 limit, so the player becomes AFK.
            boolean shouldBeAfk = (now - last) >= idleMsToAfk;
            boolean isAfk = afkPlayers.contains(id);

            // Action-bar messages are sent only on a change of state, not on every tick.
            if (shouldBeAfk && !isAfk) {
                afkPlayers.add(id);
                if (msgActionbarEnabled) player.sendActionBar(msgWentAfk);
            } else if (!shouldBeAfk && isAfk) {
                afkPlayers.remove(id);
                if (msgActionbarEnabled) player.sendActionBar(msgReturned);
            }
        }
    }

    /**
     * Record player activity. If player was AFK, clears AFK and notifies.
     */
    public void recordActivity(Player player) {
        if (player == null) return;
        UUID id = player.getUniqueId();
        lastActivityMs.put(id, System.currentTimeMillis());
        // remove returns true only if the player was AFK, so the returned message is sent once per
        // AFK period; the activity time is still stored when the feature is disabled.
        if (afkPlayers.remove(id) && msgActionbarEnabled) {
            player.sendActionBar(msgReturned);
        }
    }

    public void clearPlayer(UUID id) {
        if (id == null) return;
        lastActivityMs.remove(id);
        afkPlayers.remove(id);
    }

    public boolean isAfk(UUID id) {
        return id != null && afkPlayers.contains(id);
    }

    /**
     * Builds a new list each call and skips ids whose player is not found or not online.
     */
    public Collection<Player> getAfkPlayersOnline() {
        List<Player> list = new ArrayList<>();
        for (UUID id : afkPlayers) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && p.isOnline()) list.add(p);
        }
        return list;
    }

    // -------------------- Spawn suppression API --------------------

    public boolean isSuppressionEnabled() { return suppressionEnabled; }

    /**
     * A null reason returns false as well, and breeding is exempt even when it is listed in the
     * config.
     */
    public boolean isReasonSuppressed(CreatureSpawnEvent.SpawnReason reason) {
        // Breeding spawns are never suppressed
        if (reason == CreatureSpawnEvent.SpawnReason.BREEDING) return false;
        return reason != null && suppressionReasons.contains(reason);
    }

    public boolean isCategorySuppressed(LivingEntity entity) {
        Category cat = categorize(entity);
        return cat != null && suppressionCategories.contains(cat);
    }

    /**
     * The config, reason and category checks run before the loop over AFK players.
     */
    public boolean shouldSuppressSpawn(Location spawnLoc, LivingEntity entity, CreatureSpawnEvent.SpawnReason reason) {
        if (!enabled || !suppressionEnabled) return false;
        if (spawnLoc == null || entity == null) return false;
        if (!isReasonSuppressed(reason)) return false;
        if (!isCategorySuppressed(entity)) return false;

        // Only suppress if an AFK player is within radius (same world)
        if (afkPlayers.isEmpty()) return false;
        for (UUID id : afkPlayers) {
            Player p = Bukkit.getPlayer(id);
            if (p == null || !p.isOnline()) continue;
            // Players in another world are skipped before distanceSquared, which Bukkit does not
            // allow between locations in different worlds.
            if (!Objects.equals(p.getWorld(), spawnLoc.getWorld())) continue;
            // Returns on the first match; for example, an AFK player 40 blocks away gives 1600,
            // which is within 2304 for a 48-block radius.
            if (p.getLocation().distanceSquared(spawnLoc) <= radiusBlocksSq) return true;
        }
        return false;
    }

    /**
     * Monster is tested before Animals; entities that match no group, or whose check throws, get
     * null and are never suppressed.
     */
    private Category categorize(LivingEntity entity) {
        if (entity == null) return null;
        try {
            if (entity instanceof Monster) return Category.MONSTERS;
            if (entity instanceof Animals) return Category.ANIMALS;
            if (entity instanceof Ambient || entity instanceof WaterMob) return Category.AMBIENT_WATER;
        } catch (Throwable ignored) {}
        return null;
    }
}
