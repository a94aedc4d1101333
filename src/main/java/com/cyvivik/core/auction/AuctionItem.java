/*
 * Models one auction listing: a cloned item, the seller, a currency id, a price, creation and
 * expiry times in epoch milliseconds, and a stored expired flag. The public constructor derives
 * expiry from an hour count. deserialize rebuilds a listing from the map that serialize writes,
 * falling back to the stored duration when expiresAt is absent. isExpired only compares the clock,
 * while checkExpiration and markExpired set the flag that serialize writes. Equality and hashing
 * use only listingId.
 */
package com.cyvivik.core.auction;

import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.MoneyFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;

/**
 * Represents an item listed for sale on the Auction House.
 * Serializable to YAML for persistent storage.
 */
public class AuctionItem implements ConfigurationSerializable {

    private final UUID listingId;
    private final UUID sellerId;
    private final ItemStack item;
    private final String currencyId;
    private final double price;
    private final long createdAt;
    private final long expiresAt;
    /**
     * The only mutable field; it only ever changes from false to true, through checkExpiration or
     * markExpired.
     */
    private boolean expired;

    /**
     * Create a new auction listing.
     */
    public AuctionItem(UUID sellerId, ItemStack item, String currencyId, double price, int durationHours) {
        this.listingId = UUID.randomUUID();
        this.sellerId = sellerId;
        // Cloned so later changes to the caller's stack do not alter the listing.
        this.item = item.clone();
        this.currencyId = currencyId;
        this.price = price;
        this.createdAt = System.currentTimeMillis();
        // Multiplying by long literals promotes the arithmetic to long, which avoids int overflow;
        // for example, 24 hours adds 24 × 3,600,000 = 86,400,000 ms.
        this.expiresAt = createdAt + (durationHours * 60L * 60L * 1000L);
        this.expired = false;
    }

    /**
     * Private constructor for deserialization.
     */
    private AuctionItem(UUID listingId, UUID sellerId, ItemStack item, String currencyId,
                        double price, long createdAt, long expiresAt, boolean expired) {
        this.listingId = listingId;
        this.sellerId = sellerId;
        // Unlike the public constructor, this stores the item as given, without cloning it.
        this.item = item;
        this.currencyId = currencyId;
        this.price = price;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.expired = expired;
    }

    /**
     * Get unique listing ID.
     */
    public UUID getListingId() {
        return listingId;
    }

    /**
     * Get seller UUID.
     */
    public UUID getSellerId() {
        return sellerId;
    }

    /**
     * Get the item being sold (cloned to prevent modification).
     */
    public ItemStack getItem() {
        return item.clone();
    }

    /**
     * Get currency ID used for pricing.
     */
    public String getCurrencyId() {
        return currencyId;
    }

    /**
     * Get sale price.
     */
    public double getPrice() {
        return price;
    }

    /**
     * Get creation timestamp (milliseconds since epoch).
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Get expiration timestamp (milliseconds since epoch).
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * Check if this listing is expired.
     */
    public boolean isExpired() {
        // Reports time-based expiry without setting the flag, so serialize still writes false
        // until checkExpiration or markExpired runs.
        if (!expired && System.currentTimeMillis() >= expiresAt) {
            return true;
        }
        return expired;
    }

    /**
     * Get remaining time in milliseconds.
     */
    public long getRemainingTime() {
        // Only the stored flag short-circuits to zero; otherwise a past expiresAt gives a negative
        // difference, which is clamped to zero.
        if (expired) {
            return 0;
        }
        long remaining = expiresAt - System.currentTimeMillis();
        return Math.max(0, remaining);
    }

    /**
     * Get formatted price with currency.
     */
    public Component getFormattedPrice() {
        return MoneyFormatter.format(price, currencyId);
    }

    /**
     * Check expiration status.
     */
    public boolean checkExpiration() {
        if (!expired && System.currentTimeMillis() >= expiresAt) {
            this.expired = true;
        }
        return expired;
    }

    /**
     * Mark as expired (set internal flag only, doesn't check time).
     */
    public void markExpired() {
        this.expired = true;
    }

    /**
     * Validate listing data.
     */
    public String validate() {
        // Returns null when the listing is valid, otherwise the message of the first failing check
        // in this order. The currency check consults CurrencyRegistry, so the result depends on
        // which currencies are registered at call time.
        if (sellerId == null) {
            return "Invalid seller ID";
        }
        if (item == null) {
            return "Invalid item";
        }
        if (currencyId == null || currencyId.isEmpty()) {
            return "Invalid currency ID";
        }
        if (!CurrencyRegistry.exists(currencyId)) {
            return "Currency '" + currencyId + "' does not exist";
        }
        if (price <= 0) {
            return "Price must be positive";
        }
        if (createdAt <= 0) {
            return "Invalid creation time";
        }
        // A listing created with durationHours of 0 or less gets expiresAt at or before createdAt
        // and fails here.
        if (expiresAt <= createdAt) {
            return "Invalid expiration time";
        }
        return null; // Valid
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new HashMap<>();
        data.put("listingId", listingId.toString());
        data.put("sellerId", sellerId.toString());
        data.put("item", item);
        data.put("currencyId", currencyId);
        data.put("price", price);
        data.put("createdAt", createdAt);
        data.put("expiresAt", expiresAt);
        // The duration is stored alongside expiresAt so that deserialize can rebuild expiry from
        // it; the clamp writes a negative gap as 0.
        long durationMs = Math.max(0, expiresAt - createdAt);
        data.put("durationMs", durationMs);
        data.put("expired", expired);
        return data;
    }

    /**
     * Deserialize from stored data.
     */
    public static AuctionItem deserialize(Map<String, Object> data) {
        try {
            // Any failure in this block, such as a missing key causing a failed cast or unboxing
            // of null, surfaces as the IllegalArgumentException below.
            UUID listingId = UUID.fromString((String) data.get("listingId"));
            UUID sellerId = UUID.fromString((String) data.get("sellerId"));
            ItemStack item = (ItemStack) data.get("item");
            String currencyId = (String) data.get("currencyId");
            double price = ((Number) data.get("price")).doubleValue();
            long createdAt = ((Number) data.get("createdAt")).longValue();

            long expiresAt;
            Object expiresAtObj = data.get("expiresAt");
            // Example: with createdAt 1000, no expiresAt and durationMs 5000, expiresAt becomes
            // 6000; with neither key present, expiresAt equals createdAt, which validate rejects.
            if (expiresAtObj instanceof Number n) {
                expiresAt = n.longValue();
            } else {
                Object durationObj = data.get("durationMs");
                long durationMs = (durationObj instanceof Number dn) ? dn.longValue() : 0L;
                expiresAt = createdAt + Math.max(0, durationMs);
            }

            // A missing or non-boolean "expired" entry throws here and is wrapped like any other
            // failure.
            boolean expired = (Boolean) data.get("expired");

            return new AuctionItem(listingId, sellerId, item, currencyId, price, createdAt, expiresAt, expired);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize AuctionItem", e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Two listings are equal exactly when their ids match, so a deserialized copy equals the
        // listing it was saved from.
        if (!(obj instanceof AuctionItem other)) return false;
        return Objects.equals(listingId, other.listingId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(listingId);
    }

    @Override
    public String toString() {
        return "AuctionItem{" +
                "id=" + listingId +
                ", seller=" + sellerId +
                ", item=" + item.getType() +
                ", currency='" + currencyId + '\'' +
                ", price=" + price +
                ", expired=" + expired +
                '}';
    }
}
