package com.cyvivik.core.menu;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Public API for the RunestoneCore menu system.
 * 
 * <p>
 * This class provides a static interface for other plugins to interact
 * with the menu system.
 * </p>
 * 
 */
public final class MenuAPI {

    private MenuAPI() {
        // Utility class - prevent instantiation
    }

    /**
     * Checks if the menu system is ready for use.
     * 
     * @return true if menu system is initialized and enabled
     */
    public static boolean isReady() {
        // Ready needs both a valid enabled configuration and an initialized manager; either one
        // alone is not enough.
        return MenuConfig.isSystemReady() && MenuManager.isInitialized();
    }

    /**
     * Creates a player menu.
     * 
     * @param playerId the player's UUID
     * @param type     the type of menu to create
     * @param title    the menu title
     * @param items    the items to display in the menu
     * @return true if successful, false otherwise
     */
    public static boolean createMenu(UUID playerId, MenuType type, String title, MenuItem... items) {
        // All menu operations here pass straight through to MenuManager and return its result
        // unchanged.
        return MenuManager.createMenu(playerId, type, title, items);
    }

    /**
     * Creates a player menu with a single item.
     * 
     * @param playerId the player's UUID
     * @param type     the type of menu to create
     * @param title    the menu title
     * @param item     the item to display in the menu
     * @return true if successful, false otherwise
     */
    public static boolean createMenu(UUID playerId, MenuType type, String title, MenuItem item) {
        // Delegate to the varargs overload explicitly
        return createMenu(playerId, type, title, new MenuItem[] { item });
    }

    /**
     * Opens an existing menu for a player.
     * 
     * @param playerId the player's UUID
     * @return true if successful, false otherwise
     */
    public static boolean openMenu(UUID playerId) {
        return MenuManager.openMenu(playerId);
    }

    /**
     * Closes a player's current menu.
     * 
     * @param playerId the player's UUID
     * @return true if successful, false otherwise
     */
    public static boolean closeMenu(UUID playerId) {
        return MenuManager.closeMenu(playerId);
    }

    /**
     * Updates a specific menu item.
     * 
     * @param playerId the player's UUID
     * @param slot     the slot to update
     * @param item     the new item
     * @return true if successful, false otherwise
     */
    public static boolean updateMenuItem(UUID playerId, int slot, MenuItem item) {
        return MenuManager.updateMenuItem(playerId, slot, item);
    }

    /**
     * Gets the current menu items for a player.
     * 
     * @param playerId the player's UUID
     * @return the player's menu items
     */
    public static Map<Integer, MenuItem> getCurrentMenu(UUID playerId) {
        return MenuManager.getCurrentMenu(playerId);
    }

    /**
     * Gets the current menu type for a player.
     * 
     * @param playerId the player's UUID
     * @return the menu type
     */
    public static MenuType getCurrentMenuType(UUID playerId) {
        return MenuManager.getCurrentMenuType(playerId);
    }

    /**
     * Updates the menu title for a player.
     * 
     * @param playerId the player's UUID
     * @param title    the new menu title
     * @return true if successful, false otherwise
     */
    public static boolean updateMenuTitle(UUID playerId, String title) {
        return MenuManager.updateMenuTitle(playerId, title);
    }

    /**
     * Gets the timestamp of a player's menu.
     * 
     * @param playerId the player's UUID
     * @return the timestamp in milliseconds
     */
    public static long getMenuTimestamp(UUID playerId) {
        return MenuManager.getMenuTimestamp(playerId);
    }

    /**
     * Checks if a player currently has an open menu.
     * 
     * @param playerId the player's UUID
     * @return true if player has an open menu
     */
    public static boolean hasOpenMenu(UUID playerId) {
        return MenuManager.hasOpenMenu(playerId);
    }

    /**
     * Gets all players with currently open menus.
     * 
     * @return collection of UUIDs for all players with open menus
     */
    public static Collection<UUID> getPlayersWithOpenMenus() {
        return MenuManager.getPlayersWithOpenMenus();
    }

