package com.cyvivik.core.menu;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Static per-player menu state, keyed by player UUID and kept in sync across the three maps. A
 * player has a MenuManager menu exactly while playerMenus holds an entry for them.
 */
public final class MenuManager {
    private static Map<UUID, Map<Integer, MenuItem>> playerMenus;
    private static Map<UUID, MenuType> playerMenuTypes;
    private static Map<UUID, Long> playerMenuTimestamps;
    private static final Set<UUID> openingMenus = ConcurrentHashMap.newKeySet();
    private static final AtomicLong totalMenuSessions = new AtomicLong(0L);
    private static boolean initialized = false;
    
    private MenuManager() {
        // Utility class - no instantiation
    }
    
    /**
     * Initialize the menu manager.
     * Must be called during plugin enable.
     * 
     * @param plugin the RunestoneCore plugin instance
     */
    public static void init(RunestoneCore plugin) {
        // A repeated init is a no-op, so the listener is never registered twice and existing state
        // is not reset.
        if (initialized) {
            return;
        }
        
        // Initialize data structures
        playerMenus = new ConcurrentHashMap<>();
        playerMenuTypes = new ConcurrentHashMap<>();
        playerMenuTimestamps = new ConcurrentHashMap<>();
        totalMenuSessions.set(0);
        
        // Register event listener
        plugin.getServer().getPluginManager().registerEvents(new MenuListener(), plugin);
        
        // The flag is set only after the maps exist, and every public method checks it before
        // touching the maps, which are null until then.
        initialized = true;

        LogUtil.info("Core Menu Framework initialized.");
    }
    
