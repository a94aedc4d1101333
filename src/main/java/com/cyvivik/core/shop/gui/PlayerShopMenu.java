/*
 * Builds a six-row chest view of one player shop for a single viewer, with enabled listings at
 * their own slots and shop info and controls along the bottom row. Clicks go through handleClick,
 * which refreshes the view, opens owner management or shop creation, or requests a purchase from
 * ShopManager and repaints when it succeeds. Static maps keyed by player UUID hold the menu each
 * player last opened, the chat-prompt listener that is waiting for a shop name, and a one-shot
 * flag for skipping an inventory close. Shop creation closes the view, registers a temporary
 * listener that takes the next chat line as the name, and then opens the editor or a fresh menu on
 * the main thread.
 */
package com.cyvivik.core.shop.gui;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.shop.PlayerShop;
import com.cyvivik.core.shop.ShopListing;
import com.cyvivik.core.shop.ShopManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Inventory showing a player shop to buyers.
 * - Players with the manage permission can create or manage their own shop (opens ShopOwnerEditorMenu)
 * - Click to purchase listings
 */
public class PlayerShopMenu {
    
    private final Player viewer;
    private final PlayerShop shop;
    private final ShopManager shopManager;
    /**
     * Assigned only in createInventory; refresh refills this same object, so a view that is
     * already open updates in place.
     */
    private Inventory inventory;

    /**
     * Holds one menu per player: open() overwrites any earlier entry, and only unregister removes
     * it.
     */
    private static final ConcurrentHashMap<UUID, PlayerShopMenu> OPEN = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending shop-name listener per player; while an entry exists,
     * promptCreateShopName returns without starting another prompt.
     */
    private static final ConcurrentHashMap<UUID, Listener> ACTIVE_PROMPTS = new ConcurrentHashMap<>();
    /**
     * Marks players whose next close, as seen by the prompt listener's close handler, is skipped
     * once, after which the mark is consumed.
     */
    private static final Set<UUID> SUPPRESS_NEXT_CLOSE = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    /**
     * Builds and fills the inventory at once, but nothing is shown or registered until open() is
     * called.
     */
    public PlayerShopMenu(Player viewer, PlayerShop shop) {
        this.viewer = viewer;
        this.shop = shop;
        this.shopManager = ShopManager.getInstance();
        
        createInventory();
        populateItems();
    }
    
    private void createInventory() {
        // escapeTags stops MiniMessage tags typed into the shop name from being parsed, so the
        // name renders literally inside the gold bold wrapper.
        Component title = Messages.parse("<gold><bold>" + MiniMessage.miniMessage().escapeTags(shop.getName()) + "</bold></gold>");
        // Creates 54 slots in six rows: handleClick treats slots 0-35 as listings, and slots 45-53
        // hold the info and control items.
        inventory = Bukkit.createInventory(viewer, 54, title);
    }
    
    private void populateItems() {
        // Clearing first means a refresh drops listings that were removed or disabled since the
        // last fill.
        inventory.clear();
        
        // Add listings
        Map<Integer, ShopListing> listings = shop.getListings();
        if (listings.isEmpty()) {
            // Show empty state with contextual guidance
            ItemStack empty = new ItemStack(Material.PAPER);
            ItemMeta meta = empty.getItemMeta();
            if (meta != null) {
                meta.displayName(Component.text("No Items Listed").color(NamedTextColor.GRAY));
                List<Component> lore = new ArrayList<>();
                // The shop's owner is pointed at the action button in the bottom row, while other
                // viewers get a generic message.
                if (viewer.getUniqueId().equals(shop.getOwnerId())) {
                    lore.add(Component.text("Click 'Create Shop' below to begin.").color(NamedTextColor.AQUA));
                } else {
                    lore.add(Component.text("Check back later!").color(NamedTextColor.GRAY));
                }
                meta.lore(lore);
                empty.setItemMeta(meta);
            }
            inventory.setItem(13, empty); // Center of second row
        } else {
            // Populate with enabled listings at their slots
            listings.forEach((slot, listing) -> {
                // Null or disabled listings leave their slot empty, and each shown listing goes at
                // the slot given by its map key.
                if (listing != null && listing.isEnabled()) {
                    ItemStack displayItem = createDisplayItem(listing);
                    inventory.setItem(slot, displayItem);
                }
            });
        }
        
        // Bottom row: Shop information and controls
        addShopInformation();
    }
    
