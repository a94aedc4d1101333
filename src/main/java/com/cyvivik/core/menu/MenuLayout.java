package com.cyvivik.core.menu;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a configurable menu layout for consistent positioning and design.
 * 
 * This class provides standardized layout options and positioning helpers
 * for different menu sizes and styles.
 */
public final class MenuLayout {
    
    private final LayoutType type;
    private final String name;
    private final String description;
    private final int slotCount;
    private final Map<String, Object> properties;
    
    /**
     * Predefined layout types.
     */
    public enum LayoutType {
        // Grid layouts
        GRID_3X3("grid_3x3", "3x3 grid layout", 9),
        /**
         * All grid types report 9 here, whatever their row count. That value is also the column
         * width that getGridPosition divides by.
         */
        GRID_3X9("grid_3x9", "3x9 grid layout", 9),
        GRID_4X9("grid_4x9", "4x9 grid layout", 9),
        GRID_5X9("grid_5x9", "5x9 grid layout", 9),
        GRID_6X9("grid_6x9", "6x9 grid layout", 9),
        
        // List layouts
        LIST_SINGLE("list_single", "Single column list", 1),
        LIST_DOUBLE("list_double", "Double column list", 2),
        LIST_TRIPLE("list_triple", "Triple column list", 3),
        
        // Pattern layouts
        CIRCULAR("circular", "Circular arrangement", 1),
        SPIRAL("spiral", "Spiral arrangement from center", 1),
        BORDER_1("border_1", "Single border layer", 1),
        BORDER_2("border_2", "Double border layer", 2),
        BORDER_3("border_3", "Triple border layer", 3),
        
        // Custom layouts
        CUSTOM("custom", "Custom layout pattern", 0);
        
        private final String key;
        private final String description;
        private final int slotCount;
        
        LayoutType(String key, String description, int slotCount) {
            this.key = key;
            this.description = description;
            this.slotCount = slotCount;
        }
        
        public String getKey() { return key; }
        public String getDescription() { return description; }
        public int getSlotCount() { return slotCount; }
    }

    /**
     * Creates a new menu layout.
     * 
     * @param type The layout type
     * @param name The layout name
     * @param description The layout description
     * @param slotCount The number of slots this layout uses
     */
    public MenuLayout(LayoutType type, String name, String description, int slotCount) {
        this.type = type;
        this.name = name;
        this.description = description;
        this.slotCount = slotCount;
        // The properties map is mutable and shared by all calls. property and properties write
        // into it, and later values replace earlier ones with the same key.
        this.properties = new HashMap<>();
    }
    
    /**
     * Gets the layout type.
     * 
     * @return The layout type
     */
    public LayoutType getType() {
        return type;
    }
    
    /**
     * Gets the layout name.
     * 
     * @return The layout name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the layout description.
     * 
     * @return The layout description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Gets the number of slots this layout uses.
     * 
     * @return The slot count
     */
    public int getSlotCount() {
        return slotCount;
    }
    
    /**
     * Gets a layout property.
     * 
     * @param key The property key
     * @return The property value
     */
    public Object getProperty(String key) {
        return properties.get(key);
    }
    
    /**
     * Sets a layout property.
     * 
     * @param key The property key
     * @param value The property value
     * @return This layout for chaining
     */
    public MenuLayout property(String key, Object value) {
        properties.put(key, value);
        return this;
    }
    
    /**
     * Sets multiple layout properties.
     * 
     * @param properties The properties map
     * @return This layout for chaining
     */
    public MenuLayout properties(Map<String, Object> properties) {
        // This copies the entries in, so later changes to the caller's map do not affect this
        // layout.
        this.properties.putAll(properties);
        return this;
    }
    
    /**
     * Gets the position for a slot in this layout.
     * 
     * @param index The slot index (0-based)
     * @return The position as [row, column]
     */
    public int[] getGridPosition(int index) {
        // The grid cases ignore the instance slotCount and use their fixed column width. For
        // example, index 12 in GRID_4X9 gives [1, 3], and index 4 in GRID_3X3 gives [1, 1].
        // Indexes are not range-checked, so a negative index gives a negative row or column.
        switch (type) {
            case GRID_3X3:
                return new int[]{index / 3, index % 3};
            case GRID_3X9:
                return new int[]{index / 9, index % 9};
            case GRID_4X9:
                return new int[]{index / 9, index % 9};
            case GRID_5X9:
                return new int[]{index / 9, index % 9};
            case GRID_6X9:
                return new int[]{index / 9, index % 9};
            // This branch divides by the instance slotCount, not the type's count. A layout built
            // with slotCount 0 therefore throws ArithmeticException. For example, index 5 with
            // slotCount 2 gives [2, 1].
            default:
                // For non-grid layouts, use rows that are slotCount wide
                return new int[]{index / slotCount, index % slotCount};
        }
    }
    
    
    /**
     * Checks if this layout supports the given number of slots.
     * 
     * @param slotCount The number of slots to check
     * @return true if the layout supports this slot count
     */
    public boolean supportsSlotCount(int slotCount) {
        // The match must be exact. A layout is not counted as supporting fewer slots than it has.
        return this.slotCount == slotCount;
    }
    
