/*
 * Keeps an in-memory registry of towns, indexed by id, by lowercased name and by member, and reads
 * and writes it as a YAML list of serialized towns. One shared instance is created by init,
 * reached through get and cleared by shutdown, which saves a last time and cancels the repeating
 * save task. Each mutating operation checks its preconditions in a fixed order, returns a short
 * status string ("ok" or a reason code), updates the town and the indexes, and then calls save so
 * the change is written at once. Chunk claims are kept per town as encoded longs and are checked
 * against the static placement rules: the square around the heart chunk, edge adjacency, minimum
 * spacing from other towns and overlap with personal claims.
 */
package com.cyvivik.core.towns;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.api.RunestoneEconomyAPI;
import com.cyvivik.core.claims.ClaimsManager;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.tasks.TaskRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * TownsManager
 *
 * Primary authority for Towns persistence and basic operations.
 * Notes:
 * - Data path (relative to the plugin data folder): data/towns/towns.yml
 * - Writes go to a tmp file which then replaces the data file
 * - Economy integration is best-effort via RunestoneEconomyAPI
 */
public final class TownsManager {

    /**
     * Set only by init, or by testMarkChunkClaimed when no instance exists yet; shutdown resets it
     * to null.
     */
    private static TownsManager INSTANCE;

    /**
     * Returns null before init has finished and after shutdown, so callers must handle a missing
     * manager.
     */
    public static TownsManager get() { return INSTANCE; }

    // ===== Fields =====
    private final RunestoneCore plugin;
    private final YamlFile store;
    /**
     * Null only until init assigns it; getConfig and isEnabled both guard against that state.
     */
    private TownsConfig config; // settings read at init
    /**
     * Stays -1 when no timer was scheduled (towns disabled, or the test instance), so shutdown
     * only cancels a real handle.
     */
    private int autosaveTask = -1; // TaskRegistry handle
    /**
     * While true, save refuses to write, so a file that failed part-way through loading is not
     * overwritten with the partial set held in memory.
     */
    private boolean loadFailed = false; // set when towns.yml did not load cleanly

    // Indexes
    private final Map<UUID, Town> townsById = new ConcurrentHashMap<>();
    /**
     * Keys are always name.toLowerCase(Locale.ROOT), so "Oakvale" and "OAKVALE" count as the same
     * name for lookups and for the name_taken check.
     */
    private final Map<String, Town> townsByName = new ConcurrentHashMap<>(); // lowercased name
    /**
     * Each member maps to exactly one town id; load, createTown, acceptInvite, leaveTown, kick and
     * disband keep it in step with each Town.members.
     */
    private final Map<UUID, UUID> townByMember = new ConcurrentHashMap<>(); // member->town

    // ===== Lifecycle =====
    private TownsManager(RunestoneCore plugin) {
        this.plugin = plugin;
        if (plugin != null) {
            this.store = new YamlFile(plugin, "data/towns/towns.yml");
        } else {
            // Test-construction path: avoid touching Bukkit/plugin during early unit tests.
            File tmpDir = new File(System.getProperty("java.io.tmpdir"), "runestonecore-test");
            tmpDir.mkdirs();
            this.store = new YamlFile(tmpDir, "towns-test.yml");
        }
    }

    /**
     * Synchronized with an early return, so repeated calls do nothing until shutdown clears the
     * instance again.
     */
    public static synchronized void init(RunestoneCore plugin) {
        if (INSTANCE != null) return;
        TownsManager mgr = new TownsManager(plugin);
        mgr.config = TownsConfig.load();
        if (!mgr.config.enabled) {
            LogUtil.info("[Towns] Disabled in config -> not initialized");
            // In this branch nothing is loaded and no timer is scheduled, so the indexes stay
            // empty and isEnabled reports false.
            INSTANCE = mgr; // allow API calls while disabled
            return;
        }
        mgr.load();
        // The handle is kept so shutdown can cancel this repeating save; INSTANCE is only
        // published after load, so get returns null while loading runs.
        mgr.autosaveTask = TaskRegistry.getInstance().runTaskTimer(mgr::save, 6000L, 6000L);
        LogUtil.info("[Towns] Initialized: " + mgr.townsById.size() + " towns loaded");
        INSTANCE = mgr;
    }

