/*
 * Keeps land claims in memory, persists them to a YAML store and answers "which claim is here"
 * queries through a per-world chunk index. init builds the singleton, loads the file into
 * claimsByOwner and the chunk index, and schedules save on a repeating task; shutdown saves,
 * cancels that task and clears the singleton. Every mutation finds a claim with getClaimAt, checks
 * ownership unless adminOverride is set, swaps the claim in both maps and then writes the whole
 * file at once. createClaim and diagnoseCreate apply the same ordered checks, and
 * createWithEconomy charges for a claim before creating it.
 */
package com.cyvivik.core.claims;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.ClaimsService;
import com.cyvivik.core.api.RunestoneEconomyAPI;
import com.cyvivik.core.api.claims.Claim;
import com.cyvivik.core.api.claims.ClaimFlag;
import com.cyvivik.core.api.events.ClaimEvents;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.tasks.TaskRegistry;
import com.cyvivik.core.towns.TownsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Central claims service. Manages configuration, loads/saves claims, provides
 * an in-memory index for fast containment checks and exposes mutation helpers.
 *
 * Storage: data/claims/claims.yml with a list of entries. Schema is additive
 * and resilient to unknown fields.
 */
public final class ClaimsManager implements ClaimsService {

    /**
     * Set only by init and cleared by shutdown, so getInstance throws at any time outside that
     * window.
     */
    private static ClaimsManager instance;

    // Test-only override to allow unit tests to enable public creation even if
    // base config.yml has claims disabled.
    boolean testEnabledOverride = false;

    /**
     * Initialize the claims subsystem. Loads config and claims from disk and
     * starts autosave.
     */
    public static synchronized void init(RunestoneCore plugin) {
        // A second init call does nothing, so the store is not reloaded and no second autosave
        // timer is started.
        if (instance == null) {
            instance = new ClaimsManager(plugin);
            instance.load();
            // Both timing arguments are 20 × 300 = 6000, and the returned id is kept so shutdown
            // can cancel this timer.
            instance.autosaveTask = TaskRegistry.getInstance().runTaskTimer(instance::save, 20L * 300, 20L * 300);
            LogUtil.info("[Claims] Initialized (enabled=" + instance.config.isEnabled() + ") - loaded " + instance.totalClaims() + " claims");
        }
    }

    /** Test-only constructor for a manager without bootstrapping the plugin. */
    static ClaimsManager createForTests() {
        // With a null plugin the constructor places the store in the system temp directory instead
        // of the plugin data folder.
        ClaimsManager m = new ClaimsManager(null);
        // In the shown code, this flag only bypasses the enabled check in createClaim.
        m.testEnabledOverride = true;
        return m;
    }

    /** Returns the singleton instance. */
    public static ClaimsManager getInstance() {
        if (instance == null) throw new IllegalStateException("ClaimsManager not initialized");
        return instance;
    }

    public static void shutdown() {
        if (instance != null) {
            // Save failures are swallowed so the timer is still cancelled and the singleton still
            // cleared.
            try { instance.save(); } catch (Throwable ignored) {}
            // The id stays -1 when the timer was never started, so there is nothing to cancel.
            if (instance.autosaveTask >= 0) {
                TaskRegistry.getInstance().cancel(instance.autosaveTask);
            }
            instance = null;
            LogUtil.info("[Claims] Shutdown");
        }
    }

    /**
     * Returns true if loc is unclaimed or inside a claim owned by owner.
     * Allows everything when claims are disabled and fails open on any error.
     */
    public static boolean isInsideOwnClaim(UUID owner, Location loc) {
        try {
            // Before init, getInstance throws; the catch below turns that into true.
            ClaimsManager mgr = getInstance();
            if (!mgr.config.isEnabled()) return true; // off => allow
            Optional<Claim> c = mgr.getClaimAt(loc);
            // When the location is not in any claim, the Optional is empty and the result is true.
            return c.map(cl -> cl.getOwnerId().equals(owner)).orElse(true); // unclaimed => allow
        } catch (Throwable t) {
            return true; // fail-open
        }
    }

