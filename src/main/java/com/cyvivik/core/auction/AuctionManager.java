/*
 * Runs an auction house in which a listed item leaves the seller's inventory into escrow, is
 * persisted through the storage object and is mirrored in an in-memory map. A purchase moves money
 * from buyer to seller minus tax, then hands the item over, reversing the money moves if the
 * hand-over fails. Cancelled and expired items go into a per-player YAML delivery queue file,
 * which deliverPendingItems drains onto the main thread and then rewrites. Blocking work runs on a
 * three-thread daemon pool, and inventory changes hop to the server main thread, where the worker
 * waits up to five seconds. init must run before getInstance returns anything but null.
 */
package com.cyvivik.core.auction;

import com.cyvivik.core.api.events.AuctionEvents;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.cooldown.CooldownManager;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.EconomyManager;
import com.cyvivik.core.economy.EconomyProvider;
import com.cyvivik.core.economy.EconomyResponse;
import com.cyvivik.core.economy.ledger.LedgerManager;
import com.cyvivik.core.economy.logging.EconomyLogEntry;
import com.cyvivik.core.economy.logging.EconomyLogManager;
import com.cyvivik.core.economy.pricing.DynamicPricingManager;
import com.cyvivik.core.economy.tax.TaxManager;
import com.cyvivik.core.economy.tax.TaxRule;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Central business logic for the RunestoneCore Auction House.
 * Handles listing, purchases, cancellations, taxes, fees, and expiration.
 */
public class AuctionManager {

	/**
	 * Singleton, null until init runs; init creates it once and reuses it on later calls.
	 */
	private static AuctionManager instance;

	/**
	 * Subfolder of the plugin data folder that holds the delivery queue file.
	 */
	private static final String DELIVERY_DATA_FOLDER = "economy";

	private static final String DELIVERY_QUEUE_FILE = "deliveries.yml";

	/**
	 * Top-level YAML key; each player's queue lives at "deliveries.<player uuid>".
	 */
	private static final String DELIVERY_ROOT = "deliveries";

	/**
	 * Type tags stored in each queued entry; together with listing id and created time they
	 * identify an entry when it is later removed.
	 */
	private static final String DELIVERY_TYPE_AUCTION_RETURN = "AUCTION_RETURN";

	private static final String DELIVERY_TYPE_AUCTION_PURCHASE = "AUCTION_PURCHASE";

	private final JavaPlugin plugin;

	private final com.cyvivik.core.auction.AuctionStorage storage;

	/**
	 * Shared by every async method here; its threads are daemon threads, so pending work does not
	 * keep the JVM alive.
	 */
	private final ExecutorService asyncPool;

	/**
	 * Guards every load-modify-save of the queue file, in queueItemForDelivery and in the merge
	 * step of deliverPendingItems, so two writers cannot overwrite each other's additions.
	 */
	private final Object deliveryQueueLock;

	/**
	 * Tail of the delivery pipeline per player; a new deliverPendingItems call chains after the
	 * stored future, so one player's deliveries never overlap.
	 */
	private final Map<UUID, CompletableFuture<Void>> inFlightDeliveries = new ConcurrentHashMap<>();

	// Listings currently being purchased, cancelled or expired; one operation per listing at a time
	private final Set<UUID> listingClaims = ConcurrentHashMap.newKeySet();

	/**
	 * Created only after storage finishes loading in init, and replaced by reloadEconomyConfig.
	 */
	private com.cyvivik.core.auction.AuctionExpirationTask expirationTask;

	// Config
	private YamlFile economyFile;

	private boolean auctionEnabled = true;

	/**
	 * Converted to whole hours, rounded up, when a listing is created.
	 */
	private int defaultDurationMinutes = 60;

	private int maxAuctionsPerPlayer = 5;

	/**
	 * Ticks between expiration runs, clamped to at least 1 wherever the task is built.
	 */
	private long refreshIntervalTicks = 40L;

	// Fees/Limits
	private boolean listingFeeEnabled = true;

	/**
	 * Percent of the listing price, so 2.0 charges 2 on a price of 100.
	 */
	private double listingFeePercent = 2.0;

	/**
	 * Per-seller wait between listings; a negative value is treated as zero when the cooldown is
	 * set.
	 */
	private int listCooldownSeconds = 5;

	private boolean auctionTaxEnabled = false;

	/**
	 * Percent used by this class's own tax setting, which is checked before any TaxManager rule.
	 */
	private double auctionTaxPercent = 0.0;
	/**
	 * In-memory mirror of storage keyed by listing id; entries are added only after storage
	 * accepts a listing and removed after storage removes it.
	 */
	private final Map<UUID, AuctionItem> activeAuctions = new ConcurrentHashMap<>();

	/**
	 * Becomes true only after storage init completes; shutdown does nothing while it is false.
	 */
	private boolean initialized = false;

	/**
	 * Builds storage and the pool; a failure while reading config is logged and leaves the field
	 * defaults.
	 */
	private AuctionManager(JavaPlugin plugin) {
		this.plugin = plugin;
		this.storage = new com.cyvivik.core.auction.AuctionStorage(plugin);
		this.deliveryQueueLock = new Object();
		// Three worker threads, all named "AuctionManager-Async".
		this.asyncPool = Executors.newFixedThreadPool(3, r -> {
			Thread t = new Thread(r, "AuctionManager-Async");
			t.setDaemon(true);
			return t;
		});
		try {
			// The cast requires the plugin to be a RunestoneCore; a ClassCastException here falls
			// into the catch below.
			this.economyFile = new YamlFile((com.cyvivik.core.RunestoneCore) plugin, "economy.yml");
			this.loadEconomyConfig();
		} catch (Exception ex) {
			LogUtil.warn("Failed to initialize economy.yml for AuctionManager: " + ex.getMessage());
		}
	}

	/**
	 * Creates the singleton only once, but starts storage.init and the continuation on every call;
	 * everything after storage loads runs asynchronously.
	 */
	public static void init(com.cyvivik.core.RunestoneCore plugin) {
		if (instance == null) {
			instance = new AuctionManager(plugin);
		}

		instance.storage.init().thenRun(() -> {
			instance.initialized = true;

			// Populate in-memory cache of active auctions
			for (AuctionItem it : instance.storage.getActiveListings()) {
				// Null or already-expired listings stay out of the cache; they remain in storage
				// until processExpiredListings handles them.
				if (it != null && !it.isExpired()) {
					instance.activeAuctions.put(it.getListingId(), it);
				}
			}

			boolean enabled = instance.auctionEnabled;
			long intervalTicks = Math.max(1L, instance.refreshIntervalTicks);
			instance.expirationTask = new com.cyvivik.core.auction.AuctionExpirationTask(instance, intervalTicks,
					enabled);
			instance.expirationTask.start(plugin);

			LogUtil.info("Auction Manager initialized successfully");
		}).exceptionally(throwable -> {
			LogUtil.error("Failed to initialize Auction Manager: " + throwable.getMessage());
			return null;
		});
	}

	public static AuctionManager getInstance() {
		return instance;
	}