    public static void shutdown() {
        TownsManager mgr = INSTANCE;
        if (mgr == null) return;
        // Save errors are swallowed so that cancelling the timer and clearing the instance still
        // happen.
        if (mgr.isEnabled()) { try { mgr.save(); } catch (Throwable ignored) {} }
        if (mgr.autosaveTask >= 0) TaskRegistry.getInstance().cancel(mgr.autosaveTask);
        INSTANCE = null;
        LogUtil.info("[Towns] Shutdown");
    }

    /**
     * Before init this loads a fresh config on every call and does not store it.
     */
    public TownsConfig getConfig() { return config != null ? config : TownsConfig.load(); }
    public boolean isEnabled() { return config != null && config.enabled; }

    // ===== Query API =====
    public Collection<Town> getAllTowns() { return Collections.unmodifiableCollection(townsById.values()); }
    public Town getTownByName(String name) { return name == null ? null : townsByName.get(name.toLowerCase(Locale.ROOT)); }
    public Town getTownById(UUID id) { return id == null ? null : townsById.get(id); }
    /**
     * Unlike the two lookups above, a null playerId goes straight to ConcurrentHashMap.get, which
     * throws NullPointerException.
     */
    public UUID getTownIdOf(UUID playerId) { return townByMember.get(playerId); }

    /**
     * Linear scan over every town: returns the first town, in map iteration order, whose world
     * matches and whose claim set holds the encoded chunk; otherwise null.
     */
    public Town getTownAt(String world, int cx, int cz) {
        long key = Town.encodeChunk(cx, cz);
        for (Town t : townsById.values()) {
            if (!Objects.equals(t.world, world)) continue;
            if (t.claimedChunks.contains(key)) return t;
        }
        return null;
    }

    /**
     * Test-only helper used by unit tests to mark a chunk as claimed by a temporary town.
     * Safe-by-default: if TownsManager isn't initialized it will create a minimal instance.
     */
    public static void testMarkChunkClaimed(String world, int cx, int cz) {
        // Builds a manager with a null plugin, so the store points into the temp directory, and
        // forces enabled on without loading data or scheduling autosave.
        if (INSTANCE == null) {
            TownsManager mgr = new TownsManager(null);
            mgr.config = TownsConfig.load();
            mgr.config.enabled = true;
            INSTANCE = mgr;
        }
        TownsManager mgr = INSTANCE;
        // Each call adds a new town with a random id but the same name, so townsByName keeps only
        // the latest one while townsById keeps all of them and getTownAt still finds every marked
        // chunk.
        Town t = new Town(UUID.randomUUID(), "TestTown", world, cx, cz, 1);
        t.claimedChunks.add(Town.encodeChunk(cx, cz));
        mgr.townsById.put(t.id, t);
        mgr.townsByName.put(t.name.toLowerCase(Locale.ROOT), t);
    }

    // ===== I/O =====
    public void load() {
        try {
            store.load();
            FileConfiguration cfg = store.getConfig();
            // The version is read but its value is not used.
            cfg.getInt("version", 1);
            List<Map<?,?>> raw = cfg.getMapList("towns");
            // The indexes are cleared only after the file and the towns list were read; an
            // exception inside the loop below leaves them partly filled, and the catch then sets
            // loadFailed.
            townsById.clear();
            townsByName.clear();
            townByMember.clear();
            if (raw != null) {
                for (Map<?, ?> entry : raw) {
                    // Defensive copy as Map<String,Object>
                    Map<String,Object> m = new LinkedHashMap<>();
                    // Keys go through String.valueOf, so non-string YAML keys reach
                    // Town.deserialize as strings.
                    for (Map.Entry<?,?> e : entry.entrySet()) m.put(String.valueOf(e.getKey()), e.getValue());
                    Town t = Town.deserialize(m);
                    townsById.put(t.id, t);
                    townsByName.put(t.name.toLowerCase(Locale.ROOT), t);
                    // A member listed in two towns ends up indexed to whichever town is read
                    // later.
                    for (UUID uid : t.members.keySet()) townByMember.put(uid, t.id);
                }
            }
            loadFailed = false;
        } catch (Throwable t) {
            loadFailed = true;
            LogUtil.error("[Towns] Failed to load towns.yml: " + t.getMessage());
        }
    }

