// Stand-in: Bukkit CraftItemEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

/** A click that takes a crafting result; listens on InventoryClickEvent's handler list. */
public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click) {
        super(view, type, rawSlot, click);
    }
}
