/*
 * Defines three Bukkit events for the lifecycle of an auction listing: creation, purchase and
 * expiry. Each is a static nested Event subclass that carries the listing and player ids, a
 * currency id, the price and an item name in final fields, which are set once by the constructor
 * and read through getters. Each also keeps its own static HandlerList, so listeners register per
 * event type. The classes only hold data and take no part in auction logic. No constructor checks
 * its arguments, so nulls and any price are stored as given.
 */
package com.cyvivik.core.api.events;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom events for auction house operations.
 */
public class AuctionEvents {
    
    /**
     * Static HandlerList; each nested auction event below declares and returns its own list.
     */
    private static final HandlerList handlers = new HandlerList();
    
    /**
     * Fired when a new auction listing is created.
     */
    public static class AuctionListEvent extends Event {
        /**
         * The purchase and expire events carry a listingId field too, so a listener can match them
         * to this listing by value.
         */
        private final UUID listingId;
        private final UUID sellerId;
        private final String currencyId;
        private final double price;
        private final String itemName;
        /**
         * Bukkit finds this list through the static getHandlerList. getHandlers must return the
         * same instance, or listeners registered for this type would not be called.
         */
        private static final HandlerList handlers = new HandlerList();
        
        /**
         * This calls Event's no-argument constructor, so the event is synchronous and must be
         * fired from the main server thread.
         */
        public AuctionListEvent(UUID listingId, UUID sellerId, String currencyId, double price, String itemName) {
            this.listingId = listingId;
            this.sellerId = sellerId;
            this.currencyId = currencyId;
            this.price = price;
            this.itemName = itemName;
        }
        
        public UUID getListingId() { return listingId; }
        public UUID getSellerId() { return sellerId; }
        public String getCurrencyId() { return currencyId; }
        public double getPrice() { return price; }
        public String getItemName() { return itemName; }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Fired when an auction listing is purchased.
     */
    public static class AuctionPurchaseEvent extends Event {
        /**
         * Of the three auction events, only this one has a buyer; the list and expire events have
         * a seller alone.
         */
        private final UUID listingId;
        private final UUID sellerId;
        private final UUID buyerId;
        private final String currencyId;
        private final double price;
        private final String itemName;
        private static final HandlerList handlers = new HandlerList();
        
        public AuctionPurchaseEvent(UUID listingId, UUID sellerId, UUID buyerId, String currencyId, double price, String itemName) {
            this.listingId = listingId;
            this.sellerId = sellerId;
            this.buyerId = buyerId;
            this.currencyId = currencyId;
            this.price = price;
            this.itemName = itemName;
        }
        
        public UUID getListingId() { return listingId; }
        public UUID getSellerId() { return sellerId; }
        public UUID getBuyerId() { return buyerId; }
        public String getCurrencyId() { return currencyId; }
        public double getPrice() { return price; }
        public String getItemName() { return itemName; }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Fired when an auction listing expires.
     */
    public static class AuctionExpireEvent extends Event {
        private final UUID listingId;
        private final UUID sellerId;
        private final String currencyId;
        private final double price;
        private final String itemName;
        /**
         * This list is separate from the list and purchase lists, so a listener for expiry
         * receives no other auction event.
         */
        private static final HandlerList handlers = new HandlerList();
        
        public AuctionExpireEvent(UUID listingId, UUID sellerId, String currencyId, double price, String itemName) {
            this.listingId = listingId;
            this.sellerId = sellerId;
            this.currencyId = currencyId;
            this.price = price;
            this.itemName = itemName;
        }
        
        public UUID getListingId() { return listingId; }
        public UUID getSellerId() { return sellerId; }
        public String getCurrencyId() { return currencyId; }
        public double getPrice() { return price; }
        public String getItemName() { return itemName; }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
}
