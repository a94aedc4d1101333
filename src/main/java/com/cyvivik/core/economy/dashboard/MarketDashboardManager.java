/*
 * Builds an immutable MarketMetrics snapshot of the economy and publishes it through an
 * AtomicReference. Callers read it with getMetrics. updateMetrics first takes cheap readings on
 * the calling thread: auction listings, shops, online players and treasury balances. On a single
 * daemon executor it then discovers every stored player id and loads each player through
 * PlayerDataStorage. It sums wallet balances under the primary currency and bank balances under
 * their own currency ids. A compare-and-set flag lets only one aggregation run at a time. init
 * must be called first: it creates the singleton, rebuilds the executor after shutdown, reads the
 * enabled setting and schedules the repeating Bukkit task.
 */
package com.cyvivik.core.economy.dashboard;

import com.cyvivik.core.auction.AuctionManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.BankManager;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.treasury.TreasuryManager;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataStorage;
import com.cyvivik.core.shop.ShopManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages the market dashboard system that provides analytics and economic insights.
 * This system aggregates data from various economic components without modifying them.
 */
public class MarketDashboardManager {

    /**
     * Assigned only by init, so getInstance returns null until init has run.
     */
    private static MarketDashboardManager instance;
    private final JavaPlugin plugin;
    /**
     * Stays null until the first asynchronous aggregation completes; each update replaces the
     * whole snapshot at once.
     */
    private final AtomicReference<MarketMetrics> currentMetrics;
    /**
     * Set when an aggregation starts and cleared in whenComplete, whether the future chain
     * succeeded or failed.
     */
    private final AtomicBoolean updateInProgress;
    /**
     * Not final because init replaces it when shutdown has already stopped the previous executor.
     */
    private ExecutorService metricsExecutor;
    private BukkitTask updateTask;
    private boolean initialized = false;
    private boolean enabled = false;

