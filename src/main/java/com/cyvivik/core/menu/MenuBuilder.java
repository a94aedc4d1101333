package com.cyvivik.core.menu;

import com.cyvivik.core.logging.LogUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Fluent API builder for creating menus.
 * 
 * <p>
 * This builder provides a fluent interface for constructing menus with items,
 * themes, layouts and custom properties. It follows the builder pattern
 * to keep menu construction readable.
 * </p>
 * 
 * <h3>Key Features:</h3>
 * <ul>
 * <li><strong>Fluent API:</strong> Method chaining for readable menu
 * construction</li>
 * <li><strong>Item Placement:</strong> Precise slot positioning or automatic
 * placement</li>
 * <li><strong>Theme Integration:</strong> Styling with menu
 * themes</li>
 * <li><strong>Validation:</strong> Item count validation during
 * construction</li>
 * <li><strong>Reusability:</strong> Builder can be copied as a template</li>
 * </ul>
 * 
 */
public final class MenuBuilder {

    /** Player constructing the menu */
    private final UUID playerId;

    /** Menu type being built */
    private final MenuType menuType;

    /** Menu title */
    private String title;

    /** Menu size */
    private int size;

    /** Menu items */
    private final Map<Integer, MenuItem> items;

    /** Menu theme */
    private MenuTheme theme;

    /** Menu layout configuration */
    private MenuLayout layout;

    /** Custom properties */
    private final Map<String, Object> properties;

    /**
     * Creates a new MenuBuilder for the specified player and menu type.
     * 
     * @param playerId the player constructing the menu
     * @param menuType the type of menu being built
     * @return a new MenuBuilder instance
     */
    public static MenuBuilder create(UUID playerId, MenuType menuType) {
        // A null menu type is accepted and replaced with PLAYER_MAIN.
        return new MenuBuilder(playerId, menuType);
    }

    /**
     * Private constructor to enforce builder pattern.
     * 
     * @param playerId the player constructing the menu
     * @param menuType the type of menu being built, PLAYER_MAIN if null
     */
    private MenuBuilder(UUID playerId, MenuType menuType) {
        this.playerId = playerId;
        // menuType must be set before size because the default size comes from the chosen type.
        this.menuType = menuType != null ? menuType : MenuType.PLAYER_MAIN;
        // Null title is kept through build and shown as "[Default]" in the debug log.
        this.title = null; // Will use menu type default
        this.size = this.menuType.getDefaultSize();
        // Insertion order is kept so build sends items to MenuManager in the order they were
        // added, not in slot order.
        this.items = new LinkedHashMap<>();
        this.theme = new MenuTheme();
        // Every builder starts with a 3x3 grid layout of 9 slots unless layout() replaces it.
        this.layout = new MenuLayout(MenuLayout.LayoutType.GRID_3X3, "Default", "Default layout", 9);
        this.properties = new HashMap<>();
    }

    /**
     * Sets the menu title.
     * 
     * @param title the menu title
     * @return this builder for method chaining
     */
    public MenuBuilder title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Sets the menu size (number of slots).
     * 
     * <p>
     * Size must be valid for the menu type.
     * </p>
     * 
     * @param size the number of slots
     * @return this builder for method chaining
     * @throws IllegalArgumentException if size is invalid for menu type
     */
    public MenuBuilder size(int size) {
        // Rejects the size before storing it, so a failed call leaves the previous size in place.
        if (!menuType.isValidSize(size)) {
            throw new IllegalArgumentException("Invalid menu size: " + size);
        }
        this.size = size;
        return this;
    }

