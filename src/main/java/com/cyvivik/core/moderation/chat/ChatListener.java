package com.cyvivik.core.moderation.chat;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.chat.ChatChannel;
import com.cyvivik.core.chat.ChatChannelManager;
import com.cyvivik.core.chat.PartyManager;
import com.cyvivik.core.config.CoreConfig;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.moderation.ModerationManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listens for chat events and controls message distribution based on channels.
 * Integrates with the moderation system for chat filtering and control.
 */
public class ChatListener implements Listener {

    /**
     * The range is stored squared to compare against distanceSquared without taking a square root;
     * this allows 50 blocks.
     */
    private static final double LOCAL_CHAT_RANGE_SQUARED = 50 * 50;

    private final ChatControlManager chatControl;

    public ChatListener(ChatControlManager chatControl) {
        this.chatControl = chatControl;
        LogUtil.info("ChatListener initialized");
    }

    /**
     * HIGHEST with ignoreCancelled means events that other listeners have already cancelled are
     * skipped, and this listener's changes come after theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Plain serialization removes formatting, so filters and the routed messages work on bare
        // text only.
        String rawMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        
        // Process chat message through moderation system first
        if (CoreConfig.getBoolean("moderation.chat_control.enabled", true)) {
            ChatControlManager.ChatProcessingResult result = chatControl.processChatMessage(
                player.getUniqueId(), rawMessage);
            
            if (!result.isAllowed()) {
                event.setCancelled(true);
                // Sending messages and posting to staff chat are deferred to the main thread,
                // because AsyncChatEvent usually fires off it.
                Runnable notifyTask = () -> {
                    player.sendMessage(result.getReason());
                    if (CoreConfig.getBoolean("moderation.chat_control.log_to_staff_chat", true)) {
                        ModerationManager.getInstance().getStaffChatManager().sendSystemMessage(
                            "[Blocked Chat] " + player.getName() + ": " + rawMessage
                        );
                    }
                };
                if (event.isAsynchronous()) {
                    runOnMainThread(notifyTask);
                } else {
                    notifyTask.run();
                }
                return;
            }
        }

        // Non-global channels cancel the event and send their own messages, so the normal chat
        // broadcast never reaches other players.
        ChatChannel channel = ChatChannelManager.getChannel(player);

        switch (channel) {
            case GLOBAL:
                // Respect configuration: always show global chat to all online players
                if (CoreConfig.getBoolean("chat.global_always_visible", true)) {
                    try {
                        // Viewers are replaced so that global messages reach every online player;
                        // any failure keeps the original set.
                        event.viewers().clear();
                        event.viewers().addAll(Bukkit.getOnlinePlayers());
                    } catch (Throwable ignored) {
                        // Keep the default viewers if they cannot be replaced
                    }
                }
                // The renderer formats the message for each viewer and prefixes it with the global
                // tag.
                event.renderer((source, sourceDisplayName, message, viewer) ->
                        LegacyComponentSerializer.legacySection().deserialize("§b[Global] §r")
                                .append(sourceDisplayName)
                                .append(Component.text(": "))
                                .append(message));
                break;
            case LOCAL:
                event.setCancelled(true);
                // Moving to the main thread allows reading player locations and worlds, which
                // requires the server thread.
                Runnable route = () -> routeLocalMessage(player, rawMessage);
                if (event.isAsynchronous()) {
                    runOnMainThread(route);
                } else {
                    route.run();
                }
                break;
            case STAFF:
                event.setCancelled(true);
                Runnable routeStaff = () -> routeStaffMessage(player, rawMessage);
                if (event.isAsynchronous()) {
                    runOnMainThread(routeStaff);
                } else {
                    routeStaff.run();
                }
                break;
            case PARTY:
                event.setCancelled(true);
                Runnable routeParty = () -> PartyManager.sendToParty(player, "§9[Party] §r" + player.getName() + ": " + rawMessage);
                if (event.isAsynchronous()) {
                    runOnMainThread(routeParty);
                } else {
                    routeParty.run();
                }
                break;
        }
    }
    
    /**
     * Handles player join event to notify about chat restrictions.
     * 
     * @param event The player join event
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Notify about chat lock status
        if (chatControl.isChatLocked()) {
            player.sendMessage("§cChat is currently locked!");
            player.sendMessage("§7Reason: §f" + chatControl.getChatLockReason());
        }
        
        // Notify about slow mode
        if (chatControl.getSlowModeSeconds() > 0) {
            player.sendMessage("§cSlow mode is active! Please wait between messages.");
        }
        
        // Notify about chat rules if enabled
        if (CoreConfig.getBoolean("moderation.chat_control.show_rules_on_join", false)) {
            player.sendMessage("§7Chat Rules: §fNo spam, advertising, or inappropriate content");
        }

        // Ensure global defaults on join based on configuration
        if (CoreConfig.getBoolean("chat.force_global_on_join", true)) {
            String def = CoreConfig.getString("chat.default_channel", "global");
            ChatChannel parsed = ChatChannelManager.parse(def);
            if (parsed == null) parsed = ChatChannel.GLOBAL;
            ChatChannelManager.setChannel(player, parsed);
        }
    }
    
    /**
     * Handles player quit event to clean up chat channel and party data.
     * 
     * @param event The player quit event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        ChatChannelManager.reset(player);
        PartyManager.removePlayer(player.getUniqueId());
    }

    /**
     * Routes a message sent in local chat to all players within range of the sender.
     *
     * @param sender  The player who sent the message
     * @param message The message contents (already plain text)
     */
    private void routeLocalMessage(Player sender, String message) {
        // The task runs later, so the sender may already have left the server.
        if (sender == null || !sender.isOnline()) {
            return;
        }

        Location senderLocation = sender.getLocation();
        for (Player target : Bukkit.getOnlinePlayers()) {
            // Worlds are compared first because distanceSquared between locations in different
            // worlds fails.
            if (!target.getWorld().equals(sender.getWorld())) {
                continue;
            }
            if (target.getLocation().distanceSquared(senderLocation) <= LOCAL_CHAT_RANGE_SQUARED) {
                target.sendMessage("§a[Local] §r" + sender.getName() + ": " + message);
            }
        }
    }

    /**
     * Routes a message sent in staff chat to all online staff members.
     *
     * @param sender  The player who sent the message
     * @param message The message contents (already plain text)
     */
    private void routeStaffMessage(Player sender, String message) {
        if (sender == null || !sender.isOnline()) {
            return;
        }

        // A sender without permission is told so and the message goes nowhere, because the event
        // was already cancelled.
        if (!hasStaffPermission(sender)) {
            sender.sendMessage("§cYou do not have permission to use staff chat.");
            return;
        }

        for (Player target : Bukkit.getOnlinePlayers()) {
            if (hasStaffPermission(target)) {
                target.sendMessage("§d[Staff] §r" + sender.getName() + ": " + message);
            }
        }
    }

    private boolean hasStaffPermission(Player player) {
        // Any one of the three nodes lets a player both send and read staff chat.
        return player.hasPermission("runestone.staffchat")
                || player.hasPermission("runestonecore.staffchat.use")
                || player.hasPermission("runestonecore.staffchat.see");
    }

    private void runOnMainThread(Runnable runnable) {
        RunestoneCore plugin = RunestoneCore.getInstance();
        // Without a plugin instance there is nothing to schedule with, so the task runs on the
        // current thread.
        if (plugin == null) {
            runnable.run();
            return;
        }

        if (Bukkit.isPrimaryThread()) {
            runnable.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }
}
