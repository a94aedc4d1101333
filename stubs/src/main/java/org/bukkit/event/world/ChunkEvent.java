// Stand-in: Bukkit ChunkEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;

/** An event about one chunk. */
public abstract class ChunkEvent extends Event {
    protected Chunk chunk;

    public ChunkEvent(Chunk chunk) { this.chunk = chunk; }

    public Chunk getChunk() { return chunk; }

    public World getWorld() { return chunk.getWorld(); }
}
