/*
 * Enumerates every kind of menu with its fixed settings: a lookup key, a title and description,
 * whether a player or an admin is needed, a row-count range with a default, and whether the menu
 * is closable and modal. Instance methods answer questions about one type: size checks and
 * clamping, access checks, suggested uses and a category label. Static methods scan values() to
 * find a type by key or to filter types by their flags. Sizes are counted in rows of nine slots,
 * as getMaxSlots shows. All state is fixed per constant, so every method only reads it.
 */
package com.cyvivik.core.menu;

import java.util.Arrays;

/**
 * Menu types for different interface purposes
 */
public enum MenuType {

    // Player interface menus
    PLAYER_MAIN("player_main", "Main player menu with navigation", "Main player menu with navigation", true, false, 6, 1, 6, true, false),
    PLAYER_STATS("player_stats", "Player statistics and achievements", "Player statistics and achievements", true, false, 6, 1, 6, true, false),
    PLAYER_INVENTORY("player_inventory", "Player inventory management", "Player inventory management", true, false, 6, 1, 6, true, false),
    PLAYER_EQUIPMENT("player_equipment", "Player equipment and gear", "Player equipment and gear", true, false, 6, 1, 6, true, false),
    PLAYER_SKILLS("player_skills", "Player skill tree and abilities", "Player skill tree and abilities", true, false, 6, 1, 6, true, false),
    PLAYER_SOCIAL("player_social", "Player social interactions and relationships", "Player social interactions and relationships", true, false, 6, 1, 6, true, false),

    // Administrative menus
    SYSTEM_ADMIN("system_admin", "Administrative system controls and tools", "Administrative system controls and tools", false, true, 6, 1, 6, true, false),
    SYSTEM_CONFIG("system_config", "System configuration and settings", "System configuration and settings", false, true, 6, 1, 6, true, false),
    SYSTEM_MODERATION("system_moderation", "Moderation tools and punishment history", "Moderation tools and punishment history", false, true, 6, 1, 6, true, false),
    SYSTEM_DEBUG("system_debug", "Debug and diagnostic tools", "Debug and diagnostic tools", false, true, 6, 1, 6, true, false),

    // Utility menus
    UTILITY_CONFIRM("utility_confirm", "Confirmation dialogs for important actions", "Confirmation dialogs for important actions", false, false, 3, 1, 6, true, true),
    UTILITY_INPUT("utility_input", "Text input dialogs and forms", "Text input dialogs and forms", false, false, 3, 1, 6, true, true),
    UTILITY_SELECT("utility_select", "Selection from multiple options", "Selection from multiple options", false, false, 3, 1, 6, true, true),
    UTILITY_INFO("utility_info", "Information display and help dialogs", "Information display and help dialogs", false, false, 3, 1, 6, true, false),

    // Addon integration menus
    ADDON_COMBAT("addon_combat", "Combat-specific addon menus", "Combat-specific addon menus", false, false, 6, 1, 6, true, false),
    ADDON_GATHERING("addon_gathering", "Gathering-specific addon menus", "Gathering-specific addon menus", false, false, 6, 1, 6, true, false),
    ADDON_ARTISAN("addon_artisan", "Artisan/crafting-specific addon menus", "Artisan/crafting-specific addon menus", false, false, 6, 1, 6, true, false),
    ADDON_SOCIAL("addon_social", "Social-specific addon menus", "Social-specific addon menus", false, false, 6, 1, 6, true, false),

    // Modal/overlay menus
    MODAL_CONFIRM("modal_confirm", "Modal confirmation with Yes/No/Cancel", "Modal confirmation with Yes/No/Cancel", false, false, 3, 1, 6, false, true),
    MODAL_ERROR("modal_error", "Error modal with acknowledgment", "Error modal with acknowledgment", false, false, 3, 1, 6, false, true),
    MODAL_SUCCESS("modal_success", "Success modal with confirmation", "Success modal with confirmation", false, false, 3, 1, 6, false, true),
    MODAL_ALERT("modal_alert", "Alert modal with warning/info", "Alert modal with warning/info", false, false, 3, 1, 6, false, true);

