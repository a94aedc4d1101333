/*
 * Runs a maintenance mode that keeps players without the bypass permission off the server.
 * enableMaintenance records who turned it on, why, when and whether the whitelist was on, stores
 * the kickNewPlayers and allowStaff flags, then kicks the online players that shouldKickPlayer
 * selects. disableMaintenance clears that state and writes back the recorded whitelist setting a
 * few ticks later. While the mode is on, the listener methods refuse pre-logins, kick joining
 * players after a short delay and log quits. init creates the single instance, and shutdown drops
 * it and unregisters its event handlers.
 */
package com.cyvivik.core.moderation.server;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Maintenance Manager - Server Control & Maintenance
 * 
 * Maintenance mode system that blocks and kicks players without
 * bypass permission while maintenance is active.
 */
public class MaintenanceManager implements Listener {
    
    /**
     * Set by the constructor; getInstance returns null until init has run and again after
     * shutdown.
     */
    private static MaintenanceManager instance;
    /**
     * Owner of the scheduled whitelist-restore and delayed-kick tasks.
     */
    private RunestoneCore plugin;
    
    // Maintenance state
    private final AtomicBoolean inMaintenance;
    private String maintenanceReason;
    private UUID maintenanceBy;
    private long maintenanceStartTime;
    /**
     * The whitelist on/off state captured by enableMaintenance and written back by
     * disableMaintenance.
     */
    private boolean whitelistBeforeMaintenance;
    
    // Player tracking
    private final AtomicBoolean kickNewPlayers;
    /**
     * Both flags start true and are overwritten by each enableMaintenance call; they keep their
     * last values after maintenance ends, so getStatistics still reports them.
     */
    private final AtomicBoolean allowStaff;
    
    public static MaintenanceManager getInstance() {
        return instance;
    }
    
    public static void shutdown() {
        if (instance != null) {
            // Removes every handler this instance registered, so a later init starts over with a
            // new listener.
            HandlerList.unregisterAll(instance);
            instance = null;
        }
    }
    
    private MaintenanceManager(RunestoneCore plugin) {
        this.plugin = plugin;
        // instance is assigned here as well as in init, so it is already set before the
        // constructor returns.
        instance = this;
        
        this.inMaintenance = new AtomicBoolean(false);
        this.maintenanceReason = "";
        this.maintenanceBy = null;
        this.maintenanceStartTime = 0;
        
        this.kickNewPlayers = new AtomicBoolean(true);
        this.allowStaff = new AtomicBoolean(true);
        
        LogUtil.info("MaintenanceManager initialized");
    }
    
    /**
     * Later calls ignore the plugin argument and return the existing instance.
     */
    public static MaintenanceManager init(RunestoneCore plugin) {
        if (instance == null) {
            instance = new MaintenanceManager(plugin);
        }
        return instance;
    }
    
    /**
     * Enable maintenance mode
     */
    public boolean enableMaintenance(String reason, UUID staffId, boolean kickNewPlayers, boolean allowStaff) {
        // When moderation.server_control.enabled is false nothing changes and false is returned.
        if (!CoreConfig.getBoolean("moderation.server_control.enabled", true)) {
            return false;
        }
        
        if (inMaintenance.get()) {
            return false; // Already in maintenance
        }
        
        // Set maintenance state
        inMaintenance.set(true);
        maintenanceReason = reason != null ? reason : "Maintenance";
        maintenanceBy = staffId;
        maintenanceStartTime = System.currentTimeMillis();
        // Only records the whitelist state; nothing here turns the whitelist on.
        whitelistBeforeMaintenance = Bukkit.hasWhitelist();
        // The flags are stored before kickDisallowedPlayers runs, because shouldKickPlayer reads
        // them.
        this.kickNewPlayers.set(kickNewPlayers);
        this.allowStaff.set(allowStaff);
        
        // Kick disallowed players
        kickDisallowedPlayers();
        
        // Logs the reason as passed in, which can be null even though the stored reason falls back
        // to Maintenance.
        LogUtil.info("Maintenance mode enabled by " + staffId + ": " + reason);
        return true;
    }
    
