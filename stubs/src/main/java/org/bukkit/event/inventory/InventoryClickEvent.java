// Stand-in: Bukkit InventoryClickEvent (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click in an open inventory screen; raw slots count the top inventory first, -999 is outside. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarKey;

    /**
     * Unlike Bukkit, this stub's constructors take no InventoryAction, and the stub has no
     * getAction.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click) {
        this(view, type, rawSlot, click, -1);
    }

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.slotType = type;
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return getView().convertSlot(rawSlot); }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
    public ClickType getClick() { return click; }
    public int getHotbarButton() { return hotbarKey; }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public ItemStack getCursor() { return getView().getCursor(); }

    /**
     * Outside the window this stub ignores setCurrentItem and getCurrentItem always gives null;
     * Bukkit stores that stack and returns it.
     */
    public ItemStack getCurrentItem() {
        return slotType == InventoryType.SlotType.OUTSIDE ? null : getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        if (slotType != InventoryType.SlotType.OUTSIDE) getView().setItem(rawSlot, stack);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
