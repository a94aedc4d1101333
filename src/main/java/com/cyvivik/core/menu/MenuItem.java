package com.cyvivik.core.menu;

import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.ColorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Represents a configurable menu item with flexible display and behavior options.
 */
public final class MenuItem {
    
    private final UUID id;
    private final String display;
    private final Material icon;
    private final String description;
    private final Function<Player, Boolean> clickHandler;
    private final Function<Player, Boolean> condition;
    private final ItemStack displayItem;
    private final Object data;
    private final boolean closeOnClick;
    private final int slot;
    private String[] descriptionLines;

    /**
     * Creates a basic menu item with required properties.
     * 
     * @param display The display name
     * @param icon The icon material
     * @param description The description text
     * @param clickHandler The click handler
     */
    public MenuItem(String display, Material icon, String description, Function<Player, Boolean> clickHandler) {
        // The slot is -1, meaning no slot, and hasSlot() reports false for it. There is no
        // condition, no data and no custom display item, and the menu does not close on click.
        this(null, display, icon, description, clickHandler, null, null, null, false, -1);
    }

    /**
     * Creates a menu item with condition.
     * 
     * @param display The display name
     * @param icon The icon material
     * @param description The description text
     * @param condition The condition function
     * @param clickHandler The click handler
     */
    public MenuItem(String display, Material icon, String description, Function<Player, Boolean> condition, Function<Player, Boolean> clickHandler) {
        this(null, display, icon, description, clickHandler, condition, null, null, false, -1);
    }

    /**
     * Creates a menu item with custom display item.
     * 
     * @param display The display name
     * @param icon The icon material
     * @param description The description text
     * @param displayItem The custom display item
     * @param clickHandler The click handler
     */
    public MenuItem(String display, Material icon, String description, ItemStack displayItem, Function<Player, Boolean> clickHandler) {
        this(null, display, icon, description, clickHandler, null, null, displayItem, false, -1);
    }

    /**
     * Creates a menu item with arbitrary data.
     * 
     * @param display The display name
     * @param icon The icon material
     * @param description The description text
     * @param data The arbitrary data object
     * @param clickHandler The click handler
     */
    public MenuItem(String display, Material icon, String description, Object data, Function<Player, Boolean> clickHandler) {
        this(null, display, icon, description, clickHandler, null, data, null, false, -1);
    }

    /**
     * Creates a menu item with a custom display item.
     * The condition argument is not stored.
     * 
     * @param display The display name
     * @param icon The icon material
     * @param description The description text
     * @param clickHandler The click handler
     * @param condition The condition function (ignored)
     * @param displayItem The custom display item
     */
    public MenuItem(String display, Material icon, String description, Function<Player, Boolean> clickHandler, Function<Player, Boolean> condition, ItemStack displayItem) {
        // The condition argument is dropped here, so hasCondition() is false for items made this
        // way.
        this(null, display, icon, description, clickHandler, null, null, displayItem, false, -1);
    }

    /**
     * Creates a menu item with advanced options.
     * The condition and updateOnChange arguments are not stored.
     * 
     * @param display The display name
     * @param icon The icon material
     * @param description The description text
     * @param clickHandler The click handler
     * @param condition The condition function (ignored)
     * @param closeOnClick Whether to close menu on click
     * @param updateOnChange Whether to update on change (ignored)
     * @param slot The slot number
     */
    public MenuItem(String display, Material icon, String description, Function<Player, Boolean> clickHandler, Function<Player, Boolean> condition, boolean closeOnClick, boolean updateOnChange, int slot) {
        // The condition and updateOnChange arguments are not forwarded, and only closeOnClick and
        // slot are kept.
        this(null, display, icon, description, clickHandler, null, null, null, closeOnClick, slot);
    }

    /**
     * Creates a fully configured menu item.
     * 
     * @param id The unique identifier
     * @param display The display name
     * @param icon The icon material
     * @param description The description text
     * @param clickHandler The click handler
     * @param condition The condition function
     * @param data The arbitrary data object
     * @param displayItem The custom display item
     * @param closeOnClick Whether to close menu on click
     * @param slot The slot number
     */
    public MenuItem(
            UUID id,
            String display,
            Material icon,
            String description,
            Function<Player, Boolean> clickHandler,
            Function<Player, Boolean> condition,
            Object data,
            ItemStack displayItem,
            boolean closeOnClick,
            int slot
    ) {
        // A null id gets a fresh random UUID, so every item has a non-null id. The with* copies
        // pass the existing id through, so a copy keeps the same id as its source.
        this.id = id != null ? id : UUID.randomUUID();
        this.display = display;
        this.icon = icon;
        this.description = description;
        this.clickHandler = clickHandler;
        this.condition = condition;
        this.data = data;
        this.displayItem = displayItem;
        this.closeOnClick = closeOnClick;
        this.slot = slot;
    }