	/**
	 * Completes with the new listing, or null on any failure. The steps run in order: validate,
	 * cooldown check, fee withdrawal, escrow, persist, set cooldown, message the seller, fire the
	 * event. A failure after the fee was taken refunds it through refundListingFee.
	 */
	public CompletableFuture<AuctionItem> listItem(UUID sellerId, ItemStack item, String currencyId, double price) {
		return CompletableFuture.supplyAsync(() -> {
			double listingFee = 0.0;
			boolean listingFeeCharged = false;
			try {
				String validationError = validateListing(sellerId, item, currencyId, price);
				if (validationError != null) {
					LogUtil.warn("Auction listing validation failed: " + validationError);
					return null;
				}

				// Checked before the fee, so a seller still on cooldown is never charged.
				if (CooldownManager.hasCooldown(sellerId, "runestonecore:auction_list")) {
					long remaining = CooldownManager.getRemaining(sellerId, "runestonecore:auction_list");
					LogUtil.debug("Auction listing cooldown active for " + remaining + "ms");
					return null;
				}

				String normalizedCurrencyId = normalizeCurrencyId(currencyId);
				// With the fee enabled at 2%, a price of 1000 gives a fee of 20; when the fee is
				// disabled it is 0 and no withdrawal is made.
				listingFee = calculateListingFee(price);
				EconomyProvider economy;
				EconomyResponse feeResponse;
				if (listingFee > 0.0) {
					economy = EconomyManager.getProvider();
					feeResponse = economy.withdraw(sellerId, normalizedCurrencyId, listingFee,
							"auction_listing_fee");

					if (!feeResponse.isSuccess()) {
						LogUtil.warn("Insufficient funds for auction listing fee: " + sellerId);
						return null;
					}

					listingFeeCharged = true;
					logTransaction(sellerId, null, normalizedCurrencyId, listingFee, feeResponse.getNewBalance(),
							"AUCTION_LISTING_FEE", "auction", -listingFee);
				}

				// Escrow is taken only after the fee succeeds, so a seller who cannot pay keeps
				// the item; if removal fails, the fee is given back.
				ItemStack escrowItem = removeListingItemForEscrow(sellerId, item);
				if (escrowItem == null) {
					LogUtil.warn("Failed to move listed item to escrow for seller " + sellerId);
					if (listingFeeCharged) {
						refundListingFee(sellerId, normalizedCurrencyId, listingFee);
					}
					return null;
				}

				int expirationHours;
				try {
					int minutes = Math.max(1, defaultDurationMinutes);
					// Minutes round up to whole hours: 60 gives 1, 90 gives ceil(1.5) = 2, and 1
					// gives 1.
					expirationHours = Math.max(1, (int) Math.ceil(minutes / 60.0));
				} catch (Exception ignore) {
					// Reached only if the computation above throws; the hour count then comes from
					// core config, with 24 as the default.
					expirationHours = CoreConfig.getInt("auction.expiration.hours", 24);
				}

				AuctionItem auctionItem = new AuctionItem(sellerId, escrowItem, normalizedCurrencyId, price,
						expirationHours);

				try {
					// join blocks this worker until storage finishes, and the cache is updated
					// only after that succeeds, so it never holds an unpersisted listing.
					storage.addListing(auctionItem).join();
					activeAuctions.put(auctionItem.getListingId(), auctionItem);
				} catch (Exception storageError) {
					// On a storage failure the escrowed item goes back to the seller, directly if
					// online or through the queue, and the fee is refunded.
					if (!deliverItemToPlayerOrQueue(sellerId, escrowItem, DELIVERY_TYPE_AUCTION_RETURN,
							auctionItem.getListingId(), "Auction listing failed and item was returned")) {
						LogUtil.error("Failed to restore escrow item after listing storage failure for seller "
								+ sellerId);
					}
					if (listingFeeCharged) {
						refundListingFee(sellerId, normalizedCurrencyId, listingFee);
					}
					LogUtil.error("Failed to persist auction listing for seller " + sellerId + ": "
							+ storageError.getMessage(), storageError);
					return null;
				}

				try {
					// Set only after a successful listing; seconds become milliseconds, so 5 gives
					// 5000.
					CooldownManager.setCooldown(sellerId, "runestonecore:auction_list",
							Math.max(0, listCooldownSeconds) * 1000L);
				} catch (Exception ex) {
					LogUtil.warn("Failed to set auction list cooldown; continuing listing creation");
				}

				// Only message seller if online
				Player seller = Bukkit.getPlayer(sellerId);
				if (seller != null && seller.isOnline()) {
					Component message = Component.text("Successfully listed ")
							.append(auctionItem.getItem().displayName())
							.append(Component.text(" for "))
							.append(auctionItem.getFormattedPrice());
					Messages.sendSuccess(seller, message);
				}

				// Fire event on main thread
				AuctionEvents.AuctionListEvent listEvent = new AuctionEvents.AuctionListEvent(
						auctionItem.getListingId(), sellerId, normalizedCurrencyId, price,
						auctionItem.getItem().getType().name());
				// The event is built on the worker but fired on the main thread through the
				// scheduler.
				Bukkit.getScheduler().runTask(plugin,
						() -> com.cyvivik.core.economy.EconomyEventDispatcher.callEventSync(listEvent));

				LogUtil.info("Created auction listing: " + auctionItem.getListingId() + " by " + sellerId + " for "
						+ price + " " + normalizedCurrencyId);
				return auctionItem;

			} catch (Exception e) {
				// The generic catch refunds the fee if it was charged, using the currency id
				// normalized again from the raw argument.
				if (listingFeeCharged) {
					refundListingFee(sellerId, normalizeCurrencyId(currencyId), listingFee);
				}
				LogUtil.error("Failed to create auction listing: " + e.getMessage(), e);
				return null;
			}
		}, asyncPool);
	}

	/**
	 * Completes true only when money has moved, the item has reached the buyer's inventory or
	 * queue, and the listing has been removed. Each failure after a money move undoes the moves
	 * made before it.
	 */
	public CompletableFuture<Boolean> purchase(UUID buyerId, UUID listingId) {
		return CompletableFuture.supplyAsync(() -> {
			// add returns false when a purchase, cancel or expiry already holds this listing; that
			// early return happens before the try, so it never releases another operation's claim.
			if (listingId == null || !listingClaims.add(listingId)) {
				LogUtil.warn("Attempted to purchase listing that is unavailable: " + listingId);
				return false;
			}
			try {
				AuctionItem listing = storage.getListing(listingId);
				// A listing that is missing from storage, or that reports itself expired, cannot
				// be bought.
				if (listing == null || listing.checkExpiration()) {
					LogUtil.warn("Attempted to purchase invalid/expired listing: " + listingId);
					return false;
				}

				if (listing.getSellerId().equals(buyerId)) {
					LogUtil.warn("Attempted self-purchase for listing: " + listingId);
					return false;
				}

				EconomyProvider economy = EconomyManager.getProvider();
				// A quick balance check; the withdrawal below is still checked, because the
				// balance can change in between.
				if (!economy.has(buyerId, listing.getPrice(), listing.getCurrencyId())) {
					LogUtil.debug("Buyer has insufficient funds: " + buyerId);
					return false;
				}

				double saleAmount = listing.getPrice();
				// With a 5% tax on a price of 100, the tax is 5: the buyer pays 100 and the seller
				// receives 95.
				double taxAmount = calculateAuctionTaxAmount(listing.getCurrencyId(), saleAmount);
				double postTaxAmount = saleAmount - taxAmount;
				// Stops a NaN, infinite or negative payout before any money moves.
				if (!Double.isFinite(postTaxAmount) || postTaxAmount < 0.0) {
					LogUtil.error("Auction purchase generated invalid post-tax amount for listing " + listingId);
					return false;
				}

				EconomyResponse buyerResponse = economy.withdraw(buyerId, listing.getCurrencyId(), saleAmount,
						"auction_purchase_buyer");

				if (!buyerResponse.isSuccess()) {
					LogUtil.error("Failed to withdraw from buyer: " + buyerId);
					return false;
				}

				EconomyResponse sellerResponse = economy.deposit(listing.getSellerId(),
						listing.getCurrencyId(), postTaxAmount, "auction_purchase_seller");

				if (!sellerResponse.isSuccess()) {
					// Compensate: return buyer funds
					economy.deposit(buyerId, listing.getCurrencyId(), saleAmount, "auction_purchase_buyer_rollback");
					LogUtil.error("Failed to deposit to seller: " + listing.getSellerId());
					return false;
				}

				// Delivery comes after both money moves; if it fails, the seller's post-tax amount
				// is withdrawn back and the buyer's full sale amount is deposited back.
				if (!deliverItemToPlayerOrQueue(buyerId, listing.getItem(), DELIVERY_TYPE_AUCTION_PURCHASE,
						listing.getListingId(), "Auction purchase delivery for listing " + listing.getListingId())) {
					EconomyResponse sellerRollback = economy.withdraw(listing.getSellerId(),
							listing.getCurrencyId(), postTaxAmount, "auction_purchase_seller_rollback");
					EconomyResponse buyerRollback = economy.deposit(buyerId, listing.getCurrencyId(), saleAmount,
							"auction_purchase_buyer_rollback");
					if (!sellerRollback.isSuccess() || !buyerRollback.isSuccess()) {
						LogUtil.error("Auction rollback incomplete for listing " + listing.getListingId()
								+ " (sellerRollback=" + sellerRollback.isSuccess() + ", buyerRollback="
								+ buyerRollback.isSuccess() + ")");
					}
					LogUtil.error("Failed to deliver purchased item for listing " + listing.getListingId());
					return false;
				}

				// The buyer's ledger gets minus the sale amount, and the seller's gets plus the
				// post-tax amount.
				logTransaction(buyerId, listing.getSellerId(), listing.getCurrencyId(), saleAmount,
						buyerResponse.getNewBalance(), "AUCTION_PURCHASE", "auction", -saleAmount);
				logTransaction(listing.getSellerId(), buyerId, listing.getCurrencyId(), postTaxAmount,
						sellerResponse.getNewBalance(), "AUCTION_SALE", "auction", postTaxAmount);

				// The withheld tax never reached the seller, so it is handed to TaxManager only
				// after the sale has fully gone through.
				if (taxAmount > 0.0) {
					TaxManager.collectTax(listing.getCurrencyId(), taxAmount, "auction_tax",
							listing.getSellerId(), "auction_purchase");
				}

				if (DynamicPricingManager.getInstance() != null) {
					String itemKey = listing.getItem().getType().getKey().toString();
					// The price is recorded per unit: a stack of 64 sold for 128 records 2.
					DynamicPricingManager.getInstance().recordSale(itemKey,
							saleAmount / listing.getItem().getAmount());
				}

				// Marked expired and removed from storage and cache only after payment and
				// delivery, so the listing cannot be bought twice.
				listing.markExpired();
				storage.removeListing(listing).join();
				activeAuctions.remove(listing.getListingId());

				notifyPurchaseCompleted(buyerId, listing.getSellerId(), listing);

				// Fire event on main thread
				AuctionEvents.AuctionPurchaseEvent purchaseEvent = new AuctionEvents.AuctionPurchaseEvent(
						listing.getListingId(), listing.getSellerId(), buyerId, listing.getCurrencyId(), saleAmount,
						listing.getItem().getType().name());
				Bukkit.getScheduler().runTask(plugin,
						() -> com.cyvivik.core.economy.EconomyEventDispatcher.callEventSync(purchaseEvent));

				LogUtil.info("Auction purchase completed: " + listingId + " bought by " + buyerId + " from "
						+ listing.getSellerId());
				return true;

			} catch (Exception e) {
				LogUtil.error("Failed to process auction purchase: " + e.getMessage());
				return false;
			} finally {
				// Releases the claim on every path that took it, including failures and
				// exceptions.
				listingClaims.remove(listingId);
			}
		}, asyncPool);
	}