    /**
     * Gets the number of currently active menus.
     * 
     * @return the count of active menus
     */
    public static int getActiveMenuCount() {
        return MenuManager.getActiveMenuCount();
    }

    /**
     * Gets all currently open menus (for admin purposes).
     * 
     * @return map of player UUID to menu items
     */
    public static Map<UUID, Map<Integer, MenuItem>> getAllMenus() {
        return MenuManager.getAllMenus();
    }

    // Utility methods for creating MenuItems

    /**
     * Creates a simple menu item with an icon and click handler.
     * 
     * @param display      the display title of the menu item
     * @param icon         the display material for the item
     * @param description  the item description
     * @param clickHandler the function to execute when clicked
     * @return a configured MenuItem
     */
    public static MenuItem createItem(String display, Material icon, String description,
            Function<Player, Boolean> clickHandler) {
        // The click handler returns a Boolean result for each click.
        return new MenuItem(display, icon, description, clickHandler);
    }

    /**
     * Creates a menu item with conditional availability.
     * 
     * @param display      the display title of the menu item
     * @param icon         the display material for the item
     * @param description  the item description
     * @param condition    the condition that must be met for the item to be enabled
     * @param clickHandler the function to execute when clicked
     * @return a configured MenuItem
     */
    public static MenuItem createConditionalItem(String display, Material icon, String description,
            Function<Player, Boolean> condition,
            Function<Player, Boolean> clickHandler) {
        return new MenuItem(display, icon, description, condition, clickHandler);
    }

    /**
     * Creates a menu item with custom display item.
     * 
     * @param display      the display title of the menu item
     * @param icon         the display material for the item
     * @param description  the item description
     * @param displayItem  the custom display item to use
     * @param clickHandler the function to execute when clicked
     * @return a configured MenuItem
     */
    public static MenuItem createCustomItem(String display, Material icon, String description,
            ItemStack displayItem,
            Function<Player, Boolean> clickHandler) {
        // The null argument fills the condition position in this constructor, so the item has no
        // availability condition.
        return new MenuItem(display, icon, description, clickHandler, null, displayItem);
    }

    /**
     * Creates a menu item with a specific slot assignment.
     * 
     * @param display      the display title of the menu item
     * @param icon         the display material for the item
     * @param description  the item description
     * @param slot         the specific slot position in the menu
     * @param clickHandler the function to execute when clicked
     * @return a configured MenuItem in the specified slot
     */
    public static MenuItem createSlottedItem(String display, Material icon, String description, int slot,
            Function<Player, Boolean> clickHandler) {
        // The two false flags and the slot are passed positionally; this overload takes the slot
        // as its last argument.
        return new MenuItem(display, icon, description, clickHandler, null, false, false, slot);
    }

    /**
     * Creates a menu item with a custom lore array.
     * 
     * @param display      the display title of the menu item
     * @param icon         the display material for the item
     * @param description  the detailed description lines
     * @param slot         the specific slot position in the menu
     * @param clickHandler the function to execute when clicked
     * @return a configured MenuItem with the specified lore
     */
    public static MenuItem createSlottedItem(String display, Material icon, String[] description, int slot,
            Function<Player, Boolean> clickHandler) {
        // Uses the constructor that takes a String array, one entry per description line; the
        // unused positions are null or false.
        return new MenuItem(null, display, icon, description, clickHandler, null, null, null, false, slot);
    }

    /**
     * Creates a menu item with slot and custom display item.
     * 
     * @param display      the display title of the menu item
     * @param icon         the display material for the item
     * @param description  the item description
     * @param displayItem  the custom display item to use
     * @param slot         the specific slot position in the menu
     * @param clickHandler the function to execute when clicked
     * @return a configured MenuItem with the specified custom item
     */
    public static MenuItem createCustomSlottedItem(String display, Material icon, String description,
            ItemStack displayItem, int slot,
            Function<Player, Boolean> clickHandler) {
        // Unlike createCustomItem, the display item comes before the handler here, and the slot is
        // applied afterwards with withSlot.
        return new MenuItem(display, icon, description, displayItem, clickHandler)
                .withSlot(slot);
    }

