/*
 * Builds and drives a 54-slot chest menu in which a shop's owner manages listings and shop
 * settings. The top 36 slots mirror the shop's listing slots and the bottom row holds controls.
 * Each click path changes the PlayerShop, calls persistAsync to save through a lazily resolved
 * ShopStorage, then calls refresh to redraw. Three instance fields (awaitingSelection,
 * pendingSlot, editingSlot) select between normal mode, add-from-inventory mode and price-edit
 * mode, and the redraw reads them. Text input goes through chat: a prompt closes the menu,
 * registers a one-shot listener tracked in static per-player maps, and the handler reopens the
 * menu on the main thread through scheduleMain.
 */
package com.cyvivik.core.shop.gui;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.economy.Currency;
import com.cyvivik.core.economy.CurrencyRegistry;
import com.cyvivik.core.economy.MoneyFormatter;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.shop.PlayerShop;
import com.cyvivik.core.shop.ShopListing;
import com.cyvivik.core.shop.ShopManager;
import com.cyvivik.core.shop.ShopStorage;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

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
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Each instance is tied to one owner Player and one PlayerShop, and builds its own Inventory in
 * the constructor. The static maps below are shared by all instances and are keyed by player UUID,
 * so a player has at most one registered editor and at most one pending chat prompt at a time.
 */
public class ShopOwnerEditorMenu {

    /**
     * Holds the same words that createInventory renders in yellow bold as the menu title, as
     * unformatted text.
     */
    public static final String EDITOR_TITLE_PLAIN = "Manage Your Shop";

    // Track currently open editor menus per player to support inventory selection for listing
    private static final Map<UUID, ShopOwnerEditorMenu> OPEN_EDITORS = new ConcurrentHashMap<>();
    
    // Active one-time chat handlers per player
    private static final Map<UUID, Listener> ACTIVE_PROMPTS = new ConcurrentHashMap<>();
    /**
     * Filled only when the legacy chat fallback is enabled in config; it mirrors ACTIVE_PROMPTS,
     * and clearActivePrompt always empties both entries for a player together.
     */
    private static final Map<UUID, Listener> LEGACY_PROMPTS = new ConcurrentHashMap<>();
    // Players who should have the close event for their inventory suppressed once
    private static final Set<UUID> SUPPRESS_NEXT_CLOSE = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Returns null when the player has no registered editor.
     */
    public static ShopOwnerEditorMenu getOpenEditor(UUID playerId) {
        return OPEN_EDITORS.get(playerId);
    }

    /**
     * Null arguments are ignored rather than stored, because ConcurrentHashMap rejects null keys
     * and values. A second registration for the same player replaces the first editor.
     */
    public static void registerOpenEditor(UUID playerId, ShopOwnerEditorMenu editor) {
        if (playerId == null || editor == null) return;
        OPEN_EDITORS.put(playerId, editor);
    }

    /**
     * Only the player id is checked; whichever editor is registered for that player is removed.
     */
    public static void unregisterOpenEditor(UUID playerId) {
        if (playerId == null) return;
        OPEN_EDITORS.remove(playerId);
    }
    /**
     * Set when the owner clicks an empty listing slot; with pendingSlot it marks that the next
     * inventory selection becomes a new listing. Left-click on a listing and a successful
     * selection both clear it.
     */
    private volatile boolean awaitingSelection = false;
    /**
     * Only meaningful while awaitingSelection is true; isAwaitingSelection also requires it to be
     * in the listing range 0–35.
     */
    private volatile int pendingSlot = -1; // target slot for the next listing
    /**
     * Set by left-clicking an existing listing. While it is 0 or more, populateItems overlays the
     * price preset row and slot 53 switches from Refresh to Custom Price.
     */
    private volatile int editingSlot = -1; // when -1, no slot in price edit mode

    private final Player owner;
    private final PlayerShop shop;
    private final ShopManager shopManager;
    /**
     * Starts null and is filled on first use by resolveStorage, so the manager's storage is only
     * fetched once a save is actually needed.
     */
    private volatile ShopStorage storage;
    private Inventory inventory;
    
    /**
     * Builds the menu contents immediately but does not show it; open performs the ownership check
     * and displays it.
     */
    public ShopOwnerEditorMenu(Player owner, PlayerShop shop) {
        this.owner = owner;
        this.shop = shop;
        this.shopManager = ShopManager.getInstance();
        this.storage = null;
        
        createInventory();
        populateItems();
    }
    
    private void createInventory() {
        Component titleComponent = Messages.parse("<yellow><bold>Manage Your Shop</bold></yellow>");
        // 54 slots make six rows: rows 1–4 are listing slots 0–35, row 5 (slots 36–44) stays
        // empty, and row 6 (45–53) holds the controls.
        inventory = Bukkit.createInventory(owner, 54, titleComponent);
    }
    
