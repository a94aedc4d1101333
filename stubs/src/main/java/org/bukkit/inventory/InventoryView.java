// Stand-in: Bukkit InventoryView (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

/** An open inventory screen: the top inventory over the player's own. Raw slots count the top first. */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public Component title() { return top.title(); }
    public String getTitle() { return org.bukkit.Server.plain(top.title()); }
    public int countSlots() { return top.getSize() + 36; }

    /** The inventory a raw slot belongs to. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index inside its own inventory. */
    public int convertSlot(int rawSlot) { return rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize(); }

    /**
     * The offset is only subtracted here; Bukkit's convertSlot reorders player slots so the hotbar
     * follows storage.
     */
    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }

    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { cursor = item; }

    public void close() { if (player instanceof org.bukkit.entity.Player p) p.closeInventory(); }
}
