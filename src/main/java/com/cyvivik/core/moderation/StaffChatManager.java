/*
 * Routes staff-only communication on a Paper server. Players who hold the configured see
 * permission receive staff chat lines, system notices, alerts with a sound and framed
 * announcements, and each of these is also written to the log. A per-player toggle map decides
 * whether a player's normal chat is diverted: the chat handler cancels the public message and
 * passes its plain text to sendStaffMessage on the main thread. The join and quit handlers keep a
 * set of registered staff and announce arrivals and departures through sendSystemMessage.
 * Permission nodes, prefixes and templates are looked up in CoreConfig on every call.
 */
package com.cyvivik.core.moderation;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages staff chat system
 */
public class StaffChatManager implements Listener {

    private final RunestoneCore plugin;
    /**
     * Toggle state keyed by player UUID, where a missing entry counts as off. It is a concurrent
     * map because onPlayerChat reads it from the async chat event thread.
     */
    private final Map<UUID, Boolean> staffChatEnabled;
    /**
     * Holds UUIDs added by onPlayerJoin for players who pass canSeeStaffChat, and removed again by
     * onPlayerQuit. getStatistics reports its size next to a live permission count.
     */
    private final Set<UUID> onlineStaff;

    public StaffChatManager(RunestoneCore plugin) {
        this.plugin = plugin;
        this.staffChatEnabled = new ConcurrentHashMap<>();
        this.onlineStaff = new HashSet<>();

        LogUtil.info("StaffChatManager initialized");
    }

    /**
     * Check if a player can use staff chat
     */
    public boolean canUseStaffChat(Player player) {
        // A null or blank configured node opens staff chat to everyone. For example, setting
        // use_permission to "" makes this method return true for any player.
        String usePermission = CoreConfig.getString("moderation.staff_chat.use_permission",
                "runestonecore.staffchat.use");
        return usePermission == null || usePermission.isBlank() || player.hasPermission(usePermission);
    }

    /**
     * Check if a player can see staff chat messages
     */
    public boolean canSeeStaffChat(Player player) {
        // Follows the same rule as canUseStaffChat, so a blank see_permission would deliver every
        // staff channel to every online player.
        String seePermission = CoreConfig.getString("moderation.staff_chat.see_permission",
                "runestonecore.staffchat.see");
        return seePermission == null || seePermission.isBlank() || player.hasPermission(seePermission);
    }

    /**
     * Toggle staff chat for a player
     */
    public boolean toggleStaffChat(UUID playerId) {
        // A player who was never toggled starts from false, so the first call turns staff chat on
        // and returns true.
        boolean currentState = staffChatEnabled.getOrDefault(playerId, false);
        boolean newState = !currentState;

        staffChatEnabled.put(playerId, newState);

        // The state changes even for a UUID with no online player; only the feedback message needs
        // the player to be online.
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) {
            if (newState) {
                player.sendMessage(CoreConfig.getString("moderation.staff_chat.messages.toggled_on",
                        "§8[§3Staff Chat§8] §7Staff chat toggled §aON"));
            } else {
                player.sendMessage(CoreConfig.getString("moderation.staff_chat.messages.toggled_off",
                        "§8[§3Staff Chat§8] §7Staff chat toggled §cOFF"));
            }
        }

