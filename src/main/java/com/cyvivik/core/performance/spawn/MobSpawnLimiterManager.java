/*
 * Holds the spawn limiter's settings as a process-wide singleton and supplies the category and
 * exemption logic the spawn listener calls on every event. init creates the one instance, whose
 * constructor seeds empty reason sets and exemption keys before loading from the configuration
 * under core.performance.spawn_limiter. reloadFromConfig can be called again later to replace the
 * values. Scalar settings are volatile, so reads from other threads see the latest reload. Caps
 * and reasons are kept per Category, and each lookup switches on the category.
 */
package com.cyvivik.core.performance.spawn;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.WaterMob;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Central config holder and helpers for Mob Spawn Limiter.
 */
public final class MobSpawnLimiterManager {

    /**
     * Null until init runs; shutdown does not clear it, so later init calls keep the existing
     * instance.
     */
    private static MobSpawnLimiterManager instance;
    private final RunestoneCore plugin;

    // Enable/flags
    private volatile boolean enabled;
    private volatile boolean debugLogBlocks;

    // Caps
    private volatile int chunkCapAnimals;
    private volatile int chunkCapMonsters;
    private volatile int chunkCapAmbient;

    private volatile boolean perPlayerEnabled;
    private volatile int perPlayerRadius;
    private volatile int playerCapAnimals;
    private volatile int playerCapMonsters;
    private volatile int playerCapAmbient;

    // Exempt filters
    private volatile boolean exemptNamed;
    private volatile boolean exemptTamed;
    /**
     * Replaced with a new unmodifiable list on each reload rather than edited in place.
     */
    private List<String> exemptMetadataKeys;

    // Categories
    public enum Category {
        /**
         * Declaration order does not decide a mob's category; categorize checks Monster first,
         * then Animals, then Ambient or WaterMob.
         */
        ANIMALS,
        MONSTERS,
        AMBIENT_WATER
    }

    // Allowed spawn reasons per category
    private Set<CreatureSpawnEvent.SpawnReason> animalsReasons;
    private Set<CreatureSpawnEvent.SpawnReason> monstersReasons;
    private Set<CreatureSpawnEvent.SpawnReason> ambientReasons;

    private MobSpawnLimiterManager(RunestoneCore plugin) {
        this.plugin = plugin;
        // If reloadFromConfig returns early because no configuration is loaded, enabled keeps its
        // default false and the listener limits nothing.
        this.animalsReasons = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        this.monstersReasons = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        this.ambientReasons = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        this.exemptMetadataKeys = Collections.emptyList();
        reloadFromConfig();
    }