	/**
	 * Completes true once the item is queued for the seller and the listing is removed. Only the
	 * listing's own seller may cancel it.
	 */
	public CompletableFuture<Boolean> cancelListing(UUID sellerId, UUID listingId) {
		return CompletableFuture.supplyAsync(() -> {
			if (listingId == null || !listingClaims.add(listingId)) {
				LogUtil.warn("Attempted to cancel listing that is unavailable: " + listingId);
				return false;
			}
			try {
				AuctionItem listing = storage.getListing(listingId);
				if (listing == null) {
					LogUtil.warn("Attempted to cancel non-existent listing: " + listingId);
					return false;
				}

				if (!listing.getSellerId().equals(sellerId)) {
					LogUtil.warn("Unauthorized cancellation attempt by " + sellerId + " for listing " + listingId);
					return false;
				}

				// The item is queued before the listing is removed, so if the queue write fails
				// the listing stays in storage and the item is not lost.
				if (!queueItemForDelivery(listing.getSellerId(), listing.getItem(), DELIVERY_TYPE_AUCTION_RETURN,
						listing.getListingId(), "Auction listing cancelled")) {
					LogUtil.error(
							"Failed to queue cancelled auction item for seller " + sellerId + " listing " + listingId);
					return false;
				}

				// Remove from storage
				storage.removeListing(listing).join();
				activeAuctions.remove(listing.getListingId());

				// Only if online; deliver pending immediately
				Player seller = Bukkit.getPlayer(sellerId);
				if (seller != null && seller.isOnline()) {
					// For an online seller, this drains the queue on the main thread straight away
					// instead of waiting for the next delivery call.
					Bukkit.getScheduler().runTask(plugin, () -> deliverPendingItems(seller));
				}

				LogUtil.info("Auction listing cancelled: " + listingId + " by " + sellerId);
				return true;

			} catch (Exception e) {
				LogUtil.error("Failed to cancel auction listing: " + e.getMessage(), e);
				return false;
			} finally {
				listingClaims.remove(listingId);
			}
		}, asyncPool);
	}

	/**
	 * Walks every stored listing and turns each expired one into a queued return for its seller.
	 * Completes with the number of listings removed, or 0 on an outer failure.
	 */
	public CompletableFuture<Integer> processExpiredListings() {
		return CompletableFuture.supplyAsync(() -> {
			try {
				Collection<AuctionItem> allListings = storage.getAllListings();

				int expiredCount = 0;
				for (AuctionItem listing : allListings) {
					UUID expiringId = listing != null ? listing.getListingId() : null;
					// A listing already claimed by a purchase or cancel is skipped this run and
					// picked up on a later one.
					if (expiringId == null || !listingClaims.add(expiringId)) {
						continue;
					}
					try {
						// Read from storage again after claiming, because a purchase or cancel may
						// have removed the listing between the snapshot and the claim.
						if (storage.getListing(expiringId) == null) {
							continue;
						}
						if (listing.checkExpiration()) {
							listing.markExpired();

							AuctionEvents.AuctionExpireEvent expireEvent = new AuctionEvents.AuctionExpireEvent(
									listing.getListingId(), listing.getSellerId(), listing.getCurrencyId(),
									listing.getPrice(), listing.getItem().getType().name());
							Bukkit.getScheduler().runTask(plugin,
									() -> com.cyvivik.core.economy.EconomyEventDispatcher
											.callEventSync(expireEvent));

							// If queuing fails, the listing stays in storage and the count is not
							// raised; the finally block still releases the claim, so the next run
							// retries it.
							if (!queueItemForDelivery(listing.getSellerId(), listing.getItem(),
									DELIVERY_TYPE_AUCTION_RETURN, listing.getListingId(), "Auction listing expired")) {
								LogUtil.error("Failed to queue expired listing item for " + listing.getListingId()
										+ ". Listing retained to avoid item loss.");
								continue;
							}

							storage.removeListing(listing).join();
							activeAuctions.remove(listing.getListingId());
							expiredCount++;

							Player seller = Bukkit.getPlayer(listing.getSellerId());
							if (seller != null && seller.isOnline()) {
								// Deliver immediately
								Bukkit.getScheduler().runTask(plugin, () -> deliverPendingItems(seller));
							}

							LogUtil.info("Processed expired auction listing: " + listing.getListingId());
						}
					} catch (Exception listingError) {
						LogUtil.error("Failed to process expired listing " + listing.getListingId() + ": "
								+ listingError.getMessage(), listingError);
					} finally {
						listingClaims.remove(expiringId);
					}
				}

				if (expiredCount > 0) {
					LogUtil.info("Processed " + expiredCount + " expired auction listings");
				}

				return expiredCount;

			} catch (Exception e) {
				LogUtil.error("Failed to process expired listings: " + e.getMessage(), e);
				return 0;

			}
		}, asyncPool);
	}

