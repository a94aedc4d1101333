package com.cyvivik.core.menu;

import com.cyvivik.core.config.CoreConfig;

/**
 * Menu system configuration accessor for RunestoneCore.
 * 
 * <p>
 * This class provides typed access to menu system configuration values
 * from the CoreConfig system. All methods are static.
 * </p>
 * 
 */
public final class MenuConfig {

    // Configuration keys
    @SuppressWarnings("unused")
    private static final String MENU_ENABLED = "menu.enabled";

    /**
     * The key constants are not used; each getter repeats the key string itself.
     */
    @SuppressWarnings("unused")
    private static final String MENU_TIMEOUT_MS = "menu.timeout_ms";

    @SuppressWarnings("unused")
    private static final String CLEANUP_INTERVAL_MS = "menu.cleanup_interval_ms";

    @SuppressWarnings("unused")
    private static final String MAX_MENUS_PER_PLAYER = "menu.max_menus_per_player";

    @SuppressWarnings("unused")
    private static final String AUTO_CLOSE_ON_LOGOUT = "menu.auto_close_on_logout";

    @SuppressWarnings("unused")
    private static final String DEBUG_MENU = "menu.debug";

    @SuppressWarnings("unused")
    private static final String DEFAULT_MENU_SIZE = "menu.default_size";

    @SuppressWarnings("unused")
    private static final String REQUIRE_PERMISSIONS = "menu.require_permissions";

    // Private constructor to prevent instantiation
    private MenuConfig() {
    }

    /**
     * Checks if the menu system is enabled.
     * 
     * @return true if the menu system is enabled
     */
    public static boolean isEnabled() {
        // Every getter reads the config again on each call, so changes apply without a restart.
        return CoreConfig.getBoolean("menu.enabled", true);
    }

    /**
     * Gets the menu timeout in milliseconds.
     * 
     * <p>
     * Default is 30 seconds (30000ms).
     * </p>
     * 
     * @return the menu timeout in milliseconds
     */
    public static long getMenuTimeoutMs() {
        return CoreConfig.getLong("menu.timeout_ms", 30000L);
    }

    /**
     * Gets the cleanup interval in milliseconds.
     * 
     * <p>
     * Default is 1 minute (60000ms).
     * </p>
     * 
     * @return the cleanup interval in milliseconds
     */
    public static long getCleanupIntervalMs() {
        return CoreConfig.getLong("menu.cleanup_interval_ms", 60000L);
    }

    /**
     * Gets the maximum number of menus per player.
     * 
     * <p>
     * Default is 5 menus per player.
     * </p>
     * 
     * @return the maximum number of menus per player
     */
    public static int getMaxMenusPerPlayer() {
        return CoreConfig.getInt("menu.max_menus_per_player", 5);
    }

    /**
     * Checks if menus should close automatically on player logout.
     * 
     * <p>
     * Default is true.
     * </p>
     * 
     * @return true if menus should close on logout
     */
    public static boolean isAutoCloseOnLogout() {
        return CoreConfig.getBoolean("menu.auto_close_on_logout", true);
    }

    /**
     * Checks if debug mode is enabled for menu operations.
     * 
     * <p>
     * Default is false.
     * </p>
     * 
     * @return true if debug mode is enabled
     */
    public static boolean isDebugMode() {
        return CoreConfig.getBoolean("menu.debug", false);
    }

    /**
     * Gets the default menu size for new menus.
     * 
     * <p>
     * Default is 9 slots.
     * </p>
     * 
     * @return the default menu size
     */
    public static int getDefaultMenuSize() {
        return CoreConfig.getInt("menu.default_size", 9);
    }

    /**
     * Checks if menu actions require permission checks.
     * 
     * <p>
     * Default is false.
     * </p>
     * 
     * @return true if permission checks are required
     */
    public static boolean isRequirePermissions() {
        return CoreConfig.getBoolean("menu.require_permissions", false);
    }

