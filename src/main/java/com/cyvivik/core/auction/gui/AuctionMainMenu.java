/*
 * Builds and drives a 54-slot chest menu for the auction house. The top 45 slots show active
 * auctions sorted by ascending price, 45 per page, and the bottom row holds the paging and Create
 * Listing controls. Listing creation runs as a state machine kept in volatile fields: Create
 * Listing arms selection, then handleInventorySelection records a player-inventory slot and a copy
 * of its stack. handleClick then takes a preset, the custom-price editor or a chat-typed price and
 * passes slot, stack copy, currency id and price to AuctionManager.listItemFromGuiSlot. Static
 * maps track the menu last opened per player and at most one pending chat-price listener per
 * player.
 */
package com.cyvivik.core.auction.gui;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.auction.AuctionItem;
import com.cyvivik.core.auction.AuctionManager;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.messaging.Messages;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@SuppressWarnings("UnstableApiUsage")
public class AuctionMainMenu {

    /**
     * Plain text of the title that createInventory renders in gold bold.
     */
    public static final String TITLE_PLAIN = "Auction House";
    /**
     * Listings per page, filling slots 0..44 (the five top rows) and leaving the bottom row 45..53
     * for controls.
     */
    private static final int PAGE_SIZE = 45;
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * Menu most recently opened for each viewer UUID; open() inserts and unregister removes, so a
     * later open for the same player replaces the earlier entry.
     */
    private static final ConcurrentHashMap<UUID, AuctionMainMenu> OPEN = new ConcurrentHashMap<>();
    /**
     * Chat listener per player awaiting a typed price; promptPriceForNewListing won't register a
     * second while an entry exists, and clearPrompt removes it.
     */
    private static final ConcurrentHashMap<UUID, Listener> ACTIVE_PROMPTS = new ConcurrentHashMap<>();

    private final Player viewer;
    private final AuctionManager auctionManager;

    private int currentPage = 0;
    private Inventory inventory;
    /**
     * Sorted snapshot taken by the last populateItems; handleClick indexes into it so a click
     * resolves against the listings as they were drawn.
     */
    private List<AuctionItem> displayedListings = new ArrayList<>();
    /**
     * True between arming Create Listing and picking a stack from the player's inventory.
     */
    private volatile boolean awaitingSelection = false;
    /**
     * Player-inventory slot (0..35) of the chosen stack, or -1 when none is chosen.
     */
    private volatile int pendingPlayerInvSlot = -1;
    /**
     * Copy of the chosen stack as it was when picked, handed on as the item the listing expects in
     * that slot.
     */
    private volatile org.bukkit.inventory.ItemStack pendingSelectedStack = null;
    // Price-selection mode state
    private volatile boolean priceSelectionActive = false;
    /**
     * With priceSelectionActive also set, the bottom area shows the +/- custom price editor
     * instead of the presets.
     */
    private volatile boolean customPriceEditorActive = false;
    /**
     * Editor amount; each clear resets it to 1000, and every adjustment and submit floors it at 1.
     */
    private volatile double customPriceValue = 1000.0;

    /**
     * The inventory is built and filled here, so getInventory is usable before open() is called.
     */
    public AuctionMainMenu(Player viewer) {
        this.viewer = viewer;
        this.auctionManager = AuctionManager.getInstance();
        createInventory();
        populateItems();
    }

    private void createInventory() {
        Component titleComponent = Messages.parse("<gold><bold>Auction House</bold></gold>");

        // 54 slots are six rows of nine; the viewer is set as the inventory holder.
        this.inventory = Bukkit.createInventory(this.viewer, 54, titleComponent);
    }

    private void populateItems() {
        // Clearing first drops buttons from the previous mode, since each mode sets only the slots
        // it uses.
        inventory.clear();

        // Get all active auctions
        List<AuctionItem> listings = new ArrayList<>(auctionManager.getActiveAuctions());

        // Sort by price
        listings.sort(Comparator.comparingDouble(AuctionItem::getPrice));
        // The sorted copy is kept so click handling maps slots through exactly this ordering.
        displayedListings = listings;

        // Calculate pagination
        int startIndex = currentPage * PAGE_SIZE;
        // Example: 100 listings on page index 2 give startIndex 90 and endIndex min(135, 100) =
        // 100, so slots 0..9 are filled; a page past the end gives an empty range.
        int endIndex = Math.min(startIndex + PAGE_SIZE, listings.size());

        // Add auction items
        for (int i = startIndex; i < endIndex; i++) {
            AuctionItem listing = listings.get(i);
            // Slot is relative to the page, so every page starts drawing at slot 0.
            int slot = i - startIndex;

            ItemStack displayItem = createDisplayItem(listing);
            inventory.setItem(slot, displayItem);
        }

        // Add navigation buttons and controls
        addNavigationButtons(listings.size());
    }

