// Stand-in: Bukkit Waterlogged (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.block.data;

public interface Waterlogged {
    boolean isWaterlogged();
}
