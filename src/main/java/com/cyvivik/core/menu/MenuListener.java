package com.cyvivik.core.menu;

import com.cyvivik.core.logging.LogUtil;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Event listener for inventory interactions.
 * Handles menu item clicks and prevents unauthorized item movement.
 */
public class MenuListener implements Listener {
    // Titles that should be treated as protected UI (cancel interactions)
    private static final Set<String> PROTECTED_AUCTION_TITLES = Set.of("Auction House", "View Listing");

    /**
     * Handle inventory click events.
     * Routes clicks to menu items and prevents item theft.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        // Protection is keyed on the plain-text title, so formatting or colours in the title do
        // not affect the match, but any change to the title wording drops that screen out of
        // protection.
        String viewTitle = PlainTextComponentSerializer.plainText().serialize(event.getView().title());

        // Determine if this UI should be treated as protected
        boolean isProtectedAuction = PROTECTED_AUCTION_TITLES.contains(viewTitle);
        boolean isProtectedShopEditor = "Manage Your Shop".equals(viewTitle);
        // Fallback: if registry indicates an open editor for this player, treat as protected
        try {
            java.util.UUID pid = event.getWhoClicked().getUniqueId();
            // The registry lookup catches editors whose title differs from the literal above.
            // Failures are swallowed so a missing or broken registry leaves the flag unchanged
            // rather than aborting the click.
            if (!isProtectedShopEditor && com.cyvivik.core.shop.gui.ShopOwnerEditorMenu.getOpenEditor(pid) != null) {
                isProtectedShopEditor = true;
            }
        } catch (Throwable ignored) {}
        boolean isProtectedShopView = false;
        // Also include Player Shop view (registry-based protection)
        try {
            java.util.UUID pid = event.getWhoClicked().getUniqueId();
            // Player Shop protection comes only from the registry, because it has no title match.
            isProtectedShopView = com.cyvivik.core.shop.gui.PlayerShopMenu.getOpen(pid) != null;
        } catch (Throwable ignored) {}
        boolean isProtectedUi = isProtectedAuction || isProtectedShopEditor || isProtectedShopView;

        // Quick check - is this player using our menu system (either legacy MenuManager or MenuRegistry)?
        boolean isCoreMenu = false;
        try {
            java.util.UUID pid = event.getWhoClicked().getUniqueId();
            // Either menu system counts, so menus opened through MenuRegistry are routed here even
            // when MenuManager holds no state for the player.
            isCoreMenu = MenuManager.hasOpenMenu(pid) || com.cyvivik.core.menu.MenuRegistry.hasActiveMenu(pid);
        } catch (Throwable ignored) {
            // ignore - fallback to false
        }

        // Returning early leaves every other inventory untouched, so the listener never cancels
        // clicks in screens it does not own.
        if (!isProtectedUi && !isCoreMenu) {
            return; // Player not using core menus; let other systems handle it
        }

        // Determine centralized protection: any click affecting the top inventory or special click types must be cancelled
        try {
            int topSize = event.getView().getTopInventory().getSize();
            int rawSlot = event.getRawSlot();
            // Raw slots below the top inventory size belong to the menu. Clicks outside the window
            // report a negative raw slot and are treated as not affecting the top.
            boolean affectsTop = rawSlot >= 0 && rawSlot < topSize;
            org.bukkit.event.inventory.ClickType click = event.getClick();
            // Hotbar number keys, double clicks, shift clicks and offhand swaps can move items
            // into or out of the top inventory even when started from the bottom, so they are
            // blocked like top clicks.
            boolean isNumberKey = click == org.bukkit.event.inventory.ClickType.NUMBER_KEY;
            boolean isDoubleClick = click == org.bukkit.event.inventory.ClickType.DOUBLE_CLICK;
            boolean isSwapOffhand = click == org.bukkit.event.inventory.ClickType.SWAP_OFFHAND;
            boolean isShiftClick = event.isShiftClick();

            // Route BaseMenu-index clicks to their handlers if this modern menu maps indices
            if (isCoreMenu && (affectsTop || isNumberKey || isDoubleClick || isShiftClick || isSwapOffhand)) {
                // Cancel vanilla handling and route to menu item if present
                event.setCancelled(true);
                // Only top-slot clicks are dispatched to an item. Special clicks started from the
                // bottom are cancelled without running any handler.
                if (affectsTop && event.getWhoClicked() instanceof Player p) {
                    com.cyvivik.core.menu.Menu active = com.cyvivik.core.menu.MenuRegistry.getActiveMenu(p.getUniqueId());
                    if (active instanceof com.cyvivik.core.menu.BaseMenu bm) {
                        // BaseMenu item keys are raw slots, which equal top-inventory indices
                        // whenever affectsTop holds.
                        com.cyvivik.core.menu.MenuItem mi = bm.getItems().get(rawSlot);
                        if (mi != null) mi.handleClick(p);
                    }
                }
            }

            // A screen can be both a core menu and protected, so this block can route the same
            // click a second time after the BaseMenu dispatch above.
            if (isProtectedUi) {
                // If top or special click types, act on protected UI via routing
                if (affectsTop || isNumberKey || isDoubleClick || isShiftClick || isSwapOffhand) {
                    event.setCancelled(true);
                    // If this is the Shop Editor view, route clicks to the open editor
                    if (isProtectedShopEditor && affectsTop) {
                        try {
                            java.util.UUID pid = event.getWhoClicked().getUniqueId();
                            com.cyvivik.core.shop.gui.ShopOwnerEditorMenu editor = com.cyvivik.core.shop.gui.ShopOwnerEditorMenu.getOpenEditor(pid);
                            if (editor != null && event.getWhoClicked() instanceof Player) {
                                // The editor decides whether the click changed anything. The
                                // client view is resynced only then, to undo any visual desync
                                // caused by the cancelled move.
                                boolean acted = editor.handleClick(event.getRawSlot(), event.isShiftClick(), event.isRightClick());
                                if (acted) {
                                    // refresh the client view
                                    editor.getOwner().updateInventory();
                                }
                            }
                        } catch (Throwable t) {
                            LogUtil.error("Error routing Shop Editor click: " + t.getMessage());
                        }
                    }
                    if (isProtectedAuction && affectsTop) {
                        try {
                            java.util.UUID pid = event.getWhoClicked().getUniqueId();
                            com.cyvivik.core.auction.gui.AuctionMainMenu main = com.cyvivik.core.auction.gui.AuctionMainMenu.getOpen(pid);
                            if (main != null) {
                                // A non-null result means a listing was clicked and its detail
                                // view is opened. Any other click just resyncs the client so the
                                // cancelled move does not linger visually.
                                com.cyvivik.core.auction.AuctionItem clicked = main.handleClick(event.getRawSlot());
                                if (clicked != null && event.getWhoClicked() instanceof Player) {
                                    new com.cyvivik.core.auction.gui.AuctionItemMenu((Player) event.getWhoClicked(), clicked).open();
                                } else {
                                    // refresh the client view
                                    ((Player) event.getWhoClicked()).updateInventory();
                                }
                            }
                            com.cyvivik.core.auction.gui.AuctionItemMenu detail = com.cyvivik.core.auction.gui.AuctionItemMenu.getOpen(pid);
                            // The detail view a listing click opened gets its own clicks (buy or cancel).
                            if (main == null && detail != null && detail.getInventory() == event.getView().getTopInventory()) {
                                detail.handleClick(event.getRawSlot());
                            }
                        } catch (Throwable t) {
                            LogUtil.error("Error routing Auction Main click: " + t.getMessage());
                        }
                    }
                    if (isProtectedShopView && affectsTop) {
                        try {
                            java.util.UUID pid = event.getWhoClicked().getUniqueId();
                            com.cyvivik.core.shop.gui.PlayerShopMenu menu = com.cyvivik.core.shop.gui.PlayerShopMenu.getOpen(pid);
                            if (menu != null && event.getWhoClicked() instanceof Player) {
                                // Unlike the editor, the shop view receives no right-click flag,
                                // only the slot and the shift state.
                                boolean acted = menu.handleClick(event.getRawSlot(), event.isShiftClick());
                                if (acted) {
                                    ((Player) event.getWhoClicked()).updateInventory();
                                }
                            }
                        } catch (Throwable t) {
                            LogUtil.error("Error routing Player Shop click: " + t.getMessage());
                        }
                    }
                    // Protected top clicks end here, so the MenuManager handling below never runs
                    // for them.
                    return;
                }

                // If an editor is awaiting a selection and this click originates in the player's bottom inventory, treat it as selection
                if (isProtectedShopEditor && !affectsTop) {
                    java.util.UUID pid = event.getWhoClicked().getUniqueId();
                    com.cyvivik.core.shop.gui.ShopOwnerEditorMenu editor = com.cyvivik.core.shop.gui.ShopOwnerEditorMenu.getOpenEditor(pid);
                    // Bottom-inventory clicks are only taken over while the editor waits for the
                    // player to pick an item. Otherwise they fall through and the player may move
                    // their own items freely.
                    if (editor != null && editor.isAwaitingSelection()) {
                        // Block special click types (hotbar, double, shift, offhand) when attempting selection
                        if (isNumberKey || isDoubleClick || isShiftClick || isSwapOffhand) {
                            // Only plain clicks count as a selection. Multi-slot or hotbar-moving
                            // click types are cancelled outright so no item shifts during
                            // selection.
                            event.setCancelled(true);
                            return;
                        }
                        try {
                            // Cancelling happens before the handler runs, so the vanilla move is
                            // suppressed even if the handler throws.
                            event.setCancelled(true);
                            boolean acted = editor.handleInventorySelection(event);
                            if (acted) {
                                editor.getOwner().updateInventory();
                            }
                        } catch (Throwable t) {
                            LogUtil.error("Error routing Shop Editor inventory selection: " + t.getMessage());
                        }
                        return;
                    }
                }

                // If Auction Main is awaiting a selection and the click is from the bottom inventory, handle it as selection
                if (isProtectedAuction && !affectsTop) {
                    java.util.UUID pid = event.getWhoClicked().getUniqueId();
                    com.cyvivik.core.auction.gui.AuctionMainMenu main = com.cyvivik.core.auction.gui.AuctionMainMenu.getOpen(pid);
                    // Same selection rule as the shop editor, applied to the Auction House main
                    // view.
                    if (main != null && main.isAwaitingSelection()) {
                        if (isNumberKey || isDoubleClick || isShiftClick || isSwapOffhand) {
                            event.setCancelled(true);
                            return;
                        }
                        try {
                            event.setCancelled(true);
                            boolean acted = main.handleInventorySelection(event);
                            if (acted && event.getWhoClicked() instanceof Player) {
                                ((Player) event.getWhoClicked()).updateInventory();
                            }
                        } catch (Throwable t) {
                            LogUtil.error("Error routing Auction selection: " + t.getMessage());
                        }
                        return;
                    }
                }
            }

            // Remaining handling applies only to core menus
            if (!isCoreMenu) {
                return;
            }

            UUID playerId = event.getWhoClicked().getUniqueId();
            // Menus known only to MenuRegistry have no MenuManager map, so they reach the null
            // branch, which still blocks item movement.
            Map<Integer, MenuItem> menu = MenuManager.getCurrentMenu(playerId);
            if (menu == null) {
                // No MenuManager menu; still block item movement
                if (affectsTop || isNumberKey || isDoubleClick || isShiftClick || isSwapOffhand) {
                    event.setCancelled(true);
                }
                return;
            }

            if (affectsTop) {
                // Get the menu item at this slot
                MenuItem menuItem = menu.get(event.getSlot());
                if (menuItem != null && event.getWhoClicked() instanceof Player player) {
                    try {
                        // The event is cancelled before the handler runs, so an exception in the
                        // item's handler cannot let the item be taken.
                        event.setCancelled(true);
                        menuItem.handleClick(player);
                    } catch (Throwable t) {
                        LogUtil.error("Error handling menu click for player " + playerId + ": " + t.getMessage());
                    }
                } else {
                    // No item or not a player
                    event.setCancelled(true);
                }
            } else if (isNumberKey || isDoubleClick || isShiftClick || isSwapOffhand) {
                // Block click types that could move items into or out of the menu
                event.setCancelled(true);
            }

            if (com.cyvivik.core.menu.MenuConfig.isDebugMode()) {
                LogUtil.debug(String.format("Menu click handled: player=%s, slot=%d", playerId, event.getSlot()));
            }
            return;
        } catch (Exception e) {
            // Any failure in the routing above leaves the event in whatever cancel state it had
            // reached by then.
            UUID errorPlayerId = event.getWhoClicked().getUniqueId();
            LogUtil.error("Error handling inventory click for player " + errorPlayerId + ": " + e.getMessage());
            return;
        }
    }

    /**
     * Handle inventory drag events.
     * Cancels drags that touch the top inventory of a protected or core menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drag protection repeats the click checks, counting either MenuManager or MenuRegistry as
        // a core menu.
        String viewTitle = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        boolean isProtectedAuction = PROTECTED_AUCTION_TITLES.contains(viewTitle);
        boolean isProtectedShopEditor = "Manage Your Shop".equals(viewTitle);
        try {
            java.util.UUID pid = event.getWhoClicked().getUniqueId();
            if (!isProtectedShopEditor && com.cyvivik.core.shop.gui.ShopOwnerEditorMenu.getOpenEditor(pid) != null) {
                isProtectedShopEditor = true;
            }
        } catch (Throwable ignored) {}
        boolean isProtectedShopView = false;
        try {
            java.util.UUID pid = event.getWhoClicked().getUniqueId();
            isProtectedShopView = com.cyvivik.core.shop.gui.PlayerShopMenu.getOpen(pid) != null;
        } catch (Throwable ignored) {}
        boolean isProtectedUi = isProtectedAuction || isProtectedShopEditor || isProtectedShopView;
        boolean isCoreMenu = false;
        try { isCoreMenu = MenuManager.hasOpenMenu(event.getWhoClicked().getUniqueId()) || com.cyvivik.core.menu.MenuRegistry.hasActiveMenu(event.getWhoClicked().getUniqueId()); } catch (Throwable ignored) {}
        if (!isProtectedUi && !isCoreMenu) return;

        // If any of the raw slots fall inside the top inventory, cancel the drag entirely
        int topSize = event.getView().getTopInventory().getSize();
        // A drag spanning both inventories is cancelled as a whole, because a drag cannot be
        // partly applied.
        for (final Integer slot : event.getRawSlots()) {
            if (slot >= 0 && slot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Handle inventory close events.
     * Cleans up menu state.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClose(InventoryCloseEvent event) {
        // This runs at MONITOR priority and only observes state. It does not change the close.
        UUID playerId = event.getPlayer().getUniqueId();
        
        // Always unregister from MenuRegistry so modern menu system doesn't leak
        com.cyvivik.core.menu.MenuRegistry.unregister(playerId);
        
            // A title match on the shop editor returns early, so neither the MenuManager state nor
            // the Auction and Player Shop entries are cleared on that close.
            try {
                String viewTitle = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
                // If closing the Shop Editor, unregister it and return (no legacy MenuManager state)
                if ("Manage Your Shop".equals(viewTitle)) {
                    com.cyvivik.core.shop.gui.ShopOwnerEditorMenu.unregisterOpenEditor(playerId);
                    return;
                }

                // If the open editor's inventory is the one being closed, unregister it by identity
                try {
                    com.cyvivik.core.shop.gui.ShopOwnerEditorMenu e = com.cyvivik.core.shop.gui.ShopOwnerEditorMenu.getOpenEditor(playerId);
                    // The reference comparison ensures that only the editor owning the closing
                    // inventory is removed, so an editor opened as part of a screen switch is not
                    // unregistered by mistake.
                    if (e != null && e.getInventory() == event.getView().getTopInventory()) {
                        com.cyvivik.core.shop.gui.ShopOwnerEditorMenu.unregisterOpenEditor(playerId);
                        return;
                    }
                } catch (Throwable ignored) {}

                // If the player closed an AuctionMainMenu or Player Shop (by registry), clear its registry entry
                if ("Auction House".equals(viewTitle)) {
                    // Only the main Auction House title clears the AuctionMainMenu entry. Closing
                    // "View Listing" leaves it in place.
                    com.cyvivik.core.auction.gui.AuctionMainMenu.unregister(playerId);
                }
                com.cyvivik.core.shop.gui.PlayerShopMenu openShop = com.cyvivik.core.shop.gui.PlayerShopMenu.getOpen(playerId);
                // The identity check keeps a newly opened shop registered when the close event
                // comes from the view it replaced.
                if (openShop != null && openShop.getInventory() == event.getView().getTopInventory()) {
                    com.cyvivik.core.shop.gui.PlayerShopMenu.unregister(playerId);
                }

                // Ignore closes that occur while the menu is being (re)opened
            if (MenuManager.isOpening(playerId)) return;

            // If player has a MenuManager menu, clear its state
            if (com.cyvivik.core.menu.MenuManager.hasOpenMenu(playerId)) {
                com.cyvivik.core.menu.MenuManager.closeMenu(playerId);
            }

            if (com.cyvivik.core.menu.MenuConfig.isDebugMode()) {
                LogUtil.debug("Menu close handled for player: " + playerId);
            }
        } catch (Exception e) {
            LogUtil.error("Error handling menu close for player " + playerId + ": " + e.getMessage());
        }
    }

    /**
     * Get status information for the listener.
     * 
     * @return status information string
     */
    public String getEventStats() {
        return "MenuListener[registered=true, handlingEvents=true]";
    }

    /**
     * Check if the listener is working properly.
     * 
     * @return true if the listener is healthy
     */
    public boolean isHealthy() {
        // Health is reported from MenuManager initialisation alone.
        return MenuManager.isInitialized();
    }
}
