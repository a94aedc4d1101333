/*
 * Stores each player's currency balances in data/currency/<uuid>.yml, doing the file reads and
 * writes on CompletableFuture threads. load starts one shared read per UUID, or joins the one
 * already running, then applies the result in a task scheduled through TaskRegistry. applyLoaded
 * adds the UUID to appliedLoads, and save writes nothing for an online player who has not been
 * added yet. Saves are chained per UUID in inFlightSaves so writes land in call order, and
 * readSaved waits for a pending write before reading. The primary currency is mirrored to
 * PlayerDataManager's balance and to a top-level "balance" key, which is read back when "balances"
 * is empty.
 */
package com.cyvivik.core.data;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.ConfigManager;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.PlayerEconomyData;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.player.PlayerDataManager;
import com.cyvivik.core.tasks.TaskRegistry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Persists currency balances per player into data/currency/<uuid>.yml.
 */
public final class CurrencyDataStore {

    /**
     * Holds the running read per UUID, so concurrent loads share one disk read; an entry is
     * removed when its read completes.
     */
    private static final Map<UUID, CompletableFuture<Map<String, Double>>> inFlightLoads = new ConcurrentHashMap<>();
    /**
     * Holds the last write in each player's save chain; an entry is removed only while it is still
     * the tail of that chain.
     */
    private static final Map<UUID, CompletableFuture<Void>> inFlightSaves = new ConcurrentHashMap<>();
    /**
     * UUIDs whose loaded balances have been applied; load clears the flag before each new read.
     */
    private static final Set<UUID> appliedLoads = ConcurrentHashMap.newKeySet();

    private CurrencyDataStore() {}

