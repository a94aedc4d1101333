/*
 * Builds one Bukkit inventory at construction time from a title, a slot count and a slot-to-item
 * map, then opens or closes it only for the player whose UUID it was built for. The constructor
 * stores every argument before calling createInventory, which reads the title, size and items, so
 * that call must stay last. Theme, layout and properties are kept only so their getters can return
 * them. The inventory is never rebuilt, so later changes to the items map do not reach it.
 */
package com.cyvivik.core.menu;

import com.cyvivik.core.messaging.Messages;

import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Simple menu implementation
 */
public class SimpleMenu implements Menu {

    private final UUID playerId;
    private final MenuType menuType;
    private final String title;
    private final int size;
    private final Map<Integer, MenuItem> items;
    private final MenuTheme theme;
    private final MenuLayout layout;
    private final Map<String, Object> properties;
    private Inventory inventory;
    private boolean open;

    public SimpleMenu(UUID playerId, MenuType menuType, String title, int size,
                     Map<Integer, MenuItem> items) {
        // The short form supplies a new MenuTheme, a GRID_3X3 layout of size 9 and an empty map
        // from Map.of(), which cannot be modified.
        this(playerId, menuType, title, size, items, new MenuTheme(),
             new MenuLayout(MenuLayout.LayoutType.GRID_3X3, "Default", "Default layout", 9), Map.of());
    }

    public SimpleMenu(UUID playerId, MenuType menuType, String title, int size,
                     Map<Integer, MenuItem> items, MenuTheme theme, MenuLayout layout,
                     Map<String, Object> properties) {
        this.playerId = playerId;
        this.menuType = menuType;
        this.title = title != null ? title : menuType.getDefaultTitle();
        this.size = size;
        this.items = items;
        this.theme = theme;
        this.layout = layout;
        this.properties = properties;
        this.open = false;

        createInventory();
    }

    private void createInventory() {
        // Create inventory with title - plain text unless it contains formatting markup
        String inventoryTitle = title != null ? title : "Menu";
        Component titleComponent;

        // If title contains formatting markup, parse it, otherwise use as plain text
        if (inventoryTitle.contains("<") || inventoryTitle.contains("&") || inventoryTitle.contains("§")) {
            titleComponent = Messages.parse(inventoryTitle);
        } else {
            titleComponent = Component.text(inventoryTitle);
        }

        this.inventory = Bukkit.createInventory(null, size, titleComponent);

        // Add items to inventory
        for (Map.Entry<Integer, MenuItem> entry : items.entrySet()) {
            int slot = entry.getKey();
            MenuItem item = entry.getValue();

            // Entries outside 0..size-1 are skipped without error; with size 27, slots 27 and -1
            // are dropped.
            if (slot >= 0 && slot < size) {
                inventory.setItem(slot, item.getDisplayItem());
            }
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public void open(Player player) {
        // A call for any other player, or for null, does nothing and leaves the open flag
        // unchanged. The flag changes only here and in close.
        if (player != null && player.getUniqueId().equals(playerId)) {
            player.openInventory(inventory);
            this.open = true;
        }
    }

    @Override
    public void close(Player player) {
        if (player != null && player.getUniqueId().equals(playerId)) {
            player.closeInventory();
            this.open = false;
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public MenuType getType() {
        return menuType;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public Map<Integer, MenuItem> getItems() {
        return items;
    }

    public MenuTheme getTheme() {
        return theme;
    }

    public MenuLayout getLayout() {
        return layout;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
