// Stand-in: Bukkit BlockStateMeta (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** An item that carries a block state (shulker boxes). */
public interface BlockStateMeta extends ItemMeta {
    BlockState getBlockState();
}
