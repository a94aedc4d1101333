// Stand-in: Bukkit BlockState (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot of a block. */
public class BlockState {
    private final Block block;
    private final Material type;

    public BlockState(Block block, Material type) {
        this.block = block;
        this.type = type;
    }

    public Block getBlock() { return block; }
    public Material getType() { return type; }
    public org.bukkit.Location getLocation() { return block == null ? null : block.getLocation(); }
}
