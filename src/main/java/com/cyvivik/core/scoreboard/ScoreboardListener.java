/*
 * Reacts to Bukkit player events by setting up, refreshing or cleaning up scoreboards through the
 * manager and provider, and keeps per-player combat and menu state in concurrent maps keyed by
 * UUID. The behaviour flags are copied from ScoreboardConfig by reloadConfig, which the
 * constructor calls, so a changed config needs another reloadConfig call. Combat can be timed:
 * setCombatTimeout records an end time, and a repeating task started by startCombatCleanupTask
 * drops expired entries once per second, resets combat state and refreshes the scoreboard. Most
 * refreshes are scheduled a few ticks later, and their failures are logged as warnings rather than
 * propagated.
 */
package com.cyvivik.core.scoreboard;

import com.cyvivik.core.player.PlayerDataManager;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Event listener for scoreboard-related events.
 * Handles player state changes and updates scoreboards accordingly.
 */
public final class ScoreboardListener implements Listener {

    private final Plugin plugin;
    private final ScoreboardManager manager;
    private final ScoreboardProvider provider;
    
    // Player state tracking
    private final Map<UUID, Long> lastCombatTime = new ConcurrentHashMap<>();
    /**
     * Absolute end time in epoch milliseconds for each timed combat. It is the only map that
     * isPlayerInCombat, getRemainingCombatTime and the cleanup task consult.
     */
    private final Map<UUID, Long> combatEndTime = new ConcurrentHashMap<>();
    /**
     * Menu flag per player, mirrored to the provider by setPlayerMenuState.
     */
    private final Map<UUID, Boolean> inMenu = new ConcurrentHashMap<>();
    
    /**
     * Copied from ScoreboardConfig by reloadConfig; they stay false until a non-null config has
     * been loaded.
     */
    private boolean autoSwitchOnWorldChange;
    private boolean disableOnDeath;
    private boolean disableOnSpectator;
    
    /**
     * Handle to the repeating cleanup timer, kept so a restart can cancel the previous one before
     * scheduling another.
     */
    private BukkitTask combatCleanupTask;

    public ScoreboardListener(Plugin plugin, ScoreboardManager manager, ScoreboardProvider provider) {
        this.plugin = plugin;
        this.manager = manager;
        this.provider = provider;
        
        // If the manager returns a null config, reloadConfig returns early, so no cleanup task is
        // started here.
        reloadConfig(manager.getConfig());
    }

