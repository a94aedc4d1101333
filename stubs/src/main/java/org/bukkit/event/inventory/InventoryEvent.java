// Stand-in: Bukkit InventoryEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about an open inventory screen; its inventory is the top one. */
public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    public InventoryEvent(InventoryView transaction) { this.transaction = transaction; }

    public Inventory getInventory() { return transaction.getTopInventory(); }

    public List<HumanEntity> getViewers() { return getInventory().getViewers(); }

    public InventoryView getView() { return transaction; }
}
