package com.cyvivik.core.cooldown;

import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.data.CooldownDataStore;
import com.cyvivik.core.logging.LogUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Event listener for cooldown-related events.
 * 
 * This listener handles persistence and cleanup of player cooldowns in response to
 * Bukkit events. The cooldowns are persisted through {@link com.cyvivik.core.data.CooldownDataStore}.
 * 
 * The in-memory cooldown cache may be optionally cleared on player logout based on the
 * `cooldowns.clear_on_logout` configuration setting, which prevents memory leaks from long-term
 * offline players.
 * 
 * Events handled:
 * - {@link PlayerQuitEvent}: Saves persisted cooldown state, then optionally clears in-memory cache if configured
 * - {@link PlayerJoinEvent}: Loads persisted cooldown state for the player
 */
public class CooldownListener implements Listener {

    /**
     * Handles player logout to manage cooldown persistence and cleanup.
     * 
     * When a player disconnects from the server, this event handler:
     * 1. Saves the player's cooldowns through the data store
     * 2. Optionally clears their cooldowns from the in-memory cache based on config to prevent memory leaks
     * 
     * The in-memory clearing behavior only affects the runtime cache.
     * 
     * @param event The {@link PlayerQuitEvent} containing the disconnecting player information
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        try {
            // The save runs before the optional clear, so the in-memory cooldowns are persisted
            // before they are dropped. If the save throws, the clear is skipped and the player
            // stays cached.
            CooldownDataStore.save(player);

            boolean clearOnLogout = CooldownConfig.isClearOnLogout();

            if (clearOnLogout) {
                // Removes only the in-memory cache. Persisted cooldowns are restored on the next
                // join.
                CooldownManager.clearAll(player.getUniqueId());
            }
            
            // Log cleanup for debugging if enabled
            if (CoreConfig.getBoolean("core.debug")) {
                LogUtil.debug("Saved cooldowns for player: " + player.getName() + 
                            " (" + player.getUniqueId() + ")" +
                            (clearOnLogout ? " and cleared in-memory cache" : ""));
            }
            
        } catch (Exception e) {
            LogUtil.error("Error handling cooldown persistence for player " + player.getName() + 
                        ": " + e.getMessage(), e);
        }
    }

    /**
     * Loads persisted cooldowns when a player joins the server.
     * 
     * @param event The {@link org.bukkit.event.player.PlayerJoinEvent} containing the joining player
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        try {
            // The load happens at MONITOR priority, after other join handlers. A cooldown check
            // made by an earlier handler during this join will not see persisted cooldowns yet.
            CooldownDataStore.load(player);

            if (CoreConfig.getBoolean("core.debug")) {
                LogUtil.debug("Loaded persisted cooldowns for player: " + player.getName() +
                            " (" + player.getUniqueId() + ")");
            }
        } catch (Exception e) {
            // A failed load is logged and the player joins without their persisted cooldowns.
            LogUtil.error("Error loading cooldowns for player " + player.getName() +
                        ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Checks if the listener is currently configured to clear cooldowns on logout.
     * 
     * @return true if cooldowns are cleared when players log out
     */
    public boolean isClearingOnLogout() {
        // The setting is read live each time, so a config reload changes the answer.
        return CooldownConfig.isClearOnLogout();
    }
}
