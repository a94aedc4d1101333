/*
 * Owns the single ServerTreasury, loads its balances from data/treasury.yml and writes them back.
 * Both file tasks run on a two-thread daemon pool. init creates the instance once and then starts
 * a load; only after that load completes does it read treasury.enabled from CoreConfig and mark
 * the manager initialized. Loading refills the in-memory treasury through ordinary deposits, so
 * restored amounts also appear in the economy log. shutdown blocks on a final save only if
 * initialization succeeded, then stops the pool.
 */
package com.cyvivik.core.economy.treasury;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class TreasuryManager {
    
    /**
     * Set by the first init call and reused by later calls; null until then.
     */
    private static TreasuryManager instance;
    
    private final JavaPlugin plugin;
    private final ExecutorService asyncPool;
    private final YamlFile treasuryFile;
    private final ServerTreasury treasury;
    private boolean initialized = false;
    private boolean enabled = false;
    
    private TreasuryManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Daemon threads keep the pool from holding the JVM open if shutdown is never reached.
        this.asyncPool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "TreasuryManager-Async");
            t.setDaemon(true);
            return t;
        });
        this.treasury = new ServerTreasury();

        // The data folder is created up front so the later save into data/treasury.yml has a
        // directory to write to.
        File dataDir = new File(plugin.getDataFolder(), "data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        this.treasuryFile = new YamlFile(plugin, "data/treasury.yml");
    }
    

    public static void init(JavaPlugin plugin) {
        if (instance == null) {
            instance = new TreasuryManager(plugin);
        }

        // Runs on every init call, including repeat calls that reuse the existing instance.
        instance.load().thenRun(() -> {
            instance.enabled = CoreConfig.getBoolean("treasury.enabled", false);
            instance.initialized = true;
            LogUtil.info("Treasury Manager initialized (enabled: " + instance.enabled + ")");
        }).exceptionally(throwable -> {
            LogUtil.error("Failed to initialize Treasury Manager: " + throwable.getMessage());
            return null;
        });
    }
    

    public static TreasuryManager getInstance() {
        return instance;
    }
    

    /**
     * Stored balances are put back into the treasury. A missing file is created from the defaults.
     */
    public CompletableFuture<Void> load() {
        return CompletableFuture.runAsync(() -> {
            try {
                if (!treasuryFile.getFile().exists()) {
                    LogUtil.info("No existing treasury data found, using defaults");
                    // join blocks this pool task until a second task on the same pool has written
                    // the defaults.
                    save().join(); // Save defaults
                    return;
                }

                treasuryFile.reload();

                if (treasuryFile.contains("balances")) {
                    treasuryFile.getConfigurationSection("balances").getKeys(false).forEach(currencyId -> {
                        double balance = treasuryFile.getDouble("balances." + currencyId, 0.0);
                        // A value is restored only when it is positive, its currency is registered
                        // and the in-memory balance is still zero, so a second load does not add
                        // the amount again. Example: a stored 40 over an empty balance becomes a
                        // deposit of 40 with source treasury.yml.
                        if (balance > 0 && CurrencyRegistry.exists(currencyId) && treasury.getBalance(currencyId) == 0) treasury.deposit(currencyId, balance, "treasury.yml");
                        LogUtil.debug("Loaded treasury balance: " + balance + " " + currencyId);
                    });
                }
                
                LogUtil.info("Treasury data loaded successfully");
                
            } catch (Exception e) {
                LogUtil.error("Failed to load treasury data: " + e.getMessage());
                // Rethrowing completes the returned future exceptionally, and init's exceptionally
                // branch then logs the failure.
                throw new RuntimeException(e);
            }
        }, asyncPool);
    }
    

    public CompletableFuture<Void> save() {
        return CompletableFuture.runAsync(() -> {
            try {
                // getAllBalances returns a snapshot taken under the treasury lock, so the file is
                // written from a consistent copy rather than the live map.
                treasury.getAllBalances().forEach((currencyId, balance) -> {
                    treasuryFile.set("balances." + currencyId, balance);
                });
                
                treasuryFile.save();
                LogUtil.debug("Treasury data saved");
                
            } catch (Exception e) {
                LogUtil.error("Failed to save treasury data: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }, asyncPool);
    }
    

    public ServerTreasury getTreasury() {
        return treasury;
    }
    

    public boolean isEnabled() {
        return enabled;
    }
    

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        LogUtil.info("Treasury system " + (enabled ? "enabled" : "disabled"));
    }
    

    public void shutdown() {
        if (initialized) {
            try {
                // Waits for the final write; a failure comes out of join and is logged instead of
                // propagated.
                save().join();
                LogUtil.info("Treasury Manager shut down successfully");
            } catch (Exception e) {
                LogUtil.error("Error during Treasury Manager shutdown: " + e.getMessage());
            }
        }

        asyncPool.shutdown();
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
