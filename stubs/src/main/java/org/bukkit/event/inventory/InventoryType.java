// Stand-in: Bukkit InventoryType (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.inventory;

/** The kind of an inventory (CRAFTING: the player's own 2x2 grid, WORKBENCH: a crafting table). */
public enum InventoryType {
    CHEST, PLAYER, CRAFTING, WORKBENCH, ENDER_CHEST, SHULKER_BOX, HOPPER, BARREL, DISPENSER, DROPPER, FURNACE;

    /** The part of a screen a slot belongs to. */
    public enum SlotType { RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE }
}
