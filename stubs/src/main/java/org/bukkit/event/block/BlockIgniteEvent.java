// Stand-in: Bukkit BlockIgniteEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block is about to catch fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final IgniteCause cause;
    private boolean cancelled;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause) {
        super(theBlock);
        this.cause = cause;
    }

    public IgniteCause getCause() { return cause; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** Where the fire comes from. */
    public enum IgniteCause { SPREAD, LAVA, FLINT_AND_STEEL, FIREBALL, LIGHTNING, EXPLOSION, ENDER_CRYSTAL, ARROW }
}
