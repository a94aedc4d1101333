/*
 * Defines three synchronous Bukkit events for player shops: creation, deletion and a completed
 * sale. Each nested class stores its values in final fields set once by the constructor and
 * exposes them through getters. Each also keeps its own static HandlerList, so a listener
 * registered for one shop event never receives the other two. The constructors accept any values,
 * including nulls and any price or quantity.
 */
package com.cyvivik.core.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom events for player shop operations.
 */
public class ShopEvents {
    
    /**
     * Static HandlerList; each nested shop event below declares and returns its own list.
     */
    private static final HandlerList handlers = new HandlerList();
    
    /**
     * Fired when a new player shop is created.
     */
    public static class PlayerShopCreateEvent extends Event {
        /**
         * The create and delete events carry the same three fields; only the event type tells them
         * apart.
         */
        private final UUID shopId;
        private final UUID ownerId;
        private final String shopName;
        
        /**
         * Both getHandlers and the static getHandlerList return this list. Bukkit uses the static
         * method to register listeners, and the two must give the same list for dispatch to reach
         * them.
         */
        private static final HandlerList handlers = new HandlerList();
        
        public PlayerShopCreateEvent(UUID shopId, UUID ownerId, String shopName) {
            this.shopId = shopId;
            this.ownerId = ownerId;
            this.shopName = shopName;
        }
        
        public UUID getShopId() { return shopId; }
        public UUID getOwnerId() { return ownerId; }
        public String getShopName() { return shopName; }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Fired when a shop is deleted.
     */
    public static class PlayerShopDeleteEvent extends Event {
        private final UUID shopId;
        private final UUID ownerId;
        private final String shopName;
        
        /**
         * This list is distinct from the create list, so listeners for deletion are registered and
         * called separately.
         */
        private static final HandlerList handlers = new HandlerList();
        
        public PlayerShopDeleteEvent(UUID shopId, UUID ownerId, String shopName) {
            this.shopId = shopId;
            this.ownerId = ownerId;
            this.shopName = shopName;
        }
        
        public UUID getShopId() { return shopId; }
        public UUID getOwnerId() { return ownerId; }
        public String getShopName() { return shopName; }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Fired when a shop sale is completed.
     */
    public static class PlayerShopPurchaseEvent extends Event {
        private final UUID shopId;
        private final UUID ownerId;
        private final UUID buyerId;
        private final String currencyId;
        /**
         * The value is stored exactly as passed, and nothing here relates price to quantity.
         */
        private final double price;
        private final String itemName;
        private final int quantity;
        private static final HandlerList handlers = new HandlerList();
        
        /**
         * Event's no-argument constructor makes this a synchronous event.
         */
        public PlayerShopPurchaseEvent(UUID shopId, UUID ownerId, UUID buyerId, String currencyId, 
                              double price, String itemName, int quantity) {
            this.shopId = shopId;
            this.ownerId = ownerId;
            this.buyerId = buyerId;
            this.currencyId = currencyId;
            this.price = price;
            this.itemName = itemName;
            this.quantity = quantity;
        }
        
        public UUID getShopId() { return shopId; }
        public UUID getOwnerId() { return ownerId; }
        public UUID getBuyerId() { return buyerId; }
        public String getCurrencyId() { return currencyId; }
        public double getPrice() { return price; }
        public String getItemName() { return itemName; }
        public int getQuantity() { return quantity; }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
}
