/*
 * Models one player's shop: identity, owner, name, description, an open flag and a map from slot
 * number to ShopListing. The public constructor starts a new shop with a random ID, while
 * deserialize rebuilds one from stored data through the private constructor. Listing changes go
 * through setListing, which enforces slots 0 to 35, and getListings hands out a copy of the map.
 * serialize and deserialize are counterparts: deserialize reads back what serialize writes, also
 * accepts string slot keys and raw listing maps, and skips entries it cannot use.
 */
package com.cyvivik.core.shop;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * Represents a player-owned shop with customizable listings.
 * Each player can own one shop with up to 36 item listings (slots 0-35).
 */
public class PlayerShop implements ConfigurationSerializable {
    
    /**
     * Random for new shops and restored as-is on load; equals and hashCode depend on this field
     * alone.
     */
    private final UUID shopId;
    private final UUID ownerId;
    private String name;
    private String description;
    private boolean open;
    /**
     * Maps slot number to listing; setListing only stores keys 0 to 35 and never stores a null
     * value.
     */
    private final Map<Integer, ShopListing> listings;
    
    /**
     * Creates a new player shop.
     * 
     * @param ownerId The UUID of the shop owner
     * @param name The shop display name
     */
    public PlayerShop(UUID ownerId, String name) {
        // A fresh random ID means two shops with the same owner and name still compare unequal.
        this.shopId = UUID.randomUUID();
        this.ownerId = ownerId;
        this.name = name;
        this.description = "A player-owned shop";
        this.open = true;
        this.listings = new HashMap<>();
    }
    
    /**
     * Private constructor for deserialization.
     */
    private PlayerShop(UUID shopId, UUID ownerId, String name, String description, 
                      boolean open, Map<Integer, ShopListing> listings) {
        this.shopId = shopId;
        this.ownerId = ownerId;
        this.name = name;
        this.description = description;
        this.open = open;
        // A null map becomes an empty one so later methods need no null checks; a non-null map is
        // kept as given, not copied.
        this.listings = listings != null ? listings : new HashMap<>();
    }
    
    /**
     * Gets the unique shop ID.
     */
    public UUID getShopId() {
        return shopId;
    }
    
    /**
     * Gets the shop owner's UUID.
     */
    public UUID getOwnerId() {
        return ownerId;
    }
    
    /**
     * Gets the shop display name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the shop description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Checks if the shop is open for business.
     */
    public boolean isOpen() {
        return open;
    }
    
    /**
     * Gets all shop listings.
     */
    public Map<Integer, ShopListing> getListings() {
        // Callers can change the returned map without affecting the shop, but the ShopListing
        // objects inside are shared, so changing one of them does change the shop.
        return new HashMap<>(listings);
    }
    
    /**
     * Sets the shop name.
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Sets the shop description.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Sets whether the shop is open.
     */
    public void setOpen(boolean open) {
        this.open = open;
    }
    
    /**
     * Gets a listing for the specified slot.
     */
    public ShopListing getListing(int slot) {
        // Returns null for an empty slot, including any slot outside 0 to 35.
        return listings.get(slot);
    }
    
    /**
     * Sets a listing for the specified slot.
     */
    public void setListing(int slot, ShopListing listing) {
        // For example, slot 36 or -1 throws before the map is touched.
        if (slot < 0 || slot > 35) {
            throw new IllegalArgumentException("Slot must be between 0 and 35");
        }
        
        // Passing null clears the slot instead of storing a null value.
        if (listing == null) {
            listings.remove(slot);
        } else {
            listings.put(slot, listing);
        }
    }
    
    /**
     * Removes a listing from the specified slot.
     */
    public void removeListing(int slot) {
        // No range check here; removing a slot that holds nothing leaves the map unchanged.
        listings.remove(slot);
    }
    
    /**
     * Returns the number of non-null listings.
     */
    public int getListingCount() {
        return (int) listings.values().stream()
            .filter(Objects::nonNull)
            .count();
    }
    
    /**
     * Checks if the shop has any listings.
     */
    public boolean hasListings() {
        return !listings.isEmpty();
    }
    