    private MarketDashboardManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.currentMetrics = new AtomicReference<>();
        this.updateInProgress = new AtomicBoolean(false);
        this.metricsExecutor = newMetricsExecutor();
    }

    private static ExecutorService newMetricsExecutor() {
        // A single thread keeps discovery runs from overlapping. Marking it as a daemon means an
        // unfinished aggregation does not keep the JVM alive.
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "MarketDashboardManager-Aggregation");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Initialize the MarketDashboardManager system.
     */
    public static void init(JavaPlugin plugin) {
        if (instance == null) {
            instance = new MarketDashboardManager(plugin);
        }
        // A shut-down executor rejects new tasks, so re-initialising after shutdown needs a fresh
        // one.
        if (instance.metricsExecutor.isShutdown()) {
            instance.metricsExecutor = newMetricsExecutor();
        }
        // The setting defaults to true when the key is absent from the config.
        instance.enabled = CoreConfig.getBoolean("market_dashboard.enabled", true);
        if (instance.enabled) {
            instance.startPeriodicUpdates();
        }
        // This call returns immediately when the dashboard is disabled. Otherwise the snapshot
        // appears only when the async load finishes, so getMetrics can still return null right
        // after init.
        instance.updateMetrics(); // Initial update
        instance.initialized = true;
        LogUtil.info("Market Dashboard Manager initialized (enabled: " + instance.enabled + ")");
    }

    /**
     * Get the singleton instance.
     */
    public static MarketDashboardManager getInstance() {
        return instance;
    }

    /**
     * Update market metrics by aggregating data from all economic systems.
     * Stored player data is loaded asynchronously; overlapping updates are skipped.
     */
    public void updateMetrics() {
        if (!enabled) {
            return;
        }

        // If an aggregation is still pending, this call is dropped rather than queued; for
        // example, a timer tick during a slow player load does nothing.
        if (!updateInProgress.compareAndSet(false, true)) {
            return;
        }

        // These counts are read synchronously, at call time, on the caller's thread; only the
        // stored-player totals are computed later.
        int activeAuctions = collectActiveAuctions();
        int activeShops = collectActiveShops();
        int totalPlayers = collectPlayerCount();
        Map<String, Double> treasuryHoldings = collectTreasuryHoldings();
        // Used only in the debug log below; it does not affect the snapshot.
        boolean bankSystemAvailable = isBankSystemAvailable();

        // The callback runs on whichever thread completes the load chain, which is not necessarily
        // the server thread.
        loadAllStoredPlayersAsync().thenAccept(playersById -> {
            Map<String, Double> circulation = collectPlayerCirculation(playersById);
            Map<String, Double> bankHoldings = collectBankHoldings(playersById);
            Map<String, Double> topItems = new HashMap<>(); // Top items are not collected
            Map<String, Integer> itemCounts = new HashMap<>(); // Item counts are not collected

            MarketMetrics newMetrics = new MarketMetrics(
                circulation,
                bankHoldings,
                treasuryHoldings,
                activeAuctions,
                activeShops,
                totalPlayers,
                topItems,
                itemCounts
            );

            currentMetrics.set(newMetrics);
            LogUtil.debug("Market metrics updated: players=" + playersById.size() +
                    ", bankSystemAvailable=" + bankSystemAvailable);
        }).exceptionally(throwable -> {
            // Logs and swallows the failure, so the previous snapshot remains published.
            LogUtil.error("Failed to update market metrics: " + throwable.getMessage());
            return null;
        }).whenComplete((ignored, throwable) -> updateInProgress.set(false));
    }

    /**
     * Get current market metrics snapshot.
     */
    public MarketMetrics getMetrics() {
        return currentMetrics.get();
    }

    /**
     * Start periodic metrics updates.
     */
    private void startPeriodicUpdates() {
        // Clamped to at least one minute; a configured 0 or -3 becomes 1.
        int updateMinutes = Math.max(1, CoreConfig.getInt("market_dashboard.update_minutes", 5));
        // Bukkit runs 20 ticks per second, so the default 5 minutes is 5 × 60 × 20 = 6000 ticks.
        // The long literals make the product a long. The first run waits a full period, because
        // init has already requested an update.
        long updateTicks = updateMinutes * 60L * 20L; // Convert minutes to ticks

        // runTaskTimer runs the task on the server thread, so the synchronous counts in
        // updateMetrics are taken there.
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                updateMetrics();
            }
        }.runTaskTimer(plugin, updateTicks, updateTicks);

        LogUtil.info("Market dashboard updates scheduled every " + updateMinutes + " minutes");
    }

    private CompletableFuture<Map<UUID, CorePlayer>> loadAllStoredPlayersAsync() {
        try {
            // If metricsExecutor has been shut down, supplyAsync throws RejectedExecutionException
            // synchronously. Converting it to a failed future keeps the exceptionally and
            // whenComplete stages in updateMetrics running, so the in-progress flag is still
            // cleared.
            return CompletableFuture.supplyAsync(this::discoverStoredPlayerIds, metricsExecutor)
                .thenCompose(this::loadPlayersAsync);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private CompletableFuture<Map<UUID, CorePlayer>> loadPlayersAsync(Set<UUID> playerIds) {
        if (playerIds.isEmpty()) {
            return CompletableFuture.completedFuture(new HashMap<>());
        }

        // Copies the set into a list so that each index pairs an id with its load future.
        List<UUID> idList = new ArrayList<>(playerIds);
        List<CompletableFuture<CorePlayer>> loadFutures = new ArrayList<>(idList.size());

        for (UUID playerId : idList) {
            CompletableFuture<CorePlayer> loadFuture = PlayerDataStorage.load(playerId)
                .exceptionally(throwable -> {
                    LogUtil.warn("Skipping player " + playerId + " during market aggregation: " + throwable.getMessage());
                    return null;
                });
            loadFutures.add(loadFuture);
        }

        CompletableFuture<Void> allLoaded = CompletableFuture.allOf(loadFutures.toArray(new CompletableFuture[0]));
        return allLoaded.thenApply(ignored -> {
            Map<UUID, CorePlayer> loadedPlayers = new HashMap<>();
            for (int index = 0; index < idList.size(); index++) {
                // getNow never waits here because allOf has completed every future; null results
                // are skipped.
                CorePlayer player = loadFutures.get(index).getNow(null);
                if (player != null) {
                    loadedPlayers.put(idList.get(index), player);
                }
            }
            return loadedPlayers;
        });
    }

    private Set<UUID> discoverStoredPlayerIds() {
        try {
            // Any discovery failure becomes an empty set, which produces an empty player map and a
            // snapshot whose player totals stay at their seeded zeros.
            return PlayerDataStorage.discoverStoredPlayerIds();
        } catch (Exception e) {
            LogUtil.warn("Failed to discover stored player IDs for market dashboard: " + e.getMessage());
            return Collections.emptySet();
        }
    }

    private Map<String, Double> collectPlayerCirculation(Map<UUID, CorePlayer> playersById) {
        // Seeds every registered currency with 0.0 so currencies that nobody holds still appear in
        // the snapshot.
        Map<String, Double> circulation = initializeCurrencyMap();
        String primaryCurrencyId = resolvePrimaryCurrencyId();

        for (CorePlayer corePlayer : playersById.values()) {
            if (corePlayer == null) {
                continue;
            }

            // Each player's wallet is a single amount, and all of it is attributed to the primary
            // currency id.
            addToCurrencyTotal(circulation, primaryCurrencyId, corePlayer.getBalance());
        }

        return circulation;
    }

    private Map<String, Double> collectBankHoldings(Map<UUID, CorePlayer> playersById) {
        Map<String, Double> holdings = initializeCurrencyMap();

        for (CorePlayer corePlayer : playersById.values()) {
            if (corePlayer == null) {
                continue;
            }

            Map<String, Double> bankBalances = corePlayer.getBankBalances();
            if (bankBalances == null || bankBalances.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, Double> entry : bankBalances.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                // Bank balances are summed under their own currency ids; an id that is not
                // registered is added as a new key.
                addToCurrencyTotal(holdings, entry.getKey(), entry.getValue());
            }
        }

        return holdings;
    }

    private Map<String, Double> collectTreasuryHoldings() {
        Map<String, Double> holdings = new HashMap<>();
        try {
            TreasuryManager treasuryManager = TreasuryManager.getInstance();
            if (treasuryManager != null && treasuryManager.isInitialized() && treasuryManager.getTreasury() != null) {
                // Copies the treasury balances unchanged; if the treasury is unavailable or an
                // exception is thrown, the map stays empty.
                treasuryManager.getTreasury().getAllBalances().forEach(holdings::put);
            }
        } catch (Exception e) {
            LogUtil.warn("Failed to collect treasury holdings data: " + e.getMessage());
        }
        return holdings;
    }

    private int collectActiveAuctions() {
        try {
            // A missing or uninitialised auction manager counts as zero listings.
            if (AuctionManager.getInstance() == null || !AuctionManager.getInstance().isInitialized()) {
                return 0;
            }
            return AuctionManager.getInstance().getActiveListingCount();
        } catch (Exception e) {
            LogUtil.warn("Failed to collect auction data: " + e.getMessage());
            return 0;
        }
    }

    private int collectActiveShops() {
        try {
            if (ShopManager.getInstance() == null || !ShopManager.getInstance().isInitialized()) {
                return 0;
            }
            return ShopManager.getInstance().getShopCount();
        } catch (Exception e) {
            LogUtil.warn("Failed to collect shop data: " + e.getMessage());
            return 0;
        }
    }

    private int collectPlayerCount() {
        try {
            // Counts only online players, not the stored players loaded for the currency totals.
            return plugin.getServer().getOnlinePlayers().size();
        } catch (Exception e) {
            LogUtil.warn("Failed to collect player count: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Check if dashboard is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enable or disable the dashboard.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Schedules only when no task exists, so enabling twice does not start two timers.
        // Disabling clears the handle so that a later enable schedules again.
        if (enabled && updateTask == null) {
            startPeriodicUpdates();
        } else if (!enabled && updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        LogUtil.info("Market dashboard " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * Shutdown the market dashboard manager.
     */
    public void shutdown() {
        if (initialized) {
            // The timer is cancelled only when init has completed.
            if (updateTask != null) {
                updateTask.cancel();
            }
            LogUtil.info("Market Dashboard Manager shut down");
        }
        // Always stops the executor, even when never initialized; a later updateMetrics before the next init would have
        // its discovery task rejected, and the in-progress flag still resets through whenComplete.
        metricsExecutor.shutdownNow();
        // Cleared even when init never ran, so isInitialized reports false until the next init.
        initialized = false;
    }

    /**
     * Check if the manager is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    private Map<String, Double> initializeCurrencyMap() {
        Map<String, Double> totals = new HashMap<>();
        // Only the registry keys are used; each starts with a total of 0.0.
        CurrencyRegistry.getAll().keySet().forEach(currencyId -> totals.put(currencyId, 0.0));
        return totals;
    }

    private void addToCurrencyTotal(Map<String, Double> totals, String currencyId, double amount) {
        // Skips null or blank ids and NaN or infinite amounts, since one NaN would turn the whole
        // sum into NaN, for example 10.0 + NaN.
        if (currencyId == null || currencyId.isBlank() || !Double.isFinite(amount)) {
            return;
        }
        // merge adds to an existing total or inserts a new one; for example, a seeded 0.0 plus
        // 25.5 plus 4.5 gives 30.0.
        totals.merge(currencyId, amount, Double::sum);
    }

    private String resolvePrimaryCurrencyId() {
        Currency primaryCurrency = CurrencyRegistry.getPrimary();
        // Blank ids are also rejected here, and the method falls back to "gold".
        if (primaryCurrency != null && primaryCurrency.getId() != null && !primaryCurrency.getId().isBlank()) {
            return primaryCurrency.getId();
        }
        return "gold";
    }

    private boolean isBankSystemAvailable() {
        try {
            // A non-null map from the core bank manager counts as available; any exception counts
            // as unavailable.
            return BankManager.getAll() != null;
        } catch (Exception ignored) {
            return false;
        }
    }
}
