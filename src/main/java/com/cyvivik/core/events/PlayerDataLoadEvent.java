/*
 * Bukkit event carrying a player's UUID and its CorePlayer; both fields are final, so listeners
 * can read them but not replace them, and the static HandlerList serves Bukkit's per-class
 * listener lookup.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.player.CorePlayer;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerDataLoadEvent extends Event {
    
    private static final HandlerList handlers = new HandlerList();
    
    private final UUID uuid;
    private final CorePlayer corePlayer;
    
    public PlayerDataLoadEvent(UUID uuid, CorePlayer corePlayer) {
        this.uuid = uuid;
        this.corePlayer = corePlayer;
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    public CorePlayer getCorePlayer() {
        return corePlayer;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