    /**
     * Adds a menu item to the menu.
     * 
     * <p>
     * The item is placed in the first free slot at or after the current item count.
     * Use {@link #item(int, MenuItem)} for precise slot control.
     * </p>
     * 
     * @param item the menu item to add
     * @return this builder for method chaining
     * @throws IllegalArgumentException if menu becomes too full
     */
    public MenuBuilder item(MenuItem item) {
        // Starts at the item count and skips slots already taken; for example, after item(0, a)
        // and item(5, b) the next slot is 2.
        int nextSlot = items.size();
        while (items.containsKey(nextSlot)) {
            nextSlot++;
        }
        if (nextSlot >= menuType.getMaxSlots()) {
            throw new IllegalArgumentException("Menu is full (max slots: " + menuType.getMaxSlots() + ")");
        }

        items.put(nextSlot, item);
        return this;
    }

    /**
     * Adds a menu item to a specific slot.
     * 
     * @param slot the slot position (0-based)
     * @param item the menu item to add
     * @return this builder for method chaining
     * @throws IllegalArgumentException if slot is invalid
     */
    public MenuBuilder item(int slot, MenuItem item) {
        // Slot -1 passes this check and is stored as a key like any other slot.
        if (!menuType.isValidSize(1) || !MenuAPI.isValidSlot(menuType, slot)) {
            throw new IllegalArgumentException("Invalid slot: " + slot);
        }

        // A duplicate slot replaces the earlier item without warning.
        items.put(slot, item);
        return this;
    }

    /**
     * Adds multiple menu items at once.
     * 
     * @param itemArray the menu items to add
     * @return this builder for method chaining
     */
    public MenuBuilder items(MenuItem... itemArray) {
        for (MenuItem menuItem : itemArray) {
            // Each item goes through the single-item path, so an overflow throws partway and
            // leaves the earlier items added.
            item(menuItem);
        }
        return this;
    }

    /**
     * Sets the menu theme.
     * 
     * @param theme the theme to use
     * @return this builder for method chaining
     */
    public MenuBuilder theme(MenuTheme theme) {
        this.theme = theme;
        return this;
    }

    /**
     * Sets the menu layout.
     * 
     * @param layout the layout to use
     * @return this builder for method chaining
     */
    public MenuBuilder layout(MenuLayout layout) {
        this.layout = layout;
        return this;
    }

