/*
 * Groups five Bukkit event classes for moderation as static nested types: a cancellable one before
 * a punishment is applied, one after it is applied, one for a pardon, and one each for a report
 * being filed and resolved. Each nested class keeps its own static HandlerList and a matching
 * static getHandlerList, which Bukkit looks up per event class. Listeners therefore register
 * against the nested type, not the outer class. The nested pardon event has the same simple name
 * as the top-level PlayerPardonEvent in this package, so importers must choose one by its
 * qualified name.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.moderation.Punishment;
import com.cyvivik.core.moderation.Report;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ModerationEvents {
    
    /**
     * This list belongs to the outer class, which does not extend Event; listeners attach to the
     * nested classes' own lists.
     */
    private static final HandlerList handlers = new HandlerList();
    
    /**
     * Event fired before a punishment is applied
     */
    public static class PlayerPunishEvent extends Event implements Cancellable {
        /**
         * Separate from the outer class's list; handlers registered for this event are held here.
         */
        private static final HandlerList handlers = new HandlerList();
        
        private final UUID playerId;
        private final UUID staffId;
        private final Punishment punishment;
        /**
         * Starts false and changes only through setCancelled.
         */
        private boolean cancelled;
        
        public PlayerPunishEvent(UUID playerId, UUID staffId, Punishment punishment) {
            this.playerId = playerId;
            this.staffId = staffId;
            this.punishment = punishment;
            this.cancelled = false;
        }
        
        public UUID getPlayerId() {
            return playerId;
        }
        
        public UUID getStaffId() {
            return staffId;
        }
        
        public Punishment getPunishment() {
            return punishment;
        }
        
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        
        @Override
        public void setCancelled(boolean cancelled) {
            // Overwrites the flag, so a later listener can set it back to false and undo an
            // earlier cancel.
            this.cancelled = cancelled;
        }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Event fired after a punishment is applied
     */
    public static class PlayerPunishedEvent extends Event {
        /**
         * Has the same three fields as PlayerPunishEvent but no cancel flag, so listeners can only
         * observe it.
         */
        private static final HandlerList handlers = new HandlerList();
        
        private final UUID playerId;
        private final UUID staffId;
        private final Punishment punishment;
        
        public PlayerPunishedEvent(UUID playerId, UUID staffId, Punishment punishment) {
            this.playerId = playerId;
            this.staffId = staffId;
            this.punishment = punishment;
        }
        
        public UUID getPlayerId() {
            return playerId;
        }
        
        public UUID getStaffId() {
            return staffId;
        }
        
        public Punishment getPunishment() {
            return punishment;
        }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Event fired when a punishment is removed/pardoned
     */
    public static class PlayerPardonEvent extends Event {
        /**
         * Each nested class needs its own static list; a shared one would mix listeners for
         * different events.
         */
        private static final HandlerList handlers = new HandlerList();
        
        private final UUID playerId;
        private final UUID staffId;
        private final Punishment punishment;
        /**
         * Unlike the top-level pardon event, the reason here is final and there is no cancel flag.
         */
        private final String reason;
        
        public PlayerPardonEvent(UUID playerId, UUID staffId, Punishment punishment, String reason) {
            this.playerId = playerId;
            this.staffId = staffId;
            this.punishment = punishment;
            this.reason = reason;
        }
        
        public UUID getPlayerId() {
            return playerId;
        }
        
        public UUID getStaffId() {
            return staffId;
        }
        
        public Punishment getPunishment() {
            return punishment;
        }
        
        public String getReason() {
            return reason;
        }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Event fired when a new report is filed
     */
    public static class ReportFiledEvent extends Event {
        private static final HandlerList handlers = new HandlerList();
        
        private final Report report;
        
        public ReportFiledEvent(Report report) {
            this.report = report;
        }
        
        public Report getReport() {
            return report;
        }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
    
    /**
     * Event fired when a report is resolved
     */
    public static class ReportResolvedEvent extends Event {
        private static final HandlerList handlers = new HandlerList();
        
        private final Report report;
        /**
         * The staff member who resolved the report; ReportFiledEvent has no matching field.
         */
        private final UUID staffId;
        
        public ReportResolvedEvent(Report report, UUID staffId) {
            this.report = report;
            this.staffId = staffId;
        }
        
        public Report getReport() {
            return report;
        }
        
        public UUID getStaffId() {
            return staffId;
        }
        
        @Override
        public HandlerList getHandlers() {
            return handlers;
        }
        
        public static HandlerList getHandlerList() {
            return handlers;
        }
    }
}