    /**
     * Checks if this layout is compatible with the given menu type.
     * 
     * @param menuType The menu type to check
     * @return true if the layout is compatible
     */
    public boolean isCompatibleWith(MenuType menuType) {
        switch (type) {
            case GRID_3X3:
            case GRID_3X9:
            case GRID_4X9:
            case GRID_5X9:
            case GRID_6X9:
                // Only the column width of 9 is checked here, not the full row count. This means a
                // 6x9 layout passes for any menu type with at least 9 slots.
                return menuType.getMaxSlots() >= 9;
                
            case LIST_SINGLE:
                return menuType.getMaxSlots() >= 1;
                
            case LIST_DOUBLE:
                return menuType.getMaxSlots() >= 2;
                
            case LIST_TRIPLE:
                return menuType.getMaxSlots() >= 3;
                
            case CIRCULAR:
                return menuType.getMaxSlots() >= 1;
                
            case SPIRAL:
                return menuType.getMaxSlots() >= 1;
                
            case BORDER_1:
            case BORDER_2:
            case BORDER_3:
                // All three border depths share the same minimum of 3. The number of layers does
                // not raise it.
                return menuType.getMaxSlots() >= 3;
                
            case CUSTOM:
                // Custom layouts are always treated as compatible
                return true;
                
            default:
                return true;
        }
    }
    
    /**
     * Gets the recommended layout type for a given slot count.
     * 
     * @param slotCount The number of slots needed
     * @return The recommended layout type
     */
    public static LayoutType getBestLayoutType(int slotCount) {
        // The thresholds are checked in order, so the first match wins. Counts of 10 to 27 map to
        // GRID_3X9. Zero and negative
        // counts give LIST_SINGLE. Anything above 54 gives CUSTOM.
        if (slotCount <= 1) return LayoutType.LIST_SINGLE;
        if (slotCount <= 2) return LayoutType.LIST_DOUBLE;
        if (slotCount <= 3) return LayoutType.LIST_TRIPLE;
        if (slotCount <= 9) return LayoutType.GRID_3X3;
        if (slotCount <= 18) return LayoutType.GRID_3X9;
        if (slotCount <= 27) return LayoutType.GRID_3X9;
        if (slotCount <= 36) return LayoutType.GRID_4X9;
        if (slotCount <= 45) return LayoutType.GRID_5X9;
        if (slotCount <= 54) return LayoutType.GRID_6X9;
        return LayoutType.CUSTOM;
    }
    
    /**
     * Gets all available layout types.
     * 
     * @return Array of all layout types
     */
    public static LayoutType[] getAllLayoutTypes() {
        return LayoutType.values();
    }
    
    /**
     * Creates a grid layout with the specified dimensions.
     * 
     * @param rows The number of rows
     * @param cols The number of columns
     * @return A new grid layout
     */
    public static MenuLayout createGrid(int rows, int cols) {
        LayoutType type;
        // Only these five exact sizes are accepted, and anything else throws. The stored slotCount
        // is rows * cols, for example 4 x 9 = 36, while getGridPosition still uses a width of 9.
        if (rows == 3 && cols == 3) type = LayoutType.GRID_3X3;
        else if (rows == 3 && cols == 9) type = LayoutType.GRID_3X9;
        else if (rows == 4 && cols == 9) type = LayoutType.GRID_4X9;
        else if (rows == 5 && cols == 9) type = LayoutType.GRID_5X9;
        else if (rows == 6 && cols == 9) type = LayoutType.GRID_6X9;
        else throw new IllegalArgumentException("Unsupported grid size: " + rows + "x" + cols);
        
        return new MenuLayout(type, "Grid " + rows + "x" + cols, 
                            "Standard " + rows + "x" + cols + " grid", rows * cols);
    }
    
    /**
     * Creates a list layout with the specified number of columns.
     * 
     * @param columns The number of columns
     * @return A new list layout
     */
    public static MenuLayout createList(int columns) {
        // The range is checked before the switch, so the default branch below is reached only if
        // the two checks ever disagree.
        if (columns < 1 || columns > 3) {
            throw new IllegalArgumentException("Invalid column count: " + columns);
        }
        
        LayoutType type;
        switch (columns) {
            case 1: type = LayoutType.LIST_SINGLE; break;
            case 2: type = LayoutType.LIST_DOUBLE; break;
            case 3: type = LayoutType.LIST_TRIPLE; break;
            default: throw new IllegalArgumentException("Unsupported column count: " + columns);
        }
        
        // The slot count stored here is the column count, and getGridPosition's default branch
        // uses it as the row width.
        return new MenuLayout(type, "List " + columns + " columns", 
                            "Standard " + columns + "-column list", columns);
    }
    
    /**
     * Creates a border layout with the specified number of layers.
     * 
     * @param layers The number of border layers
     * @return A new border layout
     */
    public static MenuLayout createBorder(int layers) {
        // Only 1 to 3 layers are accepted, and any other value throws before a type is chosen.
        if (layers < 1 || layers > 3) {
            throw new IllegalArgumentException("Invalid layer count: " + layers);
        }
        
        LayoutType type;
        switch (layers) {
            case 1: type = LayoutType.BORDER_1; break;
            case 2: type = LayoutType.BORDER_2; break;
            case 3: type = LayoutType.BORDER_3; break;
            default: throw new IllegalArgumentException("Unsupported layer count: " + layers);
        }
        
        // The slot count is (layers + 2) * 9 - 18. This gives 9 for one layer, 18 for two and 27
        // for three, so each layer adds a row of 9.
        return new MenuLayout(type, "Border " + layers + " layers", 
                            "Standard " + layers + "-layer border", (layers + 2) * 9 - 18);
    }

    /**
     * Returns a string representation of this menu layout.
     * 
     * @return String representation
     */
    @Override
    public String toString() {
        return String.format(
                "MenuLayout{type=%s, name='%s', slots=%d}",
                type, name, slotCount
        );
    }

}