    /**
     * Synchronized on the manager like the mutators, so the autosave timer cannot serialize towns
     * while an operation is changing them.
     */
    public synchronized void save() {
        if (loadFailed) {
            LogUtil.warn("[Towns] Skipping save: towns.yml did not load cleanly");
            return;
        }
        try {
            // The store's own config is filled with the same data so that the last fallback,
            // store.save, writes the current towns.
            FileConfiguration cfg = store.getConfig();
            cfg.set("version", 1);
            List<Map<String,Object>> list = new ArrayList<>();
            for (Town t : townsById.values()) list.add(t.serialize());
            cfg.set("towns", list);

            // Write to tmp then replace; falls back to a plain move, then to the store's own save
            File file = store.getFile();
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            // A separate YamlConfiguration makes the tmp file contain only the version and the
            // towns list.
            YamlConfiguration y = new YamlConfiguration();
            y.set("version", 1);
            y.set("towns", list);
            y.save(tmp);
            Path tmpPath = tmp.toPath();
            Path filePath = file.toPath();
            try {
                // The atomic replace is tried first; if the file system rejects it, a plain
                // replace follows, and if that also fails the store writes the file itself.
                Files.move(tmpPath, filePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicEx) {
                try {
                    Files.move(tmpPath, filePath, StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    store.save();
                }
            } finally {
                // Runs after every path: once a move has succeeded the tmp file is already gone,
                // but after the store.save fallback this removes the leftover tmp file.
                try { Files.deleteIfExists(tmpPath); } catch (Exception ignored) {}
            }
        } catch (Throwable t) {
            // Errors are only logged, so callers that just saved still return "ok".
            LogUtil.error("[Towns] Failed to save towns.yml: " + t.getMessage());
        }
    }

    // ===== Rules/validation =====
    public static boolean isValidTownName(String name) {
        if (name == null) return false;
        // Only the trimmed text is checked, and it must be 3 to 16 characters long; for example "
        // ab_1 " passes as "ab_1", which has length 4.
        String s = name.trim();
        if (s.length() < 3 || s.length() > 16) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII, and
            // underscore is the only other allowed character.
            if (!Character.isLetterOrDigit(c) && c != '_') return false;
        }
        return true;
    }

    public static int maxChunksForTier(int radius) {
        // The allowed area is a square with side 2r+1; radius 2 gives 5*5 = 25 chunks, and radius
        // 0 gives 1.
        int size = radius * 2 + 1;
        return size * size;
    }

    public static boolean withinRadius(int heartX, int heartZ, int cx, int cz, int radius) {
        // A square test on both axes: with the heart at (0,0) and radius 2, chunk (2,-2) is inside
        // and (3,0) is outside.
        return Math.abs(cx - heartX) <= radius && Math.abs(cz - heartZ) <= radius;
    }

    public static boolean isAdjacent(Set<Long> claimed, int cx, int cz) {
        long k = Town.encodeChunk(cx, cz);
        // An already claimed chunk counts as adjacent, and only the four edge neighbours are
        // tried: with {(0,0)} claimed, (1,0) passes and the diagonal (1,1) does not.
        if (claimed.contains(k)) return true;
        return claimed.contains(Town.encodeChunk(cx + 1, cz)) ||
                claimed.contains(Town.encodeChunk(cx - 1, cz)) ||
                claimed.contains(Town.encodeChunk(cx, cz + 1)) ||
                claimed.contains(Town.encodeChunk(cx, cz - 1));
    }

    public boolean isAdjacentToOwnClaims(Town t, int cx, int cz) {
        return isAdjacent(t.claimedChunks, cx, cz);
    }

    /**
     * A chunk is too close when both axis differences are strictly below minDistance; with
     * minDistance 3 and a claim at (10,10), (12,8) is too close and (13,10) is not, and
     * minDistance 0 or less never matches. exceptTownId lets a town ignore its own claims.
     */
    public boolean isTooCloseToOtherTowns(String world, int cx, int cz, int minDistance, UUID exceptTownId) {
        for (Town t : townsById.values()) {
            if (exceptTownId != null && t.id.equals(exceptTownId)) continue;
            if (!Objects.equals(t.world, world)) continue;
            for (long k : t.claimedChunks) {
                int tx = Town.decodeChunkX(k);
                int tz = Town.decodeChunkZ(k);
                if (Math.abs(tx - cx) < minDistance && Math.abs(tz - cz) < minDistance) return true;
            }
        }
        return false;
    }

    // ===== Create/manage =====
    public synchronized String createTown(Player creator, String name) {
        if (!isEnabled()) return "disabled";
        if (creator == null || name == null) return "error";
        if (!isValidTownName(name)) return "invalid_name";
        // A player can belong to only one town, so a member of any town cannot found another.
        if (getTownIdOf(creator.getUniqueId()) != null) return "already_in_town";
        if (townsByName.containsKey(name.toLowerCase(Locale.ROOT))) return "name_taken";

        Chunk ch = creator.getLocation().getChunk();
        String w = ch.getWorld().getName();
        int cx = ch.getX();
        int cz = ch.getZ();

        // The creator's current chunk becomes the heart of the new town and must be free of every
        // existing claim.
        if (getTownAt(w, cx, cz) != null) return "claimed_by_other_town";
        if (isTooCloseToOtherTowns(w, cx, cz, config.minDistanceToOtherTowns, null)) return "too_close_other_town";

        // Block if overlapping personal claims (optional)
        if (config.preventOverlapWithPersonalClaims) {
            try {
                // Any exception from the claims lookup is ignored, so the creation goes ahead when
                // personal claims cannot be checked.
                if (ClaimsManager.getInstance().isChunkOverlappingAnyClaim(w, cx, cz)) return "overlaps_personal";
            } catch (Throwable ignored) {}
        }

        // Charge the creation cost (best-effort: an economy failure does not block creation)
        long cost = config.creationCostTier1;
        try {
            // The fee is withdrawn before the town is built; a refused withdrawal stops creation,
            // but a thrown exception only logs a warning and the town is created without payment.
            EconomyResponse resp = RunestoneEconomyAPI.withdraw(creator.getUniqueId(), config.currencyId, cost, "towns:create");
            if (!resp.isSuccess()) return "insufficient_funds";
        } catch (Throwable t) {
            LogUtil.warn("[Towns] Economy withdraw failed: " + t.getMessage());
            // continue but warn
        }

        UUID id = UUID.randomUUID();
        Town t = new Town(id, name, w, cx, cz, 1);
        // The creator becomes the town's only member, with the leader rank, and the town starts at
        // tier 1.
        t.members.put(creator.getUniqueId(), TownRank.LEADER);
        t.currencyId = config.currencyId;
        townsById.put(id, t);
        townsByName.put(name.toLowerCase(Locale.ROOT), t);
        townByMember.put(creator.getUniqueId(), id);
        save();
        return "ok";
    }

    public synchronized String disband(CommandSender sender, Town t) {
        if (t == null) return "invalid";
        // No rank check is made here, so callers decide who may disband; all three indexes are
        // cleared for the town and its members.
        townsById.remove(t.id);
        townsByName.remove(t.name.toLowerCase(Locale.ROOT));
        for (UUID uid : t.members.keySet()) townByMember.remove(uid);
        save();
        return "ok";
    }

    public synchronized String invite(Player inviter, Town t, UUID target) {
        if (t == null || target == null) return "invalid";
        // Officers and the leader may invite; the check runs against the passed town, not the
        // inviter's own.
        if (!hasRank(inviter.getUniqueId(), t, TownRank.OFFICER)) return "no_permission";
        // The expiry is an absolute time in milliseconds; inviting the same player again
        // overwrites it and so restarts the timer.
        long exp = System.currentTimeMillis() + config.inviteExpireMs;
        t.invites.put(target, exp);
        save();
        return "ok";
    }

    public synchronized String acceptInvite(Player p) {
        UUID pid = p.getUniqueId();
        // Find the first town holding an invite for this player
        for (Town t : townsById.values()) {
            Long ex = t.invites.get(pid);
            if (ex != null) {
                if (ex < System.currentTimeMillis()) { t.invites.remove(pid); save(); return "expired"; }
                if (getTownIdOf(pid) != null) return "already_in_town";
                int cap = config.getMaxMembersForTier(t.tier);
                // A cap of zero or less means the tier has no member limit.
                if (cap > 0 && t.members.size() >= cap) return "town_full";
                t.invites.remove(pid);
                t.members.put(pid, TownRank.MEMBER);
                townByMember.put(pid, t.id);
                save();
                return "ok";
            }
        }
        return "no_invite";
    }

    public synchronized String leaveTown(Player p) {
        UUID pid = p.getUniqueId();
        UUID tid = getTownIdOf(pid);
        if (tid == null) return "not_in_town";
        Town t = townsById.get(tid);
        if (t == null) return "not_in_town";
        TownRank r = t.members.get(pid);
        // A leader may leave only as the last member, which then removes the town through disband,
        // and disband does the saving.
        if (r == TownRank.LEADER && t.members.size() > 1) return "leader_must_transfer";
        t.members.remove(pid);
        townByMember.remove(pid);
        // The last member leaving ends the town, as a disband would
        if (t.members.isEmpty()) return disband(p, t);
        save();
        return "ok";
    }

    // ===== Ranks =====
    public synchronized String promote(UUID actor, Town t, UUID target) {
        if (t == null) return "invalid";
        // Only the leader may promote: a member becomes an officer, and an officer takes over as
        // leader.
        if (!hasRank(actor, t, TownRank.LEADER)) return "no_permission";
        TownRank r = t.members.get(target);
        if (r == null) return "not_member";
        if (r == TownRank.LEADER) return "already_leader";
        if (r == TownRank.MEMBER) t.members.put(target, TownRank.OFFICER);
        else if (r == TownRank.OFFICER) {
            // Transfer leader: set current leader to officer and target to leader
            for (Map.Entry<UUID, TownRank> e : t.members.entrySet()) {
                // The old leader drops to officer before the target is raised, so the town keeps a
                // single leader.
                if (e.getValue() == TownRank.LEADER) { e.setValue(TownRank.OFFICER); break; }
            }
            t.members.put(target, TownRank.LEADER);
        }
        save();
        return "ok";
    }

    public synchronized String demote(UUID actor, Town t, UUID target) {
        if (t == null) return "invalid";
        if (!hasRank(actor, t, TownRank.LEADER)) return "no_permission";
        TownRank r = t.members.get(target);
        if (r == null) return "not_member";
        if (r == TownRank.LEADER) return "cannot_demote_leader";
        // Demoting a plain member changes nothing but still saves and returns "ok".
        if (r == TownRank.OFFICER) t.members.put(target, TownRank.MEMBER);
        save();
        return "ok";
    }

    public synchronized String kick(UUID actor, Town t, UUID target) {
        if (t == null) return "invalid";
        // Officers and the leader may kick anyone except the leader, which includes other
        // officers.
        if (!hasRank(actor, t, TownRank.OFFICER)) return "no_permission";
        if (!t.members.containsKey(target)) return "not_member";
        if (t.members.get(target) == TownRank.LEADER) return "cannot_kick_leader";
        t.members.remove(target);
        townByMember.remove(target);
        save();
        return "ok";
    }

    // ===== Claims =====
    public synchronized String claimChunk(Player actor) {
        if (!isEnabled()) return "disabled";
        Town t = getTownOf(actor.getUniqueId());
        if (t == null) return "not_in_town";
        int radius = config.getRadiusForTier(t.tier);
        Chunk ch = actor.getLocation().getChunk();
        if (!Objects.equals(ch.getWorld().getName(), t.world)) return "wrong_world";
        int cx = ch.getX();
        int cz = ch.getZ();
        long key = Town.encodeChunk(cx, cz);
        if (t.claimedChunks.contains(key)) return "already_claimed";

        Town occupied = getTownAt(t.world, cx, cz);
        if (occupied != null && !occupied.id.equals(t.id)) return "claimed_by_other_town";

        // The radius comes from the town's tier in config, and is measured around the heart chunk
        // rather than from the nearest claim.
        if (!withinRadius(t.heartChunkX, t.heartChunkZ, cx, cz, radius)) return "outside_radius";
        if (config.requireAdjacent && !isAdjacentToOwnClaims(t, cx, cz)) return "not_adjacent";

        if (config.preventOverlapWithPersonalClaims) {
            try {
                if (ClaimsManager.getInstance().isChunkOverlappingAnyClaim(t.world, cx, cz)) return "overlaps_personal";
            } catch (Throwable ignored) {}
        }
        // The town's own id is excluded here, so its existing claims do not block new chunks next
        // to them.
        if (isTooCloseToOtherTowns(t.world, cx, cz, config.minDistanceToOtherTowns, t.id)) return "too_close_other_town";

        t.claimedChunks.add(key);
        save();
        return "ok";
    }

    public synchronized String unclaimChunk(Player actor) {
        Town t = getTownOf(actor.getUniqueId());
        if (t == null) return "not_in_town";
        if (!hasRank(actor.getUniqueId(), t, TownRank.OFFICER)) return "no_permission";
        Chunk ch = actor.getLocation().getChunk();
        if (!Objects.equals(ch.getWorld().getName(), t.world)) return "wrong_world";
        int cx = ch.getX();
        int cz = ch.getZ();
        // Don't allow removing the heart chunk
        if (cx == t.heartChunkX && cz == t.heartChunkZ) return "cannot_unclaim_heart";
        boolean removed = t.claimedChunks.remove(Town.encodeChunk(cx, cz));
        if (!removed) return "not_claimed";
        save();
        return "ok";
    }

    // ===== Upgrades/Treasury =====
    public synchronized String upgradeTown(UUID actorId, Town t) {
        if (t == null) return "invalid";
        if (!hasRank(actorId, t, TownRank.OFFICER)) return "no_permission";
        // Tier 3 is the highest; upgrading to the next tier is paid from the town treasury, not
        // from the actor's balance.
        if (t.tier >= 3) return "max_tier";
        int next = t.tier + 1;
        long cost = getConfig().getUpgradeCostForTier(next);
        if (t.treasuryBalance < cost) return "insufficient_treasury";
        t.treasuryBalance -= cost;
        t.tier = next;
        // Writes entries such as "upgrade_tier_2: -500" into the treasury log.
        addLog(t, "upgrade_tier_" + next + ": -" + cost);
        save();
        return "ok";
    }

    public synchronized String treasuryDeposit(Player p, Town t, double amount) {
        if (t == null || amount <= 0) return "invalid";
        // Any player may deposit, as no membership is checked; amounts are rounded half up with a
        // minimum of 1, so 0.4 becomes 1, 2.5 becomes 3 and 2.49 becomes 2.
        long gold = Math.max(1, Math.round(amount));
        try {
            EconomyResponse resp = RunestoneEconomyAPI.withdraw(p.getUniqueId(), config.currencyId, gold, "towns:deposit");
            if (!resp.isSuccess()) return "economy_error";
        } catch (Throwable ex) {
            LogUtil.warn("[Towns] Economy withdraw failed: " + ex.getMessage());
            return "economy_error";
        }
        // The treasury is credited only after the withdrawal succeeds; unlike createTown, an
        // economy exception here stops the deposit.
        t.treasuryBalance += gold;
        addLog(t, "deposit:" + gold + ":" + p.getName());
        save();
        return "ok";
    }

    public synchronized String treasuryWithdraw(Player p, Town t, double amount) {
        if (t == null || amount <= 0) return "invalid";
        if (!hasRank(p.getUniqueId(), t, TownRank.OFFICER)) return "no_permission";
        long gold = Math.max(1, Math.round(amount));
        // The balance is checked before the player is paid, so this path never takes the treasury
        // below zero.
        if (t.treasuryBalance < gold) return "insufficient_treasury";
        try {
            EconomyResponse resp = RunestoneEconomyAPI.deposit(p.getUniqueId(), config.currencyId, gold, "towns:withdraw");
            if (!resp.isSuccess()) return "economy_error";
        } catch (Throwable ex) {
            LogUtil.warn("[Towns] Economy deposit to player failed: " + ex.getMessage());
            return "economy_error";
        }
        // The treasury is debited only after the economy credited the player.
        t.treasuryBalance -= gold;
        addLog(t, "withdraw:" + gold + ":" + p.getName());
        save();
        return "ok";
    }

    private void addLog(Town t, String line) {
        // Entries are stored newest first as "millis:text", and the oldest ones are dropped beyond
        // logMaxEntries; a limit of 0 leaves the log empty.
        t.treasuryLog.addFirst(System.currentTimeMillis() + ":" + line);
        while (t.treasuryLog.size() > config.logMaxEntries) t.treasuryLog.removeLast();
    }

    // ===== Utility =====
    public Town getTownOf(UUID playerId) {
        // Returns null when the player has no town or when the index points to a town that is no
        // longer stored.
        UUID tid = getTownIdOf(playerId);
        return tid != null ? getTownById(tid) : null;
    }

    public boolean hasRank(UUID playerId, Town t, TownRank min) {
        if (t == null) return false;
        TownRank r = t.members.get(playerId);
        if (r == null) return false;
        // For example, hasRank(id, t, OFFICER) passes for any rank declared at or before OFFICER
        // in TownRank and fails for one declared after it.
        return r.ordinal() <= min.ordinal(); // a lower ordinal is a higher rank
    }
}
