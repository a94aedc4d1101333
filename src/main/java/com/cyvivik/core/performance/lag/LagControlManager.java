/*
 * Runs a repeating scan that removes dropped items, experience orbs, arrows and tridents when the
 * server is under load. scanAndClear reads the 1-minute TPS and counts tracked entities in each
 * enabled world, and does nothing unless TPS is under its threshold or the total count is over its
 * own. It then removes entities that pass shouldRemove in each world that meets a per-world floor,
 * and broadcasts how many were removed. reloadFromConfig rebuilds the types, minimum ages, world
 * overrides and item safety rules, then restarts the timer. One shared instance is created by init
 * and read through getInstance.
 */
package com.cyvivik.core.performance.lag;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.MessageCategory;
import com.cyvivik.core.messaging.MessageFormatter;
import com.cyvivik.core.tasks.TaskRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Trident;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lag control via config-driven periodic cleanup.
 *
 * Only acts when TPS is below a threshold and/or total entity count exceeds
 * a threshold. Removes only safe vanilla entities (items, XP orbs, arrows,
 * tridents) that are sufficiently old and not named.
 */
public final class LagControlManager {

    /**
     * Set once by init and never cleared, even by shutdown.
     */
    private static volatile LagControlManager instance;

    private final RunestoneCore plugin;

    // config
    private volatile boolean enabled;
    /**
     * Always at least 100 ticks; for example, the default of 10 seconds gives 200 ticks.
     */
    private volatile long scanIntervalTicks;
    /**
     * A value of 0 or less turns off the TPS trigger.
     */
    private volatile double tpsThreshold;
    /**
     * A value of 0 or less turns off the count trigger.
     */
    private volatile int entityCountThreshold;
    /**
     * Holds only the four types accepted by isSupportedType.
     */
    private final Set<EntityType> trackedTypes = ConcurrentHashMap.newKeySet();
    /**
     * Minimum age in ticks per type; a type with no entry has no age check.
     */
    private final Map<EntityType, Integer> minAgeTicks = new ConcurrentHashMap<>();
    /**
     * Keyed by world name; once it has any entry it works as an allow-list, so worlds not listed
     * are skipped.
     */
    private final Map<String, Boolean> worldEnableOverrides = new ConcurrentHashMap<>();

    // safety
    private volatile boolean skipNamedEntities;
    private volatile boolean skipCustomNamedItems;
    private volatile boolean skipItemsWithPdc;
    /**
     * Items whose material is in this set are never removed.
     */
    private final Set<Material> materialWhitelist = ConcurrentHashMap.newKeySet();

    // notify
    private volatile boolean notifyEnabled;
    /**
     * Raw MiniMessage-style text with %count% and %reason% placeholders, filled in by plain string
     * replacement before parsing.
     */
    private volatile String notifyTemplate;

    private int taskId = -1;

    /**
     * Config is loaded before start; instance is still null here, so the reload does not also
     * start the timer.
     */
    private LagControlManager(RunestoneCore plugin) {
        this.plugin = plugin;
        reloadFromConfig();
        start();
    }