    /**
     * Rebuilds every slot from the current shop and mode flags. The order matters: control buttons
     * are written first so the price preset overlay can overwrite slot 53 with Custom Price while
     * a listing is being edited.
     */
    private void populateItems() {
        // Clear inventory
        inventory.clear();
        
        // Add listing slots (0-35)
        for (int slot = 0; slot < 36; slot++) {
            // A null listing means the slot is free; createListingItem then draws a chest
            // placeholder.
            ShopListing listing = shop.getListing(slot);
            ItemStack displayItem = createListingItem(slot, listing);
            inventory.setItem(slot, displayItem);
        }
        
        // Add control buttons (45-53)
        addControlButtons();

        // If editing a price, overlay the price preset buttons on the general controls
        if (editingSlot >= 0) {
            addPricePresetControls();
        }
    }
    
    /**
     * Returns a display copy of either an empty-slot placeholder or the listing's item with its
     * price, stock and status in the lore. The "Awaiting selection..." and "[Editing This
     * Listing]" lines appear only on the slot that matches pendingSlot or editingSlot.
     */
    private ItemStack createListingItem(int slot, ShopListing listing) {
        if (listing == null) {
            // Empty slot
            ItemStack addItem = new ItemStack(Material.CHEST);
            ItemMeta meta = addItem.getItemMeta();
            if (meta != null) {
                meta.displayName(Component.text("Empty Slot").color(NamedTextColor.GRAY));
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("Click to select from your inventory").color(NamedTextColor.DARK_GRAY));
                lore.add(Component.text("Slot: " + slot).color(NamedTextColor.DARK_GRAY));
                if (awaitingSelection && pendingSlot == slot) {
                    lore.add(Component.text("Awaiting selection...").color(NamedTextColor.GREEN));
                }
                meta.lore(lore);
                addItem.setItemMeta(meta);
            }
            return addItem;
        } else {
            // Listing item
            ItemStack item = listing.getItem().clone();
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Add listing details to lore
                Component originalName = meta.displayName();
                // With no custom name the enum name is shown, for example a plain diamond sword
                // appears as DIAMOND_SWORD, recolored gold on the next line.
                if (originalName == null) originalName = Component.text(item.getType().name());
                meta.displayName(originalName.color(NamedTextColor.GOLD));
                // This new list replaces the item's whole lore, so any lore the original item had
                // is not shown in the editor.
                List<Component> lore = new ArrayList<>();
                lore.add(Component.empty());
                if (editingSlot == slot) {
                    lore.add(Component.text("[Editing This Listing]").color(NamedTextColor.YELLOW));
                }
                lore.add(Component.text("════════════════════").color(NamedTextColor.DARK_GRAY));
                lore.add(Component.text("Price: ").color(NamedTextColor.GOLD).append(MoneyFormatter.format(listing.getPrice(), listing.getCurrencyId())));
                // Infinite stock is shown as the ∞ sign in green; finite stock shows the current
                // count in yellow.
                String stockText = listing.isInfiniteStock() ? "∞" : String.valueOf(listing.getStock());
                lore.add(Component.text("Stock: ").color(NamedTextColor.GRAY).append(Component.text(stockText).color(listing.isInfiniteStock() ? NamedTextColor.GREEN : NamedTextColor.YELLOW)));
                lore.add(Component.text("Status: ").color(NamedTextColor.GRAY).append(Component.text(listing.isEnabled() ? "Enabled" : "Disabled").color(listing.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED)));
                lore.add(Component.text("════════════════════").color(NamedTextColor.DARK_GRAY));
                lore.add(Component.empty());
                lore.add(Component.text("[Left-click: Edit Price]").color(NamedTextColor.AQUA));
                lore.add(Component.text("[Right-click: Toggle Enabled]").color(NamedTextColor.AQUA));
                lore.add(Component.text("[Shift+Right: Remove Listing]").color(NamedTextColor.RED));
                
                meta.lore(lore);
                item.setItemMeta(meta);
            }
            return item;
        }
    }
    
    /**
     * Fills slots 45, 46, 47 and 53; slots 48–52 stay empty unless addPricePresetControls fills
     * them in price-edit mode.
     */
    private void addControlButtons() {
        // Shop open/closed toggle (slot 45)
        Material statusMaterial = shop.isOpen() ? Material.LIME_DYE : Material.GRAY_DYE;
        ItemStack statusItem = new ItemStack(statusMaterial);
        ItemMeta statusMeta = statusItem.getItemMeta();
        if (statusMeta != null) {
            String statusText = shop.isOpen() ? "Open" : "Closed";
            statusMeta.displayName(Component.text("Shop Status: ").color(NamedTextColor.GOLD)
                    .append(Component.text(statusText).color(shop.isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED)));
            List<Component> statusLore = new ArrayList<>();
            statusLore.add(Component.text("Click to toggle shop open/closed").color(NamedTextColor.GRAY));
            statusLore.add(Component.text("Closed shops cannot be viewed by others").color(NamedTextColor.DARK_GRAY));
            statusMeta.lore(statusLore);
            statusItem.setItemMeta(statusMeta);
        }
        inventory.setItem(45, statusItem);
        
        // Rename button (slot 46)
        ItemStack renameItem = new ItemStack(Material.NAME_TAG);
        ItemMeta renameMeta = renameItem.getItemMeta();
        if (renameMeta != null) {
            renameMeta.displayName(Component.text("Rename Shop").color(NamedTextColor.GOLD));
            List<Component> renameLore = new ArrayList<>();
            renameLore.add(Component.text("Current: ").color(NamedTextColor.GRAY).append(Component.text(shop.getName()).color(NamedTextColor.YELLOW)));
            renameLore.add(Component.text("Click to rename your shop").color(NamedTextColor.DARK_GRAY));
            renameMeta.lore(renameLore);
            renameItem.setItemMeta(renameMeta);
        }
        inventory.setItem(46, renameItem);

        // Description edit button (slot 47)
        ItemStack descItem = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta descMeta = descItem.getItemMeta();
        if (descMeta != null) {
            descMeta.displayName(Component.text("Edit Description").color(NamedTextColor.GOLD));
            List<Component> descLore = new ArrayList<>();
            String desc = shop.getDescription();
            // A null or whitespace-only description is shown as "(none)".
            boolean hasDesc = desc != null && !desc.isBlank();
            descLore.add(Component.text("Current: ").color(NamedTextColor.GRAY)
                    .append(Component.text(hasDesc ? desc : "(none)").color(NamedTextColor.YELLOW)));
            descLore.add(Component.text("Click to edit shop description").color(NamedTextColor.DARK_GRAY));
            descMeta.lore(descLore);
            descItem.setItemMeta(descMeta);
        }
        inventory.setItem(47, descItem);
        
        // Refresh button (slot 53)
        ItemStack refreshItem = new ItemStack(Material.REPEATER);
        ItemMeta refreshMeta = refreshItem.getItemMeta();
        if (refreshMeta != null) {
            refreshMeta.displayName(Component.text("Refresh").color(NamedTextColor.BLUE));
            List<Component> refreshLore = new ArrayList<>();
            refreshLore.add(Component.text("Click to refresh editor").color(NamedTextColor.GRAY));
            refreshMeta.lore(refreshLore);
            refreshItem.setItemMeta(refreshMeta);
        }
        inventory.setItem(53, refreshItem);
    }

    /**
     * Only called while editingSlot is 0 or more. The prices shown here must stay in step with the
     * presets array in handleControlClick, which maps slot 48 to 50, 49 to 100, 50 to 500 and 51
     * to 2000.
     */
    private void addPricePresetControls() {
        // Slots 48–51 for presets, 52 for "Done", 53 for "Custom Price"
        placePriceButton(48, 50, Material.GOLD_NUGGET, "Price 50");
        placePriceButton(49, 100, Material.GOLD_INGOT, "Price 100");
        placePriceButton(50, 500, Material.EMERALD, "Price 500");
        placePriceButton(51, 2000, Material.EMERALD_BLOCK, "Price 2,000");
        // Done button to exit edit mode
        ItemStack done = new ItemStack(Material.LIME_DYE);
        ItemMeta dMeta = done.getItemMeta();
        if (dMeta != null) {
            dMeta.displayName(Component.text("Done").color(NamedTextColor.GREEN));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Return to normal editor").color(NamedTextColor.GRAY));
            dMeta.lore(lore);
            done.setItemMeta(dMeta);
        }
        inventory.setItem(52, done);

        ItemStack custom = new ItemStack(Material.NAME_TAG);
        ItemMeta cMeta = custom.getItemMeta();
        if (cMeta != null) {
            cMeta.displayName(Component.text("Custom Price").color(NamedTextColor.AQUA));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Type amount in chat").color(NamedTextColor.GRAY));
            cMeta.lore(lore);
            custom.setItemMeta(cMeta);
        }
        inventory.setItem(53, custom);
    }

    /**
     * The price argument is not written into the button; the actual value applied on click comes
     * from handleControlClick.
     */
    private void placePriceButton(int controlSlot, double price, Material mat, String label) {
        ItemStack button = new ItemStack(mat);
        ItemMeta meta = button.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(label).color(NamedTextColor.GOLD));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Set selected listing price").color(NamedTextColor.GRAY));
            meta.lore(lore);
            button.setItemMeta(meta);
        }
        inventory.setItem(controlSlot, button);
    }
    
    /**
     * Refuses to open for anyone but the shop's owner. The prompt handlers call this again to
     * reopen the menu, which re-registers the same instance and redraws it first.
     */
    public void open() {
        // Check ownership
        if (!shop.getOwnerId().equals(owner.getUniqueId())) {
            Messages.sendError(owner, Component.text("You are not the owner of this shop."));
            return;
        }
        // Register this editor as currently open for selection detection
        registerOpenEditor(owner.getUniqueId(), this);

        // Redraw before showing, so changes made while the menu was closed (for example by a chat
        // prompt) are visible.
        refresh();
        owner.openInventory(inventory);
    }
    
    public void refresh() {
        populateItems();
    }
    
    public Inventory getInventory() {
        return inventory;
    }
    
    public Player getOwner() {
        return owner;
    }
    
    /**
     * Handles a click event in the shop editor
     */
    public boolean handleClick(int slot, boolean isShiftClick, boolean isRightClick) {
        // Handle control buttons (slots 45-53)
        if (slot >= 45 && slot <= 53) {
            return handleControlClick(slot);
        }
        
        // Handle listing slots (0-35)
        if (slot >= 0 && slot <= 35) {
            return handleListingClick(slot, isShiftClick, isRightClick);
        }
        
        return false;
    }
    
    /**
     * Dispatches bottom-row clicks. Slots 48–52 only have buttons in price-edit mode, but clicks
     * on them are still routed here; applyPresetPrice then returns false when no listing is being
     * edited.
     */
    private boolean handleControlClick(int slot) {
        switch (slot) {
            case 45 -> { // Toggle open/closed
                // The message below reads isOpen after the toggle, so it reports the new state.
                shop.setOpen(!shop.isOpen());
                persistAsync();
                refresh();
                Messages.sendInfo(owner, Component.text("Shop is now ").color(NamedTextColor.GOLD)
                        .append(Component.text(shop.isOpen() ? "OPEN" : "CLOSED").color(shop.isOpen() ? NamedTextColor.GREEN : NamedTextColor.RED)));
                return true;
            }
            case 46 -> { // Rename shop
                promptRenameEdit();
                return true;
            }
            case 47 -> { // Edit description
                promptDescriptionEdit();
                return true;
            }
            case 48, 49, 50, 51 -> { // Preset prices
                double[] presets = new double[] { 50, 100, 500, 2000 };
                // slot - 48 turns the control slot into an array index; for example slot 50 gives
                // index 2 and a price of 500.
                double val = presets[slot - 48];
                return applyPresetPrice(val);
            }
            case 52 -> { // Done editing price
                // Leaving edit mode before refresh removes the preset overlay and restores the
                // Refresh button in slot 53.
                editingSlot = -1;
                refresh();
                owner.updateInventory();
                return true;
            }
            case 53 -> { // Custom price via chat
                // Slot 53 doubles as Custom Price in edit mode and as Refresh otherwise, matching
                // what populateItems draws there.
                if (editingSlot >= 0 && editingSlot <= 35) {
                    ShopListing listing = shop.getListing(editingSlot);
                    // The listing may have been removed since edit mode began; in that case edit
                    // mode is dropped and the click reports false.
                    if (listing == null) { editingSlot = -1; refresh(); owner.updateInventory(); return false; }
                    promptPriceEdit(editingSlot, listing);
                    return true;
                }
                // Otherwise refresh the editor
                // Reload the latest shop from the manager and swap it into the final field
                try {
                    // The shop is looked up by id in ShopManager; if found it is written into this
                    // instance's shop field through reflection, and any failure there is swallowed
                    // so the redraw below still runs with the current shop.
                    PlayerShop latest = shopManager.getShop(shop.getShopId());
                    if (latest != null) {
                        Field f = ShopOwnerEditorMenu.class.getDeclaredField("shop");
                        f.setAccessible(true);
                        f.set(this, latest);
                    }
                } catch (Throwable ignored) {}
                refresh();
                owner.updateInventory();
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Empty slot: start add-from-inventory mode. Shift+right-click: remove the listing and hand
     * its items back. Right-click: toggle enabled. Any other click: enter price-edit mode for this
     * slot.
     */
    private boolean handleListingClick(int slot, boolean isShiftClick, boolean isRightClick) {
        ShopListing listing = shop.getListing(slot);
        
        if (listing == null) {
            // Empty slot - prompt to add
            awaitingSelection = true;
            pendingSlot = slot;
            // Adding and price editing are exclusive, so entering selection mode leaves price-edit
            // mode.
            editingSlot = -1;
            Messages.sendInfo(owner, Component.text("Click an item in your inventory to add it to shop slot " + slot + ".").color(NamedTextColor.GOLD));
            refresh();
            owner.updateInventory();
            
            return true;
        }
        
        // Existing listing - handle actions
        if (isRightClick) {
            if (isShiftClick) {
                // Remove listing
                // Return items to owner if possible, then remove listing
                ItemStack listedItem = listing.getItem();
                shop.removeListing(slot);
                persistAsync();
                if (listedItem != null && !listedItem.getType().isAir()) {
                    int maxStack = listedItem.getMaxStackSize();
                    // Infinite listings return one stack, the template's amount capped at the max
                    // stack size; for example a template of 1 returns 1 item, and a non-positive
                    // amount falls back to a full stack.
                    if (listing.isInfiniteStock()) {
                        // Give back a single stack (bounded by max stack size)
                        int stackAmt = Math.min(listedItem.getAmount(), maxStack);
                        if (stackAmt <= 0) {
                            stackAmt = maxStack;
                        }
                        ItemStack oneStack = listedItem.clone();
                        oneStack.setAmount(stackAmt);
                        // addItem returns whatever did not fit; those stacks are dropped at the
                        // owner's feet so nothing is lost when the inventory is full.
                        Map<Integer, ItemStack> leftover = owner.getInventory().addItem(oneStack);
                        if (!leftover.isEmpty()) {
                            leftover.values().forEach(stack -> {
                                if (stack != null && !stack.getType().isAir() && stack.getAmount() > 0) {
                                    owner.getWorld().dropItemNaturally(owner.getLocation(), stack);
                                }
                            });
                        }
                    } else {
                        // Finite stock is handed back in max-stack-size chunks. For example stock
                        // 130 with a max stack of 64 adds 64, 64 and then 2; a negative stock is
                        // treated as 0 and returns nothing.
                        int toReturn = Math.max(0, listing.getStock());
                        while (toReturn > 0) {
                            int amt = Math.min(maxStack, toReturn);
                            ItemStack stack = listedItem.clone();
                            stack.setAmount(amt);
                            Map<Integer, ItemStack> leftover = owner.getInventory().addItem(stack);
                            if (!leftover.isEmpty()) {
                                leftover.values().forEach(s -> {
                                    if (s != null && !s.getType().isAir() && s.getAmount() > 0) {
                                        owner.getWorld().dropItemNaturally(owner.getLocation(), s);
                                    }
                                });
                            }
                            toReturn -= amt;
                        }
                    }
                }
                Messages.sendSuccess(owner, Component.text("Removed listing from slot " + slot));
                // If the removed slot was being price-edited, edit mode is cleared so the preset
                // buttons do not target an empty slot.
                if (editingSlot == slot) editingSlot = -1;
                refresh();
                
                return true;
            } else {
                // Toggle enabled
                listing.setEnabled(!listing.isEnabled());
                persistAsync();
                Messages.sendInfo(owner, Component.text("Listing ").color(NamedTextColor.GOLD)
                        .append(Component.text(listing.isEnabled() ? "ENABLED" : "DISABLED").color(listing.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED)));
                refresh();
                
                return true;
            }
        } else {
            // Left-click: enter price edit mode for this slot
            awaitingSelection = false;
            pendingSlot = -1;
            editingSlot = slot;
            refresh();
            owner.updateInventory();
            
            return true;
        }
    }

    /**
     * Preset prices are clamped to the configured range instead of rejected. With the defaults
     * (min 1, max 1,000,000) a 2000 preset stays 2000; with max set to 1000 it would be stored as
     * 1000.
     */
    private boolean applyPresetPrice(double amount) {
        if (editingSlot < 0 || editingSlot > 35) return false;
        ShopListing listing = shop.getListing(editingSlot);
        if (listing == null) {
            editingSlot = -1;
            refresh();
            return false;
        }
        double min = CoreConfig.getDouble("playershops.pricing.min_price", 1.0);
        double max = CoreConfig.getDouble("playershops.pricing.max_price", 1_000_000.0);
        double newPrice = Math.max(min, Math.min(max, amount));
        // This is only reached when the configured bounds themselves are zero or negative, since
        // every preset is positive.
        if (newPrice <= 0) {
            Messages.sendError(owner, Component.text("Invalid price."));
            return false;
        }
        listing.setPrice(newPrice);
        persistAsync();
        Messages.sendSuccess(owner, Component.text("Price set to ").append(MoneyFormatter.format(newPrice, listing.getCurrencyId())));
        refresh();
        owner.updateInventory();
        return true;
    }

    /**
     * When enabled, the next inventory click by the owner is treated as selecting
     * an item to add to the pending slot. Automatically clears after consumption.
     */
    public boolean isAwaitingSelection() {
        // The range check means a stale pendingSlot outside 0–35 never counts as an active
        // selection, even if the flag is set. The state is cleared only by a successful
        // handleInventorySelection or by a left-click on a listing; a rejected click on an empty
        // slot keeps it active.
        return awaitingSelection && pendingSlot >= 0 && pendingSlot <= 35;
    }

    /** Clears any pending selection state without side effects. */
    private void clearSelection() {
        this.awaitingSelection = false;
        this.pendingSlot = -1;
    }

    /** Handles chest inventory clicks for adding new listings when awaiting a selection. */
    public boolean handleInventorySelection(InventoryClickEvent event) {
        if (!isAwaitingSelection()) return false;
        try {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType().isAir()) {
                Messages.sendError(owner, Component.text("Select a non-empty stack from your inventory."));
                return false;
            }
            // For example a clicked stack of 32 cobblestone becomes a 1-item template with stock
            // 32.
            int stock = Math.max(1, clicked.getAmount());
            ItemStack template = clicked.clone();
            template.setAmount(1);
            ShopListing newListing = new ShopListing(template, defaultCurrency(), 100.0, stock);
            // Copied before clearSelection resets pendingSlot to -1, so the success message and
            // setListing use the right slot.
            int slot = pendingSlot;
            shop.setListing(slot, newListing);
            // Take the whole clicked stack into the shop by clearing the player's slot
            try {
                // The click event's current item is replaced with air, moving the whole stack out
                // of the player's inventory into the listing's stock.
                event.setCurrentItem(new ItemStack(Material.AIR));
            } catch (Throwable ignored) {}

            persistAsync(); // Persist the change to storage
            Messages.sendSuccess(owner, Component.text("Added item to shop slot " + slot));
            clearSelection();
            refresh();
            owner.updateInventory(); // Ensure inventory view updates immediately
            return true;
        } catch (Throwable t) {
            Messages.sendError(owner, Component.text("Failed to add listing: " + t.getMessage()));
            return false;
        }
    }

    // ---- Chat prompts & input handling ----
    private void promptDescriptionEdit() {
        // At most one prompt per player: if one is already waiting, this click does nothing.
        final UUID target = owner.getUniqueId();
        if (ACTIVE_PROMPTS.containsKey(target)) return;
        // Marks the following inventory close as caused by the prompt itself; the prompt
        // listener's close handler consumes this mark instead of treating the close as a cancel.
        SUPPRESS_NEXT_CLOSE.add(target);
        owner.closeInventory();
        Messages.sendInfo(owner, Component.text("Type your new shop description in chat. Type 'cancel' to abort."));

        // Runs once with the player's plain-text chat line. Every branch, including cancel and
        // errors, ends by reopening the menu on the main thread.
        registerOneTimeChatHandler(target, message -> {
            String text = message.trim();
            if (text.equalsIgnoreCase("cancel")) {
                Messages.sendInfo(owner, Component.text("Description edit cancelled."));
                scheduleMain(this::open);
                return;
            }
            // A text of exactly 256 characters is accepted; 257 is rejected and the menu reopens
            // without changing anything. An empty line is accepted and stored.
            int maxLen = 256;
            if (text.length() > maxLen) {
                Messages.sendError(owner, Component.text("Description too long (max " + maxLen + " characters). Try again."));
                scheduleMain(this::open);
                return;
            }
            shop.setDescription(text);
            persistAsync();
            Messages.sendSuccess(owner, Component.text("Shop description updated."));
            scheduleMain(this::open);
        });
    }
    /**
     * Asks for a new price and optional currency for the listing in the given slot. Invalid input
     * reopens the menu and immediately prompts again with the same slot and listing, so the owner
     * stays in the prompt until a valid value or cancel.
     */
    private void promptPriceEdit(int slot, ShopListing listing) {
        final UUID target = owner.getUniqueId();
        if (ACTIVE_PROMPTS.containsKey(target)) return; // Already waiting
        // We will reopen the editor GUI after setting the price, so suppress the close notice that would clear it
        SUPPRESS_NEXT_CLOSE.add(target);
        owner.closeInventory();
        // The current price is flattened to plain text so it can be shown inside the prompt
        // message.
        String current = PlainTextComponentSerializer.plainText().serialize(MoneyFormatter.format(listing.getPrice(), listing.getCurrencyId()));
        Messages.sendInfo(owner, Component
                .text("Enter new price in chat (e.g. '125.5 gold' or '125.5'). Type 'cancel' to abort.")
                .append(Component.newline())
                .append(Component.text("Current: ").color(NamedTextColor.GRAY))
                .append(Component.text(current).color(NamedTextColor.YELLOW)));

        registerOneTimeChatHandler(target, message -> {
            String raw = message.trim();
            if (raw.equalsIgnoreCase("cancel")) {
                Messages.sendInfo(owner, Component.text("Price edit cancelled."));
                scheduleMain(() -> { refresh(); open(); });
                return;
            }
            // The first word is the amount and an optional second word is the currency. For
            // example "1,250.5 Gold" gives amountStr "1250.5" and currency "gold"; "125" keeps the
            // listing's current currency.
            String[] parts = raw.split("\\s+");
            String amountStr = parts[0].replace(",", "");
            String currencyId = parts.length >= 2 ? parts[1].toLowerCase() : listing.getCurrencyId();
            double amount;
            try {
                amount = Double.parseDouble(amountStr);
            } catch (NumberFormatException ex) {
                Messages.sendError(owner, Component.text("Invalid number. Please enter like '123.45 gold'."));
                scheduleMain(() -> { refresh(); open(); promptPriceEdit(slot, listing);});
                return;
            }
            // parseDouble accepts "NaN" and "Infinity", so finiteness is checked here in addition
            // to positivity.
            if (!Double.isFinite(amount) || amount <= 0) {
                Messages.sendError(owner, Component.text("Invalid number. Please enter a positive amount."));
                scheduleMain(() -> { refresh(); open(); promptPriceEdit(slot, listing);});
                return;
            }
            double min = CoreConfig.getDouble("playershops.pricing.min_price", 1.0);
            double max = CoreConfig.getDouble("playershops.pricing.max_price", 1_000_000.0);
            // Unlike presets, typed prices outside the configured range are rejected rather than
            // clamped, and both bounds are inclusive.
            if (amount < min || amount > max) {
                Messages.sendError(owner, Component.text("Price must be between " + min + " and " + max + "."));
                scheduleMain(() -> { refresh(); open(); promptPriceEdit(slot, listing);});
                return;
            }
            // Accept aliases: allow 'g' to map to a Gold currency if present
            if (!CurrencyRegistry.exists(currencyId)) {
                if ("g".equalsIgnoreCase(currencyId)) {
                    if (CurrencyRegistry.exists("gold")) {
                        currencyId = "gold";
                    } else {
                        Currency primary = CurrencyRegistry.getPrimary();
                        if (primary != null && primary.getId().toLowerCase().startsWith("g")) {
                            currencyId = primary.getId();
                        }
                    }
                }
            }
            if (!CurrencyRegistry.exists(currencyId)) {
                Set<String> ids = CurrencyRegistry.getAll().keySet();
                Messages.sendError(owner, Component.text("Unknown currency: '" + currencyId + "'. Available: " + String.join(", ", ids)));
                scheduleMain(() -> { refresh(); open(); promptPriceEdit(slot, listing);});
                return;
            }
            // Apply
            listing.setPrice(amount);
            listing.setCurrencyId(currencyId);
            persistAsync();
            Messages.sendSuccess(owner, Component.text("Updated price for slot " + slot + " to ").append(MoneyFormatter.format(amount, currencyId)));
            scheduleMain(() -> { refresh(); open(); owner.updateInventory(); });
        });
    }

    /**
     * Same close-prompt-reopen sequence as the description prompt, but the name must be 1 to 32
     * characters after trimming.
     */
    private void promptRenameEdit() {
        final UUID target = owner.getUniqueId();
        if (ACTIVE_PROMPTS.containsKey(target)) return;
        SUPPRESS_NEXT_CLOSE.add(target);
        owner.closeInventory();
        Messages.sendInfo(owner, Component
                .text("Type the new shop name in chat (max 32). Type 'cancel' to abort.")
                .append(Component.newline())
                .append(Component.text("Current: ").color(NamedTextColor.GRAY))
                .append(Component.text(shop.getName()).color(NamedTextColor.YELLOW)));

        registerOneTimeChatHandler(target, message -> {
            String text = message.trim();
            if (text.equalsIgnoreCase("cancel")) {
                Messages.sendInfo(owner, Component.text("Rename cancelled."));
                scheduleMain(this::open);
                return;
            }
            int maxLen = 32;
            // The empty check comes after cancel handling, so an empty line is an error rather
            // than a cancel.
            if (text.isEmpty()) {
                Messages.sendError(owner, Component.text("Name cannot be empty."));
                scheduleMain(this::open);
                return;
            }
            if (text.length() > maxLen) {
                Messages.sendError(owner, Component.text("Name too long (max " + maxLen + ")."));
                scheduleMain(this::open);
                return;
            }
            shop.setName(text);
            // Persist asynchronously
            persistAsync();
            Messages.sendSuccess(owner, Component.text("Shop renamed to '").append(Component.text(text).color(NamedTextColor.YELLOW)).append(Component.text("'.")));
            scheduleMain(this::open);
        });
    }

    /**
     * Registers a listener that consumes the player's next chat message, hides it from other
     * viewers and passes its plain text to the handler. The listener also stops waiting when the
     * player closes the inventory themselves or quits. If the plugin instance is missing the
     * prompt is not registered and an error is sent instead.
     */
    private void registerOneTimeChatHandler(UUID playerId, Consumer<String> handler) {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin == null) {
            Messages.sendError(owner, Component.text("Internal error: plugin not available."));
            return;
        }

        // Avoid re-registering for the same player if one is already active
        if (ACTIVE_PROMPTS.containsKey(playerId)) {
            return;
        }

        // Create a new one-time listener and track it
        final Listener[] holder = new Listener[1];
        holder[0] = new Listener() {
            // HIGHEST priority lets this listener cancel the message after lower-priority chat
            // listeners have run.
            @EventHandler(priority = EventPriority.HIGHEST)
            public void onChat(AsyncChatEvent e) {
                if (!e.getPlayer().getUniqueId().equals(playerId)) return;
                e.setCancelled(true);
                try {
                    // Prevent anyone from seeing this prompt response
                    e.viewers().clear();
                } catch (Throwable ignored) {}
                String plain = PlainTextComponentSerializer.plainText().serialize(e.message());
                // Clean up first to avoid re-entrancy
                clearActivePrompt(playerId, this);
                // Handle the message
                try { handler.accept(plain); } catch (Throwable ignored) {}
            }

            @EventHandler(priority = EventPriority.NORMAL)
            public void onInventoryClose(InventoryCloseEvent e) {
                if (!e.getPlayer().getUniqueId().equals(playerId)) return;
                // If we explicitly closed the inventory to prompt, suppress this close handling
                if (SUPPRESS_NEXT_CLOSE.remove(playerId)) {
                    return;
                }
                // Otherwise, the player truly closed the inventory; abort prompt
                clearActivePrompt(playerId, this);
            }

            @EventHandler(priority = EventPriority.NORMAL)
            public void onQuit(PlayerQuitEvent e) {
                if (!e.getPlayer().getUniqueId().equals(playerId)) return;
                clearActivePrompt(playerId, this);
            }
        };
        ACTIVE_PROMPTS.put(playerId, holder[0]);
        Bukkit.getPluginManager().registerEvents(holder[0], plugin);

        // Legacy fallback if enabled
        boolean legacy = CoreConfig.getBoolean("shop.prompts.legacy_chat_fallback", false);
        if (legacy) {
            Listener compat = new Listener() {
                @EventHandler(priority = EventPriority.HIGHEST)
                public void onLegacyChat(AsyncPlayerChatEvent e) {
                    if (!e.getPlayer().getUniqueId().equals(playerId)) return;
                    e.setCancelled(true);
                    try { e.getRecipients().clear(); } catch (Throwable ignored) {}
                    String plain = e.getMessage();
                    clearActivePrompt(playerId, this);
                    try { handler.accept(plain); } catch (Throwable ignored) {}
                }
            };
            LEGACY_PROMPTS.put(playerId, compat);
            Bukkit.getPluginManager().registerEvents(compat, plugin);
        }
    }

    /**
     * Unregisters and forgets both the normal and legacy listeners for the player, and drops any
     * pending close suppression. Unregister failures are ignored so the map entries are still
     * removed.
     */
    private static void clearActivePrompt(UUID playerId, Listener current) {
        try {
            Listener existing = ACTIVE_PROMPTS.get(playerId);
            if (existing != null) HandlerList.unregisterAll(existing);
            Listener legacy = LEGACY_PROMPTS.get(playerId);
            if (legacy != null) HandlerList.unregisterAll(legacy);
        } catch (Throwable ignored) {}
        ACTIVE_PROMPTS.remove(playerId);
        LEGACY_PROMPTS.remove(playerId);
        // Safety: ensure no stale suppression remains for this player
        SUPPRESS_NEXT_CLOSE.remove(playerId);
    }

    /**
     * Uses the registry's primary currency id when one exists and falls back to "gold" otherwise.
     */
    private String defaultCurrency() {
        String id = "gold";
        if (CurrencyRegistry.getPrimary() != null) {
            id = CurrencyRegistry.getPrimary().getId();
        }
        return id;
    }

    /**
     * Runs the task on the server main thread on the next tick, since the chat handlers that call
     * this run on the async chat thread. Without a plugin instance the task runs immediately on
     * the calling thread, and its exceptions are swallowed.
     */
    private void scheduleMain(Runnable r) {
        RunestoneCore plugin = RunestoneCore.getInstance();
        if (plugin != null) {
            Bukkit.getScheduler().runTask(plugin, r);
        } else {
            try { r.run(); } catch (Throwable ignored) {}
        }
    }

    /**
     * With no storage available the save is skipped and an already completed future is returned.
     * Save failures are reported to the owner in chat and the returned future then completes with
     * null.
     */
    private CompletableFuture<Void> persistAsync() {
        ShopStorage s = resolveStorage();
        if (s == null) return CompletableFuture.completedFuture(null);
        return s.save(shop).exceptionally(ex -> { Messages.sendError(owner, Component.text("Failed to save shop: " + ex.getMessage())); return null; });
    }

    /**
     * Reads the volatile field once into a local so the check and the return use the same value. A
     * null result from the manager is not cached, so the next save asks the manager again.
     */
    private ShopStorage resolveStorage() {
        ShopStorage local = storage;
        if (local != null) return local;
        ShopStorage s = shopManager.getStorage();
        storage = s;
        return s;
    }
}