    /**
     * Synchronized so concurrent calls cannot create two instances; every call after the first
     * leaves the existing one in place.
     */
    public static synchronized void init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new MobSpawnLimiterManager(plugin);
            LogUtil.info("Initialized Mob Spawn Limiter manager");
        }
    }

    public static MobSpawnLimiterManager getInstance() {
        return instance;
    }

    public void shutdown() {
        LogUtil.info("Shutdown Mob Spawn Limiter manager");
    }

    public void reloadFromConfig() {
        FileConfiguration cfg = ConfigManager.get();
        // With no configuration loaded, all previous values are kept unchanged.
        if (cfg == null) return;
        String base = "core.performance.spawn_limiter";

        this.enabled = cfg.getBoolean(base + ".enabled", true);
        this.debugLogBlocks = cfg.getBoolean(base + ".debug_log_blocks", false);

        ConfigurationSection perChunk = cfg.getConfigurationSection(base + ".per_chunk_caps");
        // A missing per_chunk_caps section falls back to 15 animals, 25 monsters and 20 ambient or
        // water mobs. A configured negative value turns off that category's chunk check in the
        // listener.
        this.chunkCapAnimals = perChunk != null ? perChunk.getInt("animals", 15) : 15;
        this.chunkCapMonsters = perChunk != null ? perChunk.getInt("monsters", 25) : 25;
        this.chunkCapAmbient = perChunk != null ? perChunk.getInt("ambient_water", 20) : 20;

        ConfigurationSection perPlayer = cfg.getConfigurationSection(base + ".per_player");
        if (perPlayer != null) {
            this.perPlayerEnabled = perPlayer.getBoolean("enabled", false);
            // Radius is clamped to at least 1, so a setting of 0 or below becomes 1.
            this.perPlayerRadius = Math.max(1, perPlayer.getInt("radius", 32));
            ConfigurationSection caps = perPlayer.getConfigurationSection("caps");
            this.playerCapAnimals = caps != null ? caps.getInt("animals", 50) : 50;
            this.playerCapMonsters = caps != null ? caps.getInt("monsters", 60) : 60;
            this.playerCapAmbient = caps != null ? caps.getInt("ambient_water", 40) : 40;
        } else {
            // Without a per_player section the player check is off, but its radius and caps are
            // still reset to their defaults.
            this.perPlayerEnabled = false;
            this.perPlayerRadius = 32;
            this.playerCapAnimals = 50;
            this.playerCapMonsters = 60;
            this.playerCapAmbient = 40;
        }

        ConfigurationSection reasons = cfg.getConfigurationSection(base + ".spawn_reasons");
        // If spawn_reasons exists but lacks a category key, getStringList yields an empty list and
        // that category is never limited. The built-in lists apply only when the whole section is
        // missing.
        this.animalsReasons = parseReasons(reasons != null ? reasons.getStringList("animals") : Arrays.asList("NATURAL", "CHUNK_GEN"));
        this.monstersReasons = parseReasons(reasons != null ? reasons.getStringList("monsters") : Arrays.asList("NATURAL", "CHUNK_GEN", "SPAWNER"));
        this.ambientReasons = parseReasons(reasons != null ? reasons.getStringList("ambient_water") : Arrays.asList("NATURAL", "CHUNK_GEN"));
        // Safety: never limit breeding for animals
        this.animalsReasons.remove(CreatureSpawnEvent.SpawnReason.BREEDING);

        ConfigurationSection ex = cfg.getConfigurationSection(base + ".exemptions");
        // The per-key defaults of true apply only when the exemptions section exists; with no
        // section, named and tamed mobs are not exempt.
        this.exemptNamed = ex != null && ex.getBoolean("named_entities", true);
        this.exemptTamed = ex != null && ex.getBoolean("tamed_animals", true);
        List<String> keys = ex != null ? ex.getStringList("metadata_keys") : Collections.emptyList();
        // Guards against a null list before iterating.
        if (keys == null) keys = Collections.emptyList();
        // Normalize
        List<String> normalized = new ArrayList<>();
        // Keys are trimmed, and null or blank entries are dropped, so "  " adds nothing and "
        // owner " becomes "owner".
        for (String k : keys) {
            if (k == null) continue;
            String s = k.trim();
            if (!s.isEmpty()) normalized.add(s);
        }
        this.exemptMetadataKeys = Collections.unmodifiableList(normalized);
    }

    /**
     * Names are trimmed and upper-cased with Locale.ROOT before valueOf, so " natural " becomes
     * NATURAL. Names that valueOf rejects are skipped silently, and null or empty input yields an
     * empty set.
     */
    private static Set<CreatureSpawnEvent.SpawnReason> parseReasons(List<String> list) {
        if (list == null || list.isEmpty()) return EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        EnumSet<CreatureSpawnEvent.SpawnReason> set = EnumSet.noneOf(CreatureSpawnEvent.SpawnReason.class);
        for (String s : list) {
            if (s == null) continue;
            try {
                set.add(CreatureSpawnEvent.SpawnReason.valueOf(s.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return set;
    }

    public boolean isEnabled() { return enabled; }
    public boolean isDebugLogBlocks() { return debugLogBlocks; }

    /**
     * Returns -1 if the switch matches no case. The listener treats that as no limit, the same as
     * a negative configured cap.
     */
    public int getPerChunkCap(Category cat) {
        switch (cat) {
            case ANIMALS: return chunkCapAnimals;
            case MONSTERS: return chunkCapMonsters;
            case AMBIENT_WATER: return chunkCapAmbient;
        }
        return -1;
    }

    public boolean isPerPlayerEnabled() { return perPlayerEnabled; }
    public int getPerPlayerRadius() { return perPlayerRadius; }
    /**
     * Same lookup as getPerChunkCap, but for the per-player caps, with -1 likewise meaning no
     * limit.
     */
    public int getPerPlayerCap(Category cat) {
        switch (cat) {
            case ANIMALS: return playerCapAnimals;
            case MONSTERS: return playerCapMonsters;
            case AMBIENT_WATER: return playerCapAmbient;
        }
        return -1;
    }

    public boolean isReasonLimited(Category cat, CreatureSpawnEvent.SpawnReason reason) {
        // A null reason is never limited.
        if (reason == null) return false;
        // Never limit breeding for animals
        if (cat == Category.ANIMALS && reason == CreatureSpawnEvent.SpawnReason.BREEDING) return false;
        // Otherwise a spawn is limited only if its reason is in the category's configured set.
        switch (cat) {
            case ANIMALS: return animalsReasons.contains(reason);
            case MONSTERS: return monstersReasons.contains(reason);
            case AMBIENT_WATER: return ambientReasons.contains(reason);
        }
        return false;
    }

    /**
     * Returns true when the limiter must leave the entity alone. That covers non-living entities
     * and, when the matching options are on, mobs with a custom name, tamed mobs, or mobs carrying
     * any listed metadata key. A Throwable in any single check is ignored and counts as not exempt
     * for that check.
     */
    public boolean isExempt(Entity entity) {
        if (!(entity instanceof LivingEntity)) return true; // do not touch non-living
        // Named entities
        if (exemptNamed) {
            try {
                if (((LivingEntity) entity).customName() != null) return true;
            } catch (Throwable ignored) {}
        }
        // Tamed
        if (exemptTamed && entity instanceof Tameable) {
            try {
                if (((Tameable) entity).isTamed()) return true;
            } catch (Throwable ignored) {}
        }
        // Metadata keys
        if (!exemptMetadataKeys.isEmpty()) {
            for (String key : exemptMetadataKeys) {
                try {
                    if (entity.hasMetadata(key)) return true;
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    /**
     * Order matters: an entity that is both a Monster and one of the later types is counted as
     * MONSTERS. Living entities matching none of the types get null, and the listener then ignores
     * them.
     */
    public static Category categorize(Entity entity) {
        if (!(entity instanceof LivingEntity)) return null;
        if (entity instanceof Monster) return Category.MONSTERS;
        if (entity instanceof Animals) return Category.ANIMALS;
        if (entity instanceof Ambient || entity instanceof WaterMob) return Category.AMBIENT_WATER;
        return null;
    }
}
