// Stand-in: Bukkit CraftingInventory (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** A crafting grid with a result slot (slot 0). */
public class CraftingInventory extends Inventory {
    public CraftingInventory(Object holder, int size) { super(holder, size, Component.text("Crafting"), size > 5 ? org.bukkit.event.inventory.InventoryType.WORKBENCH : org.bukkit.event.inventory.InventoryType.CRAFTING); }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack item) { setItem(0, item); }
    public ItemStack[] getMatrix() { return java.util.Arrays.copyOfRange(getContents(), 1, getSize()); }
}