    /**
     * Creates a menu item that closes the menu when clicked.
     * 
     * @param display      the display title of the menu item
     * @param icon         the display material for the item
     * @param description  the item description
     * @param clickHandler the function to execute when clicked
     * @return a configured MenuItem that closes the menu
     */
    public static MenuItem createCloseableItem(String display, Material icon, String description,
            Function<Player, Boolean> clickHandler) {
        // Slot -1 means no fixed slot; isValidSlot accepts -1 for this reason.
        return new MenuItem(display, icon, description, clickHandler, null, false, false, -1);
    }

    /**
     * Gets a configuration summary for debugging.
     * 
     * @return a formatted string with current configuration values
     */
    public static String getConfigurationSummary() {
        return MenuConfig.getConfigurationSummary();
    }

    /**
     * Gets performance recommendations based on current configuration.
     * 
     * @return recommendations string
     */
    public static String getPerformanceRecommendations() {
        return MenuConfig.getPerformanceRecommendations();
    }

    /**
     * Checks if a menu type is appropriate for given context.
     * 
     * @param type      the menu type to check
     * @param hasPlayer whether player context is present
     * @param hasAdmin  whether admin permissions are present
     * @return true if the menu type is appropriate
     */
    public static boolean isMenuTypeAppropriate(MenuType type, boolean hasPlayer, boolean hasAdmin) {
        // Delegates entirely to MenuType; admin and player context rules live there.
        return type.isAppropriate(hasPlayer, hasAdmin);
    }

    /**
     * Checks if a slot is valid for a given menu type.
     * 
     * @param type the menu type
     * @param slot the slot to check (-1 is accepted)
     * @return true if the slot is valid
     */
    public static boolean isValidSlot(MenuType type, int slot) {
        // The upper bound is the type's size clamped against 54, the largest chest inventory; for
        // example, a type allowing 27 gives slots -1 to 26.
        return type.isValidSize(1) && slot >= -1 && slot < type.clampSize(54);
    }

    /**
     * Gets the maximum number of slots for a menu type.
     * 
     * @param type the menu type
     * @return the maximum number of slots
     */
    public static int getMaxSlots(MenuType type) {
        // 54 is the largest chest inventory, so the result never exceeds what the type allows
        // within that limit.
        return type.clampSize(54);
    }

    /**
     * Validates menu items for a given menu type.
     * 
     * @param items the menu items to validate
     * @param type  the menu type
     * @return true if the items are valid for the menu type
     */
    public static boolean validateMenuItems(MenuItem[] items, MenuType type) {
        // A null or empty array is always invalid, even for a type whose minimum size is zero.
        if (items == null || items.length == 0) {
            return false;
        }

        // Compares the item count, not slot positions, against the type's size limits.
        return items.length >= type.getMinSize() && items.length <= type.getMaxSize();
    }

    /**
     * Gets the menu system enabled status.
     * 
     * @return true if the menu system is enabled
     */
    public static boolean isEnabled() {
        return MenuConfig.isEnabled();
    }

    /**
     * Gets the menu timeout in milliseconds.
     * 
     * @return the timeout in milliseconds
     */
    public static long getMenuTimeout() {
        // Returned unchanged, even if it lies outside the range isConfigurationValid accepts.
        return MenuConfig.getMenuTimeoutMs();
    }

    /**
     * Gets the cleanup interval in milliseconds.
     * 
     * @return the cleanup interval in milliseconds
     */
    public static long getCleanupInterval() {
        return MenuConfig.getCleanupIntervalMs();
    }
}
