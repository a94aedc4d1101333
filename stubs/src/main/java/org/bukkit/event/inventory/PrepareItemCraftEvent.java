// Stand-in: Bukkit PrepareItemCraftEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** The crafting grid changed and a result is shown; listeners may change the result. The view's top is the grid. */
public class PrepareItemCraftEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PrepareItemCraftEvent(InventoryView view) {
        super(view);
    }

    @Override public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