	/**
	 * Delivery runs in three stages: a worker reads the player's queued entries, the main thread
	 * adds up to a limit of them to the inventory, and a worker removes the delivered entries from
	 * the file. The method returns at once; an offline or null player is ignored.
	 */
	public void deliverPendingItems(Player player) {
		if (player == null || !player.isOnline()) {
			return;
		}
		final UUID playerId = player.getUniqueId();
		// Config toggles
		com.cyvivik.core.config.ConfigManager.getBoolean("auction.delivery.async_io", true);
		// Entries beyond this per-call limit, 36 by default and never below 1, stay queued for a
		// later call.
		int maxPerJoin = Math.max(1,
				com.cyvivik.core.config.ConfigManager.getInt("auction.delivery.max_deliver_per_join", 36));
		// Chain after any in-flight delivery for this player
		inFlightDeliveries.compute(playerId, (id, prev) -> {
			// handle turns a failed earlier pipeline into a normal completion, so one failure does
			// not block later deliveries.
			CompletableFuture<Void> start = prev != null ? prev.<Void>handle((x, t) -> null)
					: CompletableFuture.<Void>completedFuture(null);
			CompletableFuture<Void> pipeline = start
					.thenApplyAsync(ignored -> {
						long t0 = System.nanoTime();
						File queueFile = getDeliveryQueueFile();
						// With no queue file there is nothing queued, so an empty list is passed
						// on.
						if (!queueFile.exists()) {
							if (LogUtil.isDebugEnabled())
								LogUtil.debug("[AuctionDelivery] No queue file present for " + playerId);
							return new ArrayList<Map<String, Object>>();
						}
						try {
							org.bukkit.configuration.file.YamlConfiguration cfg = YamlConfiguration
									.loadConfiguration(queueFile);
							// Read without the lock as a snapshot; entries queued after this point
							// are kept by the merge step, which removes by marker instead of
							// rewriting from the snapshot.
							List<Map<String, Object>> entries = getQueuedEntries(cfg, playerId);
							if (LogUtil.isDebugEnabled())
								LogUtil.debug("[AuctionDelivery] Loaded " + entries.size()
										+ " queued entries for " + playerId + " in "
										+ ((System.nanoTime() - t0) / 1_000_000) + "ms");
							return entries;
						} catch (Throwable t) {
							LogUtil.warn("[AuctionDelivery] Failed to read queue for " + playerId + ": "
									+ t.getMessage());
							return new ArrayList<Map<String, Object>>();
						}
					}, asyncPool)
					.thenCompose(queuedEntriesSnapshot -> {
						CompletableFuture<DeliveryResult> deliveredFuture = new CompletableFuture<>();
						// Deliver on main thread (inventory API)
						Bukkit.getScheduler().runTask(plugin, () -> {
							try {
								Player p = Bukkit.getPlayer(playerId);
								// If the player left between stages, nothing is delivered and
								// nothing is removed from the file.
								if (p == null || !p.isOnline()) {
									deliveredFuture.complete(new DeliveryResult(0, Collections.emptyList()));
									return;
								}
								int deliveredCount = 0;
								List<DeliveredMarker> deliveredMarkers = new ArrayList<>();
								// With 50 queued entries and a limit of 36, the first 36 are
								// handled and the other 14 stay queued.
								int limit = Math.min(maxPerJoin, queuedEntriesSnapshot.size());
								for (int i = 0; i < limit; i++) {
									Map<String, Object> entry = queuedEntriesSnapshot.get(i);
									ItemStack item = asItemStack(entry.get("item"));
									// Unreadable or air items are skipped without a marker, so
									// they stay in the file.
									if (item == null || item.getType().isAir()) {
										if (LogUtil.isDebugEnabled())
											LogUtil.debug("[AuctionDelivery] Invalid item in queue for "
													+ playerId + ", skipping.");
										continue;
									}
									// Only entries handed over get a marker; the merge step
									// removes exactly those.
									if (deliverItemNow(p, item, entry)) {
										deliveredCount++;
										deliveredMarkers.add(DeliveredMarker.fromEntry(entry));
									}
								}
								if (deliveredCount > 0) {
									Messages.sendSuccess(p,
											"You received " + deliveredCount + " queued auction delivery item(s).");
									if (LogUtil.isDebugEnabled()) {
										LogUtil.debug("[AuctionDelivery] Delivered " + deliveredCount
												+ " item(s) to " + playerId + ")");
									}
								}
								deliveredFuture.complete(new DeliveryResult(deliveredCount, deliveredMarkers));
							} catch (Throwable t) {
								deliveredFuture.completeExceptionally(t);
							}
						});
						// After delivery, asynchronously update the queue file atomically via merge-by-marker
						return deliveredFuture.thenCompose(result -> {
							// If nothing was delivered, the file is not rewritten.
							if (result.deliveredCount <= 0)
								return CompletableFuture.completedFuture(null);
							return CompletableFuture.runAsync(() -> {
								long t1 = System.nanoTime();
								File queueFile = getDeliveryQueueFile();
								try {
									// The file is reloaded under the lock, so entries queued since
									// the snapshot survive; only entries matching a delivered
									// marker are dropped.
									synchronized (deliveryQueueLock) {
										org.bukkit.configuration.file.YamlConfiguration cfg2 = YamlConfiguration
												.loadConfiguration(queueFile);
										List<Map<String, Object>> current = getQueuedEntries(cfg2, playerId);
										List<Map<String, Object>> merged = new ArrayList<>();
										for (Map<String, Object> entry : current) {
											if (!DeliveredMarker.matchesAny(entry, result.deliveredMarkers)) {
												merged.add(new LinkedHashMap<>(entry));
											}
										}
										String playerPath = DELIVERY_ROOT + "." + playerId;
										// Setting null deletes the player's key entirely once
										// nothing remains.
										cfg2.set(playerPath, merged.isEmpty() ? null : merged);
										if (!saveDeliveryQueue(cfg2, queueFile)) {
											LogUtil.error("[AuctionDelivery] Failed to persist updated auction queue for "
													+ playerId);
										} else if (LogUtil.isDebugEnabled()) {
											LogUtil.debug("[AuctionDelivery] Merge-saved queue for " + playerId + ": before="
													+ current.size() + ", after=" + merged.size() + ", took="
													+ ((System.nanoTime() - t1) / 1_000_000) + "ms");
										}
									}
								} catch (Throwable t) {
									LogUtil.warn(
											"[AuctionDelivery] Failed to merge-save queue for " + playerId + ": "
													+ t.getMessage());
								}
							}, asyncPool);
						});
					});
			// remove(key, value) clears the entry only while it still holds this pipeline; a call
			// made later has already swapped in its own pipeline, which must stay.
			pipeline.whenComplete((v, t) -> {
				// Clear in-flight latch, unless a later delivery is already chained after this one
				inFlightDeliveries.remove(playerId, pipeline);
				if (t != null) {
					LogUtil.warn("[AuctionDelivery] Delivery pipeline failed for " + playerId + ": "
							+ t.getMessage());
				}
			});
			return pipeline;
		});

	}