    /**
     * Adds a custom property to the menu.
     * 
     * @param key   the property key
     * @param value the property value
     * @return this builder for method chaining
     */
    public MenuBuilder property(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Adds multiple properties to the menu.
     * 
     * @param properties the properties to add
     * @return this builder for method chaining
     */
    public MenuBuilder properties(Map<String, Object> properties) {
        this.properties.putAll(properties);
        return this;
    }

    /**
     * Fills the remaining slots with the specified item.
     * 
     * <p>
     * Every free slot from the current item count up to the menu type's
     * maximum slot count receives the border item.
     * </p>
     * 
     * @param borderItem the item to use for the border
     * @return this builder for method chaining
     */
    public MenuBuilder border(MenuItem borderItem) {
        // Starts at the item count, not at 0, so a gap below that count stays empty; for example,
        // with items in slots 0 and 5, filling starts at 2 and skips 5.
        for (int i = items.size(); i < menuType.getMaxSlots(); i++) {
            if (!items.containsKey(i)) {
                items.put(i, borderItem);
            }
        }
        return this;
    }

    /**
     * Intended to fill empty slots with a filler item; currently has no effect.
     * 
     * @param fillerItem the item to use for empty slots
     * @return this builder for method chaining
     */
    public MenuBuilder filler(MenuItem fillerItem) {
        // Returns the builder unchanged; the filler item is ignored.
        return this;
    }

    /**
     * Builds the menu without opening it.
     * 
     * @return true if the menu was created successfully, false otherwise
     */
    public boolean build() {
        return build(false);
    }

    /**
     * Builds and opens the menu for the player.
     * 
     * @return true if the menu was created and opened successfully, false otherwise
     */
    public boolean buildAndOpen() {
        return build(true);
    }

    /**
     * Builds the menu with optional opening based on the shouldOpen parameter.
     * 
     * <p>
     * The menu is registered with the MenuManager only when shouldOpen is true.
     * If validation fails, the result is true when the menu was not to be opened
     * and false otherwise.
     * </p>
     * 
     * @param shouldOpen whether to open the menu immediately after creation
     * @return true if the menu was created (and opened if requested), false
     *         otherwise
     */
    public boolean build(boolean shouldOpen) {
        // When the manager is not ready, a build that should not open still reports success.
        if (!MenuManager.isInitialized()) {
            LogUtil.error("MenuManager not initialized");
            return !shouldOpen;
        }

        try {
            // Validate menu before building
            if (items.isEmpty()) {
                LogUtil.warning("Attempted to build empty menu for player " + playerId);
                return !shouldOpen; // Return true only if we weren't expected to open
            }

            if (items.size() < menuType.getMinSize()) {
                LogUtil.warning("Menu has too few items for type " + menuType.getKey() + " (min: "
                        + menuType.getMinSize() + ")");
                return !shouldOpen;
            }

            // Counts items, not the highest slot, so a high slot index alone does not fail this
            // check.
            if (items.size() > menuType.getMaxSlots()) {
                LogUtil.warning("Menu has too many items for type " + menuType.getKey() + " (max: "
                        + menuType.getMaxSlots() + ")");
                return !shouldOpen;
            }

            // Create menu object for validation (it is not stored)
            @SuppressWarnings("unused")
            SimpleMenu menuToValidate = new SimpleMenu(playerId, menuType, title, size,
                    items, theme, layout, properties);

            // Register the menu with the MenuManager when it should be opened
            if (shouldOpen) {
                // Each item is passed with its slot key as its slot, and the manager's boolean
                // result is not checked.
                MenuManager.createMenu(playerId, menuType, title, items.entrySet().stream()
                        .map(e -> e.getValue().withSlot(e.getKey())).toArray(MenuItem[]::new));
            }

            if (MenuConfig.isDebugMode()) {
                LogUtil.info(String.format("Built menu for player %s: type=%s, size=%d, title='%s'",
                        playerId, menuType.getKey(), items.size(), title != null ? title : "[Default]"));
            }

            // Reached even if MenuManager.createMenu returned false.
            return true;

        } catch (Exception e) {
            // Only the exception message is logged; the stack trace is not passed to the logger.
            LogUtil.error("Error building menu for player " + playerId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Gets the current menu items.
     * 
     * @return array of menu items
     */
    public MenuItem[] getItems() {
        return items.values().toArray(new MenuItem[0]);
    }

    /**
     * Gets the current menu item map.
     * 
     * @return map of slot to menu item
     */
    public Map<Integer, MenuItem> getItemMap() {
        // A TreeMap copy sorted by slot, so callers cannot change the builder's own map through
        // it.
        return new TreeMap<>(items);
    }

    /**
     * Creates a copy of this builder with the same configuration.
     * 
     * <p>
     * Useful for creating template-based menus with variations.
     * </p>
     * 
     * @return a new builder with copied configuration
     */
    public MenuBuilder copy() {
        MenuBuilder copy = new MenuBuilder(playerId, menuType);
        copy.title = this.title;
        copy.size = this.size;
        // Copies map entries, so the copy holds the same MenuItem, theme and layout objects as the
        // original.
        copy.items.putAll(this.items);
        copy.theme = this.theme;
        copy.layout = this.layout;
        copy.properties.putAll(this.properties);
        return copy;
    }

    /**
     * Gets the estimated menu size based on size and item count.
     * 
     * @return estimated number of slots needed
     */
    public int getEstimatedSize() {
        // The larger of the set size and the item count; for example, size 9 with 12 items gives
        // 12.
        return Math.max(size, items.size());
    }

    @Override
    public String toString() {
        return String.format("MenuBuilder{player=%s, type=%s, size=%d, items=%d}",
                playerId, menuType.getKey(), size, items.size());
    }
}
