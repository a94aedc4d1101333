/*
 * Keeps player shops in two in-memory maps, one keyed by shop id and one by owner id, and stores
 * them in a YAML file under the plugin's data folder. init runs loadAll on a private two-thread
 * pool, which rebuilds both maps from the file's "shops" section and skips entries that fail to
 * deserialize or validate. A file that cannot be reloaded is renamed aside and replaced with an
 * empty one. addShop and removeShop change the maps at once and then queue a write or delete for
 * that one entry, while saveAll rewrites the whole section from the id map. File work holds this
 * object's monitor so writes never interleave, and shutdown flushes with saveAll only when init
 * has succeeded.
 */
package com.cyvivik.core.shop;

import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ShopStorage {
    private static final String DATA_FOLDER = "data/shops";
    private static final String SHOPS_FILE = "shops.yml";

    private final JavaPlugin plugin;
    private final ExecutorService asyncPool;
    private final YamlFile shopsFile;
    private final Map<UUID, PlayerShop> shopsById;
    /**
     * Holds one shop per owner; when two loaded or added shops share an owner, the later put
     * replaces the earlier here while both stay in shopsById.
     */
    private final Map<UUID, PlayerShop> shopsByOwner;

    private boolean initialized = false;

    public ShopStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        // Two daemon threads serve every queued load, save and delete, so pending tasks do not
        // keep the JVM alive on exit.
        this.asyncPool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "ShopStorage-Async");
            t.setDaemon(true);
            return t;
        });

        // The synchronized wrappers make single get, put and remove calls thread-safe, but
        // iteration still needs the map's own lock, as saveAll and getAllShops take it.
        this.shopsById = Collections.synchronizedMap(new HashMap<>());
        this.shopsByOwner = Collections.synchronizedMap(new HashMap<>());

        // The folder is created up front so the YamlFile path below has a parent directory to
        // write into.
        File dataDir = new File(plugin.getDataFolder(), DATA_FOLDER);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        this.shopsFile = new YamlFile(plugin, DATA_FOLDER + "/" + SHOPS_FILE);
    }

    /**
     * The future fails with the cause wrapped if loadAll throws; initialized is set only after a
     * load that returns normally, and a missing or empty file counts as a success.
     */
    public CompletableFuture<Void> init() {
        return CompletableFuture.runAsync(() -> {
            try {
                loadAll();
                initialized = true;
                LogUtil.info("Shop storage initialized with " + shopsById.size() + " shops");
            } catch (Exception e) {
                LogUtil.error("Failed to initialize shop storage: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }, asyncPool);
    }

    /**
     * Both maps are cleared first, so an early return for a missing, corrupt or empty file leaves
     * an empty cache rather than stale entries; a direct call runs on the caller's thread.
     */
    public synchronized void loadAll() {
        shopsById.clear();
        shopsByOwner.clear();

        if (!shopsFile.getFile().exists()) {
            LogUtil.info("No existing player shops found");
            return;
        }

        try {
            // Reload file and verify the 'shops' section exists. If it's missing, treat as empty.
            try {
                shopsFile.reload();
            } catch (Exception yamlEx) {
                // Attempt to repair corrupted YAML by renaming it and creating a fresh file
                handleCorruptShopsFile(yamlEx);
                LogUtil.warn("Continuing with empty shop cache after corrupt shops.yml was reset");
                return;
            }
            if (!shopsFile.contains("shops")) {
                LogUtil.info("No 'shops' section in shops.yml; treating as empty");
                return;
            }

            ConfigurationSection section = shopsFile.getConfigurationSection("shops");
            if (section == null) {
                LogUtil.warn("shops.yml contains 'shops' key but not a section; treating as empty");
                return;
            }

            Set<String> shopKeys = section.getKeys(false);

            int loaded = 0;
            int invalid = 0;
            for (String shopKey : shopKeys) {
                try {
                    // An entry is accepted either as a PlayerShop object or as a map, which is
                    // copied with only its String keys and passed to PlayerShop.deserialize; any
                    // other value, or a failed deserialize, leaves shop null.
                    Object raw = shopsFile.get("shops." + shopKey);
                    PlayerShop shop = null;
                    if (raw instanceof PlayerShop ps) {
                        shop = ps;
                    } else if (raw instanceof java.util.Map<?,?> map) {
                        java.util.Map<String, Object> data = new LinkedHashMap<>();
                        for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
                            if (entry.getKey() instanceof String k) {
                                data.put(k, entry.getValue());
                            }
                        }
                        try {
                            shop = PlayerShop.deserialize(data);
                        } catch (Exception ex) {
                            LogUtil.warn("Could not deserialize player shop " + shopKey + ": " + ex.getMessage());
                        }
                    }

                    if (shop == null) {
                        LogUtil.warn("Skipping invalid player shop: " + shopKey);
                        invalid++;
                        continue;
                    }

                    // Defensive validation
                    String validation = validateShop(shop);
                    if (validation != null) {
                        LogUtil.warn("Skipping invalid player shop (" + shopKey + "): " + validation);
                        invalid++;
                        continue;
                    }

                    // For example, three entries where one has a blank name put two shops into
                    // each map and log "Loaded 2 player shops (1 invalid)".
                    shopsById.put(shop.getShopId(), shop);
                    shopsByOwner.put(shop.getOwnerId(), shop);
                    loaded++;
                } catch (Exception e) {
                    LogUtil.error("Failed to load player shop " + shopKey + ": " + e.getMessage());
                    invalid++;
                }
            }

            LogUtil.info("Loaded " + loaded + " player shops (" + invalid + " invalid)");

        } catch (Exception e) {
            // Only errors outside the per-entry loop reach here and are rethrown, which makes the
            // init future fail.
            LogUtil.error("Failed to load player shops: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Perform minimal defensive validation on a loaded shop. Returns null when valid,
     * otherwise a human-readable reason string.
     */
    private String validateShop(PlayerShop shop) {
        // Checks run in order and the first failure wins; null listings are skipped, a bad slot is
        // reported by its map key, and any Throwable from a getter becomes a reason string instead
        // of escaping to loadAll.
        try {
            if (shop.getShopId() == null) return "missing shopId";
            if (shop.getOwnerId() == null) return "missing ownerId";
            if (shop.getName() == null || shop.getName().isBlank()) return "empty name";

            var listings = shop.getListings();
            if (listings == null) return null; // no listings is fine
            for (var e : listings.entrySet()) {
                var sl = e.getValue();
                if (sl == null) continue;
                String err = sl.validate();
                if (err != null) return "invalid listing at slot " + e.getKey() + ": " + err;
            }
            return null;
        } catch (Throwable t) {
            return "validation error: " + t.getMessage();
        }
    }

    /**
     * Called when the shops.yml file cannot be reloaded. This method renames the
     * problematic file with a .corrupt suffix and creates a new empty configuration
     * with an empty shops section.
     */
    private void handleCorruptShopsFile(Exception cause) {
        try {
            File file = shopsFile.getFile();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();

            // The millisecond suffix gives each backup its own name, so a later corruption does
            // not replace an earlier backup.
            String ts = String.valueOf(System.currentTimeMillis());
            File backup = new File(parent, SHOPS_FILE + ".corrupt." + ts);

            // The rename can fail; the save below then writes the empty file over the original
            // path.
            boolean renamed = file.renameTo(backup);
            if (renamed) {
                LogUtil.warn("Renamed corrupt shops.yml to " + backup.getName());
            } else {
                LogUtil.warn("Could not rename corrupt shops.yml; attempting to overwrite with fresh file");
            }

            // create a fresh empty shops.yml
            YamlConfiguration fresh = new YamlConfiguration();
            fresh.createSection("shops");
            try {
                fresh.save(file);
                LogUtil.info("Created fresh shops.yml with empty shops section");
            } catch (IOException ioEx) {
                LogUtil.error("Failed to create fresh shops.yml: " + ioEx.getMessage());
            }
        } catch (Exception ex) {
            LogUtil.error("Error handling corrupt shops.yml: " + ex.getMessage());
        }
    }

    public CompletableFuture<Void> saveAll() {
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                try {
                    // Clearing the section first drops entries for shops that are no longer in
                    // shopsById, so the saved file holds exactly the shops in that map.
                    shopsFile.set("shops", null);

                    // Iterating a synchronizedMap's entrySet must hold the map's own monitor, since
                    // addShop and removeShop change the maps without taking the monitor of this object.
                    synchronized (shopsById) {
                        for (Map.Entry<UUID, PlayerShop> entry : shopsById.entrySet()) {
                            String key = entry.getKey().toString();
                            shopsFile.set("shops." + key, entry.getValue());
                        }
                    }

                    shopsFile.save();
                    LogUtil.debug("Saved " + shopsById.size() + " player shops");
                } catch (Exception e) {
                    LogUtil.error("Failed to save player shops: " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }, asyncPool);
    }

    public CompletableFuture<Void> save(PlayerShop shop) {
        return CompletableFuture.runAsync(() -> {
            // Holding this object's monitor puts this write in sequence with saveAll, delete and
            // loadAll, which all use the same YamlFile.
            synchronized (this) {
                try {
                    String key = shop.getShopId().toString();
                    shopsFile.set("shops." + key, shop);
                    // Each call saves the whole file, not just the one entry.
                    shopsFile.save();

                    LogUtil.debug("Saved player shop: " + shop.getShopId());
                } catch (Exception e) {
                    LogUtil.error("Failed to save player shop " + shop.getShopId() + ": " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }, asyncPool);
    }

    public CompletableFuture<Void> delete(PlayerShop shop) {
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                try {
                    String key = shop.getShopId().toString();
                    // Setting the key to null removes it from the section before the file is
                    // saved.
                    shopsFile.set("shops." + key, null);
                    shopsFile.save();

                    LogUtil.debug("Deleted player shop: " + shop.getShopId());
                } catch (Exception e) {
                    LogUtil.error("Failed to delete player shop " + shop.getShopId() + ": " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }, asyncPool);
    }

    /**
     * The maps change at once on the caller's thread; the returned future tracks only the file
     * write, so lookups see the shop even if that write later fails.
     */
    public CompletableFuture<Void> addShop(PlayerShop shop) {
        shopsById.put(shop.getShopId(), shop);
        shopsByOwner.put(shop.getOwnerId(), shop);
        return save(shop);
    }

    /**
     * Both map entries go at once, and the file entry is removed later on the pool; a failed
     * delete leaves the shop in the file, so the next loadAll brings it back.
     */
    public CompletableFuture<Void> removeShop(PlayerShop shop) {
        shopsById.remove(shop.getShopId());
        shopsByOwner.remove(shop.getOwnerId());
        return delete(shop);
    }

    public PlayerShop getShop(UUID shopId) {
        return shopsById.get(shopId);
    }

    public PlayerShop getShopByOwner(UUID ownerId) {
        return shopsByOwner.get(ownerId);
    }

    public Collection<PlayerShop> getAllShops() {
        // The copy is made under the map's lock, so callers can iterate the returned list while
        // other threads add or remove shops.
        synchronized (shopsById) {
            return new ArrayList<>(shopsById.values());
        }
    }

    public int getShopCount() {
        // Counts shopsById, which can exceed the owner map when two shops share an owner.
        return shopsById.size();
    }

    public boolean hasShop(UUID ownerId) {
        return shopsByOwner.containsKey(ownerId);
    }

    /**
     * join blocks the calling thread until the full rewrite finishes, and a failure is logged
     * rather than thrown. The pool is shut down in every case, so it takes no new tasks after
     * this.
     */
    public void shutdown() {
        // Skipping the save when init did not succeed keeps an empty or partial cache from
        // overwriting the file.
        if (initialized) {
            try {
                saveAll().join();
                LogUtil.info("Shop storage shut down successfully");
            } catch (Exception e) {
                LogUtil.error("Error during shop storage shutdown: " + e.getMessage());
            }
        }
        asyncPool.shutdown();
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
