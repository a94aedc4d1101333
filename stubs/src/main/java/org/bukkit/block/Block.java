// Stand-in: Bukkit Block (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A view of one block position; its type lives in the world. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getTypeAt(x, y, z); }
    public void setType(Material type) { setType(type, true); }
    /**
     * The applyPhysics flag is ignored and no neighbour updates happen, unlike the real server,
     * which runs block physics when the flag is true.
     */
    public void setType(Material type, boolean applyPhysics) { world.setTypeAt(x, y, z, type); }
    public boolean isEmpty() { return getType().isAir(); }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Biome getBiome() { return world.getBiome(x, y, z); }
    public BlockData getBlockData() { return new BlockData(getType()); }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    /** A snapshot of the block; containers hold their inventory. */
    public BlockState getState() { return standin.ContainerState.of(this); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z; }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