    /**
     * Validates the menu configuration to ensure values are within acceptable
     * ranges.
     * 
     * @return true if configuration is valid
     */
    public static boolean isConfigurationValid() {
        try {
            long timeout = getMenuTimeoutMs();
            // Accepted range is 5000 to 300000 ms inclusive; the 30000 default is inside it.
            if (timeout < 5000 || timeout > 300000) { // 5 seconds to 5 minutes
                return false;
            }

            long cleanupInterval = getCleanupIntervalMs();
            // The minimum of 30000 here equals the threshold getPerformanceRecommendations warns
            // about, so a valid config never triggers that warning.
            if (cleanupInterval < 30000 || cleanupInterval > 300000) { // 30 seconds to 5 minutes
                return false;
            }

            int maxMenus = getMaxMenusPerPlayer();
            // 8 to 10 still passes here but gets a warning from getPerformanceRecommendations.
            if (maxMenus < 1 || maxMenus > 10) { // 1 to 10 menus per player
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets a summary of the current menu configuration for debugging.
     * 
     * @return a formatted string with current configuration values
     */
    public static String getConfigurationSummary() {
        return String.format(
                "MenuConfig[enabled=%s, timeout=%dms, cleanup=%dms, maxMenus=%d, autoCloseLogout=%s, requirePerms=%s, debug=%s, defaultSize=%d]",
                isEnabled(),
                getMenuTimeoutMs(),
                getCleanupIntervalMs(),
                getMaxMenusPerPlayer(),
                isAutoCloseOnLogout(),
                isRequirePermissions(),
                isDebugMode(),
                getDefaultMenuSize());
    }

    /**
     * Gets current configuration values as an array.
     * 
     * @return an array containing current configuration values
     */
    public static Object[] getConfigurationValues() {
        return new Object[] {
                isEnabled(),
                getMenuTimeoutMs(),
                getCleanupIntervalMs(),
                getMaxMenusPerPlayer(),
                isAutoCloseOnLogout(),
                isRequirePermissions(),
                isDebugMode(),
                getDefaultMenuSize()
        };
    }

    /**
     * Gets performance recommendations based on current configuration.
     * 
     * @return recommendations string
     */
    public static String getPerformanceRecommendations() {
        StringBuilder recommendations = new StringBuilder();

        long timeout = getMenuTimeoutMs();
        // Values from 5000 to 9999 pass validation but still get this warning.
        if (timeout < 10000) {
            recommendations.append("WARNING: Very short menu timeout may cause auto-close issues. ");
            recommendations.append("Consider increasing to at least 15000ms.\n");
        }

        int maxMenus = getMaxMenusPerPlayer();
        if (maxMenus > 7) {
            recommendations.append("WARNING: High max menu limit may cause memory issues. ");
            recommendations.append("Consider reducing to 5 or less.\n");
        }

        long cleanupInterval = getCleanupIntervalMs();
        if (cleanupInterval < 30000) {
            recommendations.append("WARNING: Frequent cleanup may cause performance issues. ");
            recommendations.append("Consider increasing to 60000ms or more.\n");
        }

        // The optimal message appears only when no warning was added.
        if (recommendations.length() == 0) {
            recommendations.append("Configuration appears optimal for current server load.");
        }

        return recommendations.toString();
    }

    /**
     * Checks if the menu system is properly configured and enabled.
     * 
     * @return true if the system is ready for use
     */
    public static boolean isSystemReady() {
        // Enabled alone is not enough; out-of-range values also make the system not ready.
        return isEnabled() && isConfigurationValid();
    }

    /**
     * Gets the estimated memory usage based on current configuration.
     * 
     * @return estimated memory usage in bytes per player
     */
    public static long getEstimatedMemoryUsage() {
        // Per player: the default of 5 menus gives 5120 bytes. The multiplication is done in int
        // before widening, which is fine within the validated range of 1 to 10.
        int maxMenus = getMaxMenusPerPlayer();
        // Rough estimate: each menu takes about 1KB in memory
        return maxMenus * 1024;
    }
}