    /**
     * Create a new menu for a player.
     * 
     * @param playerId the player's UUID
     * @param type the menu type
     * @param title the menu title
     * @param items the menu items
     * @return true if menu was created successfully
     */
    public static boolean createMenu(UUID playerId, MenuType type, String title, MenuItem... items) {
        if (!initialized || !MenuConfig.isEnabled()) {
            return false;
        }
        
        // Verify player can use this menu type
        Player player = Bukkit.getPlayer(playerId);
        boolean hasAdmin = player != null && player.hasPermission("runestone.admin");
        
        // The player may be offline. The type then decides, given false for online and for admin.
        if (!type.isAppropriate(player != null, hasAdmin)) {
            return false;
        }
        
        // Validate items (title validation is optional)
        if (items == null || items.length == 0) {
            return false;
        }
        
        try {
            // Create menu inventory using a map for sparse slots to avoid huge inventory allocations
            Map<Integer, MenuItem> menu = new HashMap<>();
            int maxSlot = -1;
            for (int i = 0; i < items.length; i++) {
                MenuItem item = items[i];
                // Items without a slot take their array index. For example, items with slots {-1,
                // 5, -1} map to 0, 5 and 2. A later item with the same slot replaces an earlier
                // one.
                int slotIndex = item.getSlot() >= 0 ? item.getSlot() : i;
                // If the item doesn't have a slot, set it so downstream logic can read it
                if (item.getSlot() < 0) {
                    // withSlot returns the item to store. The original array element keeps its
                    // unset slot.
                    item = item.withSlot(slotIndex);
                }
                menu.put(slotIndex, item);
                if (slotIndex > maxSlot) maxSlot = slotIndex;
            }

            // Check the intended row count against the MenuType's bounds.
            int intendedRows = Math.max(1, (maxSlot + 9) / 9);
            // This check has no effect on the menu. The size is clamped in openMenuForPlayer.
            if (intendedRows >= type.getMinSize() && intendedRows > type.getMaxSize()) {
                // no action taken here; the size is clamped when the inventory is opened
            }
            
            // Store menu data
            playerMenus.put(playerId, menu);
            playerMenuTypes.put(playerId, type);
            playerMenuTimestamps.put(playerId, System.currentTimeMillis());

            // Open menu for player (mark as opening to avoid race with close events)
            try {
                // isOpening is true for the whole openInventory call, so the close listener skips
                // the close event for the previous inventory. The finally block clears the flag
                // even if opening throws.
                openingMenus.add(playerId);
                openMenuForPlayer(playerId, type, title, menu);
            } finally {
                openingMenus.remove(playerId);
            }
            
            // Update statistics
            totalMenuSessions.incrementAndGet();
            
            if (MenuConfig.isDebugMode()) {
                LogUtil.debug(String.format("Created menu for player %s: type=%s, items=%d", 
                    playerId, type.getKey(), items.length));
            }
            
            return true;
            
        } catch (Exception e) {
            LogUtil.error("Error creating menu for player " + playerId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true if the player's menu is currently being opened (used to ignore close events).
     */
    public static boolean isOpening(java.util.UUID playerId) {
        return openingMenus.contains(playerId);
    }
    
    /**
     * Reopen the current menu for a player.
     * 
     * @param playerId the player's UUID
     * @return true if menu was reopened successfully
     */
    public static boolean openMenu(UUID playerId) {
        if (!initialized) {
            return false;
        }
        
        Map<Integer, MenuItem> menu = playerMenus.get(playerId);
        MenuType type = playerMenuTypes.get(playerId);
        
        if (menu == null || type == null) {
            return false;
        }
        
        try {
            // A null title makes the reopened menu use the type's display name, not the title
            // originally given. Unlike createMenu, no opening flag is set here.
            openMenuForPlayer(playerId, type, null, menu);
            
            if (MenuConfig.isDebugMode()) {
                LogUtil.debug(String.format("Reopened menu for player %s: type=%s", playerId, type.getKey()));
            }
            
            return true;
            
        } catch (Exception e) {
            LogUtil.error("Error reopening menu for player " + playerId + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get the current menu for a player.
     * 
     * @param playerId the player's UUID
     * @return the menu map, or null if no menu is open
     */
    public static Map<Integer, MenuItem> getCurrentMenu(UUID playerId) {
        return playerMenus.get(playerId);
    }
    
    /**
     * Get the current menu type for a player.
     * 
     * @param playerId the player's UUID
     * @return the menu type, or null if no menu is open
     */
    public static MenuType getCurrentMenuType(UUID playerId) {
        return playerMenuTypes.get(playerId);
    }
    
    /**
     * Close and clean up a player's menu.
     * 
     * @param playerId the player's UUID
     * @return true if menu was closed successfully
     */
    public static boolean closeMenu(UUID playerId) {
        if (!initialized) {
            return false;
        }
        
        try {
            // State is removed before closeInventory, so the close event it triggers sees no open
            // menu and does not call closeMenu again.
            Map<Integer, MenuItem> menu = playerMenus.remove(playerId);
            playerMenuTypes.remove(playerId);
            playerMenuTimestamps.remove(playerId);
            
            // Close inventory if menu existed and the player is still online
            if (menu != null) {
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    player.closeInventory();
                }
            }
            
            if (MenuConfig.isDebugMode()) {
                LogUtil.debug(String.format("Closed menu for player %s", playerId));
            }
            
            return true;
            
        } catch (Exception e) {
            LogUtil.error("Error closing menu for player " + playerId + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Update a menu item at a specific slot.
     * 
     * @param playerId the player's UUID
     * @param slot the slot to update
     * @param item the new menu item
     * @return true if update was successful
     */
    public static boolean updateMenuItem(UUID playerId, int slot, MenuItem item) {
        if (!initialized) {
            return false;
        }
        
        Map<Integer, MenuItem> menu = playerMenus.get(playerId);
        if (menu == null) {
            return false;
        }
        
        try {
            // Update menu data (allow sparse slots)
            menu.put(slot, item);
            
            // Refresh the menu display
            refreshMenuForPlayer(playerId);
            
            if (MenuConfig.isDebugMode()) {
                LogUtil.debug(String.format("Updated menu item for player %s: slot=%d", playerId, slot));
            }
            
            return true;
            
        } catch (Exception e) {
            LogUtil.error("Error updating menu item for player " + playerId + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Update the title of a player's current menu.
     * 
     * @param playerId the player's UUID
     * @param title the new title
     * @return true if update was successful
     */
    public static boolean updateMenuTitle(UUID playerId, String title) {
        if (!initialized) {
            return false;
        }
        
        Map<Integer, MenuItem> menu = playerMenus.get(playerId);
        if (menu == null) {
            return false;
        }
        
        try {
            // Reopen menu with new title
            openMenuForPlayer(playerId, playerMenuTypes.get(playerId), title, menu);
            
            if (MenuConfig.isDebugMode()) {
                LogUtil.debug(String.format("Updated menu title for player %s: %s", playerId, title));
            }
            
            return true;
            
        } catch (Exception e) {
            LogUtil.error("Error updating menu title for player " + playerId + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get the timestamp when a player's menu was opened.
     * 
     * @param playerId the player's UUID
     * @return the timestamp, or 0 if no menu is open
     */
    public static long getMenuTimestamp(UUID playerId) {
        return playerMenuTimestamps.getOrDefault(playerId, 0L);
    }
    
    /**
     * Check if a player has an open menu.
     * 
     * @param playerId the player's UUID
     * @return true if the player has an open menu
     */
    public static boolean hasOpenMenu(UUID playerId) {
        return playerMenus.containsKey(playerId);
    }
    
    /**
     * Get all players with open menus.
     * 
     * @return set of player UUIDs
     */
    public static Collection<UUID> getPlayersWithOpenMenus() {
        // A copy is returned so callers can iterate safely while menus open and close.
        return new HashSet<>(playerMenus.keySet());
    }
    
    /**
     * Get the total number of menu sessions created.
     * 
     * @return the total session count
     */
    public static long getTotalMenuSessions() {
        return totalMenuSessions.get();
    }
    
    /**
     * Get the current number of active menu sessions.
     * 
     * @return the active menu count
     */
    public static int getActiveMenuCount() {
        return playerMenus.size();
    }
    
    /**
     * Get all active menus.
     * 
     * @return map of player UUIDs to their menus
     */
    public static Map<UUID, Map<Integer, MenuItem>> getAllMenus() {
        // A shallow copy: the per-player item maps inside are the live ones.
        return new HashMap<>(playerMenus);
    }
    
    /**
     * Clean up expired menus.
     * This should be called periodically to prevent memory leaks.
     */
    public static void cleanupExpiredMenus() {
        if (!initialized) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        long timeoutMs = MenuConfig.getMenuTimeoutMs();
        int cleanedCount = 0;
        
        List<UUID> playersToRemove = new ArrayList<>();
        
        // Expired players are collected first and closed afterwards, because closeMenu removes
        // entries from the map being iterated.
        for (Map.Entry<UUID, Long> entry : playerMenuTimestamps.entrySet()) {
            long menuTime = entry.getValue();
            // The age is measured from creation. Reopening or updating a menu does not refresh the
            // timestamp.
            if (currentTime - menuTime > timeoutMs) {
                playersToRemove.add(entry.getKey());
            }
        }
        
        for (UUID playerId : playersToRemove) {
            closeMenu(playerId);
            cleanedCount++;
        }
        
        if (cleanedCount > 0 && MenuConfig.isDebugMode()) {
            LogUtil.debug("Cleaned up " + cleanedCount + " expired menu sessions");
        }
    }
    
    /**
     * Open a menu for a specific player using Bukkit's inventory system.
     */
    private static void openMenuForPlayer(UUID playerId, MenuType type, String title, Map<Integer, MenuItem> menu) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        
        try {
            // Create inventory title
            String finalTitle = title != null ? title : type.getDisplayName();
            Component titleComponent;
            // Heuristic: if title appears to contain markup or color codes use parse; otherwise render as plain text
            if (finalTitle.contains("<") || finalTitle.contains("&") || finalTitle.contains("§")) {
                titleComponent = Messages.parse(finalTitle);
            } else {
                titleComponent = Component.text(finalTitle);
            }
 
            // Calculate menu size from the highest slot used
            int maxSlotUsed = -1;
            for (Integer k : menu.keySet()) {
                if (k != null && k > maxSlotUsed) maxSlotUsed = k;
            }
            // Same row rule as createMenu. The clamped result is still given at least 9 slots.
            int requiredRows = Math.max(1, (maxSlotUsed + 9) / 9);
            int clampedRows = type.clampSize(requiredRows);
            int size = Math.max(9, clampedRows * 9);
            
            // Create inventory
            Inventory inventory = Bukkit.createInventory(null, size, titleComponent);
            
            // Populate inventory
            for (Map.Entry<Integer, MenuItem> entry : menu.entrySet()) {
                int idx = entry.getKey();
                // Negative slots, and slots cut off by clamping, stay in the map but are not
                // displayed.
                if (idx < 0 || idx >= size) continue;
                MenuItem mi = entry.getValue();
                inventory.setItem(idx, mi.getDisplayItem());
            }
            
            // Open inventory for player
            player.openInventory(inventory);
            
            if (MenuConfig.isDebugMode()) {
                LogUtil.debug(String.format("Opened inventory menu for player %s: type=%s, size=%d, title=%s", 
                    playerId, type.getKey(), size, finalTitle));
            }
            
        } catch (Exception e) {
            LogUtil.error("Error opening menu for player " + playerId + ": " + e.getMessage());
        }
    }

    /**
     * Refresh a player's currently open menu inventory to show updated items.
     * This updates the inventory items in place without reopening the menu.
     */
    private static void refreshMenuForPlayer(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }

        try {
            Map<Integer, MenuItem> menu = playerMenus.get(playerId);
            if (menu == null) return;

            // This writes into whatever top inventory the player has open, which may not be this
            // menu if the player switched screens.
            Inventory inventory = player.getOpenInventory().getTopInventory();
            if (inventory == null) return;

            // Update existing inventory items
            for (Map.Entry<Integer, MenuItem> entry : menu.entrySet()) {
                // No bounds check here: a slot at or beyond the open inventory's size passed to
                // setItem can fail, and the exception is only logged.
                inventory.setItem(entry.getKey(), entry.getValue().getDisplayItem());
            }

            // Update the player's inventory view
            player.updateInventory();
        } catch (Exception e) {
            LogUtil.error("Error refreshing menu for player " + playerId + ": " + e.getMessage());
        }
    }
    
    /**
     * Check if the menu manager is properly initialized.
     * 
     * @return true if initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Get performance metrics for monitoring.
     * 
     * @return performance summary
     */
    public static String getPerformanceStats() {
        if (!initialized) {
            return "MenuManager[initialized=false]";
        }
        
        return String.format("MenuManager[initialized=true, activeMenus=%d, totalSessions=%d]",
            getActiveMenuCount(), getTotalMenuSessions());
    }
    
    /**
     * Reset performance statistics.
     */
    public static void resetStats() {
        // Only the counter is reset. The active menus remain.
        totalMenuSessions.set(0);
    }
}