    private ItemStack createDisplayItem(AuctionItem listing) {
        // Lore goes onto a clone so the stack held by the listing is left as it is.
        ItemStack item = listing.getItem().clone();
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            List<Component> lore = new ArrayList<>();

            // Price info
            Component priceLine = Component.text("Price: ").color(NamedTextColor.GRAY)
                    .append(listing.getFormattedPrice());
            lore.add(priceLine);

            // Seller info
            String sellerName = org.bukkit.Bukkit.getOfflinePlayer(listing.getSellerId()).getName();
            // getName can return null for a player the server has no name for, so a placeholder is
            // shown.
            if (sellerName == null) sellerName = "Unknown";

            Component sellerLine = Component.text("Seller: ").color(NamedTextColor.GRAY)
                    .append(Component.text(sellerName).color(NamedTextColor.YELLOW));
            lore.add(sellerLine);

            // Time remaining
            long remainingMs = listing.getRemainingTime();
            // Remaining time is computed once when the page is drawn and only changes on the next
            // refresh.
            String timeRemaining = formatTimeRemaining(remainingMs);

            Component timeLine = Component.text("Expires in: ").color(NamedTextColor.GRAY)
                    .append(Component.text(timeRemaining).color(NamedTextColor.GREEN));
            lore.add(timeLine);

            // Purchase instruction
            lore.add(Component.empty());
            lore.add(Component.text("[Click to Purchase]").color(NamedTextColor.AQUA));

            // Replaces any lore the cloned item already had with these lines.
            meta.lore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    private void addNavigationButtons(int totalListings) {
        // In price-selection mode the paging and Create Listing buttons are replaced entirely by
        // price controls.
        if (priceSelectionActive) {
            addPriceSelectionControls();
            return;
        }

        // Example: 46 listings give ceil(46/45) = 2 pages; 0 listings give 0 pages, which the
        // indicator shows as "Page 1 of 1" via Math.max.
        int totalPages = (int) Math.ceil((double) totalListings / PAGE_SIZE);

        // Previous page button
        if (currentPage > 0) {
            // Because currentPage is 0-based, the lore value currentPage is the 1-based number of
            // the previous page.
            ItemStack prevButton = createNavButton(Material.ARROW,
                    Component.text("Previous Page").color(NamedTextColor.GOLD),
                    Component.text("Page " + currentPage).color(NamedTextColor.GRAY));
            inventory.setItem(45, prevButton);
        }

        // Page indicator
        ItemStack pageInfo = createNavButton(Material.PAPER,
                Component.text("Page " + (currentPage + 1) + " of " + Math.max(1, totalPages)).color(NamedTextColor.WHITE),
                Component.text(totalListings + " total listings").color(NamedTextColor.GRAY));
        inventory.setItem(49, pageInfo);

        // Next page button
        if (currentPage < totalPages - 1) {
            // Shown only when a later page exists; currentPage + 2 is the 1-based number of the
            // next page.
            ItemStack nextButton = createNavButton(Material.ARROW,
                    Component.text("Next Page").color(NamedTextColor.GOLD),
                    Component.text("Page " + (currentPage + 2)).color(NamedTextColor.GRAY));
            inventory.setItem(53, nextButton);
        }

        // Create listing button in the bottom row
        ItemStack createBtn = createNavButton(Material.WRITABLE_BOOK,
                Component.text("Create Listing").color(NamedTextColor.GOLD),
                Component.text("Click, then pick an item from your inventory").color(NamedTextColor.GRAY),
                awaitingSelection ? Component.text("Awaiting selection...").color(NamedTextColor.GREEN) : Component.empty());
        // Slot 51 is where handleClick arms selection; the third lore line turns green only while
        // awaitingSelection is set.
        inventory.setItem(51, createBtn);
    }

    private void addPriceSelectionControls() {
        // Preview of selected item
        org.bukkit.inventory.ItemStack preview = pendingSelectedStack == null ? new org.bukkit.inventory.ItemStack(Material.BARRIER) : pendingSelectedStack.clone();
        // The preview is the chosen stack's copy, or a barrier when none is recorded, and its name
        // is overwritten with the prompt text.
        var pMeta = preview.getItemMeta();
        if (pMeta != null) {
            pMeta.displayName(Component.text("Choose a Price").color(NamedTextColor.GOLD));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            if (customPriceEditorActive) {
                lore.add(Component.text("Adjust custom price").color(NamedTextColor.GRAY));
            } else {
                lore.add(Component.text("Select a preset below").color(NamedTextColor.GRAY));
            }
            pMeta.lore(lore);
            preview.setItemMeta(pMeta);
        }
        // In price mode slot 45 holds the preview, so clicks there are not read as Previous Page.
        inventory.setItem(45, preview);

        // Preset layout: 46, 47, 50, 51 for 100, 500, 1000, 5000, 49 info, 52 Cancel, 53 Custom
        // Price; these slots must match the preset switch in handleClick.
        if (!customPriceEditorActive) {
            // Center info in the middle of the bottom row
            ItemStack info = createNavButton(Material.PAPER,
                    Component.text("Price Presets").color(net.kyori.adventure.text.format.NamedTextColor.WHITE),
                    Component.text("Pick a common price").color(net.kyori.adventure.text.format.NamedTextColor.GRAY));
            inventory.setItem(49, info);

            // Place presets around center
            placePriceButton(46, 100.0, Material.GOLD_NUGGET, "Price 100");
            placePriceButton(47, 500.0, Material.GOLD_INGOT, "Price 500");
            placePriceButton(50, 1000.0, Material.EMERALD, "Price 1k");
            placePriceButton(51, 5000.0, Material.EMERALD_BLOCK, "Price 5k");

            // Custom and control buttons
            ItemStack custom = createNavButton(Material.NAME_TAG,
                    Component.text("Custom Price").color(net.kyori.adventure.text.format.NamedTextColor.AQUA),
                    Component.text("Type amount in chat").color(net.kyori.adventure.text.format.NamedTextColor.GRAY));
            inventory.setItem(53, custom);

            ItemStack cancel = createNavButton(Material.RED_CONCRETE,
                    Component.text("Cancel").color(net.kyori.adventure.text.format.NamedTextColor.RED),
                    Component.text("Return to AH").color(net.kyori.adventure.text.format.NamedTextColor.GRAY));
            inventory.setItem(52, cancel);
            return;
        }

        // Custom price editor
        ItemStack priceInfo = createNavButton(Material.PAPER,
                Component.text("Custom Price").color(net.kyori.adventure.text.format.NamedTextColor.WHITE),
                MoneyFormatter.format(Math.max(1.0, customPriceValue)));
        // Shows the custom amount floored at 1, the same floor used when confirming.
        inventory.setItem(49, priceInfo);

        // Left (red) adjust controls
        ItemStack m5000 = createNavButton(Material.REDSTONE_BLOCK, Component.text("-5000").color(net.kyori.adventure.text.format.NamedTextColor.RED));
        ItemStack m1000 = createNavButton(Material.REDSTONE, Component.text("-1000").color(net.kyori.adventure.text.format.NamedTextColor.RED));
        ItemStack m100 = createNavButton(Material.BRICK, Component.text("-100").color(net.kyori.adventure.text.format.NamedTextColor.RED));
        // Adjust buttons sit in row five (36..38 and 41..43), overwriting any listing icons
        // populateItems drew there.
        inventory.setItem(36, m5000);
        inventory.setItem(37, m1000);
        inventory.setItem(38, m100);

        // Right (gold) adjust controls
        ItemStack p100 = createNavButton(Material.GOLD_NUGGET, Component.text("+100").color(net.kyori.adventure.text.format.NamedTextColor.GOLD));
        ItemStack p1000 = createNavButton(Material.GOLD_INGOT, Component.text("+1000").color(net.kyori.adventure.text.format.NamedTextColor.GOLD));
        ItemStack p5000 = createNavButton(Material.EMERALD, Component.text("+5000").color(net.kyori.adventure.text.format.NamedTextColor.GOLD));
        inventory.setItem(41, p100);
        inventory.setItem(42, p1000);
        inventory.setItem(43, p5000);

        // Controls: Back (50), Confirm (51), Cancel (52)
        ItemStack back = createNavButton(Material.ARROW,
                Component.text("Back").color(net.kyori.adventure.text.format.NamedTextColor.YELLOW),
                Component.text("Back to Presets").color(net.kyori.adventure.text.format.NamedTextColor.GRAY));
        // Slots 50 and 51 are presets in the other layout; handleClick checks
        // customPriceEditorActive first, so here they mean Back and Confirm.
        inventory.setItem(50, back);

        ItemStack confirm = createNavButton(Material.LIME_CONCRETE,
                Component.text("Confirm").color(net.kyori.adventure.text.format.NamedTextColor.GREEN),
                Component.text("Create listing").color(net.kyori.adventure.text.format.NamedTextColor.GRAY));
        inventory.setItem(51, confirm);

        ItemStack cancel = createNavButton(Material.RED_CONCRETE,
                Component.text("Cancel").color(net.kyori.adventure.text.format.NamedTextColor.RED),
                Component.text("Return to AH").color(net.kyori.adventure.text.format.NamedTextColor.GRAY));
        inventory.setItem(52, cancel);
    }

    /**
     * Draws a preset button; the amount actually listed comes from the slot mapping in
     * handleClick.
     */
    private void placePriceButton(int controlSlot, double price, Material mat, String label) {
        ItemStack btn = new ItemStack(mat);
        ItemMeta m = btn.getItemMeta();
        if (m != null) {
            m.displayName(Component.text(label).color(NamedTextColor.GOLD));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Component.text("List item for this price").color(NamedTextColor.GRAY));
            m.lore(lore);
            btn.setItemMeta(m);
        }
        inventory.setItem(controlSlot, btn);
    }