    /**
     * Gets all listings that are enabled.
     */
    public Map<Integer, ShopListing> getEnabledListings() {
        // Builds a new map on each call, keeping each slot number with its listing if the listing
        // is enabled.
        Map<Integer, ShopListing> enabled = new HashMap<>();
        
        listings.forEach((slot, listing) -> {
            if (listing != null && listing.isEnabled()) {
                enabled.put(slot, listing);
            }
        });
        
        return enabled;
    }
    
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> data = new HashMap<>();
        // UUIDs are stored as strings; deserialize parses them back with UUID.fromString.
        data.put("shopId", shopId.toString());
        data.put("ownerId", ownerId.toString());
        data.put("name", name);
        data.put("description", description);
        data.put("open", open);
        
        // Serialize listings
        data.put("listings", new HashMap<>(listings));
        
        // The listings map holds ShopListing objects, which deserialize accepts directly or as
        // plain maps.
        return data;
    }
    
    /**
     * Deserializes a PlayerShop from a map.
     */
    public static PlayerShop deserialize(Map<String, Object> data) {
        try {
            // A missing or malformed ID makes UUID.fromString throw, and the outer catch reports
            // it as an IllegalArgumentException.
            UUID shopId = UUID.fromString((String) data.get("shopId"));
            UUID ownerId = UUID.fromString((String) data.get("ownerId"));
            String name = (String) data.get("name");
            String description = (String) data.get("description");
            // A Boolean is used as is; anything else is parsed from its string form, so "true"
            // gives true while a missing value becomes "null" and gives false.
            boolean open = (Boolean) (data.get("open") instanceof Boolean ? data.get("open") : Boolean.parseBoolean(String.valueOf(data.get("open"))));
            
            Map<Integer, ShopListing> listings = new HashMap<>();
            Object listingsObj = data.get("listings");
            // When listings is absent or not a map, the shop loads with no listings.
            if (listingsObj instanceof Map<?, ?> listingsMap) {
                listingsMap.forEach((key, value) -> {
                Integer slot = null;
                // Slot keys may be Integer or numeric String, so "7" becomes slot 7, while "seven"
                // is skipped.
                if (key instanceof Integer i) {
                    slot = i;
                } else if (key instanceof String s) {
                    try {
                        slot = Integer.parseInt(s);
                    } catch (NumberFormatException ignored) {}
                }
                if (slot == null) return;
                // Listing objects taken here skip the validate check that map-based entries go
                // through.
                if (value instanceof ShopListing) {
                    listings.put(slot, (ShopListing) value);
                } else if (value instanceof Map<?, ?> mapVal) {
                    // Convert to Map<String, Object>
                    Map<String, Object> map = new LinkedHashMap<>();
                    // Only string keys are copied, because ShopListing.deserialize expects a
                    // Map<String, Object>.
                    for (Map.Entry<?, ?> entry : mapVal.entrySet()) {
                        Object rawKey = entry.getKey();
                        if (rawKey instanceof String k) {
                            map.put(k, entry.getValue());
                        }
                    }
                    try {
                        // Any entry that fails to deserialize or fails validate is dropped without
                        // stopping the load of the other slots.
                        ShopListing listing = ShopListing.deserialize(map);
                        if (listing != null) {
                            String err = listing.validate();
                            if (err == null) {
                                listings.put(slot, listing);
                            }
                        }
                    } catch (Exception ignored) {}
                }
                });
            }
            
            return new PlayerShop(shopId, ownerId, name, description, open, listings);
            
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to deserialize PlayerShop", e);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlayerShop)) return false;
        PlayerShop other = (PlayerShop) obj;
        // Two instances with the same shopId are equal even if name, open state or listings
        // differ.
        return Objects.equals(shopId, other.shopId);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(shopId);
    }
    
    @Override
    public String toString() {
        // The listings figure comes from getListingCount, so it shows a count, not the listing
        // contents.
        return "PlayerShop{" +
                "id=" + shopId +
                ", owner=" + ownerId +
                ", name='" + name + '\'' +
                ", open=" + open +
                ", listings=" + getListingCount() +
                '}';
    }
}
