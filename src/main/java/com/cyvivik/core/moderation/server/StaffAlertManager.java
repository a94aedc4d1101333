package com.cyvivik.core.moderation.server;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Staff Alert Manager for Server Control and Administration.
 * 
 * Provides critical alerts and system notifications to staff members.
 * Manages alert delivery, priorities, and staff notifications.
 */
public class StaffAlertManager {
    
    private static StaffAlertManager instance;
    
    // Alert configuration
    private final Map<String, Integer> alertLevels;
    
    // Alert tracking
    private final Map<UUID, Long> lastAlertTime;
    private final Queue<AlertMessage> alertQueue;
    private final Set<UUID> alertSubscribers;
    private final Set<UUID> alertUnsubscribed;
    
    // Config-driven
    private YamlFile moderationFile;
    private String permissionNode = "runestone.staff.alert";
    private String alertPrefix = "[STAFF]";

    public static StaffAlertManager getInstance() {
        // Lazy creation without synchronization; concurrent first calls could build two instances.
        if (instance == null) {
            instance = new StaffAlertManager();
        }
        return instance;
    }
    
    private StaffAlertManager() {
        this.alertLevels = new ConcurrentHashMap<>();
        this.lastAlertTime = new ConcurrentHashMap<>();
        this.alertQueue = new LinkedList<>();
        this.alertSubscribers = ConcurrentHashMap.newKeySet();
        this.alertUnsubscribed = ConcurrentHashMap.newKeySet();
        
        // Initialize alert levels
        alertLevels.put("info", 1);
        alertLevels.put("warning", 2);
        alertLevels.put("critical", 3);
        alertLevels.put("emergency", 4);

        // Load config values (prefix, permission)
        loadConfig();
        
        LogUtil.info("StaffAlertManager initialized");
    }
    
    /**
     * Send a staff alert.
     * 
     * @param type The alert type (info, warning, critical, emergency)
     * @param message The alert message
     * @return true if alert was sent, false otherwise
     */
    public boolean sendAlert(String type, String message) {
        if (!CoreConfig.getBoolean("moderation.server_control.enabled", true)) {
            return false;
        }
        
        // Only the four types seeded in the constructor pass; the check is case-insensitive, so
        // "WARNING" is accepted, but a null type throws here.
        if (!alertLevels.containsKey(type.toLowerCase())) {
            return false;
        }
        
        // Create alert message
        AlertMessage alert = new AlertMessage(type, message, System.currentTimeMillis());
        // The queue is never drained, so it keeps every broadcast alert for the life of the
        // instance; getLastAlert depends on those entries.
        alertQueue.offer(alert);
        
        // Send to all staff members
        return broadcastAlert(alert);
    }
    
    /**
     * Send a targeted staff alert.
     * 
     * @param targets List of staff members to alert
     * @param type The alert type
     * @param message The alert message
     * @return true if alert was sent, false otherwise
     */
    public boolean sendTargetedAlert(List<UUID> targets, String type, String message) {
        if (!CoreConfig.getBoolean("moderation.server_control.enabled", true)) {
            return false;
        }
        
        // Targeted alerts are validated the same way but never queued, so getLastAlert cannot
        // return them even though their send time is recorded.
        if (!alertLevels.containsKey(type.toLowerCase())) {
            return false;
        }
        
        // Create alert message
        AlertMessage alert = new AlertMessage(type, message, System.currentTimeMillis());
        
        // Send to targeted staff members
        int deliveredCount = 0;
        for (UUID targetId : targets) {
            Player target = Bukkit.getPlayer(targetId);
            // Targets who are offline or lack the permission node are skipped silently and only
            // show up in the delivered/total count logged below.
            if (target != null && target.hasPermission(permissionNode)) {
                sendAlertToPlayer(target, alert);
                deliveredCount++;
            }
        }
        
        LogUtil.info("Targeted alert sent to " + deliveredCount + "/" + targets.size() + " staff members");
        
        // Returns false when no listed target received it, including for an empty list.
        return deliveredCount > 0;
    }
    
    /**
     * Subscribe a player to staff alerts.
     * 
     * @param playerId The player to subscribe
     * @return true if subscription was added, false otherwise
     */
    public boolean subscribe(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.hasPermission(permissionNode)) {
            return false;
        }
        
