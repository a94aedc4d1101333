package com.cyvivik.core.auction;

import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages async YAML storage for Auction House listings.
 *
 * Storage location: /data/auction/
 * - listings.yml: All active auction listings
 *
 * Features:
 * - Async loading/saving via thread pool
 * - In-memory cache for synchronous reads
 * - Safe shutdown with final save
 */
public class AuctionStorage {

    private static final String DATA_FOLDER = "data/auction";
    private static final String LISTINGS_FILE = "listings.yml";

    private final JavaPlugin plugin;
    private final ExecutorService asyncPool;
    private final YamlFile listingsFile;

    // In-memory cache
    private final Map<UUID, AuctionItem> listingsCache;

    /**
     * Only set after a successful load; shutdown uses it to decide whether to write a final save.
     */
    private boolean initialized = false;

    public AuctionStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        // One thread, so saves and deletes run in the order they were queued; file writes themselves are
        // serialized by the instance lock.
        this.asyncPool = Executors.newFixedThreadPool(1, r -> {
            Thread t = new Thread(r, "AuctionStorage-Async");
            t.setDaemon(true); // Don't prevent JVM shutdown
            return t;
        });
        // The synchronized map guards single calls; iteration must still hold the map's own lock,
        // as the readers below do.
        this.listingsCache = Collections.synchronizedMap(new HashMap<>());

