/*
 * Keeps the in-memory set of holograms, mirrors every change to HologramStorage, and shows each
 * hologram as a column of TextDisplay entities, one per line, while its chunk is loaded. Create,
 * move, delete and line-edit calls update the map, save the record, then respawn the display. init
 * loads everything and starts a repeating tick. Each tick spawns holograms with no displays yet,
 * recomputes leaderboard lines off the main thread into leaderboardCache, and respawns
 * leaderboards whose cached lines differ from what was last shown. runtime holds the spawned
 * entity ids per hologram, and despawn uses it to find those entities.
 */
package com.cyvivik.core.holograms;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.player.PlayerDataStorage;
import com.cyvivik.core.player.PlayerStatSnapshot;
import com.cyvivik.core.tasks.TaskRegistry;
import com.cyvivik.core.xp.ProfessionXpCurve;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;

public final class HologramManager {

    /**
     * Single shared manager, created on the first init and kept across later init calls.
     */
    private static HologramManager instance;

    /**
     * Can be called again: later calls reuse the existing manager, reload every hologram from disk
     * and restart the update task, and startUpdater cancels the old timer first so two never run.
     */
    public static synchronized void init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new HologramManager(plugin);
        }
        instance.reloadAll();
        instance.startUpdater();
    }

    /**
     * Returns null until init has run.
     */
    public static HologramManager getInstance() {
        return instance;
    }

    private final RunestoneCore plugin;
    private HologramConfig config;
    private final HologramStorage storage;

    /**
     * Hologram records by id, as loaded from or saved to storage.
     */
    private final Map<String, Hologram> holograms = new ConcurrentHashMap<>();
    /**
     * Spawned entity state by hologram id; an id has no entry while nothing is spawned for it, for
     * example when its chunk was unloaded at spawn time.
     */
    private final Map<String, RuntimeDisplay> runtime = new ConcurrentHashMap<>();
    private int updateTaskId = -1;

    // Cache for leaderboard lines by key
    private final Map<String, java.util.List<String>> leaderboardCache = new ConcurrentHashMap<>();
    /**
     * Set while a leaderboard recompute is running so ticks do not start overlapping refreshes;
     * cleared when the async work finishes, whether it succeeded or failed.
     */
    private final AtomicBoolean refreshInFlight = new AtomicBoolean(false);
    private final AtomicBoolean offlineWarned = new AtomicBoolean(false);

    // Permission Nodes
    private static final String PERM_ADMIN = "runestonecore.holograms.admin";

    /**
     * Per-hologram spawn record: the entity UUIDs in line order, the lines those entities were
     * built from (compared later to decide on a re-render), and the world and chunk they were
     * spawned in.
     */
    private static final class RuntimeDisplay {
        java.util.List<java.util.UUID> entityIds = new ArrayList<>();
        java.util.List<String> lastRenderedLines = new ArrayList<>();
        String world;
        int chunkX;
        int chunkZ;
    }

    /**
     * Storage is created or reused here, before any load, because reloadAll reads from it.
     */
    private HologramManager(RunestoneCore plugin) {
        this.plugin = plugin;
        this.config = new HologramConfig(null);
        this.storage = HologramStorage.init(plugin);
    }

    public boolean isEnabled() { return config != null && config.isEnabled(); }

    /**
     * Replaces the config and the hologram map with what storage reads from disk, then respawns
     * from scratch, so a hologram missing from the file is dropped from memory and its entities
     * removed.
     */
    public void reloadAll() {
        this.config = new HologramConfig(null);
        // Load from storage
        Map<String, Hologram> loaded = storage.loadAll();
        holograms.clear();
        holograms.putAll(loaded);
        // Clean spawn pass (despawn existing, then attempt spawning in loaded chunks)
        despawnAll();
        spawnAll();
    }

    /**
     * The timer is stopped first so a tick cannot respawn displays after they are removed.
     */
    public void shutdown() {
        stopUpdater();
        despawnAll();
    }

    /**
     * Holograms in unloaded chunks are skipped by trySpawn and picked up later by the tick or by
     * trySpawnInChunk.
     */
    public void spawnAll() {
        for (Hologram h : holograms.values()) {
            trySpawn(h.getId());
        }
    }

    /**
     * Entities that can no longer be found or are already dead are skipped; the runtime map is
     * cleared regardless, so their ids are forgotten.
     */
    public void despawnAll() {
        for (RuntimeDisplay rd : runtime.values()) {
            for (java.util.UUID id : rd.entityIds) {
                TextDisplay td = findTextDisplay(id);
                if (td != null && !td.isDead()) td.remove();
            }
        }
        runtime.clear();
    }

    /**
     * Looks up an entity by UUID through Bukkit; returns null when none exists, when it is not a
     * TextDisplay, or when the lookup throws.
     */
    private TextDisplay findTextDisplay(java.util.UUID id) {
        try {
            org.bukkit.entity.Entity e = org.bukkit.Bukkit.getEntity(id);
            if (e instanceof TextDisplay td) return td;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns false for a null, blank or already used id without changing anything. Null lines
     * keep whatever the constructor set, and a null owner is stored as an empty string. The record
     * is saved before spawning, so it persists even when its chunk is not loaded.
     */
    public boolean createStatic(String id, Location loc, List<String> lines, String ownerUuid) {
        if (id == null || id.isBlank() || holograms.containsKey(id)) return false;
        Hologram h = new Hologram(id, HologramType.STATIC, loc);
        // ensure id is set via constructor; lines assigned next
        if (lines != null) h.setLines(lines);
        h.setOwner(ownerUuid == null ? "" : ownerUuid);
        holograms.put(id, h);
        storage.saveOne(h);
        trySpawn(id);
        return true;
    }

    /**
     * Same rules as createStatic; until the first refresh for this key finishes, the display shows
     * the placeholder from renderLines.
     */
    public boolean createLeaderboard(String id, Location loc, String defKey, String ownerUuid) {
        if (id == null || id.isBlank() || holograms.containsKey(id)) return false;
        Hologram h = new Hologram(id, HologramType.LEADERBOARD, loc);
        h.setLeaderboardKey(defKey);
        h.setOwner(ownerUuid == null ? "" : ownerUuid);
        holograms.put(id, h);
        storage.saveOne(h);
        trySpawn(id);
        return true;
    }

    /**
     * Removing from the map first stops later ticks from respawning it; then its entities and its
     * stored section are removed.
     */
    public boolean delete(String id) {
        Hologram h = holograms.remove(id);
        if (h == null) return false;
        despawn(id);
        storage.deleteOne(id);
        return true;
    }

    /**
     * Unknown ids are ignored. The explicit despawn matters because trySpawn returns early in an
     * unloaded chunk and would otherwise leave the old entities standing at the previous spot.
     */
    public void moveHere(String id, Location here) {
        Hologram h = holograms.get(id);
        if (h == null) return;
        h.moveTo(here);
        storage.saveOne(h);
        despawn(id);
        trySpawn(id);
    }

    /**
     * Removes the runtime entry first, then the entities; unknown ids do nothing.
     */
    public void despawn(String id) {
        RuntimeDisplay rd = runtime.remove(id);
        if (rd == null) return;
        for (java.util.UUID uuid : rd.entityIds) {
            TextDisplay td = findTextDisplay(uuid);
            if (td != null && !td.isDead()) td.remove();
        }
    }

    /**
     * Respawns every hologram whose block position falls in this chunk of this world; holograms
     * elsewhere are untouched.
     */
    public void trySpawnInChunk(Chunk chunk) {
        if (chunk == null) return;
        String world = chunk.getWorld().getName();
        int cx = chunk.getX();
        int cz = chunk.getZ();
        for (Hologram h : holograms.values()) {
            Location loc = h.toLocation();
            if (loc == null) continue;
            if (!java.util.Objects.equals(world, loc.getWorld().getName())) continue;
            // Shifting by 4 turns a block coordinate into a chunk coordinate, rounding toward
            // negative infinity: block 37 gives chunk 2, block -1 gives chunk -1.
            int hx = loc.getBlockX() >> 4;
            int hz = loc.getBlockZ() >> 4;
            if (hx != cx || hz != cz) continue;
            trySpawn(h.getId());
        }
    }

    /**
     * Builds the displays for one hologram from scratch. When the id, location or world is
     * missing, or the chunk is unloaded, it returns and leaves any existing entities as they are.
     */
    private void trySpawn(String id) {
        Hologram h = holograms.get(id);
        if (h == null) return;
        Location base = h.toLocation();
        if (base == null) return;
        World w = base.getWorld();
        if (w == null) return;
        int cx = base.getBlockX() >> 4;
        int cz = base.getBlockZ() >> 4;
        if (!w.isChunkLoaded(cx, cz)) return;

        java.util.List<String> lines = renderLines(h);
        if (lines == null) lines = Collections.emptyList();

        // Old entities are removed only after the checks above pass, so a failed attempt never
        // leaves the hologram blank.
        despawn(id);
        RuntimeDisplay rd = new RuntimeDisplay();
        rd.world = w.getName();
        rd.chunkX = cx; rd.chunkZ = cz;

        double y = base.getY();
        double spacing = config.getLineSpacing();
        for (int i = 0; i < lines.size() && i < config.getMaxLines(); i++) {
            String text = lines.get(i);
            Location lineLoc = new Location(w, base.getX() + 0.5, y - (i * spacing), base.getZ() + 0.5);
            // The Bukkit spawn consumer runs before the entity is added to the world, so the
            // entity appears already configured.
            TextDisplay td = w.spawn(lineLoc, TextDisplay.class, entity -> {
                // Each setter is in its own try, so one failure does not stop the rest from being
                // applied.
                try { entity.setBillboard(Display.Billboard.CENTER); } catch (Throwable ignored) {}
                try { entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0)); } catch (Throwable ignored) {}
                try {
                    // View range is set reflectively, so if setViewRange(float) cannot be found or
                    // called, the entity keeps its default range.
                    java.lang.reflect.Method m = entity.getClass().getMethod("setViewRange", float.class);
                    m.invoke(entity, (float) config.getViewDistanceBlocks());
                } catch (Throwable ignored) {}
                try { entity.setAlignment(TextDisplay.TextAlignment.CENTER); } catch (Throwable ignored) {}
                try { entity.setSeeThrough(true); } catch (Throwable ignored) {}
                // Line text becomes a Component through Messages.parse; if neither text setter
                // below can be called, the entity stays without text.
                Component comp = com.cyvivik.core.messaging.Messages.parse(text);
                // Try setText first, then fall back to the text(Component) setter
                try {
                    java.lang.reflect.Method m = entity.getClass().getMethod("setText", Component.class);
                    m.invoke(entity, comp);
                } catch (Throwable t) {
                    try {
                        java.lang.reflect.Method m2 = entity.getClass().getMethod("text", Component.class);
                        m2.invoke(entity, comp);
                    } catch (Throwable ignored) {}
                }
            });
            // UUIDs are kept in line order so despawn can find these entities later.
            rd.entityIds.add(td.getUniqueId());
        }
        // The full list is stored, including lines beyond getMaxLines, because tickUpdate compares
        // it as a whole against the cached leaderboard lines.
        rd.lastRenderedLines = new ArrayList<>(lines);
        runtime.put(id, rd);
    }

    /**
     * Static holograms return their stored lines. A leaderboard returns its key's cached lines
     * once a refresh has filled them. Before that it shows a title, plus a note in online-only
     * mode. A blank key gives an error line, and any other type renders nothing.
     */
    private java.util.List<String> renderLines(Hologram h) {
        if (h.getType() == HologramType.STATIC) {
            return h.getLines() != null ? h.getLines() : Collections.emptyList();
        } else if (h.getType() == HologramType.LEADERBOARD) {
            String key = h.getLeaderboardKey();
            if (key == null || key.isBlank()) return Collections.singletonList("<red>No leaderboard key</red>");
            java.util.List<String> cached = leaderboardCache.get(key);
            if (cached != null) return cached;
            java.util.List<String> placeholder = new ArrayList<>();
            placeholder.add(getLeaderboardTitle(key));
            if (config.isLeaderboardOnlineOnly()) placeholder.add("<dark_gray>(online only)</dark_gray>");
            return placeholder;
        }
        return Collections.emptyList();
    }

    // Compute lines for online-only mode, using precollected snapshots
    private java.util.List<String> computeLeaderboardOnlineOnly(String key, java.util.List<PlayerStatSnapshot> snapshot) {
        // At least one entry is listed even if the config gives zero or less. Only combat_level
        // and balance are recognised, ignoring case; any other key yields a single error line.
        // Players are ranked highest first, and the sort is stable, so ties keep snapshot order;
        // ranks run 1, 2, 3 with no shared places.
        int max = Math.max(1, config.getLeaderboardMaxEntries());
        if ("combat_level".equalsIgnoreCase(key)) {
            java.util.List<PlayerScore> scores = snapshot.stream()
                    .map(s -> new PlayerScore(s.name(), s.combatLevel()))
                    .sorted(java.util.Comparator.comparingLong(PlayerScore::value).reversed())
                    .limit(max)
                    .collect(java.util.stream.Collectors.toList());
            java.util.List<String> lines = new ArrayList<>();
            lines.add(getLeaderboardTitle(key));
            lines.add("<dark_gray>(online only)</dark_gray>");
            if (scores.isEmpty()) {
                lines.add(getEmptyFormat(key));
            } else {
                int rank = 1;
                for (PlayerScore ps : scores) {
                    // Each entry fills <rank>, <name> and <value> in the configured format; a
                    // second-place player with value 42 gets 2, their name and 42.
                    lines.add(getEntryFormat(key)
                            .replace("<rank>", String.valueOf(rank++))
                            .replace("<name>", ps.name())
                            .replace("<value>", String.valueOf(ps.value())));
                }
            }
            return lines;
        } else if ("balance".equalsIgnoreCase(key)) {
            // Balances are floored before ranking, so 1234.99 shows as 1234, and players at 10.2
            // and 10.9 tie at 10.
            java.util.List<PlayerScore> scores = snapshot.stream()
                    .map(s -> new PlayerScore(s.name(), (long)Math.floor(s.balance())))
                    .sorted(java.util.Comparator.comparingLong(PlayerScore::value).reversed())
                    .limit(max)
                    .map(ps -> new PlayerScore(ps.name(), ps.value()))
                    .collect(java.util.stream.Collectors.toList());
            java.util.List<String> lines = new ArrayList<>();
            lines.add(getLeaderboardTitle(key));
            lines.add("<dark_gray>(online only)</dark_gray>");
            if (scores.isEmpty()) {
                lines.add(getEmptyFormat(key));
            } else {
                int rank = 1;
                for (PlayerScore ps : scores) {
                    lines.add(getEntryFormat(key)
                            .replace("<rank>", String.valueOf(rank++))
                            .replace("<name>", ps.name())
                            .replace("<value>", String.valueOf(ps.value())));
                }
            }
            return lines;
        }
        return java.util.Collections.singletonList("<red>Unknown leaderboard: " + key + "</red>");
    }

    /**
     * Same ranking and formatting as the online-only variant, but over the snapshot of all stored
     * players and without the online-only note line.
     */
    private java.util.List<String> computeLeaderboardAll(String key, java.util.List<PlayerStatSnapshot> snapshot) {
        int max = Math.max(1, config.getLeaderboardMaxEntries());
        if ("combat_level".equalsIgnoreCase(key)) {
            java.util.List<PlayerScore> scores = snapshot.stream()
                    .map(s -> new PlayerScore(s.name(), s.combatLevel()))
                    .sorted(java.util.Comparator.comparingLong(PlayerScore::value).reversed())
                    .limit(max)
                    .collect(java.util.stream.Collectors.toList());
            java.util.List<String> lines = new ArrayList<>();
            lines.add(getLeaderboardTitle(key));
            if (scores.isEmpty()) {
                lines.add(getEmptyFormat(key));
            } else {
                int rank = 1;
                for (PlayerScore ps : scores) {
                    lines.add(getEntryFormat(key)
                            .replace("<rank>", String.valueOf(rank++))
                            .replace("<name>", ps.name())
                            .replace("<value>", String.valueOf(ps.value())));
                }
            }
            return lines;
        } else if ("balance".equalsIgnoreCase(key)) {
            java.util.List<PlayerScore> scores = snapshot.stream()
                    .map(s -> new PlayerScore(s.name(), (long)Math.floor(s.balance())))
                    .sorted(java.util.Comparator.comparingLong(PlayerScore::value).reversed())
                    .limit(max)
                    .map(ps -> new PlayerScore(ps.name(), ps.value()))
                    .collect(java.util.stream.Collectors.toList());
            java.util.List<String> lines = new ArrayList<>();
            lines.add(getLeaderboardTitle(key));
            if (scores.isEmpty()) {
                lines.add(getEmptyFormat(key));
            } else {
                int rank = 1;
                for (PlayerScore ps : scores) {
                    lines.add(getEntryFormat(key)
                            .replace("<rank>", String.valueOf(rank++))
                            .replace("<name>", ps.name())
                            .replace("<value>", String.valueOf(ps.value())));
                }
            }
            return lines;
        }
        return java.util.Collections.singletonList("<red>Unknown leaderboard: " + key + "</red>");
    }

    /**
     * Name and whole-number score, used only for sorting and formatting.
     */
    private record PlayerScore(String name, long value) {}

    /**
     * Reads holograms.leaderboards.definitions.<key>.title from the main config, falling back to a
     * default heading when the config is absent or lacks the path. The key is spliced in as given,
     * so its case must match the config even though the compute methods match keys ignoring case.
     */
    private String getLeaderboardTitle(String key) {
        String path = "holograms.leaderboards.definitions." + key + ".title";
        FileConfiguration c = com.cyvivik.core.config.ConfigManager.get();
        return (c != null && c.contains(path)) ? String.valueOf(c.get(path)) : "<gold><bold>Leaderboard</bold></gold>";
    }

    /**
     * Same lookup for entry_format; the fallback format carries the rank, name and value
     * placeholders.
     */
    private String getEntryFormat(String key) {
        String path = "holograms.leaderboards.definitions." + key + ".entry_format";
        FileConfiguration c = com.cyvivik.core.config.ConfigManager.get();
        return (c != null && c.contains(path)) ? String.valueOf(c.get(path)) : "<gray>#<rank></gray> <white><name></white> <gold><value></gold>";
    }

    /**
     * Same lookup for empty_format, used when a board has no entries.
     */
    private String getEmptyFormat(String key) {
        String path = "holograms.leaderboards.definitions." + key + ".empty_format";
        FileConfiguration c = com.cyvivik.core.config.ConfigManager.get();
        return (c != null && c.contains(path)) ? String.valueOf(c.get(path)) : "<dark_gray>No data</dark_gray>";
    }

    // Updater
    private void startUpdater() {
        // The period is at least 20 ticks: a configured 5 becomes 20, and 100 stays 100. The first
        // run waits one period.
        stopUpdater();
        if (!isEnabled()) return;
        int period = Math.max(20, config.getUpdateIntervalTicks());
        updateTaskId = TaskRegistry.getInstance().runTaskTimer(this::tickUpdate, period, period);
    }

    /**
     * A value of -1 marks that no timer is registered.
     */
    private void stopUpdater() {
        if (updateTaskId != -1) {
            TaskRegistry.getInstance().cancel(updateTaskId);
            updateTaskId = -1;
        }
    }

    /**
     * Runs once per timer period in three steps: spawn holograms with no runtime entry, start a
     * leaderboard refresh, and respawn leaderboards whose cached lines changed.
     */
    private void tickUpdate() {
        if (!isEnabled()) return;
        // Ensure holograms with loaded chunks are spawned
        for (String id : holograms.keySet()) {
            if (!runtime.containsKey(id)) {
                trySpawn(id);
            }
        }

        // Determine unique leaderboard keys needing refresh
        if (config.isLeaderboardsEnabled()) {
            // Keys are collected into a set, so each board is computed once however many holograms
            // show it.
            java.util.Set<String> neededKeys = holograms.values().stream()
                    .filter(h -> h.getType() == HologramType.LEADERBOARD && h.getLeaderboardKey() != null && !h.getLeaderboardKey().isBlank())
                    .map(Hologram::getLeaderboardKey)
                    .collect(Collectors.toSet());
            if (!neededKeys.isEmpty()) {
                // Only one refresh in flight at a time
                if (!refreshInFlight.compareAndSet(false, true)) return;

                if (config.isLeaderboardOnlineOnly()) {
                    // Snapshot online players' stats before going async
                    java.util.List<PlayerStatSnapshot> onlineSnapshot = org.bukkit.Bukkit.getOnlinePlayers().stream()
                            .map(p -> {
                                java.util.UUID uuid = p.getUniqueId();
                                String name = p.getName();
                                com.cyvivik.core.player.CorePlayer cp = com.cyvivik.core.player.PlayerDataManager.get(uuid);
                                long xp;
                                synchronized (cp) { xp = cp.getCombatXp(); }
                                int lvl = com.cyvivik.core.xp.ProfessionXpCurve.levelFromTotalXp(xp, 99);
                                double bal = com.cyvivik.core.player.PlayerDataManager.getBalance(uuid);
                                return new PlayerStatSnapshot(uuid, name, xp, lvl, bal);
                            })
                            .collect(Collectors.toList());

                    // Computation runs on the common pool. Each key is stored as an unmodifiable
                    // copy, and a failure on one key is swallowed so the other keys still update.
                    CompletableFuture.runAsync(() -> {
                        for (String key : neededKeys) {
                            try {
                                java.util.List<String> lines = computeLeaderboardOnlineOnly(key, onlineSnapshot);
                                if (lines != null) leaderboardCache.put(key, java.util.List.copyOf(lines));
                            } catch (Throwable ignored) {}
                        }
                    }).whenComplete((v, t) -> refreshInFlight.set(false));
                } else {
                    // Async load stats for all players, then aggregate off-main
                    PlayerDataStorage.loadAllStatSnapshotsAsync()
                            .thenAccept(snapshot -> {
                                // Every key is computed from the same loaded snapshot, and
                                // whenComplete releases the flag even when loading fails.
                                for (String key : neededKeys) {
                                    try {
                                        java.util.List<String> lines = computeLeaderboardAll(key, snapshot);
                                        if (lines != null) leaderboardCache.put(key, java.util.List.copyOf(lines));
                                    } catch (Throwable ignored) {}
                                }
                            }).whenComplete((v, t) -> refreshInFlight.set(false));
                }
            }
        }

        // Re-render only when needed
        for (Map.Entry<String, Hologram> e : holograms.entrySet()) {
            String id = e.getKey();
            Hologram h = e.getValue();
            if (h.getType() != HologramType.LEADERBOARD) continue;
            RuntimeDisplay rd = runtime.get(id);
            java.util.List<String> cached = leaderboardCache.get(h.getLeaderboardKey());
            if (cached == null) continue; // keep placeholder until first compute arrives
            // A respawn happens only when nothing is spawned or the cached list differs from the
            // last rendered one; equal lists leave the entities alone rather than rebuilding them
            // every period.
            if (rd == null || rd.lastRenderedLines == null || !cached.equals(rd.lastRenderedLines)) {
                trySpawn(id);
            }
        }
    }

    /**
     * Returns a copy, so callers can change it without touching the map.
     */
    public java.util.List<String> listIds() { return new ArrayList<>(holograms.keySet()); }
    public Hologram get(String id) { return holograms.get(id); }

    public boolean setLine(String id, int index, String text) {
        Hologram h = holograms.get(id);
        if (h == null || h.getType() != HologramType.STATIC) return false;
        java.util.List<String> lines = new ArrayList<>(h.getLines());
        if (index < 0 || index >= Math.max(lines.size(), config.getMaxLines())) return false;
        while (lines.size() <= index) lines.add("");
        lines.set(index, text);
        h.setLines(lines);
        storage.saveOne(h);
        trySpawn(id);
        return true;
    }

    /**
     * Refuses once the hologram already holds getMaxLines lines.
     */
    public boolean addLine(String id, String text) {
        Hologram h = holograms.get(id);
        if (h == null || h.getType() != HologramType.STATIC) return false;
        java.util.List<String> lines = new ArrayList<>(h.getLines());
        if (lines.size() >= config.getMaxLines()) return false;
        lines.add(text);
        h.setLines(lines);
        storage.saveOne(h);
        trySpawn(id);
        return true;
    }

    /**
     * The index must point to an existing line; later lines shift up by one.
     */
    public boolean removeLine(String id, int index) {
        Hologram h = holograms.get(id);
        if (h == null || h.getType() != HologramType.STATIC) return false;
        java.util.List<String> lines = new ArrayList<>(h.getLines());
        if (index < 0 || index >= lines.size()) return false;
        lines.remove(index);
        h.setLines(lines);
        storage.saveOne(h);
        trySpawn(id);
        return true;
    }
}
