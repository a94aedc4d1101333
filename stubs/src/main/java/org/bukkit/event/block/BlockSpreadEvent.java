// Stand-in: Bukkit BlockSpreadEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Something spreads from a source block into a block (fire, grass, vines); newState is what it becomes. */
public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block source;
    private final BlockState newState;
    private boolean cancelled;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block);
        this.source = source;
        this.newState = newState;
    }

    public Block getSource() { return source; }
    public BlockState getNewState() { return newState; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