        // Ensure data folder exists
        File dataDir = new File(plugin.getDataFolder(), DATA_FOLDER);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        // Initialize file
        this.listingsFile = new YamlFile(plugin, DATA_FOLDER + "/" + LISTINGS_FILE);
    }

    /**
     * Initialize storage by loading data asynchronously.
     * @return CompletableFuture that completes when loading is done
     */
    public CompletableFuture<Void> init() {
        return CompletableFuture.runAsync(() -> {
            try {
                loadAll();
                initialized = true;
                LogUtil.info("Auction storage initialized with " + listingsCache.size() + " listings");
            } catch (Exception e) {
                LogUtil.error("Failed to initialize auction storage: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }, asyncPool);
    }

    /**
     * Load all listings from disk into cache (synchronous).
     * Called during initialization.
     */
    public synchronized void loadAll() {
        // A reload replaces the cache, so listings added only in memory are dropped.
        listingsCache.clear();

        if (!listingsFile.getFile().exists()) {
            LogUtil.info("No existing auction listings found");
            return;
        }

        try {
            listingsFile.reload();

            if (!listingsFile.contains("listings")) {
                return; // No listings saved yet
            }

            Set<String> listingKeys = listingsFile.getConfigurationSection("listings").getKeys(false);
            int loaded = 0;
            int expired = 0;
            int invalid = 0;

            for (String listingKey : listingKeys) {
                try {
                    Object raw = listingsFile.get("listings." + listingKey);
                    AuctionItem item = null;

                    // Entries may come back as AuctionItem objects or as raw maps, depending on
                    // whether the YAML loader rebuilt the serialized class.
                    if (raw instanceof AuctionItem ai) {
                        item = ai;
                    } else if (raw instanceof Map<?, ?> map) {
                        // Convert Bukkit's raw map into a Map<String, Object> and deserialize
                        Map<String, Object> data = new LinkedHashMap<>();
                        for (Map.Entry<?, ?> e : map.entrySet()) {
                            // Non-string keys are dropped, because deserialize looks up fields by
                            // string name.
                            if (e.getKey() instanceof String key) {
                                data.put(key, e.getValue());
                            }
                        }
                        try {
                            item = AuctionItem.deserialize(data);
                        } catch (Exception ex) {
                            LogUtil.warn("Could not deserialize auction listing " + listingKey + ": " + ex.getMessage());
                        }
                    }

                    if (item == null) {
                        invalid++;
                        continue;
                    }

                    String validation = item.validate();
                    if (validation != null) {
                        LogUtil.warn("Skipping invalid auction listing (" + listingKey + "): " + validation);
                        invalid++;
                        continue;
                    }

                    // Expired items are loaded too, so the expiry sweep returns them to their sellers.
                    if (item.isExpired()) {
                        expired++;
                    }

                    listingsCache.put(item.getListingId(), item);
                    loaded++;
                } catch (Exception e) {
                    LogUtil.error("Failed to load auction listing " + listingKey + ": " + e.getMessage());
                    invalid++;
                }
            }

            LogUtil.info("Loaded " + loaded + " active auction listings (" + expired + " expired to return, " + invalid + " invalid)");

        } catch (Exception e) {
            LogUtil.error("Failed to load auction listings: " + e.getMessage());
            // A file-level failure is rethrown so init fails and initialized stays false.
            throw new RuntimeException(e);
        }
    }

    /**
     * Save all listings to disk asynchronously.
     * @return CompletableFuture that completes when save is done
     */
    public CompletableFuture<Void> saveAll() {
        return CompletableFuture.runAsync(() -> {
            synchronized (AuctionStorage.this) {
                try {
                    // Clear existing listings
                    listingsFile.set("listings", null);

                    // Save all current listings; hold the cache lock while iterating
                    synchronized (listingsCache) {
                        for (Map.Entry<UUID, AuctionItem> entry : listingsCache.entrySet()) {
                            String key = entry.getKey().toString();
                            AuctionItem item = entry.getValue();

                            // Skip empty entries; expired items are kept so the expiry sweep can return them
                            if (item == null) {
                                continue;
                            }

                            listingsFile.set("listings." + key, item);
                        }
                    }

                    listingsFile.save();
                    // The count includes expired listings still awaiting return.
                    LogUtil.debug("Saved " + listingsCache.size() + " auction listings");

                } catch (Exception e) {
                    LogUtil.error("Failed to save auction listings: " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }, asyncPool);
    }

    /**
     * Save a single listing to disk asynchronously.
     * @param item The listing to save
     * @return CompletableFuture that completes when save is done
     */
    public CompletableFuture<Void> save(AuctionItem item) {
        return CompletableFuture.runAsync(() -> {
            // Holding the instance lock keeps this write from interleaving with saveAll, loadAll
            // and delete on the shared file.
            synchronized (AuctionStorage.this) {
                try {
                    String key = item.getListingId().toString();
                    listingsFile.set("listings." + key, item);
                    listingsFile.save();
                    LogUtil.debug("Saved auction listing: " + item.getListingId());
                } catch (Exception e) {
                    LogUtil.error("Failed to save auction listing " + item.getListingId() + ": " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }, asyncPool);
    }

    /**
     * Delete a listing from disk asynchronously.
     * @param item The listing to delete
     * @return CompletableFuture that completes when delete is done
     */
    public CompletableFuture<Void> delete(AuctionItem item) {
        return CompletableFuture.runAsync(() -> {
            synchronized (AuctionStorage.this) {
                try {
                    String key = item.getListingId().toString();
                    listingsFile.set("listings." + key, null);
                    listingsFile.save();
                    LogUtil.debug("Deleted auction listing: " + item.getListingId());
                } catch (Exception e) {
                    LogUtil.error("Failed to delete auction listing " + item.getListingId() + ": " + e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }, asyncPool);
    }

    /**
     * Add listing to cache and save it to disk asynchronously.
     * @param item The listing to cache
     */
    public CompletableFuture<Void> addListing(AuctionItem item) {
        // The cache is updated at once, so reads see the listing before the disk write finishes.
        this.listingsCache.put(item.getListingId(), item);
        return save(item);
    }

    /**
     * Remove listing from cache and delete it from disk asynchronously.
     * @param item The listing to remove
     */
    public CompletableFuture<Void> removeListing(AuctionItem item) {
        // Removal from the cache is immediate; the on-disk delete follows asynchronously.
        this.listingsCache.remove(item.getListingId());
        return delete(item);
    }

    /**
     * Get all active listings (synchronous).
     * @return Collection of active listings
     */
    public Collection<AuctionItem> getActiveListings() {
        synchronized (listingsCache) {
            return listingsCache.values().stream()
                    .filter(item -> !item.isExpired())
                    .toList();
        }
    }

    /**
     * Get all listings by a seller (synchronous).
     * @param sellerId Seller UUID
     * @return List of seller's active listings
     */
    public List<AuctionItem> getListingsBySeller(UUID sellerId) {
        synchronized (listingsCache) {
            return listingsCache.values().stream()
                    .filter(item -> item.getSellerId().equals(sellerId))
                    .filter(item -> !item.isExpired())
                    .toList();
        }
    }

    /**
     * Get a listing by ID (synchronous).
     * @param listingId Listing UUID
     * @return AuctionItem or null if not found
     */
    public AuctionItem getListing(UUID listingId) {
        // The expired state is not checked here, unlike getActiveListings.
        return listingsCache.get(listingId);
    }

    /**
     * Get count of active listings (synchronous).
     * @return Number of active listings
     */
    public int getActiveListingCount() {
        return getActiveListings().size();
    }

    /**
     * Get all listings (including expired).
     * @return Collection of all listings
     */
    public Collection<AuctionItem> getAllListings() {
        synchronized (listingsCache) {
            return new ArrayList<>(listingsCache.values());
        }
    }

    /**
     * Shutdown storage service.
     * Ensures all pending saves complete before returning.
     */
    public void shutdown() {
        if (initialized) {
            try {
                // Blocks until the final save is done, then stops the pool; an uninitialized
                // storage skips the save so an empty cache cannot overwrite the file.
                saveAll().join(); // Force final save and wait
                LogUtil.info("Auction storage shut down successfully");
            } catch (Exception e) {
                LogUtil.error("Error during auction storage shutdown: " + e.getMessage());
            }
        }
        asyncPool.shutdown();
        this.initialized = false;
    }

    /**
     * Check if storage is initialized.
     * @return true if ready to use
     */
    public boolean isInitialized() {
        return initialized;
    }
}
