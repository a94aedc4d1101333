/*
 * Runs the player shop system as a singleton over ShopStorage: init creates the instance once and
 * marks it initialized when storage finishes loading. Create, delete, purchase and open each run
 * on a private pool of three daemon threads and return a future. Failures are logged, and the
 * future then completes with false or null rather than with an exception. A purchase checks the
 * shop, listing, amount, stock and funds, moves money through the economy provider with tax and
 * rollbacks, reduces stock, saves, and logs both sides. It then hands item delivery and messages
 * to the server main thread. shutdown only does anything after initialization and clears the
 * singleton.
 */
package com.cyvivik.core.shop;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.cooldown.CooldownManager;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.economy.ledger.LedgerEntry;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.economy.pricing.DynamicPricingManager;
import com.cyvivik.core.economy.tax.TaxManager;
import com.cyvivik.core.logging.LogUtil;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manager for player shop operations.
 * Handles shop creation, purchases, and economy integration.
 */
public class ShopManager {
    
    /**
     * Null until init runs and null again after shutdown, so getInstance callers must handle null.
     */
    private static ShopManager instance;
    private final JavaPlugin plugin;
    private final ShopStorage storage;
    private final ExecutorService asyncPool;
    /**
     * Set true only when storage initialization finishes without error; shutdown does nothing
     * while it is false.
     */
    private boolean initialized = false;
    