    public static void save(OfflinePlayer player) {
        if (player == null) {
            return;
        }
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // An offline player's wallet was read from the saved file, so only an online player whose
        // load has not been applied is skipped.
        if (player.isOnline() && !appliedLoads.contains(uuid)) {
            LogUtil.warn("Skipping currency save for " + uuid + ": balances were not loaded");
            return;
        }
        PlayerEconomyData data = EconomyManager.getData(uuid);
        // Copying the balances means changes made after this call do not alter the pending write.
        Map<String, Double> snapshot = new HashMap<>(data.getAllBalances());

        String primaryCurrencyId = EconomyManager.getPrimaryCurrencyId();
        // A wallet without the primary currency takes a finite, non-zero legacy balance instead.
        // For example, wallet {gems: 5} with legacy 100 writes {gems: 5, primary: 100}; a legacy
        // value of 0 or NaN adds nothing.
        if (!snapshot.containsKey(primaryCurrencyId)) {
            double legacyBalance = PlayerDataManager.getBalance(uuid);
            if (Double.isFinite(legacyBalance) && legacyBalance != 0.0) {
                snapshot.put(primaryCurrencyId, legacyBalance);
            }
        }

        CompletableFuture<Void> saveFuture = queueSave(uuid, snapshot);
        // In sync mode the caller waits at most the I/O timeout; a timeout ends only the wait, and
        // the write keeps running in the background.
        if (!isAsyncSaveEnabled()) {
            // Best-effort sync wait, bounded by the I/O timeout.
            try {
                saveFuture.get(getIoTimeoutMs(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LogUtil.warn("Timed out or failed waiting for currency save (" + uuid + "): " + e.getMessage());
            }
        }
    }

    public static void load(Player player) {
        if (player == null) {
            return;
        }
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return;
        }

        final UUID uuid = player.getUniqueId();
        // Clearing the flag before the read starts means any save for this online player is
        // skipped until applyLoaded runs.
        appliedLoads.remove(uuid);
        final String playerName = player.getName();
        CompletableFuture<Map<String, Double>> loadFuture = startLoad(uuid, playerName);

        // In sync mode the calling thread blocks, but the result is still applied in a scheduled
        // task. On a timeout or failure nothing is applied, so the flag stays unset and saves keep
        // being skipped.
        if (!isAsyncLoadEnabled()) {
            try {
                Map<String, Double> loaded = loadFuture.get(getIoTimeoutMs(), TimeUnit.MILLISECONDS);
                TaskRegistry.getInstance().runTask(() -> applyLoaded(uuid, loaded));
            } catch (Exception e) {
                LogUtil.warn("Timed out or failed waiting for currency load (" + uuid + "): " + e.getMessage());
            }
            return;
        }

        loadFuture.whenComplete((loaded, throwable) -> {
            if (throwable != null) {
                LogUtil.error("Currency load failed for " + uuid + ": " + throwable.getMessage(), throwable);
                // In async mode a failed read applies null, which takes the legacy bootstrap path
                // and sets the flag, unlike the sync failure path.
                TaskRegistry.getInstance().runTask(() -> applyLoaded(uuid, null));
                return;
            }
            TaskRegistry.getInstance().runTask(() -> applyLoaded(uuid, loaded));
        });
    }

    private static boolean isAsyncLoadEnabled() {
        return ConfigManager.getBoolean("economy.currency_storage.async_load", true);
    }

    private static boolean isAsyncSaveEnabled() {
        return ConfigManager.getBoolean("economy.currency_storage.async_save", true);
    }

    private static long getIoTimeoutMs() {
        long v = ConfigManager.getLong("economy.currency_storage.io_timeout_ms", 2_000L);
        // Zero or negative settings fall back to the default; for example, -1 gives 2000 ms.
        return v <= 0 ? 2_000L : v;
    }

    private static CompletableFuture<Map<String, Double>> startLoad(UUID uuid, String playerName) {
        // computeIfAbsent returns the running future when one exists; a new read runs on the
        // common fork-join pool through readSaved, so it waits for pending saves first.
        CompletableFuture<Map<String, Double>> future =
                inFlightLoads.computeIfAbsent(uuid, id -> CompletableFuture.supplyAsync(() -> readSaved(id)));
        // The two-argument remove drops the entry only if it still maps to this exact future.
        future.whenComplete((m, t) -> inFlightLoads.remove(uuid, future));
        return future;
    }

    private static CompletableFuture<Void> queueSave(UUID uuid, Map<String, Double> snapshot) {
        // Chain saves per-player to honor "last save wins" semantics even if called multiple times.
        CompletableFuture<Void> next = inFlightSaves.compute(uuid, (id, prev) -> {
            if (prev == null) {
                return CompletableFuture.runAsync(() -> writeToDisk(id, snapshot));
            }
            return prev.handle((v, t) -> null)
                    .thenRunAsync(() -> writeToDisk(id, snapshot));
        });
        // Only the current tail is removed, so a save chained later stays visible to readSaved.
        next.whenComplete((v, t) -> inFlightSaves.remove(uuid, next));
        return next;
    }

    private static void applyLoaded(UUID uuid, Map<String, Double> loaded) {
        // If player left before load completed, skip applying.
        if (Bukkit.getPlayer(uuid) == null) {
            return;
        }
        PlayerEconomyData data = EconomyManager.getData(uuid);
        // An empty map, whether from no file, a read error or a failed future, falls back to the
        // legacy balance.
        if (loaded == null || loaded.isEmpty()) {
            bootstrapFromLegacy(uuid, data);
        } else {
            data.loadFromMap(loaded);
            String primaryCurrencyId = EconomyManager.getPrimaryCurrencyId();
            if (loaded.containsKey(primaryCurrencyId)) {
                // Keeps the legacy balance equal to the primary currency loaded from file.
                PlayerDataManager.setBalance(uuid, loaded.get(primaryCurrencyId));
            }
        }
        appliedLoads.add(uuid);
    }

    private static void bootstrapFromLegacy(UUID uuid, PlayerEconomyData data) {
        if (uuid == null || data == null) {
            return;
        }
        double legacyBalance = PlayerDataManager.getBalance(uuid);
        String primaryCurrencyId = EconomyManager.getPrimaryCurrencyId();
        Map<String, Double> fallback = new HashMap<>();
        // A zero or non-finite legacy balance yields an empty map.
        if (Double.isFinite(legacyBalance) && legacyBalance != 0.0) {
            fallback.put(primaryCurrencyId, legacyBalance);
        }
        data.loadFromMap(fallback);
    }

    /**
     * The balances last saved for a player, after any save still being written.
     */
    public static Map<String, Double> readSaved(UUID uuid) {
        CompletableFuture<Void> pending = inFlightSaves.get(uuid);
        // The pending save is awaited with its failure ignored, so a read issued right after a
        // save sees that save's file. This blocks the calling thread.
        if (pending != null) pending.handle((v, t) -> null).join();
        return readFromDisk(uuid);
    }

    private static Map<String, Double> readFromDisk(UUID uuid) {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return new HashMap<>();
        }
        File file = getCurrencyFile(plugin, uuid);
        if (file == null || !file.exists()) {
            return new HashMap<>();
        }
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            Map<String, Double> loaded = new HashMap<>();
            ConfigurationSection section = config.getConfigurationSection("balances");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    // Non-numeric values are skipped, and keys are lowercased, so "Gold" and
                    // "gold" collapse into one entry and one value overwrites the other.
                    if (!(section.isDouble(key) || section.isInt(key) || section.isLong(key))) {
                        continue;
                    }
                    loaded.put(key.toLowerCase(), section.getDouble(key));
                }
            }
            // The top-level "balance" key is used only when "balances" contributed nothing.
            if (loaded.isEmpty() && config.isSet("balance")) {
                loaded.put(EconomyManager.getPrimaryCurrencyId(), config.getDouble("balance"));
            }
            return loaded;
        } catch (Throwable t) {
            LogUtil.error("Failed to read wallet balances for " + uuid + ": " + t.getMessage(), t);
            return new HashMap<>();
        }
    }

    private static void writeToDisk(UUID uuid, Map<String, Double> snapshot) {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            return;
        }
        File file = getCurrencyFile(plugin, uuid);
        if (file == null) {
            return;
        }
        try {
            YamlConfiguration config = new YamlConfiguration();
            for (Map.Entry<String, Double> entry : snapshot.entrySet()) {
                String key = entry.getKey();
                Double val = entry.getValue();
                // Blank keys and null, NaN or infinite values are left out of the file.
                if (key == null || key.isBlank() || val == null || !Double.isFinite(val)) {
                    continue;
                }
                config.set("balances." + key, val);
            }
            String primaryCurrencyId = EconomyManager.getPrimaryCurrencyId();
            // The top-level key is written only when the snapshot holds the primary currency,
            // matching the fallback in readFromDisk.
            if (snapshot.containsKey(primaryCurrencyId)) {
                config.set("balance", snapshot.get(primaryCurrencyId));
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                LogUtil.error("Failed to create currency data directory: " + parent.getAbsolutePath());
                return;
            }
            // The file is rebuilt from a new YamlConfiguration, so currencies missing from the
            // snapshot disappear from disk.
            config.save(file);
        } catch (IOException e) {
            LogUtil.error("Failed to save wallet balances for " + uuid + ": " + e.getMessage(), e);
        } catch (Throwable t) {
            LogUtil.error("Unexpected error during currency save for " + uuid + ": " + t.getMessage(), t);
        }
    }

    private static File getCurrencyFile(RunestoneCore plugin, UUID uuid) {
        File directory = new File(plugin.getDataFolder(), "data/currency");
        // On failure this returns null: writeToDisk then returns and readFromDisk yields an empty
        // map.
        if (!directory.exists() && !directory.mkdirs()) {
            LogUtil.error("Failed to create currency data directory: " + directory.getAbsolutePath());
            return null;
        }
        return new File(directory, uuid + ".yml");
    }
}