    /**
     * Lore is set only when at least one line is given, so a button without lore keeps the item's
     * default lore.
     */
    private ItemStack createNavButton(Material material, Component displayName, Component... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(displayName);
            if (lore.length > 0) {
                // Arrays.asList wraps the varargs array; a Component.empty() passed in shows as a
                // blank line.
                List<Component> loreList = Arrays.asList(lore);
                meta.lore(loreList);
            }
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Example: 93,784,000 ms gives 93,784 s, 1,563 min, 26 h and 1 d, shown as "1d 2h"; 125,000 ms
     * gives "2m 5s". Zero or negative gives "Expired".
     */
    private String formatTimeRemaining(long milliseconds) {
        if (milliseconds <= 0) {
            return "Expired";
        }

        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Opening also records this menu in OPEN as the viewer's entry, replacing any earlier one.
     */
    public void open() {
        this.viewer.openInventory(this.inventory);
        OPEN.put(viewer.getUniqueId(), this);
    }

    public void nextPage() {
        // The page count comes from the live auction list, which may differ from the snapshot
        // drawn on the current page.
        int totalListings = auctionManager.getActiveAuctions().size();
        int totalPages = (int) Math.ceil((double) totalListings / PAGE_SIZE);

        if (currentPage < totalPages - 1) {
            currentPage++;
            populateItems();
            // Reopens the same Inventory object after refilling it.
            open();
        }
    }

    public void previousPage() {
        if (currentPage > 0) {
            currentPage--;
            populateItems();
            open();
        }
    }

    /**
     * Redraws in place without reopening, so a viewer who has the inventory open sees the change
     * directly.
     */
    public void refresh() {
        populateItems();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public static AuctionMainMenu getOpen(UUID id) { return OPEN.get(id); }
    /**
     * Null ids are skipped because ConcurrentHashMap rejects null keys.
     */
    public static void unregister(UUID id) { if (id != null) OPEN.remove(id); }

    // Public helpers to start the create-listing flow
    public void armCreateListingMode() {
        // Resets every listing-flow field so an earlier selection or price can't carry into the
        // new attempt.
        awaitingSelection = true;
        pendingPlayerInvSlot = -1;
        pendingSelectedStack = null;
        priceSelectionActive = false;
        customPriceEditorActive = false;
        customPriceValue = 1000.0;
        // Redraw errors are swallowed so arming still takes effect.
        try { refresh(); } catch (Throwable ignored) {}
    }

    public static void openCreateListingFlow(Player player) {
        if (player == null) return;
        // The constructor draws the browse view; arming redraws so the Create Listing button shows
        // its awaiting line before the menu opens.
        AuctionMainMenu menu = new AuctionMainMenu(player);
        menu.armCreateListingMode();
        menu.open();
        try {
            var msg = Component.text("Click an item in your inventory to create an auction listing.").color(NamedTextColor.GOLD);
            Messages.sendInfo(player, msg);
        } catch (Throwable ignored) {}
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Returns the listing under a clicked top-area slot for the caller to act on; control clicks
     * perform their effect and return null.
     */
    public AuctionItem handleClick(int slot) {
        // Price-selection controls
        if (priceSelectionActive) {
            if (customPriceEditorActive) {
                // 36..38 = -5000, -1000, -100; 41..43 = +100, +1000, +5000; 50 back; 51 confirm; 52 cancel
                if (slot == 52) { // Cancel
                    // Cancel drops the selection and redraws the browse view inside the same open
                    // inventory.
                    clearPendingSelection();
                    com.cyvivik.core.messaging.Messages.sendInfo(viewer, Component.text("Auction listing cancelled."));
                    refresh();
                    return null;
                }
                if (slot == 50) { // Back to presets
                    customPriceEditorActive = false; refresh(); return null;
                }
                if (slot == 51) { // Confirm
                    // Confirm sends the editor amount through the same listing path the presets
                    // use.
                    double toSubmit = Math.max(1.0, customPriceValue);
                    submitPresetPrice(toSubmit);
                    return null;
                }
                // Adjust buttons
                boolean changed = false;
                // Each step is clamped to at least 1; example: 1000 - 5000 gives max(1, -4000) =
                // 1. Other slots change nothing and skip the redraw.
                if (slot == 36) { customPriceValue = Math.max(1.0, customPriceValue - 5000.0); changed = true; }
                else if (slot == 37) { customPriceValue = Math.max(1.0, customPriceValue - 1000.0); changed = true; }
                else if (slot == 38) { customPriceValue = Math.max(1.0, customPriceValue - 100.0); changed = true; }
                else if (slot == 41) { customPriceValue = Math.max(1.0, customPriceValue + 100.0); changed = true; }
                else if (slot == 42) { customPriceValue = Math.max(1.0, customPriceValue + 1000.0); changed = true; }
                else if (slot == 43) { customPriceValue = Math.max(1.0, customPriceValue + 5000.0); changed = true; }
                if (changed) refresh();
                return null;
            }
            // Price presets mode + manual
            if (slot == 52) { // Cancel
                clearPendingSelection();
                com.cyvivik.core.messaging.Messages.sendInfo(viewer, Component.text("Auction listing cancelled."));
                refresh();
                return null;
            }
            if (slot == 53) { // Custom price
                // Custom Price here starts a chat prompt for a typed amount.
                promptPriceForNewListing();
                return null;
            }
            // Presets (slots 46, 47, 50, 51: 100, 500, 1000, 5000)
            if (slot != 46 && slot != 47 && slot != 50 && slot != 51) {
                // Any other slot in price mode, listing icons included, is ignored.
                return null;
            }
            double price = switch (slot) {
                case 46 -> 100.0;
                case 47 -> 500.0;
                case 50 -> 1000.0;
                case 51 -> 5000.0;
                default -> -1.0;
            };
            if (price > 0) {
                submitPresetPrice(price);
            }
            return null;
        }

        // Handle navigation buttons and management controls
        if (slot == 45) { // Previous page
            // Bottom-row controls are checked before the listing range; previousPage and nextPage
            // do nothing at the first or last page.
            previousPage();
            return null;
        } else if (slot == 53) { // Next page
            nextPage();
            return null;
        } else if (slot == 49) { // Refresh
            refresh();
            return null;
        } else if (slot == 51) { // Create Listing button clicked -> arm selection mode
            // Arms selection and clears any earlier choice; the redraw shows the awaiting line on
            // the button.
            awaitingSelection = true;
            pendingPlayerInvSlot = -1;
            pendingSelectedStack = null;
            Messages.sendInfo(viewer, Component.text("Click an item in your inventory to create an auction listing.").color(NamedTextColor.GOLD));
            refresh();
            return null;
        }

        // Handle auction item clicks (purchase)
        if (slot >= 0 && slot < PAGE_SIZE) {
            List<AuctionItem> listings = displayedListings;

            // Adds the page offset back; example: slot 10 on page index 1 gives index 55 in
            // displayedListings. Slots past the end fall through to null.
            int itemIndex = currentPage * PAGE_SIZE + slot;
            if (itemIndex < listings.size()) {
                return listings.get(itemIndex);
            }
        }

        return null;
    }

    public boolean isAwaitingSelection() { return awaitingSelection; }

    // Handles an inventory click while in selection mode
    public boolean handleInventorySelection(InventoryClickEvent event) {
        // Clicks count only after Create Listing was armed; false tells the caller the click
        // started nothing.
        if (!isAwaitingSelection()) return false;
        try {
            // Only allow clicks from players
            if (!(event.getWhoClicked() instanceof Player)) return false;

            // getSlot is the index inside the clicked inventory; in a player inventory 0..8 are
            // the hotbar and 9..35 main storage, so armor and offhand slots are refused.
            int rawSlot = event.getSlot();
            // Only allow selection from player's main inventory/hotbar: slots 0..35
            if (rawSlot < 0 || rawSlot >= 36) {
                Messages.sendError(viewer, Component.text("Select a stack from your main inventory/hotbar."));
                return false;
            }

            ItemStack current = event.getCurrentItem();
            if (current == null || current.getType().isAir()) {
                Messages.sendError(viewer, Component.text("Select a non-empty stack from your inventory."));
                return false;
            }

            // Save selection and switch to price selection
            pendingPlayerInvSlot = rawSlot;
            // Stored as a copy so later changes to the live stack don't alter what the listing
            // expects in that slot.
            pendingSelectedStack = current.clone();
            awaitingSelection = false;
            // Leaving selection mode as price mode starts means further inventory clicks are
            // ignored while a price is chosen.
            priceSelectionActive = true;
            refresh();
            return true;
        } catch (Throwable t) {
            // Any failure is reported to the viewer and the click is treated as not handled.
            Messages.sendError(viewer, Component.text("Failed to start listing: " + t.getMessage()));
            return false;
        }
    }

    private void submitPresetPrice(double price) {
        Currency primary = CurrencyRegistry.getPrimary();
        // Without a primary currency the selection is dropped and a new browse menu is opened on
        // the next server tick.
        if (primary == null) {
            Messages.sendError(viewer, Component.text("No primary currency configured."));
            clearPendingSelection();
            Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> new AuctionMainMenu(viewer).open());
            return;
        }
        String currencyId = primary.getId();
        int slot = pendingPlayerInvSlot;
        // Slot and stack copy are captured before clearPriceModeKeepOpen resets them to -1 and
        // null.
        org.bukkit.inventory.ItemStack expected = pendingSelectedStack == null ? null : pendingSelectedStack.clone();
        clearPriceModeKeepOpen();
        // The result comes back through a future; its callback is moved to the main server thread
        // with runTask before messaging or opening inventories. A null result means the listing
        // failed.
        AuctionManager.getInstance().listItemFromGuiSlot(viewer.getUniqueId(), viewer, slot, expected, currencyId, price)
            .thenAccept(it -> {
                Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                    if (it != null) {
                        Messages.sendSuccess(viewer, Component.text("Listing created for ").append(it.getFormattedPrice()));
                    } else {
                        Messages.sendError(viewer, Component.text("Failed to create auction listing."));
                    }
                    // A new menu is opened either way so the listings are reloaded after the
                    // attempt.
                    new AuctionMainMenu(viewer).open();
                });
            });
    }

    /**
     * Returns the menu to plain browsing; callers redraw afterwards.
     */
    private void clearPendingSelection() {
        awaitingSelection = false;
        priceSelectionActive = false;
        customPriceEditorActive = false;
        customPriceValue = 1000.0;
        pendingPlayerInvSlot = -1;
        pendingSelectedStack = null;
    }

    /**
     * Cleared before the listing request is sent, so further clicks act on the browse view rather
     * than resubmitting the same selection.
     */
    private void clearPriceModeKeepOpen() {
        priceSelectionActive = false;
        awaitingSelection = false;
        customPriceEditorActive = false;
        customPriceValue = 1000.0;
        pendingPlayerInvSlot = -1;
        pendingSelectedStack = null;
    }

    private void promptPriceForNewListing() {
        // ACTIVE_PROMPTS is keyed by this id; a repeat Custom Price click while a reply is pending
        // returns without a second prompt.
        final UUID pid = viewer.getUniqueId();
        // Single-prompt guard
        if (ACTIVE_PROMPTS.containsKey(pid)) return;

        Messages.sendInfo(viewer, Component.text("Enter price in chat (e.g. '125.5' or '125.5 gold'). Type 'cancel' to abort.").color(NamedTextColor.YELLOW));

        // Reacts only to this player's chat and consumes their next message as the price reply.
        Listener listener = new Listener() {
            // HIGHEST priority lets it cancel the message after lower-priority handlers have run.
            @EventHandler(priority = EventPriority.HIGHEST)
            public void onChat(AsyncChatEvent event) {
                final Player p = event.getPlayer();
                if (!p.getUniqueId().equals(pid)) return;
                // Cancelling keeps the typed price out of public chat.
                event.setCancelled(true);
                try {
                    // Ensure no one else sees the prompt reply
                    event.viewers().clear();
                } catch (Throwable ignored) {}

                // Plain text of the message, trimmed, so formatting and surrounding spaces don't
                // affect parsing.
                final String raw = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
                // The listener is removed before parsing, so each prompt consumes exactly one
                // message, valid or not.
                clearPrompt(pid, this);
                if (raw.equalsIgnoreCase("cancel")) {
                    Messages.sendInfo(viewer, Component.text("Auction listing cancelled."));
                    // Chat events arrive off the main thread, so the menu is reopened through the
                    // scheduler.
                    Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> new AuctionMainMenu(viewer).open());
                    return;
                }

                // Parse "<amount>" or "<amount> <currencyId>"
                final String[] parts = raw.split("\\s+");
                final double price;
                try {
                    // Commas are stripped as thousands separators; example: "1,250.5 gold" gives
                    // price 1250.5 and currency "gold". NaN, infinities, zero and negatives are
                    // rejected like unparsable text.
                    price = Double.parseDouble(parts[0].replace(",", ""));
                    if (!Double.isFinite(price) || price <= 0) throw new NumberFormatException();
                } catch (NumberFormatException ex) {
                    Messages.sendError(viewer, Component.text("Invalid price. Example: 123.45 gold"));
                    Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> new AuctionMainMenu(viewer).open());
                    return;
                }

                String currencyId;
                if (parts.length >= 2) {
                    // Currency ids are lowercased with the root locale, so "GOLD" is looked up as
                    // "gold".
                    currencyId = parts[1].toLowerCase(Locale.ROOT);
                    if (!CurrencyRegistry.exists(currencyId)) {
                        Messages.sendError(viewer, Component.text("Unknown currency: " + currencyId));
                        Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> new AuctionMainMenu(viewer).open());
                        return;
                    }
                } else {
                    // Without a currency word the primary currency is used, as for presets.
                    Currency primary = CurrencyRegistry.getPrimary();
                    if (primary == null) {
                        Messages.sendError(viewer, Component.text("No primary currency configured."));
                        Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> new AuctionMainMenu(viewer).open());
                        return;
                    }
                    currencyId = primary.getId();
                }

