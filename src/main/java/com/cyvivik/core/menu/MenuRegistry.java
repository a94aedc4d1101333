package com.cyvivik.core.menu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registry to track active Menu instances per player.
 * The central MenuListener will dispatch inventory events to the active menu.
 */
public final class MenuRegistry {
    /**
     * A plain HashMap, so access is expected from the main server thread only.
     */
    private static final Map<UUID, Menu> activeMenus = new HashMap<>();

    public static void register(UUID playerId, Menu menu) {
        activeMenus.put(playerId, menu);
    }

    /**
     * Called on every inventory close, so an entry lasts only until the player's next close.
     */
    public static void unregister(UUID playerId) {
        activeMenus.remove(playerId);
    }

    public static Menu getActiveMenu(UUID playerId) {
        return activeMenus.get(playerId);
    }

    public static boolean hasActiveMenu(UUID playerId) {
        return activeMenus.containsKey(playerId);
    }
}
