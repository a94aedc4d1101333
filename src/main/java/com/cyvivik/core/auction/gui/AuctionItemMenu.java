/*
 * Builds and drives a 27-slot chest view of one auction listing. The center slot shows a copy of
 * the listed item, with price, currency, seller and a color-coded time remaining added to its
 * lore. Next to it sits a single action button: cancel for the seller, buy for anyone else. The
 * constructor fills the inventory, and open() records the menu under the viewer's UUID so getOpen
 * can return it and handleClick can be given the clicked slot. Cancel and purchase requests go
 * through AuctionManager as futures, and their outcomes are moved onto the server's main thread
 * before the inventory is closed or a message is sent.
 */
package com.cyvivik.core.auction.gui;

import com.cyvivik.core.auction.AuctionItem;
import com.cyvivik.core.auction.AuctionManager;
import com.cyvivik.core.messaging.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AuctionItemMenu {
    /**
     * Menus keyed by viewer UUID, so click handling can find the detail view a player has open.
     */
    private static final Map<UUID, AuctionItemMenu> OPEN = new ConcurrentHashMap<>();
    private final Player viewer;
    private final AuctionItem listing;
    private final AuctionManager auctionManager;
    /**
     * Fixed at construction, this flag decides both which button populateItems draws and which
     * slots handleClick accepts, so the layout and the click handling always agree.
     */
    private final boolean isOwner;
    private Inventory inventory;
    
    public AuctionItemMenu(Player viewer, AuctionItem listing) {
        this.viewer = viewer;
        this.listing = listing;
        this.auctionManager = AuctionManager.getInstance();
        this.isOwner = listing.getSellerId().equals(viewer.getUniqueId());
        
        createInventory();
    }
    
    private void createInventory() {
        Component titleComponent = Messages.parse("<gold><bold>View Listing</bold></gold>");
        // 27 slots make three rows of nine, so slots 11, 13 and 15 sit in the middle row: left of
        // center, center, and right of center.
        this.inventory = Bukkit.createInventory(viewer, 27, titleComponent);
        populateItems();
    }
    
    private void populateItems() {
        // Clearing first means a second call rebuilds the view without leaving an old button in
        // the other action slot.
        inventory.clear();
        
        // Display the item being sold (center)
        ItemStack displayItem = createDetailedDisplayItem();
        inventory.setItem(13, displayItem);
        
        if (isOwner) {
            // Owner can cancel their listing
            ItemStack cancelButton = createActionButton(Material.BARRIER,
                Component.text("CANCEL LISTING").color(NamedTextColor.RED),
                Component.text("Click to cancel this listing").color(NamedTextColor.GRAY),
                Component.text("Item will be returned to you").color(NamedTextColor.GRAY)
            );
            inventory.setItem(11, cancelButton);
            
        } else {
            // Others can buy the item
            ItemStack buyButton = createActionButton(Material.EMERALD,
                Component.text("PURCHASE ITEM").color(NamedTextColor.GREEN),
                Component.text("Price: ").color(NamedTextColor.GRAY).append(listing.getFormattedPrice()),
                Component.text("Click to buy this item").color(NamedTextColor.GRAY)
            );
            inventory.setItem(15, buyButton);
        }
    }
    
    private ItemStack createDetailedDisplayItem() {
        // The display works on a clone so the name and lore added below never touch the ItemStack
        // held by the listing.
        ItemStack item = listing.getItem().clone();
        ItemMeta meta = item.getItemMeta();
        
        // Bukkit returns no meta for air, and in that case the copy is shown plain, without price
        // or seller lore.
        if (meta != null) {
            // Use the item's display name if it has one, otherwise the material name, colored gold
            Component originalName = meta.displayName();
            if (originalName == null) {
                // The fallback is the raw enum constant name, for example DIAMOND_SWORD, with no
                // reformatting.
                originalName = Component.text(item.getType().name());
            }
            meta.displayName(originalName.color(NamedTextColor.GOLD));
            
            List<Component> lore = new ArrayList<>();
            lore.add(Component.empty());
            lore.add(Component.text("════════════════════").color(NamedTextColor.DARK_GRAY));
            lore.add(Component.text("Price: ").color(NamedTextColor.GOLD).append(listing.getFormattedPrice()));
            lore.add(Component.text("Currency: ").color(NamedTextColor.GRAY).append(Component.text(listing.getCurrencyId()).color(NamedTextColor.YELLOW)));
            
            // An offline player who has never joined this server has no stored name, so "Unknown"
            // is shown instead.
            String sellerName = Bukkit.getOfflinePlayer(listing.getSellerId()).getName();
            if (sellerName == null) sellerName = "Unknown";
            lore.add(Component.text("Seller: ").color(NamedTextColor.GRAY).append(Component.text(sellerName).color(NamedTextColor.YELLOW)));
            
            // Show expiration time remaining
            long remainingMs = listing.getRemainingTime();
            String timeRemaining = formatTimeRemaining(remainingMs);
            lore.add(Component.text("Expires in: ").color(NamedTextColor.GRAY).append(
                Component.text(timeRemaining).color(
                    remainingMs > 3600000 ? NamedTextColor.GREEN : // > 1 hour = green
                    remainingMs > 600000 ? NamedTextColor.YELLOW : // > 10 minutes = yellow
                    NamedTextColor.RED // <= 10 minutes = red
                )
            ));
            
            lore.add(Component.text("════════════════════").color(NamedTextColor.DARK_GRAY));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * The caller's lore lines come first, then a blank line and the same aqua confirm hint, so
     * every button ends with those two lines.
     */
    private ItemStack createActionButton(Material material, Component displayName, Component... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(displayName);
            List<Component> loreList = new ArrayList<>();
            for (Component line : lore) {
                loreList.add(line);
            }
            loreList.add(Component.empty());
            loreList.add(Component.text("[Click to Confirm]").color(NamedTextColor.AQUA));
            meta.lore(loreList);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Each unit is derived from the one below it, and only its remainder is printed, with zero
     * parts skipped. For example, 90061000 ms gives 90061 s, 1501 min, 25 h and 1 d, which prints
     * as "1d 1h 1m 1s". An exact 3600000 ms prints as "1h" once trim removes the trailing space. A
     * positive value under 1000 ms yields an empty string.
     */
    private String formatTimeRemaining(long milliseconds) {
        if (milliseconds <= 0) return "Expired";
        
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (hours % 24 > 0) {
            sb.append(hours % 24).append("h ");
        }
        if (minutes % 60 > 0) {
            sb.append(minutes % 60).append("m ");
        }
        if (seconds % 60 > 0) {
            sb.append(seconds % 60).append("s");
        }
        
        return sb.toString().trim();
    }
    
    public void open() {
        // Registering before opening means the mapping already exists when the first click
        // arrives, and it replaces any earlier menu stored for this viewer.
        OPEN.put(viewer.getUniqueId(), this);
        viewer.openInventory(inventory);
    }

    /**
     * Returns null when no menu has been registered for that UUID.
     */
    public static AuctionItemMenu getOpen(UUID id) { return OPEN.get(id); }
    
    public Inventory getInventory() {
        return inventory;
    }
    
    /**
     * Returns true only when the slot matches the viewer's role. An owner clicking 13 or 15, or
     * anyone clicking another slot, gets false and nothing happens.
     */
    public boolean handleClick(int slot) {
        if (slot == 11 && isOwner) {
            // Cancel listing
            handleCancel();
            return true;
        } else if (slot == 15 && !isOwner) {
            // Purchase item
            handlePurchase();
            return true;
        } else if (slot == 13 && !isOwner) {
            // Click on item display also purchases
            handlePurchase();
            return true;
        }
        
        return false;
    }
    
    private void handleCancel() {
        // The future may complete off the main thread, so runTask moves the inventory close and
        // the chat message back to the main thread, where Bukkit expects them.
        auctionManager.cancelListing(viewer.getUniqueId(), listing.getListingId())
            .thenAccept(success -> Bukkit.getScheduler().runTask(com.cyvivik.core.RunestoneCore.getInstance(), () -> {
                if (success) {
                    viewer.closeInventory();
                    Messages.sendSuccess(viewer, Component.text("Auction listing cancelled successfully!"));
                } else {
                    Messages.sendError(viewer, Component.text("Failed to cancel auction listing."));
                }
            }));
    }
    
    private void handlePurchase() {
        auctionManager.purchase(viewer.getUniqueId(), listing.getListingId())
            .thenAccept(success -> Bukkit.getScheduler().runTask(com.cyvivik.core.RunestoneCore.getInstance(), () -> {
                if (success) {
                    viewer.closeInventory();
                    Messages.sendSuccess(viewer, 
                        Component.text("Successfully purchased ").append(listing.getItem().displayName())
                        .append(Component.text(" for ")).append(listing.getFormattedPrice()));
                } else {
                    Messages.sendError(viewer, Component.text("Failed to purchase item. Insufficient funds or listing expired."));
                }
            }));
    }
    
    public AuctionItem getListing() {
        return listing;
    }
    
    /**
     * Reports the same flag that chose between the cancel and purchase layouts.
     */
    public boolean isOwner() {
        return isOwner;
    }
}
