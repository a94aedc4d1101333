// Stand-in: Bukkit Item, a dropped item stack (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An item lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(null, EntityType.ITEM, location);
        this.stack = stack;
    }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