    /**
     * Reloads the listener configuration.
     */
    public void reloadConfig(ScoreboardConfig config) {
        // A null config keeps the current flags and leaves the cleanup task as it is.
        if (config == null) return;
        
        this.autoSwitchOnWorldChange = config.isAutoSwitchOnWorldChange();
        this.disableOnDeath = config.isDisableOnDeath();
        this.disableOnSpectator = config.isDisableOnSpectator();
        
        // Restart combat cleanup task if needed
        if (combatCleanupTask == null || !plugin.getServer().getScheduler().isQueued(combatCleanupTask.getTaskId())) {
            startCombatCleanupTask();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Initialize scoreboard for joining player
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                manager.initializePlayer(player);
                provider.clearPlayerRegionCache(player);
                setPlayerCombatState(player, false);
                setPlayerMenuState(player, false);

                // Apply persisted per-player scoreboard override from player data (if any)
                try {
                    java.util.UUID uuid = player.getUniqueId();
                    // The override is applied in the callback that runs once the player data is
                    // loaded. An id stored under ui_scoreboard is preferred over one under
                    // ui.scoreboard, and it is used only if it is non-blank and names a scoreboard
                    // the manager knows. Errors in this step are swallowed so they cannot abort
                    // the rest of the join setup.
                    com.cyvivik.core.player.PlayerDataManager.whenLoaded(uuid, core -> {
                        try {
                            String uiId = null;
                            if (core != null && core.getPreferences() != null) {
                                uiId = core.getPreferences().getOrDefault("ui_scoreboard", core.getPreferences().get("ui.scoreboard"));
                            }
                            if (uiId != null && !uiId.trim().isEmpty() && manager.getScoreboard(uiId) != null) {
                                manager.forceScoreboard(player, uiId);
                            }
                        } catch (Throwable ignored) {
                        }
                    });
                } catch (Exception ignored) {
                }

                plugin.getLogger().fine("Initialized scoreboard for joining player: " + player.getName());
            } catch (Exception e) {
                plugin.getLogger().warning("Error initializing scoreboard for player " + 
                    player.getName() + ": " + e.getMessage());
            }
        }, 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Clean up player data
        try {
            // Removing an absent key is a no-op, so the map clean-up is unaffected if both the
            // kick and quit handlers run for the same player.
            manager.cleanupPlayer(player);
            lastCombatTime.remove(playerId);
            combatEndTime.remove(playerId);
            inMenu.remove(playerId);
            
            plugin.getLogger().fine("Cleaned up scoreboard for leaving player: " + player.getName());
        } catch (Exception e) {
            plugin.getLogger().warning("Error cleaning up scoreboard for player " + 
                player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerKick(PlayerKickEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Clean up player data (same as quit)
        try {
            // Mirrors onPlayerQuit so kicked players lose their combat and menu state in the same
            // way.
            manager.cleanupPlayer(player);
            lastCombatTime.remove(playerId);
            combatEndTime.remove(playerId);
            inMenu.remove(playerId);
            
            plugin.getLogger().fine("Cleaned up scoreboard for kicked player: " + player.getName());
        } catch (Exception e) {
            plugin.getLogger().warning("Error cleaning up scoreboard for kicked player " + 
                player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        if (!autoSwitchOnWorldChange) return;
        
        Player player = event.getPlayer();
        
        // Clear region cache for old world
        provider.clearPlayerRegionCache(player);
        
        // Update scoreboard for new world (delayed to ensure world change is complete)
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                manager.updatePlayerScoreboard(player);
                plugin.getLogger().fine("Updated scoreboard for world change: " + 
                    player.getName() + " -> " + player.getWorld().getName());
            } catch (Exception e) {
                plugin.getLogger().warning("Error updating scoreboard after world change for player " + 
                    player.getName() + ": " + e.getMessage());
            }
        }, 5L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (!autoSwitchOnWorldChange) return;
        // Same-world teleports are ignored. A cross-world teleport also raises
        // PlayerChangedWorldEvent, so both handlers schedule a refresh for it.
        if (event.getFrom().getWorld().equals(event.getTo().getWorld())) return;
        
        Player player = event.getPlayer();
        
        // Clear region cache for old world
        provider.clearPlayerRegionCache(player);
        
        // Update scoreboard for new world (delayed)
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                manager.updatePlayerScoreboard(player);
                plugin.getLogger().fine("Updated scoreboard for teleport: " + player.getName());
            } catch (Exception e) {
                plugin.getLogger().warning("Error updating scoreboard after teleport for player " + 
                    player.getName() + ": " + e.getMessage());
            }
        }, 5L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only clears combat tracking on death; nothing here hides or changes the scoreboard
        // itself.
        if (!disableOnDeath) return;
        
        Player player = event.getEntity();
        
        // Clear combat state on death
        setPlayerCombatState(player, false);
        lastCombatTime.remove(player.getUniqueId());
        combatEndTime.remove(player.getUniqueId());
        
        plugin.getLogger().fine("Handled death event for player: " + player.getName());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        
        // Clear region cache (respawn location might be different)
        provider.clearPlayerRegionCache(player);
        
        // Update scoreboard after respawn
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            try {
                manager.updatePlayerScoreboard(player);
                plugin.getLogger().fine("Updated scoreboard for respawn: " + player.getName());
            } catch (Exception e) {
                plugin.getLogger().warning("Error updating scoreboard after respawn for player " + 
                    player.getName() + ": " + e.getMessage());
            }
        }, 5L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerGameModeChange(PlayerGameModeChangeEvent event) {
        // Switching into spectator schedules nothing here; only a switch to any other mode
        // triggers a delayed refresh, and only when this flag is on.
        if (!disableOnSpectator) return;
        
        Player player = event.getPlayer();
        
        if (event.getNewGameMode() != GameMode.SPECTATOR) {
            // Update scoreboard when switching to a non-spectator mode
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                try {
                    manager.updatePlayerScoreboard(player);
                    plugin.getLogger().fine("Updated scoreboard for game mode change: " + 
                        player.getName() + " -> " + event.getNewGameMode());
                } catch (Exception e) {
                    plugin.getLogger().warning("Error updating scoreboard after game mode change for player " + 
                        player.getName() + ": " + e.getMessage());
                }
            }, 5L);
        }
    }

    // Public API methods for external control

    /**
     * Sets a player's combat state.
     */
    public void setPlayerCombatState(Player player, boolean inCombat) {
        // The provider is told first, then local tracking follows. Leaving combat also removes the
        // end time and the provider's target label, so a timed combat ends immediately.
        provider.setPlayerInCombat(player, inCombat);
        
        if (inCombat) {
            // Track combat start time
            lastCombatTime.put(player.getUniqueId(), System.currentTimeMillis());
        } else {
            // Clear combat data
            lastCombatTime.remove(player.getUniqueId());
            combatEndTime.remove(player.getUniqueId());
            provider.clearPlayerCombatTarget(player);
        }
    }

    /**
     * Sets the current combat target label for a player.
     */
    public void setPlayerCombatTarget(Player player, String targetLabel) {
        provider.setPlayerCombatTarget(player, targetLabel);
    }

    /**
     * Sets a player's combat state with a timeout.
     */
    public void setCombatTimeout(Player player, long timeoutMillis) {
        // Sets the timer but does not call provider.setPlayerInCombat. With a timeout of 10000 ms
        // at time T, the end time is T+10000, and the cleanup pass clears it within about a second
        // after that.
        long currentTime = System.currentTimeMillis();
        lastCombatTime.put(player.getUniqueId(), currentTime);
        combatEndTime.put(player.getUniqueId(), currentTime + timeoutMillis);
    }

    /**
     * Resolves the shooter of a projectile, otherwise returns the damager itself.
     */
    private Entity resolveDamageSource(Entity damager) {
        // An arrow shot by a skeleton resolves to the skeleton. A projectile whose shooter is not
        // an entity, such as a block source, returns the projectile itself.
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    /**
     * Players are labelled by name, and other entities by their type name in lowercase, with
     * underscores turned into spaces and the first letter capitalised: ZOMBIE_VILLAGER becomes
     * Zombie villager. A null entity gives an empty string.
     */
    private String formatCombatTargetLabel(Entity entity) {
        if (entity == null) {
            return "";
        }
        if (entity instanceof Player player) {
            return player.getName();
        }

        String raw = entity.getType().name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
        if (raw.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    private void setPlayerMenuState(Player player, boolean inMenu) {
        // The local map answers isPlayerInMenu; the provider receives the same flag for its own
        // use.
        this.inMenu.put(player.getUniqueId(), inMenu);
        provider.setPlayerInMenu(player, inMenu);
    }
    public void startCombatCleanupTask() {
        // Cancel existing task if running
        if (combatCleanupTask != null) {
            combatCleanupTask.cancel();
            combatCleanupTask = null;
        }

        // Start new cleanup task
        combatCleanupTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            long currentTime = System.currentTimeMillis();

            // Clean up expired combat timeouts
            combatEndTime.entrySet().removeIf(entry -> {
                UUID playerId = entry.getKey();
                long endTime = entry.getValue();

                // For an expired entry the player's combat state is reset and the scoreboard
                // refreshed, but only if the player is online. The entry is removed either way, so
                // offline players do not stay in the map. The nested removal inside
                // setPlayerCombatState does not throw here, because ConcurrentHashMap iteration
                // never raises ConcurrentModificationException.
                if (currentTime >= endTime) {
                    // Combat expired, update player
                    Player player = plugin.getServer().getPlayer(playerId);
                    if (player != null && player.isOnline()) {
                        setPlayerCombatState(player, false);
                        try {
                            manager.updatePlayerScoreboard(player);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Error updating scoreboard after combat end for player " +
                                player.getName() + ": " + e.getMessage());
                        }
                    }
                    return true;
                }

                return false;
            });

        }, 20L, 20L); // Run every second
    }

    /**
     * Sets a player's menu state.
     */
    public void setPlayerInMenu(Player player, boolean inMenu) {
        setPlayerMenuState(player, inMenu);
    }

    /**
     * Checks if a player is in combat.
     */
    public boolean isPlayerInCombat(Player player) {
        // Only an end time set by setCombatTimeout counts, and an expired one reads false even
        // before the cleanup task removes it.
        Long endTime = combatEndTime.get(player.getUniqueId());
        if (endTime == null) return false;
        return System.currentTimeMillis() < endTime;
    }

    /**
     * Checks if a player is in a menu.
     */
    public boolean isPlayerInMenu(Player player) {
        // Players never given a menu state, or removed on quit or kick, read as not in a menu.
        return inMenu.getOrDefault(player.getUniqueId(), false);
    }

    /**
     * Gets remaining combat time in milliseconds.
     */
    public long getRemainingCombatTime(Player player) {
        Long endTime = combatEndTime.get(player.getUniqueId());
        if (endTime == null) return 0L;
        
        // With the end time at T+3000 and now at T+1000, this gives 2000. Once the end time
        // passes, the result is clamped to 0 until the cleanup task drops the entry.
        long remaining = endTime - System.currentTimeMillis();
        return Math.max(0L, remaining);
    }

    // Getters

    public ScoreboardManager getManager() {
        return manager;
    }

    public ScoreboardProvider getProvider() {
        return provider;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
