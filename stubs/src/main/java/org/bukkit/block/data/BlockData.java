// Stand-in: Bukkit BlockData (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's data; the stand-in keeps only the material. */
public class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }
}