    private ShopManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.storage = new ShopStorage(plugin);
        // Daemon threads do not keep the JVM alive at exit; all three share one thread name.
        this.asyncPool = Executors.newFixedThreadPool(3, r -> {
            Thread t = new Thread(r, "ShopManager-Async");
            t.setDaemon(true);
            return t;
        });
    }
    
    /**
     * Initializes the shop system.
     */
    public static void init(RunestoneCore plugin) {
        // Only the first call creates the instance, but every call below runs storage.init again
        // on it.
        if (instance == null) {
            instance = new ShopManager(plugin);
        }
        
            // The callback runs when the storage future completes; on failure it only logs, so
            // initialized stays false.
            instance.storage.init().thenRun(() -> {
                instance.initialized = true;
                LogUtil.info("Shop Manager initialized successfully");
            }).exceptionally(throwable -> {
                LogUtil.error("Failed to initialize Shop Manager: " + throwable.getMessage());
                return null;
            });
    }
    
    /**
     * Gets the singleton instance.
     */
    public static ShopManager getInstance() {
        // Returns null before init and after a completed shutdown.
        return instance;
    }
    
    /**
     * Creates a new player shop.
     * 
     * @param ownerId The UUID of the shop owner
     * @param name The shop name
     * @return CompletableFuture with the created shop
     */
    public CompletableFuture<PlayerShop> createShop(UUID ownerId, String name) {
        // The future completes with the shop, or with null when validation fails or any step
        // throws.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Validate shop creation
                String validationError = validateShopCreation(ownerId, name);
                if (validationError != null) {
                    LogUtil.warn("Shop creation validation failed: " + validationError);
                    return null;
                }
                
                // Create shop
                PlayerShop shop = new PlayerShop(ownerId, name);
                // join blocks this pool thread until the storage write finishes; a storage failure
                // surfaces as an exception and yields null.
                storage.addShop(shop).join();
                
                LogUtil.info("Created player shop: " + shop.getShopId() + " for " + ownerId + " named '" + name + "'");
                return shop;
                
            } catch (Exception e) {
                LogUtil.error("Failed to create player shop: " + e.getMessage());
                return null;
            }
        }, asyncPool);
    }
    
    /**
     * Deletes a player shop.
     * 
     * @param ownerId The UUID of the shop owner
     * @return CompletableFuture with success status
     */
    public CompletableFuture<Boolean> deleteShop(UUID ownerId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Shops are looked up by owner, matching the one-shop-per-player check in
                // validateShopCreation.
                PlayerShop shop = storage.getShopByOwner(ownerId);
                if (shop == null) {
                    LogUtil.warn("Attempted to delete non-existent shop for: " + ownerId);
                    return false;
                }
                
                // Waits for removal so that true is only returned after storage has finished.
                storage.removeShop(shop).join();
                LogUtil.info("Deleted player shop: " + shop.getShopId() + " owned by " + ownerId);
                return true;
                
            } catch (Exception e) {
                LogUtil.error("Failed to delete player shop: " + e.getMessage());
                return false;
            }
        }, asyncPool);
    }
    
    /**
     * Processes a purchase from a shop.
     * 
     * @param buyerId The UUID of the buyer
     * @param shopId The UUID of the shop
     * @param slot The listing slot
     * @param amount The amount to purchase
     * @return CompletableFuture with the purchase result
     */
    public CompletableFuture<Boolean> purchase(UUID buyerId, UUID shopId, int slot, int amount) {
        // Each early return yields false with a log line; true means money has moved and stock was
        // reduced.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Get shop
                PlayerShop shop = storage.getShop(shopId);
                if (shop == null) {
                    LogUtil.warn("Attempted purchase from non-existent shop: " + shopId);
                    return false;
                }
                
                // Check if shop is open
                if (!shop.isOpen()) {
                    LogUtil.debug("Attempted purchase from closed shop: " + shopId);
                    return false;
                }
                
                // Get listing
                ShopListing listing = shop.getListing(slot);
                if (listing == null || !listing.isEnabled()) {
                    LogUtil.debug("Attempted purchase of invalid/disabled listing: " + slot);
                    return false;
                }
                
                // Validate purchase
                if (amount <= 0 || amount > listing.getMaxPurchaseAmount(listing.getItem().getMaxStackSize())) {
                    LogUtil.debug("Invalid purchase amount: " + amount);
                    return false;
                }
                
                // Check stock
                if (!listing.hasStock(amount)) {
                    LogUtil.debug("Insufficient stock for purchase: " + amount);
                    return false;
                }
                
                // Calculate total cost before tax
                double totalCost = listing.getPrice() * amount;
                
                // Check if buyer has enough money
                EconomyProvider economy = EconomyManager.getProvider();
                // The funds check uses the pre-tax total, e.g. price 2.5 times amount 10 gives
                // 25.0.
                if (!economy.has(buyerId, totalCost, listing.getCurrencyId())) {
                    LogUtil.debug("Buyer has insufficient funds: " + buyerId);
                    return false;
                }
                
                // Apply tax if configured
                double postTaxAmount = TaxManager.applyTax(listing.getCurrencyId(), totalCost, "shop_tax", shop.getOwnerId(), "shop_purchase");
                double taxAmount = totalCost - postTaxAmount;
                
                // Process payments
                EconomyResponse buyerResponse = economy.withdraw(buyerId, listing.getCurrencyId(), totalCost, "shop_purchase_buyer");
                if (!buyerResponse.isSuccess()) {
                    LogUtil.error("Failed to withdraw from buyer: " + buyerId);
                    return false;
                }
                
                EconomyResponse sellerResponse = economy.deposit(shop.getOwnerId(), listing.getCurrencyId(), postTaxAmount, "shop_purchase_seller");
                // A failed seller deposit refunds the buyer the full total they were charged.
                if (!sellerResponse.isSuccess()) {
                    // Rollback buyer payment
                    economy.deposit(buyerId, listing.getCurrencyId(), totalCost, "shop_purchase_rollback");
                    LogUtil.error("Failed to deposit to seller: " + shop.getOwnerId());
                    return false;
                }
                
                // Reduce stock
                if (!listing.reduceStock(amount)) {
                    // Rollback payments if stock reduction failed
                    economy.deposit(buyerId, listing.getCurrencyId(), totalCost, "shop_purchase_stock_rollback");
                    // Both transfers are reversed: the buyer gets the full total back and the
                    // seller is charged the post-tax amount they received.
                    economy.withdraw(shop.getOwnerId(), listing.getCurrencyId(), postTaxAmount, "shop_purchase_stock_rollback");
                    LogUtil.error("Stock reduction failed unexpectedly");
                    return false;
                }
                
                // Save shop changes
                storage.save(shop);
                
                // Log both sides
                logTransaction(buyerId, shop.getOwnerId(), listing.getCurrencyId(), totalCost, buyerResponse.getNewBalance(), "SHOP_PURCHASE", "shop");
                // The seller's entry records the post-tax amount and their balance after the
                // deposit.
                logTransaction(shop.getOwnerId(), buyerId, listing.getCurrencyId(), postTaxAmount, sellerResponse.getNewBalance(), "SHOP_SALE", "shop");
                
                // Notify dynamic pricing manager
                if (DynamicPricingManager.getInstance() != null) {
                    // Keys sales by the item material's namespaced key, and records the unit
                    // price, not the total.
                    String itemKey = listing.getItem().getType().getKey().toString();
                    DynamicPricingManager.getInstance().recordSale(itemKey, listing.getPrice());
                }
                
                    // Move items into the buyer's inventory on the main thread, dropping what doesn't fit
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Runs later on the main thread because Bukkit player and inventory calls
                        // are made there; nothing is given if the buyer is not online then.
                        Player buyer = Bukkit.getPlayer(buyerId);
                        if (buyer != null && buyer.isOnline()) {
                            ItemStack template = listing.getItem().clone();
                            int maxStack = template.getMaxStackSize();
                            int remaining = amount;

                            // Gives items in stack-sized batches; with amount 10 and stack size 64
                            // there is one batch of 10.
                            while (remaining > 0) {
                                int batch = Math.min(maxStack, remaining);
                                ItemStack give = template.clone();
                                give.setAmount(batch);

                                Map<Integer, ItemStack> leftovers = buyer.getInventory().addItem(give);
                                if (!leftovers.isEmpty()) {
                                    leftovers.values().forEach(it -> {
                                        // Leftovers that are null, empty or air are not dropped.
                                        if (it != null && it.getAmount() > 0 && !it.getType().isAir()) {
                                            buyer.getWorld().dropItemNaturally(buyer.getLocation(), it);
                                        }
                                    });
                                }

                                remaining -= batch;
                            }
                            // Resends the inventory to the client so the added items show at once.
                            buyer.updateInventory();
                        }
                    });

                // Notify players
                notifyPurchaseCompleted(buyerId, shop.getOwnerId(), shop, listing, amount);
                
                LogUtil.info("Shop purchase completed: " + amount + "x " + listing.getItem().getType() +
                           " from shop " + shopId + " bought by " + buyerId);
                // True is returned once payment and stock are done; item delivery and messages run
                // afterwards on the main thread.
                return true;
                
            } catch (Exception e) {
                // Any thrown exception, including one from a missing economy provider, ends in
                // false.
                LogUtil.error("Failed to process shop purchase: " + e.getMessage());
                return false;
            }
        }, asyncPool);
    }
    
    /**
     * Opens a shop for a player.
     * 
     * @param viewerId The UUID of the viewer
     * @param shopId The UUID of the shop
     * @return CompletableFuture with success status
     */
    public CompletableFuture<Boolean> openShop(UUID viewerId, UUID shopId) {
        // True only means viewing is allowed and the cooldown was set; no inventory is opened
        // here.
        return CompletableFuture.supplyAsync(() -> {
            try {
                PlayerShop shop = storage.getShop(shopId);
                if (shop == null) {
                    LogUtil.warn("Attempted to open non-existent shop: " + shopId);
                    return false;
                }
                
                // Closed shops can only be viewed by their owner
                if (!shop.isOpen() && !shop.getOwnerId().equals(viewerId)) {
                    LogUtil.debug("Attempted to view closed shop: " + shopId);
                    return false;
                }
                
                // Check cooldown
                if (CooldownManager.hasCooldown(viewerId, "shop_view")) {
                    long remaining = CooldownManager.getRemaining(viewerId, "shop_view");
                    LogUtil.debug("Shop view cooldown active for " + remaining + "ms");
                    return false;
                }
                
                // Set cooldown
                int cooldownSeconds = CoreConfig.getInt("playershops.cooldowns.open_seconds", 2);
                // The config value is in seconds; the default 2 becomes 2000 ms.
                CooldownManager.setCooldown(viewerId, "shop_view", cooldownSeconds * 1000L);
                
                LogUtil.debug("Opening shop " + shopId + " for viewer " + viewerId);
                return true;
                
            } catch (Exception e) {
                LogUtil.error("Failed to open shop: " + e.getMessage());
                return false;
            }
        }, asyncPool);
    }
    
    /**
     * Validates shop creation.
     */
    private String validateShopCreation(UUID ownerId, String name) {
        // Check if player already has a shop
        if (storage.hasShop(ownerId)) {
            // Checked first, so an existing owner is rejected whatever name they give.
            return "Player already has a shop";
        }
        
        // Validate name
        if (name == null || name.trim().isEmpty()) {
            // Whitespace-only names count as empty.
            return "Shop name cannot be empty";
        }
        
        int maxLength = CoreConfig.getInt("playershops.limits.max_name_length", 32);
        // Length is measured on the untrimmed name, so "  Shop  " counts as 8 characters against a
        // default limit of 32.
        if (name.length() > maxLength) {
            return "Shop name too long (max " + maxLength + " characters)";
        }
        
        return null;
    }
    
    /**
     * Logs a transaction.
     */
    private void logTransaction(UUID actor, UUID target, String currencyId, double amount, double balanceAfter, String type, String source) {
        // Each call writes one economy log entry and one ledger entry for the actor.
        EconomyLogEntry logEntry = new EconomyLogEntry(
            actor, target, currencyId, amount, balanceAfter, type, source
        );
        EconomyLogManager.log(logEntry);
        
        LedgerEntry ledgerEntry = new LedgerEntry(
            currencyId, type.equals("SHOP_PURCHASE") ? -amount : amount, type, source
        );
        LedgerManager.add(actor, ledgerEntry);
    }
    
    /**
     * Notifies players of purchase completion.
     */
    private void notifyPurchaseCompleted(UUID buyerId, UUID sellerId, PlayerShop shop, ShopListing listing, int amount) {
        // Runs on the main thread and skips any player who is not online.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player buyer = Bukkit.getPlayer(buyerId);
            if (buyer != null && buyer.isOnline()) {
                Component message = Component.text("Successfully purchased ")
                        .append(Component.text(amount + "x "))
                        .append(listing.getItem().displayName())
                        .append(Component.text(" from "))
                        .append(Component.text(shop.getName()))
                        .append(Component.text(" for "))
                        .append(MoneyFormatter.format(listing.getPrice() * amount, listing.getCurrencyId()));
                buyer.sendMessage(message);
            }
            
            Player seller = Bukkit.getPlayer(sellerId);
            if (seller != null && seller.isOnline()) {
                // The seller message does not name the buyer and shows the same pre-tax total.
                Component message = Component.text("Someone purchased ")
                        .append(Component.text(amount + "x "))
                        .append(listing.getItem().displayName())
                        .append(Component.text(" from your shop for "))
                        .append(MoneyFormatter.format(listing.getPrice() * amount, listing.getCurrencyId()));
                seller.sendMessage(message);
            }
        });
    }
    
    /**
     * Gets a shop by ID.
     */
    public PlayerShop getShop(UUID shopId) {
        // The lookups below pass straight to storage and do not check initialized.
        return storage.getShop(shopId);
    }
    
    /**
     * Gets a shop by owner.
     */
    public PlayerShop getShopByOwner(UUID ownerId) {
        return storage.getShopByOwner(ownerId);
    }
    
    /**
     * Gets all shops.
     */
    public Collection<PlayerShop> getAllShops() {
        return storage.getAllShops();
    }
    
    /**
     * Gets the total number of shops.
     */
    public int getShopCount() {
        return storage.getShopCount();
    }
    
    /**
     * Checks if a player has a shop.
     */
    public boolean hasShop(UUID ownerId) {
        return storage.hasShop(ownerId);
    }
    
    /**
     * Gets the storage instance.
     */
    public ShopStorage getStorage() {
        return storage;
    }
    
    /**
     * Shuts down the shop manager.
     */
    public void shutdown() {
        // Before initialization this does nothing, including leaving the pool running.
        if (initialized) {
            try {
                storage.shutdown();
                // Stops new tasks while letting queued ones finish; it does not wait for them.
                asyncPool.shutdown();
                LogUtil.info("Shop Manager shut down successfully");
            } catch (Exception e) {
                LogUtil.error("Error during Shop Manager shutdown: " + e.getMessage());
            }
            // Reset even if shutdown threw, so a later init builds a new instance.
            initialized = false;
            instance = null;
        }
    }
    
    /**
     * Checks if the manager is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }
}