	/**
	 * GUI-native listing that removes the item immediately (main thread) using a target
	 * inventory SLOT index, then persists the AuctionItem to storage. If persistence
	 * fails the code attempts to return the removed item to the seller.
	 */
	public CompletableFuture<AuctionItem> listItemFromGuiSlot(UUID sellerId, Player seller, int playerInventorySlot, ItemStack expectedItem, String currencyId, double price) {
		// Follows the same sequence as listItem, but takes the item from a given inventory slot,
		// checks that it still matches expectedItem, and requires the Player to match sellerId.
		// Completes with the listing or null.
		return CompletableFuture.supplyAsync(() -> {

			double listingFee = 0.0;

			boolean listingFeeCharged = false;

			try {

				// A null argument or a Player that does not match sellerId returns null with no
				// log and no charge.
				if (sellerId == null || seller == null || !sellerId.equals(seller.getUniqueId())) return null;

				String validationError = validateListing(sellerId, expectedItem, currencyId, price);

				if (validationError != null) {

					LogUtil.warn("Auction listing validation failed: " + validationError);

					return null;

				}

				// Checked before the fee, so a seller on cooldown pays nothing.
				if (CooldownManager.hasCooldown(sellerId, "runestonecore:auction_list")) {

					return null;

				}

				String normalizedCurrencyId = normalizeCurrencyId(currencyId);

				listingFee = calculateListingFee(price);

				EconomyProvider economy;

				EconomyResponse feeResponse;

				if (listingFee > 0.0) {
					economy = EconomyManager.getProvider();
					feeResponse = economy.withdraw(sellerId, normalizedCurrencyId, listingFee,

							"auction_listing_fee");

					if (!feeResponse.isSuccess()) {
						LogUtil.warn("Insufficient funds for auction listing fee: " + sellerId);

						return null;

					}

					listingFeeCharged = true;

					logTransaction(sellerId, null, normalizedCurrencyId, listingFee, feeResponse.getNewBalance(),

							"AUCTION_LISTING_FEE", "auction", -listingFee);

				}

				// Removal happens after the fee; a failed removal refunds the fee and returns
				// null.
				ItemStack escrowItem = removeListingItemFromExactSlot(seller, playerInventorySlot, expectedItem);

				if (escrowItem == null) {

					if (listingFeeCharged) {
						refundListingFee(sellerId, normalizedCurrencyId, listingFee);

					}

					return null;

				}

				int expirationHours;

				try {

					int minutes = Math.max(1, defaultDurationMinutes);

					expirationHours = Math.max(1, (int) Math.ceil(minutes / 60.0));

				} catch (Exception ignore) {
  // Reached only if the hour computation throws; defaults to 24 hours from core config.
  expirationHours = com.cyvivik.core.config.CoreConfig.getInt("auction.expiration.hours", 24); }
				AuctionItem auctionItem = new AuctionItem(sellerId, escrowItem, normalizedCurrencyId, price,

						expirationHours);

				try {
					// Blocks until storage accepts the listing; the cache is updated only after
					// that.
					storage.addListing(auctionItem).join();

					activeAuctions.put(auctionItem.getListingId(), auctionItem);

				} catch (Exception storageError) {
					// On storage failure the escrowed item goes back to the seller and any fee is
					// refunded.
					if (!deliverItemToPlayerOrQueue(sellerId, escrowItem, DELIVERY_TYPE_AUCTION_RETURN,

							auctionItem.getListingId(), "Auction listing failed and item was returned")) {

						LogUtil.error(
								"Failed to restore escrow item after listing storage failure for seller " + sellerId);

					}

					if (listingFeeCharged) {
						refundListingFee(sellerId, normalizedCurrencyId, listingFee);

					}

					LogUtil.error("Failed to persist auction listing for seller " + sellerId + ": "

							+ storageError.getMessage(), storageError);

					return null;

				}

				try {
					// Cooldown starts only after a successful listing.
					CooldownManager.setCooldown(sellerId, "runestonecore:auction_list",
							Math.max(0, listCooldownSeconds) * 1000L);

				} catch (Exception ex) {

					LogUtil.warn("Failed to set auction list cooldown; continuing listing creation");

				}

				Player online = Bukkit.getPlayer(sellerId);

				if (online != null && online.isOnline()) {

					Component message = Component.text("Successfully listed ")

							.append(auctionItem.getItem().displayName())

							.append(Component.text(" for "))

							.append(auctionItem.getFormattedPrice());

					Messages.sendSuccess(online, message);

				}

				AuctionEvents.AuctionListEvent listEvent = new AuctionEvents.AuctionListEvent(

						auctionItem.getListingId(), sellerId, normalizedCurrencyId, price,

						auctionItem.getItem().getType().name());

				// The list event is fired on the main thread.
				Bukkit.getScheduler().runTask(plugin,

						() -> com.cyvivik.core.economy.EconomyEventDispatcher.callEventSync(listEvent));

				LogUtil.info("Created auction listing: " + auctionItem.getListingId() + " by " + sellerId + " for "

						+ price + " " + normalizedCurrencyId);

				return auctionItem;

			} catch (Throwable t) {

				LogUtil.error("Error creating GUI-native auction listing for seller " + sellerId + ": " + t.getMessage(), t);

				return null;

			}

		}, asyncPool);

	}
	// Attempt to remove item from an exact inventory SLOT; returns an escrow copy
	// if successful
	private ItemStack removeListingItemFromExactSlot(Player seller, int playerInventorySlot, ItemStack expectedItem) {
		// Only slots 0 to 35 are accepted, which in a player inventory are the hotbar and main
		// storage; armor and off-hand slots are refused.
		if (seller == null || expectedItem == null || expectedItem.getType().isAir()) return null;
		if (playerInventorySlot < 0 || playerInventorySlot >= 36) return null; // basic bounds
		// On the main thread the removal runs directly; from a worker it is scheduled there and
		// waited for.
		if (Bukkit.isPrimaryThread()) {
			return removeListingItemFromExactSlotOnMainThread(seller, playerInventorySlot, expectedItem);
		}
		CompletableFuture<ItemStack> future = new CompletableFuture<>();
		Bukkit.getScheduler().runTask(plugin, () -> {
			try {
				// If this worker has already timed out, the removal is not run, so the inventory
				// is left untouched.
				completeUnlessAbandoned(future, () -> removeListingItemFromExactSlotOnMainThread(seller, playerInventorySlot, expectedItem));
			} catch (Exception e) {
				LogUtil.error("Failed exact-slot escrow removal for seller " + seller.getUniqueId() + ": " + e.getMessage(), e);
				future.complete(null);
			}
		});
		try {
			// The worker blocks for up to five seconds waiting on the main thread; if it times
			// out, the task is abandoned and null is returned unless the task already ran.
			return future.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException | TimeoutException e) {
			// On timeout, abandonMainThreadRequest returns the task's own result if it already
			// ran, so an item that was already removed is still handed on to escrow.
			return e instanceof TimeoutException ? abandonMainThreadRequest(future, null) : null;
		}
	}
	/**
	 * Both stacks are compared at amount 1, so isSimilar looks at type and meta only. If the
	 * expected stack is 16 diamonds and the slot holds 20, escrow gets 16 and 4 stay in the slot;
	 * if the slot holds 10, it returns null and nothing changes.
	 */
	private ItemStack removeListingItemFromExactSlotOnMainThread(Player seller, int playerInventorySlot, ItemStack expectedItem) {
		if (seller == null) return null;
		PlayerInventory inv = seller.getInventory();
		ItemStack current = inv.getItem(playerInventorySlot);
		if (current == null || current.getType().isAir()) return null;
		int requiredAmount = Math.max(1, expectedItem.getAmount());
		ItemStack cmpExpected = expectedItem.clone(); cmpExpected.setAmount(1);
		ItemStack cmpCurrent = current.clone(); cmpCurrent.setAmount(1);
		if (!cmpCurrent.isSimilar(cmpExpected)) return null;
		if (current.getAmount() < requiredAmount) return null;
		ItemStack escrow = current.clone();
		escrow.setAmount(requiredAmount);
		int remaining = current.getAmount() - requiredAmount;
		if (remaining <= 0) {
			inv.setItem(playerInventorySlot, null);
		} else {
			ItemStack updated = current.clone();
			updated.setAmount(remaining);
			inv.setItem(playerInventorySlot, updated);
		}
		return escrow;
	}

	/**
	 * Returns the first failed check as a message, or null when all pass. The checks run in order:
	 * seller id, item and amount, currency registered after normalizing, positive price,
	 * per-seller listing cap counted from storage.
	 */
	private String validateListing(UUID sellerId, ItemStack item, String currencyId, double price) {

		if (sellerId == null)
			return "Invalid seller ID";

		if (item == null || item.getAmount() <= 0)
			return "Invalid item";

		String normalizedCurrencyId = normalizeCurrencyId(currencyId);
		if (normalizedCurrencyId == null || !CurrencyRegistry.exists(normalizedCurrencyId))
			return "Currency '" + currencyId + "' does not exist";

		if (price <= 0)
			return "Price must be positive";

		// A configured cap below 1 still allows one listing.
		int maxListings = Math.max(1, maxAuctionsPerPlayer);
		if (storage.getListingsBySeller(sellerId).size() >= maxListings)
			return "Maximum listings limit reached (" + maxListings + ")";

		return null; // No validation errors

	}

	// Runs the work and completes the future, unless the waiting worker has already given up.
	private static <T> void completeUnlessAbandoned(CompletableFuture<T> future, Supplier<T> work) {
		synchronized (future) {
			if (!future.isDone())
				future.complete(work.get());
		}
	}

	// Gives up a main-thread request; returns the task's own result if it already ran.
	private static <T> T abandonMainThreadRequest(CompletableFuture<T> future, T fallback) {
		synchronized (future) {
			future.complete(fallback);
		}
		return future.getNow(fallback);
	}

	/**
	 * A price of 500 at 2% gives a fee of 10. A disabled fee, a non-positive or non-finite price,
	 * or a negative percent gives 0.
	 */
	private double calculateListingFee(double price) {
		if (!listingFeeEnabled)
			return 0.0;
		if (price <= 0.0 || !Double.isFinite(price))
			return 0.0;
		return price * (Math.max(0.0, listingFeePercent) / 100.0);
	}

	/**
	 * Uses this class's own percent when it is enabled and yields a positive amount; otherwise
	 * uses TaxManager's "auction_tax" rule for the currency. Either way the result is capped at
	 * the sale amount: 150% of 100 gives 100, so the payout is never negative.
	 */
	private double calculateAuctionTaxAmount(String currencyId, double saleAmount) {
		if (saleAmount <= 0.0 || !Double.isFinite(saleAmount))
			return 0.0;

		if (auctionTaxEnabled) {
			double configuredTaxAmount = saleAmount * (Math.max(0.0, auctionTaxPercent) / 100.0);
			if (Double.isFinite(configuredTaxAmount) && configuredTaxAmount > 0.0) {
				return Math.min(configuredTaxAmount, saleAmount);
			}
		}

		if (!TaxManager.isEnabled())
			return 0.0;

		TaxRule rule = TaxManager.getRule("auction_tax");
		if (rule == null || !rule.isEnabled() || !rule.appliesToCurrency(currencyId))
			return 0.0;

		double taxAmount = rule.calculateTax(saleAmount);
		if (!Double.isFinite(taxAmount) || taxAmount <= 0.0)
			return 0.0;
		return Math.min(taxAmount, saleAmount);
	}

