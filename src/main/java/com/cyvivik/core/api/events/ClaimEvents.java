package com.cyvivik.core.api.events;

import com.cyvivik.core.api.claims.Claim;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Custom events for personal claims, fired by ClaimsManager after the change is stored.
 */
public class ClaimEvents {

    /**
     * Fired after a claim has been created and saved.
     */
    public static class ClaimCreateEvent extends Event {
        /**
         * Each claim event keeps its own HandlerList, so a listener for creation never receives
         * deletions.
         */
        private static final HandlerList handlers = new HandlerList();

        private final Claim claim;

        public ClaimCreateEvent(Claim claim) {
            this.claim = claim;
        }

        public Claim getClaim() { return claim; }

        @Override
        public HandlerList getHandlers() {
            return handlers;
        }

        public static HandlerList getHandlerList() {
            return handlers;
        }
    }

    /**
     * Fired after a claim has been deleted and saved; carries the owner and bounds it had.
     */
    public static class ClaimDeleteEvent extends Event {
        private static final HandlerList handlers = new HandlerList();

        private final UUID ownerId;
        private final String world;
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;

        public ClaimDeleteEvent(UUID ownerId, String world, int minX, int minZ, int maxX, int maxZ) {
            this.ownerId = ownerId;
            this.world = world;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
        }

        public UUID getOwnerId() { return ownerId; }
        public String getWorld() { return world; }
        public int getMinX() { return minX; }
        public int getMinZ() { return minZ; }
        public int getMaxX() { return maxX; }
        public int getMaxZ() { return maxZ; }

        @Override
        public HandlerList getHandlers() {
            return handlers;
        }

        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
}
