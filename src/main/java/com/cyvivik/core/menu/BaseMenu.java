package com.cyvivik.core.menu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for menu implementations, providing common functionality.
 * 
 * <p>
 * This class implements shared behavior for all menu types, including basic
 * inventory
 * management, item storage, and standard menu operations.
 * </p>
 * 
 */
public abstract class BaseMenu implements Menu, InventoryHolder {

    /**
     * Only the UUID is kept, not the Player object, so open and close compare identity by UUID.
     */
    protected final UUID playerId;

    protected final String title;

    protected final int size;

    protected final MenuType type;

    /**
     * Slots are keys; entries outside 0 to size-1 stay in the map but are never drawn.
     */
    protected final Map<Integer, MenuItem> items = new HashMap<>();

    private Inventory inventory;

    /**
     * Tracks only open and close calls made through this class; a close done by the client
     * elsewhere does not reset it.
     */
    private boolean open = false;

    /**
     * Constructs a BaseMenu for the specified player and type.
     * 
     * @param player    the player this menu is for
     * @param title     the display title of the menu
     * @param size      the number of inventory slots
     * @param type      the type of menu
     * @throws NullPointerException if player is null
     */
    protected BaseMenu(Player player, String title, int size, MenuType type) {
        // Dereferences player at once, so a null player throws NullPointerException here.
        this.playerId = player.getUniqueId();
        this.title = title;
        this.size = size;
        this.type = type;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    @Override
    @NotNull
    public Inventory getInventory() {
        if (inventory == null) {
            // The title is read as legacy section-sign color codes and converted to a component.
            Component componentTitle = LegacyComponentSerializer.legacySection().deserialize(title);
            // The inventory is created lazily on first access with this menu as holder, then
            // filled from the items map.
            inventory = Bukkit.createInventory(this, size, componentTitle);
            updateInventory();
        }
        return inventory;
    }
    
    /**
     * Updates the inventory contents to match the current items map.
     * 
     * <p>This method is protected so subclasses can override it for custom
     * rendering behavior while maintaining the basic update mechanism.</p>
     */
    protected void updateInventory() {
        // Before the inventory exists there is nothing to draw; getInventory renders the items
        // when it creates it.
        if (inventory == null) {
            return;
        }
        
        // Clear existing items
        inventory.clear();
        
        // Add all items to their slots
        for (Map.Entry<Integer, MenuItem> entry : items.entrySet()) {
            int slot = entry.getKey();
            MenuItem item = entry.getValue();
            
            // Skips out-of-range slots rather than letting setItem fail on them.
            if (slot >= 0 && slot < size) {
                inventory.setItem(slot, item.getDisplayItem());
            }
        }
    }
    
    @Override
    public void open(Player player) {
        // A different player is ignored silently and the open flag stays unchanged.
        if (!player.getUniqueId().equals(playerId)) {
            return; // Wrong player
        }
        
        player.openInventory(getInventory());
        open = true;
    }
    
    @Override
    public void close(Player player) {
        // Closing when not open, or for another player, does nothing.
        if (!open || !player.getUniqueId().equals(playerId)) {
            return;
        }
        
        player.closeInventory();
        open = false;
    }
    
    @Override
    public boolean isOpen() {
        return open;
    }
    
    @Override
    public MenuType getType() {
        return type;
    }
    
    /**
     * Gets all menu items as a map.
     * 
     * @return a map of slot indices to menu items
     */
    public Map<Integer, MenuItem> getItems() {
        // Returns the live map, so changes made by callers show up at the next updateInventory
        // call.
        return items;
    }
}