                // Create listing; result is handled on the main thread
                final int slot = pendingPlayerInvSlot;
                final org.bukkit.inventory.ItemStack expected = pendingSelectedStack == null ? null : pendingSelectedStack.clone();
                // The selection is cleared before the asynchronous request, so the same slot and
                // stack can't be submitted twice.
                pendingPlayerInvSlot = -1;
                pendingSelectedStack = null;

                AuctionManager.getInstance().listItemFromGuiSlot(pid, viewer, slot, expected, currencyId, price)
                    .thenAccept(it -> {
                        Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                            if (it != null) {
                                Messages.sendSuccess(viewer, Component.text("Listing created for ").append(it.getFormattedPrice()));
                            } else {
                                Messages.sendError(viewer, Component.text("Failed to create auction listing."));
                            }
                            new AuctionMainMenu(viewer).open();
                        });
                    });
            }
        };

        // Stored before registration so the reply handler always finds its entry for clearPrompt.
        ACTIVE_PROMPTS.put(pid, listener);
        Bukkit.getPluginManager().registerEvents(listener, RunestoneCore.getInstance());
    }

    /**
     * Unregisters the listener stored for the player from every event it handles, then removes the
     * entry even if unregistering threw.
     */
    private static void clearPrompt(UUID pid, Listener l) {
        try {
            // Unregister the listener stored for this player
            Listener existing = ACTIVE_PROMPTS.get(pid);
            if (existing != null) {
                HandlerList.unregisterAll(existing);
            }
        } catch (Throwable ignored) {}
        ACTIVE_PROMPTS.remove(pid);
    }
}
