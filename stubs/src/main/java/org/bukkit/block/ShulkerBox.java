// Stand-in: Bukkit ShulkerBox (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** A shulker box's state, with its inventory. */
public interface ShulkerBox extends InventoryHolder {
}
