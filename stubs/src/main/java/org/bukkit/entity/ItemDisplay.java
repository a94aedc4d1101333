// Stand-in: Bukkit ItemDisplay (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A floating item entity. */
public class ItemDisplay extends Entity implements Display {
    private ItemStack stack;
    private Billboard billboard = Billboard.FIXED;

    public ItemDisplay(Location location) { super(null, EntityType.ITEM_DISPLAY, location); }

    public ItemStack getItemStack() { return stack == null ? null : stack.clone(); }
    public void setItemStack(ItemStack value) { stack = value == null ? null : value.clone(); }
    @Override public void setBillboard(Billboard value) { billboard = value; }
    @Override public Billboard getBillboard() { return billboard; }
}
