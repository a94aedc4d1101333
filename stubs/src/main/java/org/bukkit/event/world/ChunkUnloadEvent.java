// Stand-in: Bukkit ChunkUnloadEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

/** A chunk is being unloaded. */
public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Lacks Bukkit's isSaveChunk flag.
     */
    public ChunkUnloadEvent(Chunk chunk) {
        super(chunk);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