    private ItemStack createDisplayItem(ShopListing listing) {
        // Works on a clone, so the price and stock lore added here never touches the listing's
        // stored item.
        ItemStack item = listing.getItem().clone();
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            List<Component> lore = new ArrayList<>();
            
            // Price information
            Component priceText = Component.text("Price: ").color(NamedTextColor.GRAY)
                    .append(MoneyFormatter.format(listing.getPrice(), listing.getCurrencyId()));
            lore.add(priceText);
            
            // Stock information
            String stockText = listing.isInfiniteStock() ? "∞" : String.valueOf(listing.getStock());
            // Stock colour is green for infinite stock or more than 10, yellow for 1-10, and red
            // for 0 or less; for example, a stock of 5 shows "5" in yellow.
            Component stockComponent = Component.text("Stock: ").color(NamedTextColor.GRAY)
                    .append(Component.text(stockText)
                            .color(listing.isInfiniteStock() ? NamedTextColor.GREEN : 
                                   listing.getStock() > 10 ? NamedTextColor.GREEN : 
                                   listing.getStock() > 0 ? NamedTextColor.YELLOW : NamedTextColor.RED));
            lore.add(stockComponent);
            
            // A blank line separates the price and stock lines from the click hints.
            lore.add(Component.empty());
            lore.add(Component.text("[Left-click: Buy 1]").color(NamedTextColor.AQUA));
            lore.add(Component.text("[Shift+Left: Buy Stack]").color(NamedTextColor.AQUA));
            
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    private void addShopInformation() {
        // Shop owner info (bottom left)
        String ownerName = org.bukkit.Bukkit.getOfflinePlayer(shop.getOwnerId()).getName();
        // getName can return null for a player the server has no name for, so the label falls back
        // to "Unknown".
        if (ownerName == null) {
            ownerName = "Unknown";
        }
        
        ItemStack ownerHead = new ItemStack(Material.PLAYER_HEAD);
        // Relies on a PLAYER_HEAD stack carrying SkullMeta, which lets the head show the owner's
        // skin.
        SkullMeta skullMeta = (SkullMeta) ownerHead.getItemMeta();
        if (skullMeta != null) {
            skullMeta.setOwningPlayer(org.bukkit.Bukkit.getOfflinePlayer(shop.getOwnerId()));
            skullMeta.displayName(Component.text("Shop Owner: ")
                    .color(NamedTextColor.GOLD)
                    .append(Component.text(ownerName).color(NamedTextColor.YELLOW)));
            ownerHead.setItemMeta(skullMeta);
        }
        inventory.setItem(45, ownerHead);
        
        // Shop status (next to owner)
        Material statusMaterial = shop.isOpen() ? Material.LIME_DYE : Material.GRAY_DYE;
        ItemStack status = new ItemStack(statusMaterial);
        ItemMeta statusMeta = status.getItemMeta();
        if (statusMeta != null) {
            String statusText = shop.isOpen() ? "Open" : "Closed";
            statusMeta.displayName(Component.text("Status: ")
                    .color(NamedTextColor.GOLD)
                    .append(Component.text(statusText)
                            .color(shop.isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED)));
            status.setItemMeta(statusMeta);
        }
        inventory.setItem(46, status);
        
        // Listing count (left side)
        ItemStack listingCount = new ItemStack(Material.CHEST);
        ItemMeta countMeta = listingCount.getItemMeta();
        if (countMeta != null) {
            countMeta.displayName(Component.text("Listings: ")
                    .color(NamedTextColor.GOLD)
                    .append(Component.text(String.valueOf(shop.getListingCount())).color(NamedTextColor.YELLOW)));
            listingCount.setItemMeta(countMeta);
        }
        inventory.setItem(47, listingCount);

        // Shop description
        String desc = shop.getDescription();
        if (desc == null || desc.isBlank()) {
            desc = "No description provided.";
        }
        ItemStack descItem = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta descMeta = descItem.getItemMeta();
        if (descMeta != null) {
            descMeta.displayName(Component.text("Description").color(NamedTextColor.GOLD));
            // Wraps the description at 40 characters per lore line, so long text does not become
            // one very wide tooltip line.
            List<Component> lore = wrapTextAsLore(desc, 40, NamedTextColor.GRAY);
            descMeta.lore(lore);
            descItem.setItemMeta(descMeta);
        }
        inventory.setItem(48, descItem);
        
        // Owner action (right side)
        PlayerShop own = shopManager.getShopByOwner(viewer.getUniqueId());
        boolean ownsAShop = own != null;
        boolean canManage = viewer.hasPermission("runestonecore.shop.manage");
        Material actionMat = !canManage ? Material.BARRIER : (ownsAShop ? Material.ENDER_CHEST : Material.NAME_TAG);
        ItemStack action = new ItemStack(actionMat);
        ItemMeta actionMeta = action.getItemMeta();
        if (actionMeta != null) {
            if (!canManage) {
                actionMeta.displayName(Component.text("Shop Management Locked").color(NamedTextColor.RED));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("Requires permission: runestonecore.shop.manage").color(NamedTextColor.GRAY));
                actionMeta.lore(lore);
            } else if (ownsAShop) {
                actionMeta.displayName(Component.text("Manage Shop").color(NamedTextColor.GOLD));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("Open your shop editor").color(NamedTextColor.GRAY));
                actionMeta.lore(lore);
            } else {
                actionMeta.displayName(Component.text("Create Shop").color(NamedTextColor.GREEN));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("Click to create your shop").color(NamedTextColor.GRAY));
                actionMeta.lore(lore);
            }
            action.setItemMeta(actionMeta);
        }
        inventory.setItem(51, action);
        
        // Refresh button (right side)
        ItemStack refresh = new ItemStack(Material.REPEATER);
        ItemMeta refreshMeta = refresh.getItemMeta();
        if (refreshMeta != null) {
            refreshMeta.displayName(Component.text("Refresh").color(NamedTextColor.BLUE));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Click to refresh shop contents").color(NamedTextColor.GRAY));
            refreshMeta.lore(lore);
            refresh.setItemMeta(refreshMeta);
        }
        inventory.setItem(53, refresh);
    }

    // Wrap description into lore lines on word boundaries
    private List<Component> wrapTextAsLore(String text, int maxLen, NamedTextColor color) {
        List<Component> lines = new ArrayList<>();
        if (text == null) return lines;
        String[] paragraphs = text.split("\n");
        for (String p : paragraphs) {
            String[] words = p.trim().split("\\s+");
            StringBuilder current = new StringBuilder();
            for (String w : words) {
                if (current.length() == 0) {
                    current.append(w);
                } else if (current.length() + 1 + w.length() <= maxLen) {
                    current.append(' ').append(w);
                } else {
                    lines.add(Component.text(current.toString()).color(color));
                    current.setLength(0);
                    current.append(w);
                }
            }
            if (current.length() > 0) {
                lines.add(Component.text(current.toString()).color(color));
            }
            // An empty paragraph from consecutive newlines becomes an empty lore line. A
            // whitespace-only line adds nothing, because p itself is not empty.
            if (p.isEmpty()) lines.add(Component.empty());
        }
        return lines;
    }
    
    public void open() {
        // The menu is registered before the inventory is shown, so getOpen finds it for the whole
        // time the view is open.
        OPEN.put(viewer.getUniqueId(), this);
        viewer.openInventory(inventory);
    }
    
    public void refresh() {
        // Rebuilds the contents of the same Inventory object, so anyone already viewing it sees
        // the change without reopening.
        populateItems();
    }
    
    public Inventory getInventory() {
        return inventory;
    }

    public static PlayerShopMenu getOpen(UUID playerId) {
        return OPEN.get(playerId);
    }

    public static void unregister(UUID playerId) {
        // Guards against null because ConcurrentHashMap throws NullPointerException on a null key.
        if (playerId != null) OPEN.remove(playerId);
    }

    /**
     * Returns true when the click was taken as an action, including a permission denial and a
     * purchase request. Returns false for Refresh, slots outside 0-35, and empty or disabled
     * listing slots.
     */
    public boolean handleClick(int slot, boolean shiftClick) {
        if (slot == 53) {
            refresh();
            return false; // not a purchase action
        }

        // Right-side owner action: manage or create
        if (slot == 51) {
            if (!viewer.hasPermission("runestonecore.shop.manage")) {
                Messages.sendError(viewer, Component.text("You do not have permission to manage player shops."));
                return true;
            }
            PlayerShop own = shopManager.getShopByOwner(viewer.getUniqueId());
            if (own != null) {
                new ShopOwnerEditorMenu(viewer, own).open();
                return true;
            } else {
                promptCreateShopName();
                return true;
            }
        }
        
        // Check if it's a shop slot (0-35 for listings)
        if (slot < 0 || slot > 35) {
            return false;
        }
        
        ShopListing listing = shop.getListing(slot);
        if (listing == null || !listing.isEnabled()) {
            return false;
        }
        
        // Determine purchase amount
        int amount = shiftClick ? listing.getMaxPurchaseAmount(listing.getItem().getMaxStackSize()) : 1;
        
        // Attempt purchase
        shopManager.purchase(viewer.getUniqueId(), shop.getShopId(), slot, amount)
                .thenAccept(success -> {
                    if (success) {
                        refresh(); // Update display after purchase
                        Messages.sendSuccess(viewer, Component.text("Successfully purchased ")
                                .append(Component.text(amount + "x "))
                                .append(listing.getItem().displayName())
                                .append(Component.text(" for "))
                                .append(MoneyFormatter.format(listing.getPrice() * amount, listing.getCurrencyId())));
                    } else {
                        Messages.sendError(viewer, Component.text("Purchase failed. Insufficient funds or item unavailable."));
                    }
                });
        
        // Returns as soon as the purchase is requested, before its outcome is known.
        return true;
    }

    private void promptCreateShopName() {
        final UUID pid = viewer.getUniqueId();
        // Stops a second click on Create Shop from stacking another chat listener while one is
        // still waiting.
        if (ACTIVE_PROMPTS.containsKey(pid)) return;
        // The flag is set before closeInventory, so it is already in place when that close
        // happens.
        SUPPRESS_NEXT_CLOSE.add(pid);
        viewer.closeInventory();
        Messages.sendInfo(viewer, Component.text("Type your shop name in chat (max 32). Type 'cancel' to abort.")
            .color(NamedTextColor.YELLOW));

        Listener listener = new Listener() {
            @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST)
            public void onChat(AsyncChatEvent event) {
                if (!event.getPlayer().getUniqueId().equals(pid)) return;
                // Cancelling the event keeps the typed name out of public chat; clearing the
                // viewer set is an extra step whose errors are ignored.
                event.setCancelled(true);
                try { event.viewers().clear(); } catch (Throwable ignored) {}
                String raw = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
                // The prompt is torn down before any checks, so every reply, valid or not, ends
                // this prompt; an invalid name just reopens the menu.
                clearPrompt(pid, this);

                if (raw.equalsIgnoreCase("cancel")) {
                    Messages.sendInfo(viewer, Component.text("Shop creation cancelled."));
                    // AsyncChatEvent is delivered off the main thread, so inventories are opened
                    // through the scheduler's runTask.
                    Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> new PlayerShopMenu(viewer, shop).open());
                    return;
                }
                // Length is checked after trimming; for example, a 33-character name is rejected,
                // while " Bob " becomes "Bob" and passes.
                if (raw.isEmpty() || raw.length() > 32) {
                    Messages.sendError(viewer, Component.text("Invalid name. Keep it 1-32 characters."));
                    Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> new PlayerShopMenu(viewer, shop).open());
                    return;
                }
                // A null result from createShop means failure; both outcomes switch to the main
                // thread before opening a menu.
                shopManager.createShop(pid, raw).thenAccept(created -> {
                    Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                        if (created != null) {
                            Messages.sendSuccess(viewer, Component.text("Shop created: ")
                                .append(Component.text(created.getName()).color(NamedTextColor.YELLOW)));
                            new ShopOwnerEditorMenu(viewer, created).open();
                        } else {
                            Messages.sendError(viewer, Component.text("Failed to create shop."));
                            new PlayerShopMenu(viewer, shop).open();
                        }
                    });
                });
            }
            @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
            public void onClose(InventoryCloseEvent event) {
                if (!event.getPlayer().getUniqueId().equals(pid)) return;
                // remove returns true only when the flag was present, so exactly one close is
                // skipped and the flag is consumed.
                if (SUPPRESS_NEXT_CLOSE.remove(pid)) return;
                clearPrompt(pid, this);
            }
            @org.bukkit.event.EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent event) {
                if (!event.getPlayer().getUniqueId().equals(pid)) return;
                // On quit, the flag is cleared and the listener is unregistered, so the prompt
                // does not outlive the player's session.
                SUPPRESS_NEXT_CLOSE.remove(pid);
                clearPrompt(pid, this);
            }
        };
        ACTIVE_PROMPTS.put(pid, listener);
        Bukkit.getPluginManager().registerEvents(listener, RunestoneCore.getInstance());
    }

    /**
     * Unregisters whatever listener is stored in ACTIVE_PROMPTS for pid, then drops both the
     * prompt entry and the close flag; when nothing is stored, only the removals take place.
     */
    private static void clearPrompt(UUID pid, Listener l) {
        try { Listener existing = ACTIVE_PROMPTS.get(pid); if (existing != null) org.bukkit.event.HandlerList.unregisterAll(existing); } catch (Throwable ignored) {}
        ACTIVE_PROMPTS.remove(pid);
        SUPPRESS_NEXT_CLOSE.remove(pid);
    }
}
