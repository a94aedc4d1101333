// Stand-in: Paper PlayerArmorChangeEvent (host API stand-in for RunestoneCore; not the real server).
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** A player's worn armour changed. */
public class PlayerArmorChangeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldItem;
    private final ItemStack newItem;

    /**
     * Unlike Paper's event, this stub carries no armour slot type and has no getSlotType.
     */
    public PlayerArmorChangeEvent(Player player, ItemStack oldItem, ItemStack newItem) {
        super(player);
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public ItemStack getOldItem() { return oldItem; }
    public ItemStack getNewItem() { return newItem; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