    /**
     * Creates a menu item from description lines; the first line becomes the description.
     */
    public MenuItem(
            UUID id,
            String display,
            Material icon,
            String[] descriptionLines,
            Function<Player, Boolean> clickHandler,
            Function<Player, Boolean> condition,
            Object data,
            ItemStack displayItem,
            boolean closeOnClick,
            int slot
    ) {
        // Only the first entry becomes the single-string description. A null or empty array gives
        // "". getDisplayItem builds lore from that description alone, so any later entries do not
        // show up in the lore.
        this(id, display, icon, (descriptionLines != null && descriptionLines.length > 0) ? descriptionLines[0] : "", clickHandler, condition, data, displayItem, closeOnClick, slot);
        // This runs after the delegated constructor because that constructor does not take the
        // array. The other constructors leave descriptionLines null. The with* copies also drop
        // it, since they rebuild through the ten-argument constructor.
        this.descriptionLines = descriptionLines;
    }
    
    /**
     * This returns the stored array itself, so changes made by the caller are visible in this
     * item. It is null unless the array constructor was used.
     */
    public String[] getDescriptionLines() {
        return descriptionLines;
    }

    // Getters
    public UUID getId() {
        return id;
    }

    public String getDisplay() {
        return display;
    }

    /**
     * This only logs in debug mode and leaves the item unchanged, because the field is final. Use
     * withDisplay to get an item with a new name.
     */
    public void setDisplay(String display) {
        // Cannot modify final field, but we can debug log
        if (MenuConfig.isDebugMode()) {
            LogUtil.debug("Display change requested for menu item: " + getId());
        }
    }

    public Material getIcon() {
        return icon;
    }

    /**
     * This only logs in debug mode and leaves the icon unchanged. Use withIcon for a changed copy.
     */
    public void setIcon(Material icon) {
        // Cannot modify final field, but we can debug log
        if (MenuConfig.isDebugMode()) {
            LogUtil.debug("Icon change requested for menu item: " + getId());
        }
    }

    public String getDescription() {
        return description;
    }

    public Function<Player, Boolean> getClickHandler() {
        return clickHandler;
    }

    public Function<Player, Boolean> getCondition() {
        return condition;
    }

    public Object getData() {
        return data;
    }

    /**
     * Gets the display item for this menu item.
     * If a custom display item is set, returns that. Otherwise, creates one from icon, display, and description.
     * 
     * @return The display ItemStack
     */
    public ItemStack getDisplayItem() {
        // A custom display item is returned as the same instance every time, not a copy. Changes
        // made by the caller therefore carry over to later calls.
        if (displayItem != null) {
            return displayItem;
        }
        
        // Create display item from icon, display, and description
        Material material = icon != null && icon != Material.AIR ? icon : Material.PAPER;
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        // The meta can be null for some materials. In that case the plain stack is returned
        // without a name or lore.
        if (meta != null) {
            // Set display name
            if (display != null && !display.isEmpty()) {
                meta.displayName(ColorUtil.format(display));
            }
            
            // Set lore from description (split by newlines)
            if (description != null && !description.isEmpty()) {
                List<Component> lore = new ArrayList<>();
                // Each newline starts a new lore line. For example, "Cost: 5\nClick to buy" gives
                // two lore lines, and each is formatted on its own.
                String[] lines = description.split("\\n");
                for (String line : lines) {
                    lore.add(ColorUtil.format(line));
                }
                meta.lore(lore);
            }
            
            // The meta is written back explicitly because changes to it do not reach the stack
            // until it is set again.
            item.setItemMeta(meta);
        }
        
        return item;
    }

    public boolean shouldCloseOnClick() {
        return closeOnClick;
    }

    public int getSlot() {
        return slot;
    }

    /**
     * This only logs in debug mode and leaves the slot unchanged. Use withSlot for a changed copy.
     */
    public void setSlot(int slot) {
        // Cannot modify final field, but we can debug log
        if (MenuConfig.isDebugMode()) {
            LogUtil.debug("Slot change requested for menu item: " + getId());
        }
    }