        return newState;
    }

    /**
     * Check if a player has staff chat enabled
     */
    public boolean hasStaffChatEnabled(UUID playerId) {
        return staffChatEnabled.getOrDefault(playerId, false);
    }

    /**
     * Send a message to staff chat
     */
    public void sendStaffMessage(UUID senderId, String message) {
        // Messages from an offline sender are dropped before anything is broadcast or logged.
        Player sender = Bukkit.getPlayer(senderId);
        if (sender == null) {
            return;
        }

        String senderName = sender.getName();
        String formattedMessage = formatStaffMessage(senderName, message);

        // Send to all staff members who can see staff chat
        for (Player staffMember : Bukkit.getOnlinePlayers()) {
            // Permission is checked for each recipient at send time rather than taken from
            // onlineStaff, so a player given the permission mid-session sees messages at once.
            if (canSeeStaffChat(staffMember)) {
                staffMember.sendMessage(formattedMessage);
            }
        }

        // Also log to console
        LogUtil.info("[STAFF_CHAT] " + senderName + ": " + message);
    }

    /**
     * Send a system message to staff chat
     */
    public void sendSystemMessage(String message) {
        String systemPrefix = CoreConfig.getString("moderation.staff_chat.system_prefix",
                "§8[§cSystem§8] §f");
        String formattedMessage = systemPrefix + message;

        for (Player staffMember : Bukkit.getOnlinePlayers()) {
            if (canSeeStaffChat(staffMember)) {
                staffMember.sendMessage(formattedMessage);
            }
        }

        LogUtil.info("[STAFF_CHAT] [SYSTEM] " + message);
    }

    /**
     * Send an alert to staff chat
     */
    public void sendAlert(String alert) {
        String alertPrefix = CoreConfig.getString("moderation.staff_chat.alert_prefix",
                "§8[§6Alert§8] §e");
        String formattedAlert = alertPrefix + alert;

        for (Player staffMember : Bukkit.getOnlinePlayers()) {
            if (canSeeStaffChat(staffMember)) {
                staffMember.sendMessage(formattedAlert);
                // Pitch 2.0 sets alerts apart from announcements, which use 1.5 at the same
                // volume.
                staffMember.playSound(staffMember.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
            }
        }

        // Alerts are the only channel logged at warning level.
        LogUtil.warning("[STAFF_CHAT] [ALERT] " + alert);
    }

    /**
     * Send a private message between staff members
     */
    public void sendPrivateMessage(UUID targetId, String message, UUID senderId) {
        Player receiver = Bukkit.getPlayer(targetId);

        // The target must be online and hold the see permission. If not, the method returns
        // without telling the sender.
        if (receiver == null || !canSeeStaffChat(receiver)) {
            return;
        }

        Player sender = Bukkit.getPlayer(senderId);
        // A sender UUID with no online player is shown as "Console" and gets no confirmation copy.
        String senderName = sender != null ? sender.getName() : "Console";

        String formattedMessage = "§8[§5Staff PM§8] §7" + senderName + " §8-> §7you: §f" + message;
        receiver.sendMessage(formattedMessage);

        if (sender != null) {
            String confirmMessage = "§8[§5Staff PM§8] §7You §8-> §7" + receiver.getName() + ": §f" + message;
            sender.sendMessage(confirmMessage);
        }

        LogUtil.info("[STAFF_PM] " + senderName + " -> " + receiver.getName() + ": " + message);
    }

    /**
     * Get all online staff members
     */
    public Set<UUID> getOnlineStaff() {
        // Returns a copy, so callers cannot change the registered set through it.
        return new HashSet<>(onlineStaff);
    }

    /**
     * Get count of online staff members
     */
    public int getOnlineStaffCount() {
        return onlineStaff.size();
    }

    /**
     * Check if a player is registered as online staff
     */
    public boolean isOnlineStaff(UUID playerId) {
        return onlineStaff.contains(playerId);
    }

    /**
     * Register a staff member as online
     */
    public void registerStaff(UUID playerId) {
        // The set ignores a repeat registration, but the online notice is still sent on every
        // call.
        onlineStaff.add(playerId);

        Player player = Bukkit.getPlayer(playerId);
        if (player != null && canSeeStaffChat(player)) {
            // The joining player passes the same see check, so they also receive their own "is now
            // online" notice.
            sendSystemMessage(player.getName() + " is now online");
        }
    }

    /**
     * Unregister a staff member as offline
     */
    public void unregisterStaff(UUID playerId) {
        onlineStaff.remove(playerId);
        // Clearing the toggle means a staff member who rejoins starts with staff chat off.
        staffChatEnabled.remove(playerId);

        Player player = Bukkit.getPlayer(playerId);
        if (player != null && canSeeStaffChat(player)) {
            sendSystemMessage(player.getName() + " is now offline");
        }
    }

    /**
     * Broadcast a staff announcement
     */
    public void sendAnnouncement(String message) {
        String separator = CoreConfig.getString("moderation.staff_chat.announcement_separator",
                "\u00a78\u00a7m\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        String announcementFormat = CoreConfig.getString("moderation.staff_chat.announcement_format",
                "§8[§bStaff Announcement§8] §f%message%");

        // Only %message% is substituted, so a configured format without that placeholder shows no
        // message text.
        String formattedAnnouncement = announcementFormat.replace("%message%", message);

        for (Player staffMember : Bukkit.getOnlinePlayers()) {
            if (canSeeStaffChat(staffMember)) {
                // Each recipient gets the announcement between two separator lines, followed by a
                // sound.
                staffMember.sendMessage(separator);
                staffMember.sendMessage(formattedAnnouncement);
                staffMember.sendMessage(separator);
                staffMember.playSound(staffMember.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.5f);
            }
        }

        LogUtil.info("[STAFF_ANNOUNCEMENT] " + message);
    }

    /**
     * Format a staff chat message
     */
    private String formatStaffMessage(String senderName, String message) {
        String template = CoreConfig.getString("moderation.staff_chat.prefix",
                "§8[§3Staff§8] §7%player%§8: §f%message%");
        // With the default template, sender "Alex" and message "hi" give "§8[§3Staff§8] §7Alex§8:
        // §fhi". %player% is replaced before %message%.
        return template
                .replace("%player%", senderName)
                .replace("%message%", message);
    }

    /**
     * Handle player chat events for staff chat
     */
    @EventHandler
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        // Check if player has staff chat enabled
        if (!hasStaffChatEnabled(playerId)) {
            return;
        }

        // The toggle is checked before the permission. A player who loses the use permission keeps
        // the toggle, but their chat goes public again.
        if (!canUseStaffChat(player)) {
            return;
        }

        // Cancel the original chat event
        event.setCancelled(true);

        // Plain-text serialization drops component styling and click or hover data, so staff chat
        // carries only the raw text.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());

        // Send message on main thread
        Runnable send = () -> sendStaffMessage(playerId, message);
        // Delivery runs on the main thread because it calls Bukkit player methods. A synchronous
        // chat event sends directly and avoids waiting a tick.
        if (event.isAsynchronous()) {
            Bukkit.getScheduler().runTask(plugin, send);
        } else {
            send.run();
        }
    }

    /**
     * Handle player join for staff chat
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Check if player is a staff member and register them
        if (canSeeStaffChat(player)) {
            // Registration depends on the see permission, not the use permission.
            registerStaff(player.getUniqueId());
        }
    }

    /**
     * Handle player quit for staff chat
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Unregister staff member
        if (isOnlineStaff(player.getUniqueId())) {
            // The check skips non-staff quits, so only registered players trigger the offline
            // notice and lose their toggle state.
            unregisterStaff(player.getUniqueId());
        }
    }

    /**
     * Get staff chat statistics
     */
    public StaffChatStatistics getStatistics() {
        // These counts come from a live scan using current permissions, while registeredStaff is
        // the onlineStaff size. The two can differ if permissions change after a player joins.
        int totalStaff = 0;
        int staffWithChatEnabled = 0;

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (canSeeStaffChat(player)) {
                totalStaff++;
                if (hasStaffChatEnabled(player.getUniqueId())) {
                    staffWithChatEnabled++;
                }
            }
        }

        return new StaffChatStatistics(totalStaff, staffWithChatEnabled, onlineStaff.size());
    }

    /**
     * Snapshot of staff chat statistics
     */
    public static class StaffChatStatistics {
        /**
         * Counts are fixed when getStatistics builds the snapshot and do not follow later joins,
         * quits or toggles.
         */
        private final int totalOnlineStaff;
        private final int staffWithChatEnabled;
        private final int registeredStaff;

        public StaffChatStatistics(int totalOnlineStaff, int staffWithChatEnabled, int registeredStaff) {
            this.totalOnlineStaff = totalOnlineStaff;
            this.staffWithChatEnabled = staffWithChatEnabled;
            this.registeredStaff = registeredStaff;
        }

        public int getTotalOnlineStaff() {
            return totalOnlineStaff;
        }

        public int getStaffWithChatEnabled() {
            return staffWithChatEnabled;
        }

        public int getRegisteredStaff() {
            return registeredStaff;
        }
    }
}