        alertSubscribers.add(playerId);
        alertUnsubscribed.remove(playerId);
        player.sendMessage("§aYou have been subscribed to staff alerts!");
        player.sendMessage("§7Use §f/staffalert §7to unsubscribe from alerts.");
        
        LogUtil.info("Player " + player.getName() + " subscribed to staff alerts");
        
        return true;
    }
    
    /**
     * Unsubscribe a player from staff alerts.
     * 
     * @param playerId The player to unsubscribe
     * @return true if subscription was removed, false otherwise
     */
    public boolean unsubscribe(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return false;
        }
        
        // Staff receive alerts until they unsubscribe, so any staff member not yet unsubscribed
        // counts as subscribed.
        alertSubscribers.remove(playerId);
        boolean wasSubscribed = player.hasPermission(permissionNode) && alertUnsubscribed.add(playerId);
        if (wasSubscribed) {
            player.sendMessage("§aYou have been unsubscribed from staff alerts!");
        } else {
            player.sendMessage("§cYou were not subscribed to staff alerts!");
        }
        
        LogUtil.info("Player " + player.getName() + " unsubscribed from staff alerts");
        
        return wasSubscribed;
    }
    
    /**
     * Check if a player is subscribed to staff alerts.
     * 
     * @param playerId The player to check
     * @return true if subscribed, false otherwise
     */
    public boolean isSubscribed(UUID playerId) {
        return alertSubscribers.contains(playerId);
    }
    
    /**
     * Get all staff alert subscribers.
     * 
     * @return Set of subscriber UUIDs
     */
    public Set<UUID> getSubscribers() {
        return new HashSet<>(alertSubscribers);
    }
    
    /**
     * Get alert queue.
     * 
     * @return Copy of the alerts in the queue
     */
    public Queue<AlertMessage> getAlertQueue() {
        return new LinkedList<>(alertQueue);
    }
    
    /**
     * Get alert level priority.
     * 
     * @param type The alert type
     * @return The priority level
     */
    public int getAlertLevel(String type) {
        // Unknown types fall back to priority 1, the same as "info".
        return alertLevels.getOrDefault(type.toLowerCase(), 1);
    }
    
    /**
     * Get the last alert sent to a player.
     * 
     * @param playerId The player to check
     * @return The last alert, or null if none
     */
    public AlertMessage getLastAlert(UUID playerId) {
        // No recorded time means this player was never sent an alert through sendAlertToPlayer.
        Long lastTime = lastAlertTime.get(playerId);
        if (lastTime == null) {
            return null;
        }
        
        // Find most recent alert for this player
        AlertMessage lastAlert = null;
        long maxTime = Long.MIN_VALUE;
        // Picks the newest queued alert at or before the player's last recorded time. After a
        // targeted alert this can return an older broadcast instead.
        for (AlertMessage alert : alertQueue) {
            if (alert.getTimestamp() <= lastTime && alert.getTimestamp() > maxTime) {
                maxTime = alert.getTimestamp();
                lastAlert = alert;
            }
        }
        
        return lastAlert;
    }
    
    /**
     * Send an alert to a specific player.
     */
    private void sendAlertToPlayer(Player player, AlertMessage alert) {
        // Send alert with appropriate formatting and sound
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
        
        // Format message using configured prefix
        String prefix = getAlertPrefix(alert.getType());
        // The trailing §r resets formatting so colours in the alert text do not carry over to the
        // next chat line.
        String formattedMessage = String.format("%s %s§r", prefix, alert.getMessage());
        
        player.sendMessage(formattedMessage);
        
        // Track last alert time
        lastAlertTime.put(player.getUniqueId(), alert.getTimestamp());
    }

    /**
     * Get the colored prefix for a specific alert type, based on configured prefix.
     */
    private String getAlertPrefix(String type) {
        // A blank prefix falls back to "[STAFF]", so every formatted alert keeps a visible tag.
        String base = (alertPrefix != null && !alertPrefix.isBlank()) ? alertPrefix : "[STAFF]";
        switch (type.toLowerCase()) {
            case "info":
                return colorize(base + " §8[§9INFO§8]");
            case "warning":
                return colorize(base + " §8[§eWARNING§8]");
            case "critical":
                return colorize(base + " §8[§cCRITICAL§8]");
            case "emergency":
                return colorize(base + " §8[§4EMERGENCY§8]");
            default:
                return colorize(base + " §8[§fALERT§8]");
        }
    }
    
    /**
     * Broadcast an alert to all staff members.
     */
    private boolean broadcastAlert(AlertMessage alert) {
        // Send to all online staff members
        int deliveredCount = 0;
        // Delivery goes to players holding the permission node who have not unsubscribed.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (onlinePlayer.hasPermission(permissionNode) && !alertUnsubscribed.contains(onlinePlayer.getUniqueId())) {
                sendAlertToPlayer(onlinePlayer, alert);
                deliveredCount++;
            }
        }
        
        // An alert with no online recipients is not logged, even though it was already queued.
        if (deliveredCount > 0) {
            LogUtil.info("Alert broadcast: " + alert.getType() + " - " + deliveredCount + " recipients");
        }
        
        return deliveredCount > 0;
    }

    /**
     * Public broadcast to display staff alerts.
     * Sends to all online players with the configured staff alert permission and
     * optionally logs to console.
     *
     * @param message Message to display
     * @param logToConsole if true, also log via LogUtil
     * @return number of recipients
     */
    public int broadcastAlert(String message, boolean logToConsole) {
        // Null or blank messages are dropped before any player is checked.
        if (message == null || message.isBlank()) {
            return 0;
        }
        // Unlike the private overload, this path has no type tag and no lastAlertTime update, so
        // getLastAlert never sees these messages.
        String fullMessage = colorize((alertPrefix != null ? alertPrefix : "[STAFF]") + " §r" + message);
        int deliveredCount = 0;
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (onlinePlayer.hasPermission(permissionNode) && !alertUnsubscribed.contains(onlinePlayer.getUniqueId())) {
                onlinePlayer.sendMessage(fullMessage);
                onlinePlayer.playSound(onlinePlayer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                deliveredCount++;
            }
        }
        if (logToConsole) {
            LogUtil.info("[StaffAlert] " + message + " (recipients=" + deliveredCount + ")");
        }
        return deliveredCount;
    }

    /**
     * Convenience overload that logs to console.
     */
    public int broadcastAlert(String message) {
        return broadcastAlert(message, true);
    }

    // --- Config Loading and Helpers ---

    private void loadConfig() {
        try {
            RunestoneCore plugin = RunestoneCore.getInstance();
            // Before the plugin instance exists, the field defaults stay in effect and no file is
            // opened.
            if (plugin == null) return;
            // The first call loads the file; later calls reuse the same YamlFile and reload it.
            if (moderationFile == null) {
                moderationFile = new YamlFile(plugin, "moderation.yml");
                moderationFile.load();
            } else {
                moderationFile.reload();
            }

            // The fallbacks given here match the field defaults, so a missing key leaves behaviour
            // unchanged.
            String pref = moderationFile.getConfig().getString("moderation.staff-alert.prefix", "[STAFF]");
            String perm = moderationFile.getConfig()
                    .getString("moderation.staff-alert.permission", "runestone.staff.alert");

            // Basic sanity
            if (pref != null && !pref.isBlank()) {
                alertPrefix = pref;
            }
            if (perm != null && !perm.isBlank()) {
                permissionNode = perm;
            }
        } catch (Exception ex) {
            LogUtil.warn("Failed to load moderation.yml for StaffAlertManager: " + ex.getMessage());
            // Fallback defaults
            alertPrefix = "[STAFF]";
            permissionNode = "runestone.staff.alert";
        }
    }

    private static String colorize(String input) {
        // Converts '&' colour codes to the section sign; a null input yields an empty string.
        return input == null ? "" : input.replace('&', '§');
    }
    
    /**
     * An immutable record of one alert; the timestamp is the send time in epoch milliseconds.
     */
    public static class AlertMessage {
        private final String type;
        private final String message;
        private final long timestamp;
        
        public AlertMessage(String type, String message, long timestamp) {
            this.type = type;
            this.message = message;
            this.timestamp = timestamp;
        }
        
        public String getType() {
            return type;
        }
        
        public String getMessage() {
            return message;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
    }
}