    /**
     * Disable maintenance mode
     */
    public boolean disableMaintenance(UUID staffId) {
        if (!inMaintenance.get()) {
            return false; // Not in maintenance
        }
        
        // Clear maintenance state
        inMaintenance.set(false);
        maintenanceReason = "";
        maintenanceBy = null;
        maintenanceStartTime = 0;
        
        // Restore the whitelist state from before maintenance
        final boolean restoreWhitelist = whitelistBeforeMaintenance;
        // The restore runs 5 ticks later through the scheduler and uses the copy taken above, so a
        // new enable in between cannot change what is restored.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Bukkit.setWhitelist(restoreWhitelist);
        }, 5L);
        
        LogUtil.info("Maintenance mode disabled by " + staffId);
        return true;
    }
    
    /**
     * Toggle maintenance mode
     */
    public boolean toggleMaintenance(String reason, UUID staffId) {
        if (inMaintenance.get()) {
            return disableMaintenance(staffId);
        } else {
            // Toggling on always sets kickNewPlayers and allowStaff to true.
            return enableMaintenance(reason, staffId, true, true);
        }
    }
    
    /**
     * Check if server is in maintenance
     */
    public boolean isInMaintenance() {
        return inMaintenance.get();
    }
    
    /**
     * Get maintenance reason
     */
    public String getMaintenanceReason() {
        return maintenanceReason;
    }
    
    /**
     * Get who enabled maintenance
     */
    public UUID getMaintenanceBy() {
        return maintenanceBy;
    }
    
    /**
     * Get maintenance duration as formatted string
     */
    public String getMaintenanceDuration() {
        // Returns a message instead of a duration when maintenance is off or has no start time.
        if (!inMaintenance.get() || maintenanceStartTime == 0) {
            return "Not in maintenance";
        }
        
        long diff = System.currentTimeMillis() - maintenanceStartTime;
        // Each unit is truncated and only the largest non-zero one is shown: 90 minutes gives
        // minutes 90, hours 1, days 0, so the result is 1 hour; under a minute gives 0 minutes.
        long minutes = diff / (60 * 1000);
        long hours = minutes / 60;
        long days = hours / 24;
        
        if (days > 0) {
            return days + " day" + (days != 1 ? "s" : "");
        } else if (hours > 0) {
            return hours + " hour" + (hours != 1 ? "s" : "");
        } else {
            return minutes + " minute" + (minutes != 1 ? "s" : "");
        }
    }
    
    /**
     * Get maintenance statistics
     */
    public MaintenanceStatistics getStatistics() {
        // A point-in-time copy of the current state.
        return new MaintenanceStatistics(
            inMaintenance.get(),
            maintenanceReason,
            maintenanceBy,
            kickNewPlayers.get(),
            allowStaff.get(),
            maintenanceStartTime
        );
    }
    
    // Private methods
    
    /**
     * Kick disallowed players
     */
    private void kickDisallowedPlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (shouldKickPlayer(player)) {
                // The message is read from config for each kicked player and parsed as legacy
                // section-sign formatting into an Adventure component.
                String kickMessage = CoreConfig.getString("moderation.maintenance.kick_message",
                    "\u00a7cServer is in maintenance mode.");
                player.kick(LegacyComponentSerializer.legacySection().deserialize(kickMessage));
                LogUtil.info("Kicked " + player.getName() + " during maintenance");
            }
        }
    }
    
    /**
     * Check if player should be kicked during maintenance
     */
    private boolean shouldKickPlayer(Player player) {
        // Don't kick staff if allowed
        if (allowStaff.get() && player.hasPermission("runestonecore.maintenance.bypass")) {
            return false;
        }
        
        // Don't kick if not kicking new players
        if (!kickNewPlayers.get()) {
            return false;
        }
        
        // Everyone else is kicked, including bypass holders when allowStaff is off.
        return true;
    }
    
    /**
     * Maintenance statistics
     */
    public static class MaintenanceStatistics {
        /**
         * A plain copy of the manager's fields; startTime is 0 when maintenance is off.
         */
        private final boolean inMaintenance;
        private final String reason;
        private final UUID enabledBy;
        private final boolean kickNewPlayers;
        private final boolean allowStaff;
        private final long startTime;
        
        public MaintenanceStatistics(boolean inMaintenance, String reason, UUID enabledBy, 
                                  boolean kickNewPlayers, boolean allowStaff, long startTime) {
            this.inMaintenance = inMaintenance;
            this.reason = reason;
            this.enabledBy = enabledBy;
            this.kickNewPlayers = kickNewPlayers;
            this.allowStaff = allowStaff;
            this.startTime = startTime;
        }
        
        public boolean isInMaintenance() {
            return inMaintenance;
        }
        
        public String getReason() {
            return reason;
        }
        
        public UUID getEnabledBy() {
            return enabledBy;
        }
        
        public boolean isKickNewPlayers() {
            return kickNewPlayers;
        }
        
        public boolean isAllowStaff() {
            return allowStaff;
        }
        
        public long getStartTime() {
            return startTime;
        }
    }
    
    // Event handlers
    
    /**
     * Handle player login
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(AsyncPlayerPreLoginEvent event) {
        // Runs on the async pre-login thread before the player has joined, and HIGHEST priority
        // gives this handler its say after lower-priority listeners.
        if (!inMaintenance.get()) {
            return;
        }
        
        UUID playerId = event.getUniqueId();
        
        // Allow staff if enabled
        if (allowStaff.get()) {
            // A player who is logging in is not online yet and has no permissions to ask, so an
            // operator (the bypass node's default holder) is let through; onPlayerJoin checks the node.
            Player onlinePlayer = Bukkit.getPlayer(playerId);
            if (onlinePlayer != null ? onlinePlayer.hasPermission("runestonecore.maintenance.bypass")
                    : Bukkit.getOfflinePlayer(playerId).isOp()) {
                return;
            }
        }
        
        // Block everyone else
        String kickMessage = CoreConfig.getString("moderation.maintenance.kick_message",
            "\u00a7cServer is in maintenance mode.");
        // Anyone not let through above is refused here whatever kickNewPlayers says, since this
        // handler does not read that flag.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, 
            LegacyComponentSerializer.legacySection().deserialize(kickMessage));
        
        LogUtil.info("Blocked login during maintenance: " + event.getName());
    }
    
    /**
     * Handle player joining
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!inMaintenance.get()) {
            return;
        }
        
        Player player = event.getPlayer();
        
        // Allow staff bypass
        if (allowStaff.get() && player.hasPermission("runestonecore.maintenance.bypass")) {
            // The bypass notice is only sent when allowStaff is on; with it off, bypass holders
            // fall through to the kick check.
            player.sendMessage("\u00a7aMaintenance mode is active, but you have bypass permission.");
            return;
        }
        
        // Kick players without bypass after a short delay
        if (kickNewPlayers.get() && shouldKickPlayer(player)) {
            // Bypass holders have already returned, so shouldKickPlayer adds nothing beyond a
            // second kickNewPlayers test. The kick is deferred 10 ticks through the scheduler
            // rather than done inside the join event.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                String kickMessage = CoreConfig.getString("moderation.maintenance.kick_message",
                    "\u00a7cServer is in maintenance mode.");
                player.kick(LegacyComponentSerializer.legacySection().deserialize(kickMessage));
            }, 10L);
        }
    }
    
    /**
     * Handle player quit
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only logs; a quit changes no maintenance state.
        if (inMaintenance.get()) {
            LogUtil.info("Player " + event.getPlayer().getName() + " left during maintenance");
        }
    }
}
