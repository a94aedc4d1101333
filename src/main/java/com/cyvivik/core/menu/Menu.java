package com.cyvivik.core.menu;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Interface representing a menu system for player interaction.
 * 
 * <p>
 * This interface defines the contract for menu implementations, providing a
 * common abstraction for different menu types.
 * </p>
 * 
 */
public interface Menu {
    
    /**
     * Gets the menu's title/display name.
     * 
     * @return the menu title
     */
    String getTitle();
    
    /**
     * Gets the underlying inventory representation of this menu.
     * 
     * @return the inventory for this menu
     */
    Inventory getInventory();
    
    /**
     * Opens this menu for the specified player.
     * 
     * @param player the player to open the menu for
     */
    void open(Player player);
    
    /**
     * Closes this menu if it's currently open.
     * 
     * @param player the player to close the menu for
     */
    void close(Player player);
    
    /**
     * Checks if this menu is currently open.
     * 
     * @return true if the menu is open, false otherwise
     */
    boolean isOpen();
    
    /**
     * Gets the type of this menu.
     * 
     * @return the menu type
     */
    MenuType getType();
}