    private final ClaimsConfig config = new ClaimsConfig();
    private final YamlFile store;
    private int autosaveTask = -1;

    // owner -> claims
    private final Map<UUID, List<Claim>> claimsByOwner = new HashMap<>();
    // world -> chunkKey -> list of claims that overlap this chunk
    private final Map<String, Map<Long, List<Claim>>> index = new HashMap<>();

    // selection & proposals
    public static final class Selection { public Location pos1; public Location pos2; }
    /**
     * Concurrent maps here, while the claim maps above are plain HashMaps.
     */
    private final Map<UUID, Selection> selections = new ConcurrentHashMap<>();
    private final Map<UUID, Claim> pending = new ConcurrentHashMap<>();

    private ClaimsManager(RunestoneCore plugin) {
        this.plugin = plugin;
        if (plugin != null) {
            this.store = new YamlFile(plugin, "data/claims/claims.yml");
        } else {
            File tmpDir = new File(System.getProperty("java.io.tmpdir"), "runestonecore-test");
            //noinspection ResultOfMethodCallIgnored
            tmpDir.mkdirs();
            this.store = new YamlFile(tmpDir, "claims-test.yml");
        }
    }

    private final RunestoneCore plugin;

    public ClaimsConfig getConfig() { return config; }

    public void save() {
        // Rebuilds the whole "claims" list from memory on each call, so any map-of-ids layout read
        // by load is replaced by the list layout on the first save.
        FileConfiguration cfg = store.getConfig();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<UUID, List<Claim>> entry : claimsByOwner.entrySet()) {
            for (Claim c : entry.getValue()) {
                Map<String, Object> m = new HashMap<>();
                m.put("owner", c.getOwnerId().toString());
                m.put("world", c.getWorld());
                m.put("minX", c.getMinX());
                m.put("minZ", c.getMinZ());
                m.put("maxX", c.getMaxX());
                m.put("maxZ", c.getMaxZ());
                // flags
                Map<String, Object> flags = new HashMap<>();
                for (Map.Entry<ClaimFlag, Boolean> f : c.getFlags().entrySet()) {
                    // Flags are written under the lowercase keys from toKey, which fromKey reads
                    // back on load.
                    flags.put(toKey(f.getKey()), f.getValue());
                }
                m.put("flags", flags);
                // optional messages
                if (c.getEnterMessage() != null && !c.getEnterMessage().isBlank()) {
                    m.put("enter_message", c.getEnterMessage());
                }
                if (c.getLeaveMessage() != null && !c.getLeaveMessage().isBlank()) {
                    m.put("leave_message", c.getLeaveMessage());
                }
                // trusted
                List<String> trusted = new ArrayList<>();
                for (UUID u : c.getTrusted()) trusted.add(u.toString());
                m.put("trusted", trusted);
                list.add(m);
            }
        }
        cfg.set("claims", list);
        cfg.set("meta.schema", 1);
        cfg.set("meta.last_saved", System.currentTimeMillis());
        store.save();
    }

    private void load() {
        // Both maps are cleared after the file is reloaded, so calling this again replaces memory
        // with the file contents rather than adding to it.
        store.load();
        claimsByOwner.clear();
        index.clear();
        FileConfiguration cfg = store.getConfig();
        // Prefer sequence form
        List<Map<?, ?>> list = cfg.getMapList("claims");
        // The list layout is read first; only when it yields nothing is "claims" treated as a
        // section whose child keys are ids.
        if (list == null || list.isEmpty()) {
            // Handle map-of-ids style
            ConfigurationSection cs = cfg.getConfigurationSection("claims");
            if (cs != null) {
                for (String key : cs.getKeys(false)) {
                    ConfigurationSection e = cs.getConfigurationSection(key);
                    if (e == null) continue;
                    list = list == null ? new ArrayList<>() : list;
                    Map<String, Object> m = new HashMap<>();
                    // Only each entry's top-level keys are copied into the map that the loop below
                    // reads.
                    for (String k : e.getKeys(false)) m.put(k, e.get(k));
                    list.add(m);
                }
            }
        }
        // A missing or unreadable "claims" key leaves both maps empty.
        if (list == null) return;
        for (Map<?, ?> m : list) {
            // Each entry is parsed in its own try, so a bad entry (for example an owner that is
            // not a UUID) is logged and skipped while the rest still load.
            try {
                UUID owner = UUID.fromString(String.valueOf(m.get("owner")));
                String world = String.valueOf(m.get("world"));
                // toInt yields 0 for a missing or non-numeric value, so an absent coordinate
                // becomes 0 rather than rejecting the entry.
                int minX = toInt(m.get("minX"));
                int minZ = toInt(m.get("minZ"));
                int maxX = toInt(m.get("maxX"));
                int maxZ = toInt(m.get("maxZ"));
                Map<ClaimFlag, Boolean> flags = new EnumMap<>(ClaimFlag.class);
                Object fObj = m.get("flags");
                if (fObj instanceof Map<?, ?> fm) {
                    for (Map.Entry<?, ?> e : fm.entrySet()) {
                        ClaimFlag flag = fromKey(String.valueOf(e.getKey()));
                        // Unknown flag keys map to null and are dropped.
                        if (flag != null) {
                            // Only Boolean true or the text "true" counts as set; any other value
                            // loads as false.
                            flags.put(flag, Boolean.TRUE.equals(e.getValue()) || "true".equals(String.valueOf(e.getValue())));
                        }
                    }
                }
                // trusted
                Set<UUID> trusted = new HashSet<>();
                Object tObj = m.get("trusted");
                if (tObj instanceof List<?> tl) {
                    for (Object o : tl) {
                        // Malformed trusted ids are skipped one by one without discarding the
                        // claim.
                        try { trusted.add(UUID.fromString(String.valueOf(o))); } catch (Exception ignored) {}
                    }
                }
                // messages (optional)
                String enterMsg = null;
                String leaveMsg = null;
                Object em = m.get("enter_message");
                if (em != null) enterMsg = String.valueOf(em);
                Object lm = m.get("leave_message");
                if (lm != null) leaveMsg = String.valueOf(lm);
                Claim c = new Claim(owner, world, minX, minZ, maxX, maxZ, flags, trusted, enterMsg, leaveMsg);
                addToMemory(c);
            } catch (Throwable t) {
                LogUtil.warn("[Claims] Failed to load entry: " + t.getMessage());
            }
        }
    }

    /**
     * Must be paired with removeFromMemory on the same bounds, or the index keeps entries that
     * claimsByOwner no longer has.
     */
    private void addToMemory(Claim c) {
        claimsByOwner.computeIfAbsent(c.getOwnerId(), k -> new ArrayList<>()).add(c);
        // An arithmetic shift by 4 floors toward negative infinity, so block -1 maps to chunk -1
        // and block 17 maps to chunk 1.
        int cminX = c.getMinX() >> 4;
        int cmaxX = c.getMaxX() >> 4;
        int cminZ = c.getMinZ() >> 4;
        int cmaxZ = c.getMaxZ() >> 4;
        Map<Long, List<Claim>> worldIndex = index.computeIfAbsent(c.getWorld(), k -> new HashMap<>());
        // Inclusive on both ends: minX 0 and maxX 40 give chunks 0 through 2, so the claim is
        // added to three columns.
        for (int cx = cminX; cx <= cmaxX; cx++) {
            for (int cz = cminZ; cz <= cmaxZ; cz++) {
                long key = chunkKey(cx, cz);
                worldIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
            }
        }
    }

    /**
     * Matches by owner, world and bounds rather than by reference, so a rebuilt Claim with the
     * same rectangle removes the stored one.
     */
    private void removeFromMemory(Claim c) {
        List<Claim> list = claimsByOwner.get(c.getOwnerId());
        // Every entry matching same is removed, not just the first one.
        if (list != null) list.removeIf(x -> same(x, c));
        Map<Long, List<Claim>> worldIndex = index.get(c.getWorld());
        if (worldIndex != null) {
            int cminX = c.getMinX() >> 4;
            int cmaxX = c.getMaxX() >> 4;
            int cminZ = c.getMinZ() >> 4;
            int cmaxZ = c.getMaxZ() >> 4;
            for (int cx = cminX; cx <= cmaxX; cx++) {
                for (int cz = cminZ; cz <= cmaxZ; cz++) {
                    long key = chunkKey(cx, cz);
                    List<Claim> li = worldIndex.get(key);
                    // Emptied chunk lists are left in the index, which is why readers check
                    // isEmpty as well as null.
                    if (li != null) li.removeIf(x -> same(x, c));
                }
            }
        }
    }

    private static boolean same(Claim a, Claim b) {
        return a.getOwnerId().equals(b.getOwnerId())
                && a.getWorld().equals(b.getWorld())
                && a.getMinX() == b.getMinX() && a.getMinZ() == b.getMinZ()
                && a.getMaxX() == b.getMaxX() && a.getMaxZ() == b.getMaxZ();
    }

    /**
     * cx fills the high 32 bits and cz the low 32. The mask stops a negative cz from
     * sign-extending into cx's bits; for example, cx 1 and cz -1 give 0x00000001FFFFFFFF.
     */
    private static long chunkKey(int cx, int cz) {
        return (((long) cx) << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static int toInt(Object o) {
        // Goes through String.valueOf so that Integer values and numeric strings from YAML both
        // parse.
        try { return Integer.parseInt(String.valueOf(o)); } catch (Exception e) { return 0; }
    }

    @Override
    public boolean isEnabled() { return config.isEnabled(); }

    /**
     * Returns true if any claim overlaps the specified chunk coordinates in the given world.
     */
    public boolean isChunkOverlappingAnyClaim(String world, int cx, int cz) {
        try {
            Map<Long, List<Claim>> worldIndex = index.get(world);
            if (worldIndex == null) return false;
            List<Claim> list = worldIndex.get(chunkKey(cx, cz));
            // The answer is at chunk granularity: it is true whenever a claim rectangle touches
            // the chunk, even if no block of that chunk is inside the claim.
            return list != null && !list.isEmpty();
        } catch (Throwable t) {
            return false; // no overlap on error
        }
    }

    @Override
    public Optional<Claim> getClaimAt(Location location) {
        if (location == null || location.getWorld() == null) return Optional.empty();
        String w = location.getWorld().getName();
        Map<Long, List<Claim>> worldIndex = index.get(w);
        if (worldIndex == null) return Optional.empty();
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        // The chunk list only narrows the search; a claim may cover part of the chunk, so contains
        // gives the exact answer.
        List<Claim> list = worldIndex.get(chunkKey(cx, cz));
        if (list == null || list.isEmpty()) return Optional.empty();
        // If more than one claim contains the point, the one added to this chunk list first is
        // returned.
        for (Claim c : list) if (c.contains(location)) return Optional.of(c);
        return Optional.empty();
    }

    @Override
    public List<Claim> getClaims(UUID ownerId) {
        List<Claim> list = claimsByOwner.get(ownerId);
        if (list == null) return Collections.emptyList();
        // A read-only view over the live list, so later changes to this owner's claims show
        // through it.
        return Collections.unmodifiableList(list);
    }

    @Override
    public Optional<Claim> createClaim(UUID ownerId, String world, int minX, int minZ, int maxX, int maxZ, Map<ClaimFlag, Boolean> flags, Set<UUID> trusted) {
        // Every rejection returns empty without a reason; diagnoseCreate reports which check
        // failed.
        if (!config.isEnabled() && !testEnabledOverride) return Optional.empty();
        if (world == null) return Optional.empty();
        // Enforce per-player maximum claims if configured (>0 means limited)
        int maxPer = Math.max(0, config.getMaxClaimsPerPlayer());
        if (maxPer > 0) {
            int cur = claimsByOwner.getOrDefault(ownerId, Collections.emptyList()).size();
            if (cur >= maxPer) return Optional.empty();
        }
        // Corners may arrive in any order. For example, minX 10 and maxX 0 become 0..10, which is
        // an inclusive width of 11.
        int aminX = Math.min(minX, maxX), amaxX = Math.max(minX, maxX);
        int aminZ = Math.min(minZ, maxZ), amaxZ = Math.max(minZ, maxZ);
        // Bounds are inclusive, hence the +1. The cast makes the product a long: x 0..10 by z 0..4
        // gives 11 × 5 = 55.
        long area = (long)(amaxX - aminX + 1) * (amaxZ - aminZ + 1);
        if (area < config.getMinBlocksPerClaim()) return Optional.empty();
        if (area > config.getMaxBlocksPerClaim()) return Optional.empty();
        if (overlapsExisting(world, aminX, aminZ, amaxX, amaxZ)) return Optional.empty();
        // Prevent creating personal claims that overlap any town claims
        if (overlapsTownClaims(world, aminX, aminZ, amaxX, amaxZ)) return Optional.empty();
        // Starts from the configured defaults, and caller flags overwrite only the keys they
        // contain.
        Map<ClaimFlag, Boolean> f = new EnumMap<>(config.getDefaultFlags());
        if (flags != null) f.putAll(flags);
        Claim c = new Claim(ownerId, world, aminX, aminZ, amaxX, amaxZ, f, trusted == null ? Set.of() : trusted);
        // Added to memory before saving, since save serializes only what is in memory.
        addToMemory(c);
        save();
        // Errors raised while firing the event are swallowed, so the claim is still returned once
        // it has been stored and saved.
        try { Bukkit.getPluginManager().callEvent(new ClaimEvents.ClaimCreateEvent(c)); } catch (Throwable ignored) {}
        return Optional.of(c);
    }

    public enum CreateFail { DISABLED, INVALID_WORLD, MAX_REACHED, TOO_SMALL, TOO_LARGE, OVERLAP_PERSONAL, OVERLAP_TOWN, GENERIC_FAIL }

    /**
     * Analyze why a createClaim call would fail (if it would) using the same rules as createClaim.
     */
    public CreateFail diagnoseCreate(UUID ownerId, String world, int minX, int minZ, int maxX, int maxZ) {
        // Runs the same checks in the same order as createClaim. It returns GENERIC_FAIL when none
        // of them would reject, so callers should only use it after createClaim has returned
        // empty.
        if (!config.isEnabled()) return CreateFail.DISABLED;
        if (world == null) return CreateFail.INVALID_WORLD;
        int maxPer = Math.max(0, config.getMaxClaimsPerPlayer());
        if (maxPer > 0) {
            int cur = claimsByOwner.getOrDefault(ownerId, Collections.emptyList()).size();
            if (cur >= maxPer) return CreateFail.MAX_REACHED;
        }
        int aminX = Math.min(minX, maxX), amaxX = Math.max(minX, maxX);
        int aminZ = Math.min(minZ, maxZ), amaxZ = Math.max(minZ, maxZ);
        long area = (long)(amaxX - aminX + 1) * (amaxZ - aminZ + 1);
        if (area < config.getMinBlocksPerClaim()) return CreateFail.TOO_SMALL;
        if (area > config.getMaxBlocksPerClaim()) return CreateFail.TOO_LARGE;
        if (overlapsExisting(world, aminX, aminZ, amaxX, amaxZ)) return CreateFail.OVERLAP_PERSONAL;
        if (overlapsTownClaims(world, aminX, aminZ, amaxX, amaxZ)) return CreateFail.OVERLAP_TOWN;
        return CreateFail.GENERIC_FAIL;
    }

    /**
     * Checking only the chunks the rectangle covers is enough, because every stored claim is
     * indexed in every chunk it touches, so any overlapping claim shares at least one of them.
     */
    private boolean overlapsExisting(String world, int minX, int minZ, int maxX, int maxZ) {
        Map<Long, List<Claim>> worldIndex = index.get(world);
        if (worldIndex == null) return false;
        int cminX = minX >> 4, cmaxX = maxX >> 4;
        int cminZ = minZ >> 4, cmaxZ = maxZ >> 4;
        for (int cx = cminX; cx <= cmaxX; cx++) {
            for (int cz = cminZ; cz <= cmaxZ; cz++) {
                List<Claim> list = worldIndex.get(chunkKey(cx, cz));
                if (list == null) continue;
                for (Claim c : list) {
                    // The same claim can be tested once per shared chunk; the first hit returns.
                    if (rectOverlap(minX, minZ, maxX, maxZ, c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ())) return true;
                }
            }
        }
        return false;
    }

    /**
     * Errors and a missing or disabled town system count as no overlap.
     */
    private boolean overlapsTownClaims(String world, int minX, int minZ, int maxX, int maxZ) {
        try {
            TownsManager tm = TownsManager.get();
            if (tm == null || !tm.isEnabled()) return false;
            // Iterate only over intersecting chunks within the rectangle to avoid scanning the whole world
            int cminX = minX >> 4, cmaxX = maxX >> 4;
            int cminZ = minZ >> 4, cmaxZ = maxZ >> 4;
            for (int cx = cminX; cx <= cmaxX; cx++) {
                for (int cz = cminZ; cz <= cmaxZ; cz++) {
                    // Works per chunk, so a town chunk that the rectangle merely touches blocks
                    // creation even when no block is shared.
                    if (tm.getTownAt(world, cx, cz) != null) return true; // any town claim in intersecting chunks counts
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean rectOverlap(int aMinX, int aMinZ, int aMaxX, int aMaxZ,
                                       int bMinX, int bMinZ, int bMaxX, int bMaxZ) {
        // Bounds are inclusive, so two rectangles sharing an edge overlap: a spanning x 0..10 and
        // b spanning x 10..20 both include x = 10.
        return aMinX <= bMaxX && aMaxX >= bMinX && aMinZ <= bMaxZ && aMaxZ >= bMinZ;
    }

    @Override
    public boolean deleteClaimAt(UUID actor, Location location, boolean adminOverride) {
        Optional<Claim> oc = getClaimAt(location);
        if (oc.isEmpty()) return false;
        Claim c = oc.get();
        // Without adminOverride, only the owner may act; the same rule guards every mutator below.
        if (!adminOverride && !c.getOwnerId().equals(actor)) return false;
        removeFromMemory(c);
        save();
        // The event carries the bounds rather than the Claim, since the claim is already gone from
        // memory.
        try { Bukkit.getPluginManager().callEvent(new ClaimEvents.ClaimDeleteEvent(c.getOwnerId(), c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ())); } catch (Throwable ignored) {}
        return true;
    }

    @Override
    public boolean setFlagAt(Location location, ClaimFlag flag, boolean value, UUID actor, boolean adminOverride) {
        Optional<Claim> oc = getClaimAt(location);
        if (oc.isEmpty()) return false;
        Claim c = oc.get();
        if (!adminOverride && !c.getOwnerId().equals(actor)) return false;
        // The stored flags are copied, and the claim is rebuilt with one flag changed.
        Map<ClaimFlag, Boolean> f = new EnumMap<>(c.getFlags());
        f.put(flag, value);
        // Rebuild claim with new flags
        Claim updated = new Claim(c.getOwnerId(), c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ(), f, c.getTrusted(), c.getEnterMessage(), c.getLeaveMessage());
        // Replace in memory
        removeFromMemory(c); addToMemory(updated); save();
        return true;
    }

    @Override
    public boolean addTrustedAt(Location location, UUID target, UUID actor, boolean adminOverride) {
        Optional<Claim> oc = getClaimAt(location);
        if (oc.isEmpty()) return false;
        Claim c = oc.get();
        if (!adminOverride && !c.getOwnerId().equals(actor)) return false;
        Set<UUID> t = new HashSet<>(c.getTrusted());
        // Adding a player who is already trusted reports success without rebuilding or saving.
        if (!t.add(target)) return true; // already trusted
        Claim updated = new Claim(c.getOwnerId(), c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ(), c.getFlags(), t, c.getEnterMessage(), c.getLeaveMessage());
        removeFromMemory(c); addToMemory(updated); save();
        return true;
    }

    @Override
    public boolean removeTrustedAt(Location location, UUID target, UUID actor, boolean adminOverride) {
        Optional<Claim> oc = getClaimAt(location);
        if (oc.isEmpty()) return false;
        Claim c = oc.get();
        if (!adminOverride && !c.getOwnerId().equals(actor)) return false;
        Set<UUID> t = new HashSet<>(c.getTrusted());
        // Removing a player who is not trusted also reports success and writes nothing.
        if (!t.remove(target)) return true; // nothing to remove
        Claim updated = new Claim(c.getOwnerId(), c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ(), c.getFlags(), t, c.getEnterMessage(), c.getLeaveMessage());
        removeFromMemory(c); addToMemory(updated); save();
        return true;
    }

    public boolean setEnterMessageAt(Location location, String message, UUID actor, boolean adminOverride) {
        Optional<Claim> oc = getClaimAt(location);
        if (oc.isEmpty()) return false;
        Claim c = oc.get();
        if (!adminOverride && !c.getOwnerId().equals(actor)) return false;
        // A null or blank message is kept in memory, but save omits it, so it reads back as null
        // after a reload.
        Claim updated = new Claim(c.getOwnerId(), c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ(), c.getFlags(), c.getTrusted(), message, c.getLeaveMessage());
        removeFromMemory(c); addToMemory(updated); save(); return true;
    }

    public boolean setLeaveMessageAt(Location location, String message, UUID actor, boolean adminOverride) {
        Optional<Claim> oc = getClaimAt(location);
        if (oc.isEmpty()) return false;
        Claim c = oc.get();
        if (!adminOverride && !c.getOwnerId().equals(actor)) return false;
        // Uses the same rebuild, remove-then-add and save sequence as setEnterMessageAt, with the
        // leave message replaced instead.
        Claim updated = new Claim(c.getOwnerId(), c.getWorld(), c.getMinX(), c.getMinZ(), c.getMaxX(), c.getMaxZ(), c.getFlags(), c.getTrusted(), c.getEnterMessage(), message);
        removeFromMemory(c); addToMemory(updated); save(); return true;
    }

    public int totalClaims() {
        int sum = 0;
        // Counts through claimsByOwner; the chunk index would count a multi-chunk claim more than
        // once.
        for (List<Claim> l : claimsByOwner.values()) sum += l.size();
        return sum;
    }

    /* ===== Selection & proposal helpers ===== */
    public Selection getSelection(UUID playerId) { return selections.computeIfAbsent(playerId, k -> new Selection()); }
    public void clearSelection(UUID playerId) { selections.remove(playerId); }

    /**
     * A new proposal replaces the player's previous one; nothing here checks it against the claim
     * rules.
     */
    public void propose(UUID playerId, Claim proposal) { pending.put(playerId, proposal); }
    public Claim getProposal(UUID playerId) { return pending.get(playerId); }
    public void clearProposal(UUID playerId) { pending.remove(playerId); }

    /**
     * Economy-aware claim creation. If enabled and cost > 0, charges the player using
     * the configured currency. If the creation fails, any charged amount is refunded.
     */
    public Optional<Claim> createWithEconomy(Player actor, String world, int minX, int minZ, int maxX, int maxZ) {
        UUID ownerId = actor.getUniqueId();
        // Compute area and cost
        int nx1 = Math.min(minX, maxX), nz1 = Math.min(minZ, maxZ);
        int nx2 = Math.max(minX, maxX), nz2 = Math.max(minZ, maxZ);
        long area = (long)(nx2 - nx1 + 1) * (nz2 - nz1 + 1);
        double cost = 0.0;
        if (config.isCostEnabled()) {
            // Negative settings are clamped to 0. For example, base 100 and 0.5 per block over an
            // area of 55 give 100 + 27.5 = 127.5.
            cost = Math.max(0.0, config.getBaseCost()) + Math.max(0.0, config.getCostPerBlock()) * area;
            if (cost > 0.0) {
                // Payment is taken before creation, so a failed creation has to be refunded below.
                boolean ok = charge(actor, cost);
                if (!ok) return Optional.empty();
            }
        }
        // Default flags and no trusted players; a disabled system, the player limit, size and
        // overlap rules can all still reject after payment.
        Optional<Claim> created = createClaim(ownerId, world, minX, minZ, maxX, maxZ, null, Set.of());
        if (created.isEmpty() && cost > 0.0) {
            // A failed refund is swallowed, and the empty result is still returned.
            try { RunestoneEconomyAPI.deposit(ownerId, config.getCurrencyId(), cost, "claims:refund"); } catch (Throwable ignored) {}
        }
        return created;
    }

    private boolean charge(Player p, double amount) {
        // A zero or negative amount is treated as already paid.
        if (amount <= 0.0) return true;
        // Prefer native economy core
        try {
            EconomyResponse resp = RunestoneEconomyAPI.withdraw(p.getUniqueId(), config.getCurrencyId(), amount, "claims:create");
            // An unsuccessful response or an exception falls through to the Vault path instead of
            // failing at once.
            if (resp != null && resp.isSuccess()) return true;
        } catch (Throwable ignored) {}
        // Fallback to Vault if present
        try {
            if (Bukkit.getPluginManager().getPlugin("Vault") == null) return false;
            RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp == null) return false;
            Economy eco = rsp.getProvider();
            if (eco == null) return false;
            // The balance is checked first, so the withdrawal is only tried when the full amount
            // is available.
            if (eco.getBalance(p) >= amount) {
                var r = eco.withdrawPlayer(p, amount);
                return r != null && r.transactionSuccess();
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String toKey(ClaimFlag flag) {
        // A switch over an enum with no default must cover every constant, so adding a ClaimFlag
        // will not compile until it has a key here.
        return switch (flag) {
            case BREAK -> "break";
            case PLACE -> "place";
            case CONTAINER -> "container";
            case REDSTONE -> "redstone";
            case EXPLOSIONS -> "explosions";
            case PVP -> "pvp";
            case MOB_GRIEF -> "mob_grief";
            case FIRE_SPREAD -> "fire_spread";
        };
    }

    private static ClaimFlag fromKey(String key) {
        // Lowercased first, so "PVP" and "pvp" both parse; a new flag needs a case here too, or
        // load drops it.
        return switch (key.toLowerCase()) {
            case "break" -> ClaimFlag.BREAK;
            case "place" -> ClaimFlag.PLACE;
            case "container" -> ClaimFlag.CONTAINER;
            case "redstone" -> ClaimFlag.REDSTONE;
            case "explosions" -> ClaimFlag.EXPLOSIONS;
            case "pvp" -> ClaimFlag.PVP;
            case "mob_grief" -> ClaimFlag.MOB_GRIEF;
            case "fire_spread" -> ClaimFlag.FIRE_SPREAD;
            default -> null;
        };
    }
}