    /**
     * Handles a click on this menu item.
     * 
     * @param player The player who clicked
     * @return true if the click was handled successfully
     */
    public boolean handleClick(Player player) {
        // Any exception from the condition or the handler is turned into a false return. This
        // includes a NullPointerException when no click handler was set. The error is logged only
        // when debug mode is on, and otherwise it is silent.
        try {
            // Check if condition is met
            if (condition != null && !condition.apply(player)) {
                return false;
            }

            // Execute click handler
            boolean result = clickHandler.apply(player);

            if (MenuConfig.isDebugMode()) {
                LogUtil.debug("Menu item clicked: " + getId() + " by " + player.getName() + " - Result: " + result);
            }

            // The handler's own Boolean is returned as given. A null result would fail when
            // unboxed, and the catch below would turn that into false.
            return result;
        } catch (Exception e) {
            if (MenuConfig.isDebugMode()) {
                LogUtil.error("Error handling click for menu item " + getId() + ": " + e.getMessage(), e);
            }
            return false;
        }
    }

    /**
     * Creates a copy of this menu item with a different click handler.
     * 
     * @param clickHandler The new click handler
     * @return A new MenuItem with the updated click handler
     */
    public MenuItem withClickHandler(Function<Player, Boolean> clickHandler) {
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, closeOnClick, slot);
    }

    /**
     * Creates a copy of this menu item with a different display name.
     * 
     * @param display The new display name
     * @return A new MenuItem with the updated display name
     */
    public MenuItem withDisplay(String display) {
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, closeOnClick, slot);
    }

    /**
     * Creates a copy of this menu item with a different icon.
     * 
     * @param icon The new icon material
     * @return A new MenuItem with the updated icon
     */
    public MenuItem withIcon(Material icon) {
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, closeOnClick, slot);
    }

    /**
     * Creates a copy of this menu item with different data.
     * 
     * @param data The new data object
     * @return A new MenuItem with the updated data
     */
    public MenuItem withData(Object data) {
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, closeOnClick, slot);
    }

    /**
     * Creates a copy of this menu item with a different condition.
     * 
     * @param condition The new condition function
     * @return A new MenuItem with the updated condition
     */
    public MenuItem withCondition(Function<Player, Boolean> condition) {
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, closeOnClick, slot);
    }

    /**
     * Creates a copy of this menu item with a different display item.
     * 
     * @param displayItem The new display item
     * @return A new MenuItem with the updated display item
     */
    public MenuItem withDisplayItem(ItemStack displayItem) {
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, closeOnClick, slot);
    }

    /**
     * Creates a copy of this menu item that closes on click.
     * 
     * @return A new MenuItem that closes on click
     */
    public MenuItem withCloseOnClick() {
        // There is no matching way to switch closing off. Copying with false requires the
        // ten-argument constructor.
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, true, slot);
    }

    /**
     * Creates a copy of this menu item with a different slot.
     * 
     * @param slot The new slot number
     * @return A new MenuItem with the updated slot
     */
    public MenuItem withSlot(int slot) {
        return new MenuItem(id, display, icon, description, clickHandler, condition, data, displayItem, closeOnClick, slot);
    }

    /**
     * Checks if this menu item has a custom display item.
     * 
     * @return true if a custom display item is set
     */
    public boolean hasCustomDisplayItem() {
        return displayItem != null;
    }

    /**
     * Checks if this menu item has a click handler.
     * 
     * @return true if a click handler is set
     */
    public boolean hasClickHandler() {
        return clickHandler != null;
    }

    /**
     * Checks if this menu item has a condition.
     * 
     * @return true if a condition is set
     */
    public boolean hasCondition() {
        return condition != null;
    }

    /**
     * Checks if this menu item has data.
     * 
     * @return true if data is set
     */
    public boolean hasData() {
        return data != null;
    }

    /**
     * Checks if this menu item has a specific slot set.
     * 
     * @return true if a slot is set
     */
    public boolean hasSlot() {
        // Any negative slot counts as unset. The overloads that take no slot use -1.
        return slot >= 0;
    }

    @Override
    public String toString() {
        return String.format(
                "MenuItem{id=%s, display='%s', slot=%d}",
                id, display, slot
        );
    }
}
