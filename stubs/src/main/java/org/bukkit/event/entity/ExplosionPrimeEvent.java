// Stand-in: Bukkit ExplosionPrimeEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity (creeper, TNT) is about to explode. */
public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {
    /**
     * Lacks Bukkit's radius and fire settings.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    public ExplosionPrimeEvent(Entity what) {
        super(what);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