	/**
	 * Same main-thread hop, five-second wait and abandonment rule as the exact-slot variant, but
	 * the matching stack is searched for by removeListingItemForEscrowOnMainThread.
	 */
	private ItemStack removeListingItemForEscrow(UUID sellerId, ItemStack expectedItem) {
		if (sellerId == null || expectedItem == null || expectedItem.getType().isAir())
			return null;
		if (Bukkit.isPrimaryThread()) {
			return removeListingItemForEscrowOnMainThread(sellerId, expectedItem);
		}
		CompletableFuture<ItemStack> future = new CompletableFuture<>();
		Bukkit.getScheduler().runTask(plugin, () -> {
			try {
				completeUnlessAbandoned(future, () -> removeListingItemForEscrowOnMainThread(sellerId, expectedItem));
			} catch (Exception e) {
				LogUtil.error("Failed escrow removal task for seller " + sellerId + ": " + e.getMessage(), e);
				future.complete(null);
			}
		});
		try {
			return future.get(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LogUtil.error("Escrow item removal interrupted for seller " + sellerId + ": " + e.getMessage(), e);
			return null;
		} catch (ExecutionException | TimeoutException e) {
			LogUtil.error(
					"Timed out waiting for escrow item removal for seller " + sellerId + ": " + e.getMessage(), e);
			return e instanceof TimeoutException ? abandonMainThreadRequest(future, null) : null;
		}
	}

	/**
	 * Needs the seller online. The main hand is tried first, then each slot of getContents in
	 * order; the first single stack holding at least the required amount is used. Stacks are not
	 * combined, so two stacks of 6 cannot supply 10.
	 */
	private ItemStack removeListingItemForEscrowOnMainThread(UUID sellerId, ItemStack expectedItem) {
		Player seller = Bukkit.getPlayer(sellerId);
		if (seller == null || !seller.isOnline())
			return null;
		int requiredAmount = Math.max(1, expectedItem.getAmount());
		ItemStack targetComparison = expectedItem.clone();
		targetComparison.setAmount(1);

		ItemStack mainHand = seller.getInventory().getItemInMainHand();
		if (mainHand != null && !mainHand.getType().isAir()) {
			ItemStack mainComparison = mainHand.clone();
			mainComparison.setAmount(1);
			// Compared at amount 1, so stack size does not affect the similarity check.
			if (mainComparison.isSimilar(targetComparison) && mainHand.getAmount() >= requiredAmount) {
				ItemStack escrowItem = mainHand.clone();
				escrowItem.setAmount(requiredAmount);

				// Taking the whole stack clears the hand; otherwise the remainder is written back
				// as a fresh clone.
				int remaining = mainHand.getAmount() - requiredAmount;
				if (remaining <= 0) {
					seller.getInventory().setItemInMainHand(null);
				} else {
					ItemStack updated = mainHand.clone();
					updated.setAmount(remaining);
					seller.getInventory().setItemInMainHand(updated);
				}
				return escrowItem;
			}
		}

		ItemStack[] contents = seller.getInventory().getContents();
		for (int slot = 0; slot < contents.length; slot++) {
			ItemStack inventoryItem = contents[slot];
			if (inventoryItem == null || inventoryItem.getType().isAir())
				continue;

			ItemStack inventoryComparison = inventoryItem.clone();
			inventoryComparison.setAmount(1);
			if (inventoryComparison.isSimilar(targetComparison) && inventoryItem.getAmount() >= requiredAmount) {
				ItemStack escrowItem = inventoryItem.clone();
				escrowItem.setAmount(requiredAmount);

				int remaining = inventoryItem.getAmount() - requiredAmount;
				if (remaining <= 0) {
					seller.getInventory().setItem(slot, null);
				} else {
					ItemStack updated = inventoryItem.clone();
					updated.setAmount(remaining);
					seller.getInventory().setItem(slot, updated);
				}
				return escrowItem;
			}
		}
		return null;
	}

	/**
	 * Deposits the fee back and logs it with a positive ledger delta. A null seller, a
	 * non-positive amount or a non-finite amount is skipped.
	 */
	private void refundListingFee(UUID sellerId, String currencyId, double listingFee) {
		if (sellerId == null || listingFee <= 0.0 || !Double.isFinite(listingFee))
			return;
		EconomyProvider economy = EconomyManager.getProvider();
		EconomyResponse refundResponse = economy.deposit(sellerId, currencyId, listingFee,
				"auction_listing_fee_refund");
		if (!refundResponse.isSuccess()) {
			LogUtil.error("Failed to refund listing fee to seller " + sellerId
					+ " after escrow/listing failure");
			return;
		}
		// Logs the currency as "unknown" when the id is null.
		logTransaction(sellerId, null, currencyId != null ? currencyId : "unknown", listingFee,
				refundResponse.getNewBalance(), "AUCTION_LISTING_FEE_REFUND", "auction", listingFee);
	}

	/**
	 * Returns true once the item is in the inventory of an online player or written to the queue.
	 * For an online player it runs deliverItemNow on the main thread, waiting up to five seconds
	 * from a worker; an offline player gets a queue entry.
	 */
	private boolean deliverItemToPlayerOrQueue(UUID playerId, ItemStack item, String type, UUID listingId,
			String message) {
		if (playerId == null || item == null || item.getType().isAir())
			return false;
		// This metadata is passed to deliverItemNow only for its debug log; it is not written to
		// the file.
		Map<String, Object> deliveryMeta = new LinkedHashMap<>();
		deliveryMeta.put("type", type != null ? type : DELIVERY_TYPE_AUCTION_RETURN);
		if (listingId != null) {
			deliveryMeta.put("listing_id", listingId.toString());
		}
		if (message != null && !message.isBlank()) {
			deliveryMeta.put("message", message);
		}
		Player player = Bukkit.getPlayer(playerId);
		if (player != null && player.isOnline()) {
			if (Bukkit.isPrimaryThread()) {
				return deliverItemNow(player, item, deliveryMeta);
			}
			CompletableFuture<Boolean> deliveryFuture = new CompletableFuture<>();
			Bukkit.getScheduler().runTask(plugin, () -> {
				try {
					completeUnlessAbandoned(deliveryFuture, () -> deliverItemNow(player, item, deliveryMeta));
				} catch (Exception e) {
					LogUtil.error("Failed online auction delivery for " + playerId + ": " + e.getMessage(), e);
					deliveryFuture.complete(false);
				}
			});
			try {
				return deliveryFuture.get(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LogUtil.error(
						"Interrupted while waiting for auction delivery to " + playerId + ": " + e.getMessage(),
						e);
				return false;
			} catch (ExecutionException | TimeoutException e) {
				LogUtil.error("Failed to deliver auction item to online player " + playerId + ": " + e.getMessage(), e);
				// On timeout, the task's own result is used if it already ran; otherwise false is
				// returned.
				return e instanceof TimeoutException ? abandonMainThreadRequest(deliveryFuture, false) : false;
			}
		}
		return queueItemForDelivery(playerId, item, type, listingId, message);
	}

	/**
	 * Appends one entry to the player's list under the lock and saves through a temp file. Returns
	 * false for a null player, a null or air item, or a failed save.
	 */
	private boolean queueItemForDelivery(UUID playerId, ItemStack item, String type, UUID listingId, String message) {
		if (playerId == null || item == null || item.getType().isAir())
			return false;
		synchronized (deliveryQueueLock) {
			File queueFile = getDeliveryQueueFile();
			YamlConfiguration queueConfig = YamlConfiguration.loadConfiguration(queueFile);
			String playerPath = DELIVERY_ROOT + "." + playerId;
			List<Map<String, Object>> queuedEntries = getQueuedEntries(queueConfig, playerId);
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("type", type != null ? type : DELIVERY_TYPE_AUCTION_RETURN);
			// A null listing id is stored as an empty string, so markers made from it later still
			// compare as equal.
			entry.put("listing_id", listingId != null ? listingId.toString() : "");
			// Creation time in milliseconds; together with type and listing id it is the key the
			// merge step uses to find this entry.
			entry.put("created_time", System.currentTimeMillis());
			entry.put("item", item.clone());
			if (message != null && !message.isBlank()) {
				entry.put("message", message);
			}
			queuedEntries.add(entry);
			queueConfig.set(playerPath, queuedEntries);
			return saveDeliveryQueue(queueConfig, queueFile);
		}
	}

	// Snapshot of a delivered queued entry, used to perform actual removal after delivery completes
	private static final class DeliveredMarker {
		final String type;
		final String listingId;
		final long createdTime;
		DeliveredMarker(String type, String listingId, long createdTime) {
			this.type = type == null ? "" : type;
			this.listingId = listingId == null ? "" : listingId;
			this.createdTime = createdTime;
		}
		static DeliveredMarker fromEntry(Map<String,Object> entry) {
			String type = String.valueOf(entry.getOrDefault("type", ""));
			String listingId = String.valueOf(entry.getOrDefault("listing_id", ""));
			long created = 0L;
			Object ct = entry.get("created_time");
			// created_time may load as a number or as a string; an unparsable or missing value
			// becomes 0, on both the marker side and the entry side.
			if (ct instanceof Number n) created = n.longValue();
			else if (ct != null) { try { created = Long.parseLong(ct.toString()); } catch (Exception ignored) {} }
			return new DeliveredMarker(type, listingId, created);
		}
		/**
		 * Reads an entry's key the same way fromEntry does, so a marker matches the entry it was
		 * built from.
		 */
		static boolean matchesAny(Map<String,Object> entry, List<DeliveredMarker> markers) {
			if (markers == null || markers.isEmpty()) return false;
			String type = String.valueOf(entry.getOrDefault("type", ""));
			String listingId = String.valueOf(entry.getOrDefault("listing_id", ""));
			long created = 0L;
			Object ct = entry.get("created_time");
			if (ct instanceof Number n) created = n.longValue();
			else if (ct != null) { try { created = Long.parseLong(ct.toString()); } catch (Exception ignored) {} }
			for (DeliveredMarker m : markers) {
				if (m.createdTime == created && m.type.equals(type) && m.listingId.equals(listingId)) return true;
			}
			return false;
		}
	}

	// Result returned from main-thread delivery phase used to persist only what was delivered
	private static final class DeliveryResult {
		final int deliveredCount;
		final List<DeliveredMarker> deliveredMarkers;
		DeliveryResult(int deliveredCount, List<DeliveredMarker> deliveredMarkers) {
			this.deliveredCount = deliveredCount;
			// A null list is replaced by an empty one, so the merge step never has to check for
			// null.
			this.deliveredMarkers = deliveredMarkers == null ? Collections.emptyList() : deliveredMarkers;
		}
	}

	/**
	 * Returns a new mutable list of the player's entries, with non-string keys and non-map
	 * elements dropped. If the player's path holds a section instead of a list, each child key is
	 * converted into the list entry format.
	 */
	private List<Map<String, Object>> getQueuedEntries(YamlConfiguration queueConfig, UUID playerId) {
		List<Map<String, Object>> entries = new ArrayList<>();
		String playerPath = DELIVERY_ROOT + "." + playerId;
		Object raw = queueConfig.get(playerPath);
		if (raw instanceof List<?> rawList) {
			for (Object element : rawList) {
				if (element instanceof Map<?, ?> rawEntryMap) {
					Map<String, Object> parsed = new LinkedHashMap<>();
					for (Map.Entry<?, ?> rawEntry : rawEntryMap.entrySet()) {
						if (rawEntry.getKey() instanceof String key) {
							parsed.put(key, rawEntry.getValue());
						}
					}
					entries.add(parsed);
				}
			}
			return entries;
		}
		// Minimal legacy compatibility
		ConfigurationSection legacySection = queueConfig.getConfigurationSection(playerPath);
		if (legacySection == null)
			return entries;
		for (String legacyKey : legacySection.getKeys(false)) {
			String legacyBasePath = playerPath + "." + legacyKey;
			Map<String, Object> converted = new LinkedHashMap<>();
			converted.put("type", DELIVERY_TYPE_AUCTION_RETURN);
			converted.put("listing_id", queueConfig.getString(legacyBasePath + ".listing_id", legacyKey));
			converted.put("created_time",
					queueConfig.getLong(legacyBasePath + ".queued_at", System.currentTimeMillis()));
			converted.put("item", queueConfig.get(legacyBasePath + ".item"));
			String reason = queueConfig.getString(legacyBasePath + ".reason");
			if (reason != null && !reason.isBlank()) {
				converted.put("message", "Auction listing " + reason);
			}
			entries.add(converted);
		}
		return entries;
	}

	/**
	 * Accepts an ItemStack already built by the YAML loader, or a raw map passed to
	 * ItemStack.deserialize; anything else, or a failed deserialize, gives null.
	 */
	private ItemStack asItemStack(Object itemObject) {
		if (itemObject instanceof ItemStack itemStack) {
			return itemStack.clone();
		}
		if (itemObject instanceof Map<?, ?> itemMap) {
			Map<String, Object> serialized = new LinkedHashMap<>();
			for (Map.Entry<?, ?> mapEntry : itemMap.entrySet()) {
				if (mapEntry.getKey() instanceof String key) {
					serialized.put(key, mapEntry.getValue());
				}
			}
			try {
				return ItemStack.deserialize(serialized);
			} catch (Exception e) {
				LogUtil.warn("Failed to deserialize queued auction item: " + e.getMessage());
				return null;
			}
		}
		return null;
	}

	private boolean deliverItemNow(Player player, ItemStack item, Map<String, Object> queuedEntry) {
		if (player == null || !player.isOnline() || item == null || item.getType().isAir()) {
			return false;
		}

		// addItem returns the stacks that did not fit; those are dropped at the player's location,
		// so the result is still true.
		Map<Integer, ItemStack> overflow = player.getInventory().addItem(item.clone());
		if (!overflow.isEmpty()) {
			for (ItemStack overflowItem : overflow.values()) {
				if (overflowItem == null || overflowItem.getType().isAir())
					continue;
				player.getWorld().dropItemNaturally(player.getLocation(), overflowItem);
			}
			Messages.sendInfo(player,
					"Your inventory was full. Auction item overflow was dropped at your location.");
			LogUtil.warn("Auction delivery overflow for " + player.getUniqueId()
					+ ". Overflow dropped at player location.");
		}

		// Queue removal happens later, in the async merge-save step.
		if (queuedEntry != null) {
			// The queued entry is used only for this debug log; removing it from the file is left
			// to the merge step.
			if (LogUtil.isDebugEnabled()) {
				Object type = queuedEntry.get("type");
				Object listingId = queuedEntry.get("listing_id");
				LogUtil.debug("[AuctionDelivery] Delivered item to " + player.getUniqueId() + " (type=" + type
						+ ", listing_id=" + listingId + ")");
			}

		}
		return true;
	}

	/**
	 * The new content is saved to a ".tmp" sibling and then moved over the queue file, atomically
	 * where the file system supports it, so an atomic move never leaves a half-written file.
	 * Returns false on an IOException; a failed mkdirs is only logged, and the save then fails.
	 */
	private boolean saveDeliveryQueue(YamlConfiguration queueConfig, File queueFile) {
		try {
			File parent = queueFile.getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				LogUtil.warn("Failed to create auction delivery folder: " + parent.getPath());
			}
			File tempFile = new File(parent, queueFile.getName() + ".tmp");
			queueConfig.save(tempFile);
			try {
				Files.move(tempFile.toPath(), queueFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException ignored) {
				Files.move(tempFile.toPath(), queueFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException e) {
			LogUtil.error("Failed to save auction delivery queue: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The path is <plugin data folder>/economy/deliveries.yml.
	 */
	private File getDeliveryQueueFile() {
		File dataFolder = new File(plugin.getDataFolder(), DELIVERY_DATA_FOLDER);
		return new File(dataFolder, DELIVERY_QUEUE_FILE);
	}

	/**
	 * Writes one economy log entry and one ledger entry for the actor only. The ledger delta
	 * carries the sign: for example -20 for a fee and +95 for a seller's payout.
	 */
	private void logTransaction(UUID actor, UUID target, String currencyId, double amount, double balanceAfter,
			String type, String source, double ledgerDelta) {
		EconomyLogEntry logEntry = new EconomyLogEntry(actor, target, currencyId, amount, balanceAfter, type,
				source);
		EconomyLogManager.log(logEntry);

		com.cyvivik.core.economy.ledger.LedgerEntry ledgerEntry = new com.cyvivik.core.economy.ledger.LedgerEntry(
				currencyId, ledgerDelta, type, source);
		LedgerManager.add(actor, ledgerEntry);
	}

	/**
	 * " Gold " becomes "gold"; null or blank input gives null, which validateListing reports as a
	 * missing currency.
	 */
	private String normalizeCurrencyId(String currencyId) {
		if (currencyId == null) {
			return null;
		}
		String normalized = currencyId.trim().toLowerCase(Locale.ROOT);
		return normalized.isEmpty() ? null : normalized;
	}

	/**
	 * Both messages are built and sent on the main thread; offline players get nothing.
	 */
	private void notifyPurchaseCompleted(UUID buyerId, UUID sellerId, AuctionItem listing) {
		// Only message online players; run on main thread for safe chat APIs
		Bukkit.getScheduler().runTask(plugin, () -> {
			Player buyer = Bukkit.getPlayer(buyerId);
			if (buyer != null && buyer.isOnline()) {
				Component message = Component.text("Successfully purchased ")
						.append(listing.getItem().displayName())
						.append(Component.text(" for "))
						.append(listing.getFormattedPrice());
				Messages.sendSuccess(buyer, message);
			}

			Player seller = Bukkit.getPlayer(sellerId);
			if (seller != null && seller.isOnline()) {
				Component message = Component.text("Your auction listing for ")
						.append(listing.getItem().displayName())
						.append(Component.text(" was purchased for "))
						.append(listing.getFormattedPrice());
				Messages.sendInfo(seller, message);
			}
		});
	}

	/**
	 * Returns a copy of the in-memory cache, not a storage read.
	 */
	public Collection<AuctionItem> getActiveListings() {
		return getActiveAuctions();
	}

	public List<AuctionItem> getListingsBySeller(UUID sellerId) {
		return storage.getListingsBySeller(sellerId);
	}

	/**
	 * Reads storage directly, so it can return listings that are expired but not yet processed.
	 */
	public AuctionItem getListing(UUID listingId) {
		return storage.getListing(listingId);
	}

	public int getActiveListingCount() {
		return activeAuctions.size();
	}

	/**
	 * Persists and caches a prepared listing with no fee, escrow, cooldown or event. The item's
	 * own validate must return null.
	 */
	public boolean startAuction(AuctionItem item) {
		if (item == null || item.validate() != null) {
			return false;
		}
		try {
			storage.addListing(item).join();
			activeAuctions.put(item.getListingId(), item);
			return true;
		} catch (Exception e) {
			LogUtil.error("Failed to start auction: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Drops the listing from storage and cache without returning the item to anyone; the claim set
	 * is not consulted.
	 */
	public boolean removeAuction(UUID auctionId) {
		if (auctionId == null) {
			return false;
		}
		AuctionItem existing = storage.getListing(auctionId);
		if (existing == null) {
			return false;
		}
		try {
			storage.removeListing(existing).join();
			activeAuctions.remove(auctionId);
			return true;
		} catch (Exception e) {
			LogUtil.error("Failed to remove auction: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The copy lets callers iterate while listings are added or removed.
	 */
	public Collection<AuctionItem> getActiveAuctions() {
		return new ArrayList<>(activeAuctions.values());
	}

	/**
	 * Re-reads config, then replaces the expiration task so the new interval and enabled flag
	 * apply; before init finishes there is no task to replace.
	 */
	public void reloadEconomyConfig() {
		loadEconomyConfig();
		// Restart expiration task to pick up new refresh interval
		if (expirationTask != null) {
			try {
				expirationTask.stop();
			} catch (Exception ignored) {
			}
			boolean enabled = auctionEnabled;
			long intervalTicks = Math.max(1L, refreshIntervalTicks);
			expirationTask = new com.cyvivik.core.auction.AuctionExpirationTask(this, intervalTicks, enabled);
			expirationTask.start((com.cyvivik.core.RunestoneCore) plugin);
		}
	}

	/**
	 * Writes any missing key with its default, saving only if something was added, then reads
	 * every value into the fields. Any exception resets all fields to the same defaults.
	 */
	private void loadEconomyConfig() {
		if (economyFile == null)
			return;
		try {
			// Create default economy.yml if missing
			if (!economyFile.getFile().exists()) {
				economyFile.getConfig().set("economy.auction.enabled", true);
				economyFile.getConfig().set("economy.auction.default-duration-minutes", 60);
				economyFile.getConfig().set("economy.auction.max-auctions-per-player", 5);
				economyFile.getConfig().set("economy.auction.refresh-interval-ticks", 40);
				economyFile.getConfig().set("economy.auction.listing-fee.enabled", true);
				economyFile.getConfig().set("economy.auction.listing-fee.percent", 2.0);
				economyFile.getConfig().set("economy.auction.cooldowns.list-seconds", 5);
				economyFile.getConfig().set("economy.auction.tax.enabled", false);
				economyFile.getConfig().set("economy.auction.tax.percent", 0.0);
				economyFile.save();
			} else {
				economyFile.reload();
				boolean changed = false;
				// Ensure keys exist
				if (!economyFile.getConfig().contains("economy.auction.enabled")) {
					economyFile.getConfig().set("economy.auction.enabled", true);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.default-duration-minutes")) {
					economyFile.getConfig().set("economy.auction.default-duration-minutes", 60);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.max-auctions-per-player")) {
					economyFile.getConfig().set("economy.auction.max-auctions-per-player", 5);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.refresh-interval-ticks")) {
					economyFile.getConfig().set("economy.auction.refresh-interval-ticks", 40);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.listing-fee.enabled")) {
					economyFile.getConfig().set("economy.auction.listing-fee.enabled", true);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.listing-fee.percent")) {
					economyFile.getConfig().set("economy.auction.listing-fee.percent", 2.0);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.cooldowns.list-seconds")) {
					economyFile.getConfig().set("economy.auction.cooldowns.list-seconds", 5);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.tax.enabled")) {
					economyFile.getConfig().set("economy.auction.tax.enabled", false);
					changed = true;
				}
				if (!economyFile.getConfig().contains("economy.auction.tax.percent")) {
					economyFile.getConfig().set("economy.auction.tax.percent", 0.0);
					changed = true;
				}
				if (changed) {
					economyFile.save();
				}
			}
			// Read values
			auctionEnabled = economyFile.getConfig().getBoolean("economy.auction.enabled", true);
			// Duration, cap and interval are clamped to at least 1 here; fee percent, tax percent
			// and cooldown are clamped where they are used.
			defaultDurationMinutes = Math.max(1,
					economyFile.getConfig().getInt("economy.auction.default-duration-minutes", 60));
			maxAuctionsPerPlayer = Math.max(1,
					economyFile.getConfig().getInt("economy.auction.max-auctions-per-player", 5));
			refreshIntervalTicks = Math.max(1L,
					economyFile.getConfig().getLong("economy.auction.refresh-interval-ticks", 40L));

			listingFeeEnabled = economyFile.getConfig().getBoolean("economy.auction.listing-fee.enabled", true);
			listingFeePercent = economyFile.getConfig().getDouble("economy.auction.listing-fee.percent", 2.0);
			listCooldownSeconds = economyFile.getConfig().getInt("economy.auction.cooldowns.list-seconds", 5);
			auctionTaxEnabled = economyFile.getConfig().getBoolean("economy.auction.tax.enabled", false);
			auctionTaxPercent = economyFile.getConfig().getDouble("economy.auction.tax.percent", 0.0);

			LogUtil.info("Auction economy config: defaultDuration=" + defaultDurationMinutes + "m, maxPerPlayer="
					+ maxAuctionsPerPlayer + ", refreshTicks=" + refreshIntervalTicks);
		} catch (Exception ex) {
			LogUtil.warn("Failed to load economy.yml for auctions: " + ex.getMessage());
			// Defaults
			auctionEnabled = true;
			defaultDurationMinutes = 60;
			maxAuctionsPerPlayer = 5;
			refreshIntervalTicks = 40L;
			listingFeeEnabled = true;
			listingFeePercent = 2.0;
			listCooldownSeconds = 5;
			auctionTaxEnabled = false;
			auctionTaxPercent = 0.0;

		}
	}

	/**
	 * Only runs after a successful init. Stops the expiration task, shuts down storage, then the
	 * pool, which finishes queued tasks but takes no new ones. initialized becomes false even if a
	 * step throws.
	 */
	public void shutdown() {
		if (initialized) {
			try {
				if (expirationTask != null) {
					expirationTask.stop();
				}
				storage.shutdown();
				asyncPool.shutdown();
				LogUtil.info("Auction Manager shut down successfully");
			} catch (Exception e) {
				LogUtil.error("Error during Auction Manager shutdown: " + e.getMessage());
			}
			initialized = false;
		}
	}

	public boolean isInitialized() {
		return initialized;
	}
}
