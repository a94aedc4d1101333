/*
 * Bukkit event carrying a UUID and its CorePlayer, shaped like PlayerDataLoadEvent. It does not
 * implement Cancellable, so listeners cannot stop anything through it, and its static HandlerList
 * is separate from the load event's.
 */
package com.cyvivik.core.events;

import com.cyvivik.core.player.CorePlayer;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerDataSaveEvent extends Event {
    
    private static final HandlerList handlers = new HandlerList();
    
    private final UUID uuid;
    private final CorePlayer corePlayer;
    
    public PlayerDataSaveEvent(UUID uuid, CorePlayer corePlayer) {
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
