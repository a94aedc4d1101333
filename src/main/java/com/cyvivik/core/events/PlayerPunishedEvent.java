/*
 * Bukkit event that carries only a Punishment, with no separate player or staff ids and no cancel
 * flag, so listeners can observe it but not stop it.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.moderation.Punishment;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerPunishedEvent extends Event {
    
    private static final HandlerList handlers = new HandlerList();
    private final Punishment punishment;
    
    public PlayerPunishedEvent(Punishment punishment) {
        this.punishment = punishment;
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
