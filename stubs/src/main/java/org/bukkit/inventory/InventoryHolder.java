// Stand-in: Bukkit InventoryHolder (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
