package com.cyvivik.core.shop;

import com.cyvivik.core.economy.CurrencyRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;

/**
 * Represents a single item listing in a player shop.
 * Contains the item, price, currency, and stock information.
 */
public class ShopListing implements ConfigurationSerializable {
    
    /**
     * Stock of -1 means infinite. validate() rejects anything below -1.
     */
    private ItemStack item;
    private String currencyId;
    private double price;
    private int stock;
    private boolean enabled;
    
    /**
     * Creates a new shop listing.
     * 
     * @param item The item to sell
     * @param currencyId The currency ID for pricing
     * @param price The price per item
     * @param stock The stock amount (-1 for infinite)
     */
    public ShopListing(ItemStack item, String currencyId, double price, int stock) {
        // Clones the item, so later changes to the caller's stack do not reach the listing. A null
        // item throws NullPointerException here.
        this.item = item.clone(); // Defensive copy
        this.currencyId = currencyId;
        this.price = price;
        this.stock = stock;
        this.enabled = true;
    }
    
    /**
     * Private constructor for deserialization.
     */
    private ShopListing(ItemStack item, String currencyId, double price, int stock, boolean enabled) {
        // Stores the item as given, without cloning. It may be null, and only validate() reports
        // that.
        this.item = item;
        this.currencyId = currencyId;
        this.price = price;
        this.stock = stock;
        this.enabled = enabled;
    }
    
    /**
     * Gets the item being sold.
     */
    public ItemStack getItem() {
        // Every call returns a new clone. Modifying the result never changes the listing.
        return item.clone(); // Return defensive copy
    }
    
    /**
     * Gets the currency ID for this listing.
     */
    public String getCurrencyId() {
        return currencyId;
    }
    
    /**
     * Gets the price per item.
     */
    public double getPrice() {
        return price;
    }
    
    /**
     * Gets the stock amount.
     * Returns -1 for infinite stock.
     */
    public int getStock() {
        return stock;
    }
    
    /**
     * Checks if this listing is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Sets the item being sold.
     */
    public void setItem(ItemStack item) {
        this.item = item.clone();
    }
    
    /**
     * Sets the currency ID.
     */
    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }
    
    /**
     * Sets the price per item.
     */
    public void setPrice(double price) {
        this.price = price;
    }
    
    /**
     * Sets the stock amount.
     * Use -1 for infinite stock.
     */
    public void setStock(int stock) {
        this.stock = stock;
    }
    
    /**
     * Sets whether this listing is enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Checks if this listing has infinite stock.
     */
    public boolean isInfiniteStock() {
        return stock == -1;
    }
    
    /**
     * Checks if the listing has enough stock for the given amount.
     */
    public boolean hasStock(int amount) {
        // Infinite stock satisfies any amount. Otherwise an amount of zero or less passes whenever
        // stock is at least that amount.
        if (isInfiniteStock()) {
            return true;
        }
        return stock >= amount;
    }
    
    /**
     * Reduces the stock by the given amount.
     * Does nothing if infinite stock.
     * 
     * @param amount The amount to reduce by
     * @return true if successful, false if insufficient stock
     */
    public boolean reduceStock(int amount) {
        if (isInfiniteStock()) {
            return true;
        }
        
        // Stock is lowered only when enough remains, so a failed call leaves stock unchanged.
        // Infinite stock is never decremented and always succeeds.
        if (stock >= amount) {
            stock -= amount;
            return true;
        }
        
        return false;
    }
    
    /**
     * Increases the stock by the given amount.
     * Does nothing if infinite stock.
     */
    public void increaseStock(int amount) {
        // Amounts of zero or less are ignored, and infinite stock stays at -1.
        if (!isInfiniteStock() && amount > 0) {
            stock += amount;
        }
    }
    
    /**
     * Gets the maximum amount that can be purchased at once.
     */
    public int getMaxPurchaseAmount(int maxStackSize) {
        if (isInfiniteStock()) {
            return maxStackSize;
        }
        // Example: stock 10 with a stack size of 64 gives 10. Stock 0 gives 0, so no positive
        // purchase amount passes.
        return Math.min(stock, maxStackSize);
    }
    
    /**
     * Validates this listing for correctness.
     */
    public String validate() {
        // Returns the first problem found, in this order, or null when valid. The currency is
        // checked for existence before the price is looked at.
        if (item == null) {
            return "Invalid item";
        }
        
        if (currencyId == null || currencyId.isEmpty()) {
            return "Invalid currency ID";
        }
        
        // Check if currency exists
        if (!CurrencyRegistry.exists(currencyId)) {
            return "Currency '" + currencyId + "' does not exist";
        }
        
        if (price <= 0) {
            return "Price must be positive";
        }
        
        if (stock < -1) {
            return "Invalid stock value";
        }
        
        return null;
    }
    
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new HashMap<>();
        data.put("item", item);
        data.put("currencyId", currencyId);
        data.put("price", price);
        data.put("stock", stock);
        data.put("enabled", enabled);
        
        return data;
    }
    
    /**
     * Deserializes a ShopListing from a map.
     */
    public static ShopListing deserialize(Map<String, Object> data) {
        try {
            ItemStack item = (ItemStack) data.get("item");
            String currencyId = (String) data.get("currencyId");
            // Accepts any Number, so an Integer price like 5 becomes 5.0. A missing price, stock
            // or enabled value throws and is rethrown as IllegalArgumentException.
            double price = ((Number) data.get("price")).doubleValue();
            int stock = ((Number) data.get("stock")).intValue();
            boolean enabled = (Boolean) data.get("enabled");
            
            return new ShopListing(item, currencyId, price, stock, enabled);
            
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize ShopListing", e);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ShopListing)) return false;
        ShopListing other = (ShopListing) obj;
        // The enabled flag is not part of equality or the hash. Two listings that differ only in
        // enabled are equal.
        return Objects.equals(item, other.item) &&
               Objects.equals(currencyId, other.currencyId) &&
               Double.compare(price, other.price) == 0 &&
               stock == other.stock;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(item, currencyId, price, stock);
    }
    
    @Override
    public String toString() {
        return "ShopListing{" +
                "item=" + item.getType() +
                ", currency='" + currencyId + '\'' +
                ", price=" + price +
                ", stock=" + (isInfiniteStock() ? "\u221e" : stock) +
                ", enabled=" + enabled +
                '}';
    }
}