    /**
     * Constructor arguments fill these fields in declaration order. For every constant,
     * displayName and description hold the same text, and requiresPlayer and requiresAdmin are
     * never both true.
     */
    private final String key;
    private final String displayName;
    private final String description;
    private final boolean requiresPlayer;
    private final boolean requiresAdmin;
    /**
     * The three sizes are row counts. Every constant uses the range 1 to 6, with its default
     * inside that range.
     */
    private final int defaultSize;
    private final int minSize;
    private final int maxSize;
    private final boolean closable;
    private final boolean modal;

    MenuType(String key, String displayName, String description, boolean requiresPlayer,
             boolean requiresAdmin, int defaultSize, int minSize, int maxSize,
             boolean closable, boolean modal) {
        this.key = key;
        this.displayName = displayName;
        this.description = description;
        this.requiresPlayer = requiresPlayer;
        this.requiresAdmin = requiresAdmin;
        this.defaultSize = defaultSize;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.closable = closable;
        this.modal = modal;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public boolean requiresPlayer() {
        return requiresPlayer;
    }

    public boolean requiresAdmin() {
        return requiresAdmin;
    }

    /**
     * Converts the row limit to a slot count: with maxSize 6 this gives 6 × 9 = 54.
     */
    public int getMaxSlots() {
        return maxSize * 9; // Maximum rows * 9 slots per row
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isClosable() {
        return closable;
    }

    public boolean isModal() {
        return modal;
    }

    /**
     * Check if a size is valid for this menu type
     */
    public boolean isValidSize(int size) {
        // The range is inclusive at both ends, so with 1..6 the values 1 and 6 pass while 0 and 7
        // fail.
        return size >= minSize && size <= maxSize;
    }

    /**
     * Clamp a size to valid range for this menu type
     */
    public int clampSize(int size) {
        // Caps the value at maxSize first and then raises it to minSize. With 1..6, 9 becomes 6, 0
        // and -5 become 1, and 4 stays 4, so the result passes isValidSize whenever minSize ≤
        // maxSize.
        return Math.max(minSize, Math.min(maxSize, size));
    }

    /**
     * Check if this menu type is appropriate for the given player/admin status
     */
    public boolean isAppropriate(boolean hasPlayer, boolean hasAdmin) {
        // Each flag blocks only when the type demands it, so types with neither flag suit any
        // caller. For example, SYSTEM_ADMIN with hasAdmin false gives false whatever hasPlayer is.
        if (requiresPlayer && !hasPlayer) return false;
        if (requiresAdmin && !hasAdmin) return false;
        return true;
    }

    /**
     * Get suggested use cases for this menu type
     */
    public String[] getSuggestedUses() {
        // Builds a new array on each call, so callers may change it freely. Types without their
        // own case, such as PLAYER_SOCIAL, SYSTEM_DEBUG, every addon type and three of the four
        // modal types, get the generic default list.
        switch (this) {
            case PLAYER_MAIN:
                return new String[]{"Navigation", "Quick access", "Settings", "Logout"};
            case PLAYER_STATS:
                return new String[]{"View stats", "Achievements", "Progress tracking"};
            case PLAYER_INVENTORY:
                return new String[]{"Item management", "Sorting", "Quick access"};
            case PLAYER_EQUIPMENT:
                return new String[]{"View equipment", "Stat bonuses", "Enchantments"};
            case PLAYER_SKILLS:
                return new String[]{"Skill tree", "Ability upgrades", "Experience"};
            case SYSTEM_ADMIN:
                return new String[]{"Server settings", "User management", "Debug tools"};
            case SYSTEM_CONFIG:
                return new String[]{"Core configuration", "Addon settings", "Performance tuning"};
            case UTILITY_CONFIRM:
                return new String[]{"Confirm actions", "Prevent mistakes", "Safety checks"};
            case UTILITY_INPUT:
                return new String[]{"Text input", "Forms", "Data entry"};
            case MODAL_CONFIRM:
                return new String[]{"Yes/No/Cancel", "Accept/Decline"};
            default:
                return new String[]{"General menu", "Information display", "Navigation"};
        }
    }

    /**
     * Get menu type from key
     */
    public static MenuType fromKey(String key) {
        // Compares each key exactly and case-sensitively, in declaration order. "player_main"
        // gives PLAYER_MAIN, while "PLAYER_MAIN", an unknown key or null all give null, so callers
        // must handle a null result.
        if (key == null) return null;
        for (MenuType type : values()) {
            if (type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Get all player-facing menu types
     */
    public static MenuType[] getPlayerMenus() {
        return Arrays.stream(values())
            .filter(MenuType::requiresPlayer)
            .toArray(MenuType[]::new);
    }

    /**
     * Get all admin-only menu types
     */
    public static MenuType[] getAdminMenus() {
        return Arrays.stream(values())
            .filter(MenuType::requiresAdmin)
            .toArray(MenuType[]::new);
    }

    /**
     * Get all menu types that require neither a player nor admin
     */
    public static MenuType[] getSystemMenus() {
        // Keeps the types with neither flag set: the four utility, four addon and four modal
        // constants.
        return Arrays.stream(values())
            .filter(type -> !type.requiresPlayer() && !type.requiresAdmin())
            .toArray(MenuType[]::new);
    }

    /**
     * Get all menu types that require neither a player nor admin
     */
    public static MenuType[] getUtilityMenus() {
        // Uses the same predicate as getSystemMenus, so both methods return the same twelve types
        // in the same order.
        return Arrays.stream(values())
            .filter(type -> !type.requiresPlayer() && !type.requiresAdmin())
            .toArray(MenuType[]::new);
    }

    /**
     * Get all modal/overlay menu types
     */
    public static MenuType[] getModalMenus() {
        // Returns seven types: UTILITY_CONFIRM, UTILITY_INPUT, UTILITY_SELECT and the four MODAL_
        // constants.
        return Arrays.stream(values())
            .filter(MenuType::isModal)
            .toArray(MenuType[]::new);
    }

    /**
     * Get all available menu types
     */
    public static MenuType[] getAllMenus() {
        // values() returns a fresh copy of the constant array on each call, so changing the result
        // does not affect the enum.
        return values();
    }

    /**
     * Get the default title for this menu type
     */
    public String getDefaultTitle() {
        // SimpleMenu uses this title when it is given a null one.
        return displayName;
    }

    /**
     * Get the menu category for organization
     */
    public String getCategory() {
        // The flag checks run before the name lists, so a type is labelled by the first flag it
        // matches. UTILITY_CONFIRM is modal and gets "Modal Dialog", and every PLAYER_ constant
        // stops at "Player Menu".
        if (this == null) return "Unknown";
        
        // Player interface menus
        if (requiresPlayer()) return "Player Menu";
        
        // Administrative menus
        if (requiresAdmin()) return "Admin Menu";
        
        // Modal/overlay menus
        if (isModal()) return "Modal Dialog";
        
        // Default categorization based on type
        if (this == PLAYER_MAIN || this == PLAYER_STATS || this == PLAYER_INVENTORY ||
            this == PLAYER_EQUIPMENT || this == PLAYER_SKILLS || this == PLAYER_SOCIAL) {
            return "Player Interface";
        } else if (this == SYSTEM_ADMIN || this == SYSTEM_CONFIG || 
                   this == SYSTEM_MODERATION || this == SYSTEM_DEBUG) {
            return "System Tool";
        } else if (this == UTILITY_CONFIRM || this == UTILITY_INPUT ||
                   this == UTILITY_SELECT || this == UTILITY_INFO) {
            // Reached by UTILITY_INFO, the one utility type that is neither player-bound,
            // admin-only nor modal; the addon types likewise fall through to "Addon Integration".
            return "Utility Tool";
        } else if (this == ADDON_COMBAT || this == ADDON_GATHERING ||
                   this == ADDON_ARTISAN || this == ADDON_SOCIAL) {
            return "Addon Integration";
        }
        
        return "Custom Menu";
    }
}