    public static synchronized void init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new LagControlManager(plugin);
            LogUtil.info("Initialized LagControlManager");
        }
    }

    public static LagControlManager getInstance() {
        return instance;
    }

    public void shutdown() {
        cancelTask();
        LogUtil.info("Shutdown LagControlManager");
    }

    public void reloadFromConfig() {
        FileConfiguration cfg = ConfigManager.get();
        if (cfg == null) return;

        final String base = "core.performance.lag_control";
        this.enabled = cfg.getBoolean(base + ".enabled", true);
        long seconds = Math.max(5L, cfg.getLong(base + ".scan_interval_seconds", 10L));
        // The clamp to 5 seconds already gives at least 100 ticks; for example, 5 seconds gives
        // 100 and 10 gives 200.
        this.scanIntervalTicks = Math.max(100L, seconds * 20L);
        this.tpsThreshold = cfg.getDouble(base + ".tps_threshold", 18.0);
        this.entityCountThreshold = cfg.getInt(base + ".entity_count_threshold", 500);

        // enabled types
        trackedTypes.clear();
    List<String> types = cfg.getStringList(base + ".entity_types");
        if (types == null || types.isEmpty()) {
            types = Arrays.asList("ITEM", "EXPERIENCE_ORB", "ARROW", "TRIDENT");
        }
        for (String s : types) {
            try {
                EntityType et = EntityType.valueOf(s.trim().toUpperCase(Locale.ROOT));
                // Unknown names are skipped, and valid types outside the four supported ones are
                // dropped.
                if (isSupportedType(et)) trackedTypes.add(et);
            } catch (IllegalArgumentException ignored) {}
        }

        // min ages
        minAgeTicks.clear();
        ConfigurationSection sec = cfg.getConfigurationSection(base + ".min_age_seconds");
        // Built-in minimum ages in seconds, used when a key has no usable value and for tracked
        // types with no key.
        Map<String, Integer> defAge = new HashMap<>();
        defAge.put("ITEM", 30);
        defAge.put("EXPERIENCE_ORB", 15);
        defAge.put("ARROW", 30);
        defAge.put("TRIDENT", 30);
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                // getInt falls back to the built-in default when the key's value is not an
                // integer, and negative values are raised to 0.
                int secondsAge = Math.max(0, sec.getInt(key, defAge.getOrDefault(key.toUpperCase(Locale.ROOT), 30)));
                try {
                    EntityType et = EntityType.valueOf(key.trim().toUpperCase(Locale.ROOT));
                    // Seconds become ticks at 20 per second; for example, 30 seconds gives 600
                    // ticks.
                    if (isSupportedType(et)) minAgeTicks.put(et, secondsAge * 20);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        // fill defaults for any enabled type not specified
        for (EntityType et : trackedTypes) {
            // putIfAbsent keeps configured ages; for example, an untracked EXPERIENCE_ORB key is
            // not needed and a tracked orb with no key gets 15 × 20 = 300 ticks.
            minAgeTicks.putIfAbsent(et, defAge.getOrDefault(et.name(), 30) * 20);
        }

        // per-world overrides
        worldEnableOverrides.clear();
        ConfigurationSection worldsSec = cfg.getConfigurationSection(base + ".per_world");
        if (worldsSec != null) {
            for (String w : worldsSec.getKeys(false)) {
                // A value that is not a boolean counts as true.
                worldEnableOverrides.put(w, worldsSec.getBoolean(w, true));
            }
        }

        // safety
        this.skipNamedEntities = cfg.getBoolean(base + ".safety.skip_named_entities", true);
        this.skipCustomNamedItems = cfg.getBoolean(base + ".safety.skip_custom_named_items", true);
        this.skipItemsWithPdc = cfg.getBoolean(base + ".safety.skip_items_with_pdc", true);
        materialWhitelist.clear();
    List<String> whitelist = cfg.getStringList(base + ".safety.material_whitelist");
        if (whitelist != null) {
            for (String m : whitelist) {
                // Material names that do not parse are skipped without a warning.
                try { materialWhitelist.add(Material.valueOf(m.trim().toUpperCase(Locale.ROOT))); }
                catch (IllegalArgumentException ignored) {}
            }
        }

        // notifications
        this.notifyEnabled = cfg.getBoolean(base + ".notifications.enabled", true);
        this.notifyTemplate = cfg.getString(base + ".notifications.template",
                "<gray>[<red>Lag</red>]</gray> <yellow>Cleared</yellow> <gold>%count%</gold> <yellow>entities</yellow> <gray>(%reason%)</gray>");

        // Reloads after construction restart the timer so the new interval and enabled flag apply.
        if (instance == this) start();
    }

    private void start() {
        cancelTask();
        if (!enabled) return;
        long period = Math.max(100L, scanIntervalTicks);
        taskId = TaskRegistry.getInstance().runTaskTimer(this::scanAndClear, period, period);
        if (taskId == -1) LogUtil.warn("[LagControl] Failed to start scan task");
    }

    private void cancelTask() {
        if (taskId != -1) {
            TaskRegistry.getInstance().cancel(taskId);
            taskId = -1;
        }
    }

    /**
     * Returns false for null; with no overrides every world is scanned, otherwise only worlds
     * mapped to true.
     */
    private boolean isWorldEnabled(World world) {
        if (world == null) return false;
        if (worldEnableOverrides.isEmpty()) return true;
        Boolean v = worldEnableOverrides.get(world.getName());
        return v != null && v;
    }

    private static boolean isSupportedType(EntityType type) {
        return type == EntityType.ITEM || type == EntityType.EXPERIENCE_ORB || type == EntityType.ARROW || type == EntityType.TRIDENT;
    }

    /**
     * Returns -1 when TPS cannot be read, and scanAndClear treats any value of 0 or less as
     * unknown.
     */
    private double currentTps() {
        try {
            // Paper API: Server#getTPS returns double[] of last 1m, 5m, 15m
            double[] tps = Bukkit.getServer().getTPS();
            if (tps == null || tps.length <= 0) return -1.0D;
            return tps[0];
        } catch (Throwable ignored) {
            return -1.0D;
        }
    }

    private void scanAndClear() {
        if (!enabled) return;
        // Any exception in a run is caught below and dropped without logging.
        try {
            double tps = currentTps();
            // For example, with a threshold of 18, a TPS of 16.5 is bad, while an unknown TPS of
            // -1 never triggers.
            boolean tpsBad = tpsThreshold > 0 && tps > 0 && tps < tpsThreshold;

            // compute per-world counts for tracked types
            int globalCount = 0;
            // Only enabled worlds get an entry, and only tracked types are counted.
            Map<World, Integer> worldCounts = new HashMap<>();
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldEnabled(world)) continue;
                int count = 0;
                if (trackedTypes.contains(EntityType.ITEM)) count += world.getEntitiesByClass(Item.class).size();
                if (trackedTypes.contains(EntityType.EXPERIENCE_ORB)) count += world.getEntitiesByClass(ExperienceOrb.class).size();
                if (trackedTypes.contains(EntityType.ARROW)) count += world.getEntitiesByClass(Arrow.class).size();
                if (trackedTypes.contains(EntityType.TRIDENT)) count += world.getEntitiesByClass(Trident.class).size();
                worldCounts.put(world, count);
                globalCount += count;
            }

            // The comparison is strict, so 500 entities with a threshold of 500 does not trigger.
            boolean countHigh = entityCountThreshold > 0 && globalCount > entityCountThreshold;
            if (!tpsBad && !countHigh) return; // only act when necessary

            int removed = 0;
            for (Map.Entry<World, Integer> entry : worldCounts.entrySet()) {
                World world = entry.getKey();
                int prelim = entry.getValue();
                if (prelim <= 0) continue;
                // Only bother when tps is bad or the world itself is high
                if (!tpsBad && prelim < Math.max(10, entityCountThreshold / 10)) continue;
                // The entities are queried again here, so removal works on the world's current
                // lists rather than on the counts.
                removed += removeEligibleInWorld(world);
            }

            if (removed > 0 && notifyEnabled) {
                // The label names every trigger that fired.
                String reason = (tpsBad && countHigh) ? "TPS & COUNT" : (tpsBad ? "TPS" : "COUNT");
                String msg = notifyTemplate
                        .replace("%count%", Integer.toString(removed))
                        .replace("%reason%", reason);
                Bukkit.getServer().broadcast(MessageFormatter.getInstance().formatWithCategory(MessageCategory.INFO, msg));
            }
        } catch (Throwable t) {
            // Non-fatal; ignored
        }
    }

    /**
     * Queries each tracked type separately and returns the number of entities removed across all
     * of them.
     */
    private int removeEligibleInWorld(World world) {
        int removed = 0;
        if (trackedTypes.contains(EntityType.ITEM)) {
            for (Item e : world.getEntitiesByClass(Item.class)) {
                if (shouldRemove(e)) { e.remove(); removed++; }
            }
        }
        if (trackedTypes.contains(EntityType.EXPERIENCE_ORB)) {
            for (ExperienceOrb e : world.getEntitiesByClass(ExperienceOrb.class)) {
                if (shouldRemove(e)) { e.remove(); removed++; }
            }
        }
        if (trackedTypes.contains(EntityType.ARROW)) {
            for (Arrow e : world.getEntitiesByClass(Arrow.class)) {
                if (shouldRemove(e)) { e.remove(); removed++; }
            }
        }
        if (trackedTypes.contains(EntityType.TRIDENT)) {
            for (Trident e : world.getEntitiesByClass(Trident.class)) {
                if (shouldRemove(e)) { e.remove(); removed++; }
            }
        }
        return removed;
    }

    @SuppressWarnings("UnstableApiUsage")
    private boolean shouldRemove(Entity entity) {
        // Entities already removed or dead are not counted again.
        if (entity == null || !entity.isValid() || entity.isDead()) return false;

        // Entities with a custom name are skipped
        if (skipNamedEntities) {
            try {
                if (entity instanceof LivingEntity) {
                    // Either branch keeps the entity when a custom name is set; a failure while
                    // checking leaves it eligible.
                    if (((LivingEntity) entity).customName() != null) return false;
                } else if (entity instanceof Nameable) {
                    if (((Nameable) entity).customName() != null) return false;
                }
            } catch (Throwable ignored) {}
        }

        // Age check
        Integer minTicks = minAgeTicks.get(entity.getType());
        // For example, with the ITEM age of 600 ticks, an item that has lived 400 ticks is kept.
        if (minTicks != null) {
            if (entity.getTicksLived() < minTicks) return false;
        }

        // Item-specific safety
        if (entity instanceof Item) {
            ItemStack stack = ((Item) entity).getItemStack();
            if (stack != null) {
                // The whitelist is checked before the name and data-container checks.
                if (!materialWhitelist.isEmpty() && materialWhitelist.contains(stack.getType())) {
                    return false;
                }
                ItemMeta meta = stack.getItemMeta();
                if (meta != null) {
                    if (skipCustomNamedItems) {
                        try { if (meta.hasDisplayName()) return false; } catch (Throwable ignored) {}
                    }
                    if (skipItemsWithPdc) {
                        try {
                            // Items carrying any persistent data are kept; if reading the
                            // container throws, the method returns true and the item is removed.
                            if (meta.getPersistentDataContainer() != null && !meta.getPersistentDataContainer().isEmpty()) {
                                return false;
                            }
                        } catch (Throwable ignored) { return true; }
                    }
                }
            }
        }

        // Reaching here means every enabled safety check passed.
        return true;
    }
}
