package com.cyvivik.core.player;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.attributes.AttributeManager;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.tasks.TaskRegistry;
import com.cyvivik.core.xp.ProfessionXpCurve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Central cache + persistence facade for player data.
 *
 * <ul>
 *   <li>Fast access via {@link ConcurrentHashMap}-backed cache</li>
 *   <li>Async I/O via {@link PlayerDataStorage}</li>
 *   <li>Flush dirty players on demand, save on quit, and save on shutdown</li>
 * </ul>
 *
 * Threading:
 * - {@link #get(UUID)} is safe to call from any thread. First access schedules
 *   a lazy async load of persisted data into the cached instance. Sync callers
 *   should prefer {@link #whenLoaded(UUID, java.util.function.Consumer)}.
 * - {@link #load(UUID)} returns a future that completes once in-memory data is
 *   up to date (merges persisted values like coins/time totals).
 */
public final class PlayerDataManager {

    /**
     * Single shared cache; every helper returns the same CorePlayer instance per UUID, so callers
     * synchronize on that instance when mutating it.
     */
    private static final ConcurrentHashMap<UUID, CorePlayer> cache = new ConcurrentHashMap<>();
    /**
     * Holds a UUID once its load has finished and any persisted record was merged in; a load that
     * fails leaves it absent, so later calls retry the load.
     */
    private static final Set<UUID> loadedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Entries are removed before a save starts and re-added if the save fails, so a change made
     * during a save marks the player dirty again.
     */
    private static final Set<UUID> dirtyPlayers = ConcurrentHashMap.newKeySet();
    /**
     * At most one pending load per UUID; the entry removes itself on completion.
     */
    private static final ConcurrentHashMap<UUID, CompletableFuture<Void>> inFlightLoads = new ConcurrentHashMap<>();
    /**
     * One daemon thread, so it never keeps the JVM alive on its own.
     */
    private static final ScheduledExecutorService autosaveExecutor =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "PlayerDataManager-AutoSave");
                t.setDaemon(true);
                return t;
            });
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private PlayerDataManager() { /* static only */ }

    /**
     * Initializes the manager. Repeated calls are ignored until shutdown.
     */
    public static void init() {
        // compareAndSet makes init idempotent across threads; shutdown resets the flag so a later
        // init runs again.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        LogUtil.info("PlayerDataManager initialized.");
    }

    /**
     * Performs best-effort flush of cache to backing storage and shuts down the executor.
     */
    public static void shutdown() {
        LogUtil.info("Shutting down PlayerDataManager, saving all players...");
        // Players still online when the server stops get their session added, as on quit.
        for (Player online : Bukkit.getOnlinePlayers()) {
            CorePlayer cached = cache.get(online.getUniqueId());
            if (cached != null) loadFirst(online.getUniqueId()).thenRun(() -> addSession(online.getUniqueId(), cached)).join();
        }
        try {
            // Saving happens before the caches are cleared below; reversing the order would drop
            // every unsaved player.
            saveAll();
        } catch (Exception e) {
            LogUtil.error("Error during saveAll in shutdown: " + e.getMessage());
        }
        autosaveExecutor.shutdown();
        try {
            // Waits up to 10 seconds for queued tasks before forcing them to stop.
            if (!autosaveExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                autosaveExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            autosaveExecutor.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        cache.clear();
        loadedPlayers.clear();
        dirtyPlayers.clear();
        inFlightLoads.clear();
        initialized.set(false);
        LogUtil.info("PlayerDataManager shutdown complete.");
    }

    /**
     * Get or create a cached {@link CorePlayer} for the given UUID.
     * Triggers an async load of persisted data if not yet loaded.
     */
    public static CorePlayer get(UUID uuid) {
        CorePlayer existing = cache.get(uuid);
        if (existing != null) {
            // kick an async load if we haven't yet (non-blocking)
            triggerAsyncLoad(uuid, existing);
            return existing;
        }
        CorePlayer newlyCreated = new CorePlayer(uuid);
        // putIfAbsent resolves a race between two first callers: the loser discards its new
        // instance and uses the winner's, so both get one identity.
        CorePlayer cached = cache.putIfAbsent(uuid, newlyCreated);
        CorePlayer instance = (cached == null) ? newlyCreated : cached;
        // Runs on every call, but returns early once loaded and reuses any in-flight future, so
        // repeated calls do not stack loads.
        triggerAsyncLoad(uuid, instance);
        return instance;
    }

    /**
     * Handle a player join by ensuring the cache entry exists and loaded data is attempted.
     * Marks the player dirty to ensure a save happens (e.g., to record the last join).
     */
    public static void onJoin(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        CorePlayer corePlayer = get(uuid);
        // Update basic timestamps to reflect current session start
        synchronized (corePlayer) {
            corePlayer.setLastJoin(System.currentTimeMillis());
            // Store last-known player name
            corePlayer.getPreferences().put("name", player.getName());
        }
        // Marked dirty outside the lock; the set is concurrent.
        dirtyPlayers.add(uuid);
        LogUtil.debug("Processing join for " + player.getName() + " (" + uuid + ")");
    }

    /**
     * Handle a player quit by persisting their data and removing them from cache once offline.
     */
    public static void onQuit(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        CorePlayer cached = cache.get(uuid);
        if (cached == null) {
            return; // nothing to do
        }
        LogUtil.debug("Processing quit for " + player.getName() + " (" + uuid + ")");
        // Wait for any in-flight load so we don't persist a partial merge
        CompletableFuture<Void> loadFuture = inFlightLoads.get(uuid);
        // Playtime is added only after the load has merged, otherwise the merge would add the
        // persisted baseline on top of an already-summed value.
        Runnable addSessionAndMarkDirty = () -> addSession(uuid, cached);
        // With no load pending, the chain starts from an already completed future so the session
        // update still runs first.
        CompletableFuture<Void> chain = (loadFuture != null ? loadFuture : CompletableFuture.completedFuture(null))
                .thenRun(addSessionAndMarkDirty)
                .thenCompose(v -> saveNow(uuid));
        chain.whenComplete((v, t) -> {
            // Cleanup from cache only if player is offline
            Runnable cleanup = () -> {
                try {
                    // A player who rejoined before the save finished keeps the cached entry; only
                    // offline players are evicted.
                    if (Bukkit.getPlayer(uuid) == null) {
                        cache.remove(uuid);
                        loadedPlayers.remove(uuid);
                        dirtyPlayers.remove(uuid);
                    }
                } catch (Throwable ex) {
                    LogUtil.warn("Error during quit cleanup for " + uuid + ": " + ex.getMessage());
                }
                if (t != null) {
                    LogUtil.error("Failed to save " + uuid + " on quit", t);
                }
            };
            // Bukkit player lookups belong on the main thread, so cleanup is moved there when the
            // save completes elsewhere.
            if (Bukkit.isPrimaryThread()) {
                cleanup.run();
            } else {
                RunestoneCore plugin = RunestoneCore.getInstance();
                if (plugin != null) {
                    Bukkit.getScheduler().runTask(plugin, cleanup);
                } else {
                    // Without a plugin instance the cleanup cannot be scheduled; the entry stays
                    // cached and only the save error is logged.
                    if (t != null) {
                        LogUtil.error("Failed to save " + uuid + " on quit", t);
                    }
                }
            }
        });
    }

    /** Adds the session since the last join to the player's playtime and marks the player dirty. */
    private static void addSession(UUID uuid, CorePlayer cached) {
        // Update playtime as millis delta since last recorded join
        synchronized (cached) {
            long now = System.currentTimeMillis();
            // Clamped at zero so a lastJoin later than now (e.g. raised by the merge) never
            // subtracts playtime.
            long sessionMs = Math.max(0L, now - cached.getLastJoin());
            cached.setPlaytime(cached.getPlaytime() + sessionMs);
        }
        dirtyPlayers.add(uuid);
    }

    private static void autosave() {
        if (dirtyPlayers.isEmpty()) {
            return;
        }
        LogUtil.debug("Running autosave for " + dirtyPlayers.size() + " dirty players.");
        // Iterates a copy because saveNow removes entries from the set during the loop.
        for (UUID uuid : new ArrayList<>(dirtyPlayers)) {
            CorePlayer player = cache.get(uuid);
            if (player == null) {
                // A dirty UUID with no cached player has nothing to save, so it is dropped.
                dirtyPlayers.remove(uuid);
                continue;
            }
            saveNow(uuid);
        }
    }

        /**
         * Force-saves all currently dirty players immediately (async). Returns the number of players queued for save.
         */
        public static int flushDirtyNow() {
                if (dirtyPlayers.isEmpty()) return 0;
                int queued = 0;
                // Copy for the same reason as autosave: saveNow mutates dirtyPlayers.
                for (UUID uuid : new ArrayList<>(dirtyPlayers)) {
                        CorePlayer p = cache.get(uuid);
                        if (p == null) {
                                dirtyPlayers.remove(uuid);
                                continue;
                        }
                        saveNow(uuid);
                        // Counts saves started, not saves finished.
                        queued++;
                }
                return queued;
        }

    /**
     * Saves all cached players synchronously and waits for completion.
     */
    public static void saveAll() {
        if (cache.isEmpty()) {
            return;
        }
        LogUtil.info("Saving " + cache.size() + " players...");
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // Saves every cached player, dirty or not.
        for (UUID uuid : cache.keySet()) {
            futures.add(saveNow(uuid));
        }
        try {
            // Blocks the calling thread until every save finishes; a failed save is already turned
            // into null by saveNow, so the join normally does not throw.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } catch (Exception e) {
            LogUtil.error("Error during saveAll: " + e.getMessage());
        }
    }

    /**
     * Has the backing store merge been applied for the given player?
     */
    public static boolean isLoaded(UUID uuid) {
        return loadedPlayers.contains(uuid);
    }

    /**
     * Get the current balance for the given player (0 if none set).
     * This always returns the current in-memory value. If the backing store finished loading,
     * the balance includes any previously persisted value due to merge logic.
     */
    public static double getBalance(UUID uuid) {
        CorePlayer player = get(uuid);
        // If not yet loaded and we're on the main thread, avoid blocking; caller can use whenLoaded for sync semantics
        if (!isLoaded(uuid) && !Bukkit.isPrimaryThread()) {
            try {
                // Waits at most 2 seconds; a timeout or failure falls through to the current
                // value.
                CompletableFuture<Void> f = inFlightLoads.get(uuid);
                if (f != null) {
                    // brief wait to improve accuracy for immediate reads
                    f.get(2, TimeUnit.SECONDS);
                }
            } catch (Exception ignored) {
            }
        }
        return player.getBalance();
    }

    /**
     * Set the balance for a player (in-memory). Marks player dirty so it gets persisted.
     */
    public static void setBalance(UUID uuid, double balance) {
        CorePlayer player = get(uuid);
        // The load in flight merges first, so the balance set here is kept, not summed with the stored one.
        loadFirst(uuid).join();
        synchronized (player) {
            player.setBalance(balance);
        }
        dirtyPlayers.add(uuid);
    }

    /**
     * Adjust a player's balance by the given delta and return the new value.
     */
    public static double adjustBalance(UUID uuid, double delta) {
        CorePlayer player = get(uuid);
        double newBalance;
        synchronized (player) {
            // Read and write under one lock so concurrent adjustments are not lost. Example: 100
            // with deltas +5 and -3 on two threads always ends at 102.
            newBalance = player.getBalance() + delta;
            player.setBalance(newBalance);
        }
        dirtyPlayers.add(uuid);
        return newBalance;
    }

    /** Mark a player dirty so it will be persisted by a flush/quit. */
    public static void markDirty(UUID uuid) {
        if (uuid != null) dirtyPlayers.add(uuid);
    }

    /**
     * Starts saving the given player immediately and returns a future for completion.
     */
    public static CompletableFuture<Void> saveNow(UUID uuid) {
        CorePlayer player = cache.get(uuid);
        if (player == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Cleared before the async save so edits made during the save mark the player dirty again
        // rather than being lost.
        dirtyPlayers.remove(uuid);
        // The save waits for the load in flight, so it never writes a record the load has not merged;
        // after a failed load it fails too, so the stored record is not overwritten.
                return loadFirst(uuid).thenCompose(v -> isLoaded(uuid) ? PlayerDataStorage.save(player)
                        : CompletableFuture.<Void>failedFuture(new IllegalStateException("stored data not loaded"))).exceptionally(t -> {
            LogUtil.error("Failed to save data for " + uuid + ": " + t.getMessage());
            // Re-marked so a later flush or autosave retries the failed save.
            dirtyPlayers.add(uuid); // try again later
                        return null;
        });
    }

    /** The load in flight for the player, or a completed future when none is. */
    private static CompletableFuture<Void> loadFirst(UUID uuid) {
        return inFlightLoads.getOrDefault(uuid, CompletableFuture.completedFuture(null));
    }

    private static void triggerAsyncLoad(UUID uuid, CorePlayer cachedInstance) {
        // Non-blocking check; if nothing is loaded yet, computeIfAbsent below ensures a single
        // load future per UUID.
        if (isLoaded(uuid)) return;
        CompletableFuture<Void> future = inFlightLoads.computeIfAbsent(uuid, id -> PlayerDataStorage.load(id)
                .thenAccept(loaded -> {
                    // A null result means nothing persisted, so there is nothing to merge; either
                    // way the player counts as loaded, and a later get() does not load again.
                    if (loaded != null) {
                        merge(cachedInstance, loaded);
                        // After balances or attributes may have changed as a result of merging persisted data,
                        // refresh scaled attributes for any online player so their in-world stats reflect truth
                        refreshScaledAttributes(id);
                    }
                    loadedPlayers.add(id);
                })
                .exceptionally(t -> {
                    LogUtil.error("Error loading data for " + id + ": " + t.getMessage());
                    return null;
                })
        );
        // Clean up inFlightLoads entry when done to keep map lean
        if (future != null) {
            // Two-argument remove deletes only this future, not a newer one registered for the
            // same UUID.
            future.whenComplete((v, t) -> inFlightLoads.remove(uuid, future));
        }
    }

    /**
     * Runs the callback on the main thread once the player is loaded. If already loaded, schedules immediately.
     * Otherwise, kicks a load and runs the callback when it completes, falling back to polling until loaded.
     */
    public static void whenLoaded(UUID uuid, Consumer<CorePlayer> callback) {
        if (uuid == null || callback == null) return;
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) return; // cannot schedule safely without plugin reference
        // Ensure instance exists and kick load if needed
        CorePlayer cached = cache.computeIfAbsent(uuid, CorePlayer::new);
        if (isLoaded(uuid)) {
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(cached));
            return;
        }
        CompletableFuture<Void> f = inFlightLoads.get(uuid);
        if (f == null) {
            // kick load if not already
            triggerAsyncLoad(uuid, cached);
            // Reads the map again because the load may already have finished and removed its
            // entry, leaving null.
            f = inFlightLoads.get(uuid);
        }
        if (f != null) {
            // Runs on success or failure, so the callback fires even if the player never becomes
            // loaded; it receives the current cache entry, which may be null after eviction.
            f.whenComplete((v, t) -> {
                Bukkit.getScheduler().runTask(plugin, () -> callback.accept(cache.get(uuid)));
            });
        } else {
            // Fallback: short poll until loaded via our task registry
            TaskRegistry registry = TaskRegistry.getInstance();
            final int[] taskId = new int[1];
            // Polls every 5 ticks after a 1-tick delay and cancels itself once loaded; if the
            // player never loads, it keeps polling.
            taskId[0] = registry.runTaskTimer(() -> {
                if (isLoaded(uuid)) {
                    try {
                        callback.accept(cache.get(uuid));
                    } finally {
                        registry.cancel(taskId[0]);
                    }
                }
            }, 1L, 5L);
        }
    }

    /** Recompute and apply scaled attributes for the given player when online. */
    private static void refreshScaledAttributes(UUID uuid) {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) return;
        // Attribute changes touch the live entity, so they are scheduled on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(uuid);
            // Applied only while the player is online.
            if (p != null && p.isOnline()) {
                AttributeManager.applyScaledPlayerAttributes(p);
            }
        });
    }

    /**
     * Attempt to reconcile persisted state into the cached instance without losing in-memory increments.
     * Strategy:
     *  - For counters like playtime, balance and experience: sum persisted baseline and in-memory deltas
     *  - For timestamps like lastJoin/firstJoin: keep the most recent/oldest accordingly
     *  - Merge maps (attributes, preferences, toggles, unlockedTitles) by union, preferring cached values on conflict
     */
    private static void merge(CorePlayer cached, CorePlayer loaded) {
        if (cached == null || loaded == null) return;
        // Runs on the storage completion thread; locking the cached instance keeps it from
        // interleaving with join, quit and balance updates.
        synchronized (cached) {
            // firstJoin: earliest non-zero
            if (loaded.getFirstJoin() > 0) {
                // A zero or negative firstJoin counts as unset. Example: cached 0, loaded 1000
                // becomes 1000; cached 500, loaded 1000 stays 500.
                if (cached.getFirstJoin() <= 0 || loaded.getFirstJoin() < cached.getFirstJoin()) {
                    cached.setFirstJoin(loaded.getFirstJoin());
                }
            }
            // lastJoin: most recent
            cached.setLastJoin(Math.max(cached.getLastJoin(), loaded.getLastJoin()));
            // playtime: sum (cached keeps session deltas since binding, add persisted baseline)
            cached.setPlaytime(cached.getPlaytime() + loaded.getPlaytime());

            // active title: prefer cached, else loaded
            if (cached.getActiveTitle() == null || cached.getActiveTitle().isEmpty()) {
                cached.setActiveTitle(loaded.getActiveTitle());
            }

            // balance: sum persisted baseline with in-memory delta since binding
            cached.setBalance(cached.getBalance() + loaded.getBalance());

            // maps: union with cached preference
            if (loaded.getToggles() != null) {
                loaded.getToggles().forEach(cached.getToggles()::putIfAbsent);
            }
            if (loaded.getPreferences() != null) {
                loaded.getPreferences().forEach(cached.getPreferences()::putIfAbsent);
            }
            if (loaded.getUnlockedTitles() != null) {
                for (String t : loaded.getUnlockedTitles()) {
                    if (!cached.getUnlockedTitles().contains(t)) {
                        cached.getUnlockedTitles().add(t);
                    }
                }
            }

            // bank balances: merge additively so pre-existing cached contributions are preserved
            Map<String, Double> loadedBank = loaded.getBankBalances();
            if (loadedBank != null && !loadedBank.isEmpty()) {
                Map<String, Double> currentBank = cached.getBankBalances();
                for (Map.Entry<String, Double> entry : loadedBank.entrySet()) {
                    String currencyId = entry.getKey();
                    double loadedAmount = entry.getValue();
                    // Per currency sum; a currency missing on either side counts as 0.
                    double existingAmount = currentBank.getOrDefault(currencyId, 0.0D);
                    currentBank.put(currencyId, existingAmount + loadedAmount);
                }
                cached.setBankBalances(new HashMap<>(currentBank));
            }
            // quest tags: union; village: prefer cached, else loaded; buildings: union with cached preference
            cached.getQuestTags().addAll(loaded.getQuestTags());
            if (cached.getVillageName().isEmpty()) {
                cached.setVillageName(loaded.getVillageName());
            }
            loaded.getBuildingLevels().forEach(cached.getBuildingLevels()::putIfAbsent);
            // HUD: a stored "off" wins; the cached value otherwise stays (it holds a new player's configured default)
            if (!loaded.isHudResourcesEnabled()) {
                cached.setHudResourcesEnabled(false);
            }
            // attributes: union with cached preference
            Map<String, Double> loadedAttributes = loaded.getAttributes();
            if (loadedAttributes != null && !loadedAttributes.isEmpty()) {
                Map<String, Double> currentAttributes = cached.getAttributes();
                loadedAttributes.forEach(currentAttributes::putIfAbsent);
                cached.setAttributes(currentAttributes);
            }
            // experience: baseline + deltas, level recomputed from total
            cached.setExperience(cached.getExperience() + loaded.getExperience());
            // Level is recomputed from the summed total, capped at 99; the cast truncates
            // fractional experience.
            cached.setLevel(ProfessionXpCurve.levelFromTotalXp((long) cached.getExperience(), 99));
            // combatXp: baseline + deltas
            cached.setCombatXp(cached.getCombatXp() + loaded.getCombatXp());
            // mobKills: baseline + deltas
            cached.setMobKills(cached.getMobKills() + loaded.getMobKills());
            try {
                // Daily rewards: take persisted anchors
                cached.setDailyRewardsLastClaimDate(loaded.getDailyRewardsLastClaimDate());
                cached.setDailyRewardsCurrentCycleDay(loaded.getDailyRewardsCurrentCycleDay());
                cached.setDailyRewardsDayStreak(loaded.getDailyRewardsDayStreak());
                cached.setDailyRewardsStreakWeeks(loaded.getDailyRewardsStreakWeeks());
                cached.setDailyRewardsLastCycleCompletedDate(loaded.getDailyRewardsLastCycleCompletedDate());
            } catch (Throwable ignored) {}
            try {
                // Mailbox: merge by id if not present; prefer max nextId
                java.util.List<java.util.Map<String,Object>> loadedMails = loaded.getMailboxItems();
                if (loadedMails != null && !loadedMails.isEmpty()) {
                    java.util.Set<Long> existingIds = new java.util.HashSet<>();
                    for (java.util.Map<String,Object> m : cached.getMailboxItems()) {
                        if (m == null) continue;
                        Object v = m.get("id");
                        if (v instanceof Number n) existingIds.add(n.longValue());
                    }
                    for (java.util.Map<String,Object> m : loadedMails) {
                        if (m == null) continue;
                        Object v = m.get("id");
                        long id = (v instanceof Number n) ? n.longValue() : -1L;
                        // Mails without a positive numeric id are skipped, as are ids already in
                        // the cache; added mails are copied.
                        if (id > 0 && !existingIds.contains(id)) {
                            cached.getMailboxItems().add(new java.util.HashMap<>(m));
                        }
                    }
                }
                // Taking the maximum keeps new mail ids from reusing an id present on either side.
                long nextId = Math.max(cached.getMailboxNextId(), loaded.getMailboxNextId());
                cached.setMailboxNextId(nextId);
            } catch (Throwable ignored) {}
        }
    }

    // --- Compatibility helpers ---

    /** Returns a copy of all cached players. Note: does not load from storage; reflects current cache only. */
    public static Map<UUID, CorePlayer> getAllCachedPlayers() {
        // A shallow copy of the map: the CorePlayer instances are shared, not copied.
        return new HashMap<>(cache);
    }

    /** Alias for getAllCachedPlayers(). Scoped to cached players only. */
    public static Map<UUID, CorePlayer> getAllPlayers() {
        return getAllCachedPlayers();
    }

    /**
     * Bind/replace the given CorePlayer into the cache and schedule a save.
     * If an existing instance is present, merges persisted and in-memory values via merge().
     */
    public static CompletableFuture<Void> save(CorePlayer corePlayer) {
        if (corePlayer == null) return CompletableFuture.completedFuture(null);
        UUID uuid = corePlayer.getUuid();
        CorePlayer existing = cache.get(uuid);
        // A new or identical instance is bound directly and counts as loaded, so no async load
        // will merge storage into it later.
        if (existing == null || existing == corePlayer) {
            cache.put(uuid, corePlayer);
            loadedPlayers.add(uuid);
            dirtyPlayers.add(uuid);
            return saveNow(uuid);
        } else {
            // merge caller's state into the cached instance to preserve identity, then save
            merge(existing, corePlayer);
            dirtyPlayers.add(uuid);
            return saveNow(uuid);
        }
    }

    /**
     * Ensure the player's data is merged into the cached instance and return it.
     */
    public static CompletableFuture<CorePlayer> load(UUID uuid) {
        CorePlayer player = get(uuid); // ensures cache + triggers async merge from backing store
        // If already loaded, return immediately
        if (isLoaded(uuid)) {
            return CompletableFuture.completedFuture(player);
        }
        // Otherwise, wait for any in-flight load to complete
        CompletableFuture<Void> f = inFlightLoads.get(uuid);
        if (f != null) {
            return f.thenApply(v -> player);
        }
        // If no in-flight load found, kick one and return after it completes
        triggerAsyncLoad(uuid, player);
        // Looked up again because the load may already have finished and removed its entry.
        f = inFlightLoads.get(uuid);
        if (f != null) {
            return f.thenApply(v -> player);
        }
        // Reached when no load future can be found; the player may be unloaded at this point.
        return CompletableFuture.completedFuture(player);
    }
}
