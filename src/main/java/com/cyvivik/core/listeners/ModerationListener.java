/*
 * Enforces moderation state on players through Bukkit and Paper event handlers. Bans are refused
 * at pre-login and kicked on join, and mutes cancel chat. Frozen or jailed players have commands,
 * interactions, drops, pickups and inventory clicks blocked. Each handler fetches the shared
 * ModerationManager singleton, returns quietly if it is null, and decides from that player's
 * ModerationData. Player and staff text comes from messages.yml under a "messages." prefix, with a
 * built-in MiniMessage-style fallback per key, and placeholders are filled by plain text
 * replacement before sending.
 */
package com.cyvivik.core.listeners;

import com.cyvivik.core.RunestoneCore;
import com.cyvivik.core.config.YamlFile;
import com.cyvivik.core.logging.LogUtil;
import com.cyvivik.core.messaging.ColorUtil;
import com.cyvivik.core.messaging.Messages;
import com.cyvivik.core.moderation.ModerationData;
import com.cyvivik.core.moderation.ModerationManager;
import com.cyvivik.core.moderation.Punishment;
import com.cyvivik.core.moderation.PunishmentType;
import com.cyvivik.core.moderation.jail.JailLocation;
import com.cyvivik.core.moderation.jail.JailManager;
import com.cyvivik.core.moderation.jail.JailRecord;
import com.cyvivik.core.player.CorePlayer;
import com.cyvivik.core.player.PlayerDataManager;

import io.papermc.paper.entity.Leashable;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ModerationListener implements Listener {
    
    /**
     * Converts between components and legacy section-sign strings; formatBanMessage returns this
     * string form so the pre-login and join paths can both turn it back into a Component.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();
    /**
     * Null when no plugin instance exists at construction; getMessage then returns the built-in
     * fallback for every key.
     */
    private final YamlFile messagesFile;

    public ModerationListener() {
        RunestoneCore plugin = RunestoneCore.getInstance();
        // The file is loaded here, before any handler can call getMessage.
        this.messagesFile = plugin != null ? new YamlFile(plugin, "messages.yml") : null;
        if (this.messagesFile != null) {
            this.messagesFile.load();
        }
        LogUtil.info("ModerationListener initialized");
    }
    
    /**
     * Runs on the asynchronous pre-login thread, so a banned player is refused before a Player
     * object exists; HIGHEST priority places this after lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerLogin(AsyncPlayerPreLoginEvent event) {
        UUID playerId = event.getUniqueId();
        String playerName = event.getName();
        
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;
        
        ModerationData modData = moderationManager.getModerationData(playerId);
            
        // Check for active ban
        if (modData.isBanned()) {
            // Matches any type whose enum name contains BAN, so both BAN and TEMP_BAN qualify;
            // only the first match in the active list is checked.
            Punishment banPunishment = modData.getActivePunishments().stream()
                    .filter(p -> p.getType().name().contains("BAN"))
                    .findFirst()
                    .orElse(null);
            
            if (banPunishment != null && banPunishment.isActive()) {
                String kickMessage = formatBanMessage(banPunishment);
                // KICK_BANNED refuses the connection, and the legacy string from formatBanMessage
                // is deserialized back into a Component for the disconnect screen.
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED,
                        LegacyComponentSerializer.legacySection().deserialize(kickMessage));
                LogUtil.info("Banned player " + playerName + " attempted to join: " + banPunishment.getReason());
            }
        }
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Ensure the moderation manager and player data are available
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) {
            LogUtil.warn("ModerationManager unavailable during join for " + playerId);
            return;
        }

        // A missing CorePlayer stops every join check, including the ban kick; the object itself
        // is only null-checked here.
        CorePlayer corePlayer = PlayerDataManager.get(playerId);
        if (corePlayer == null) {
            LogUtil.warning("Failed to load CorePlayer for " + playerId);
            return;
        }

        // Expired punishments are pruned on join and the data is written back only when the active
        // count changed, e.g. 3 active before and 2 after triggers one save, while 2 and 2 saves
        // nothing.
        ModerationData modData = moderationManager.getModerationData(playerId);
        int activeBeforeCleanup = modData.getActivePunishmentCount();
        modData.cleanupExpiredPunishments();
        if (activeBeforeCleanup != modData.getActivePunishmentCount()) {
            moderationManager.saveModerationData(playerId);
        }

        // Unlike the pre-login lookup, this matches the two ban types exactly, so it catches a ban
        // still active once the player is in.
        Punishment activeBan = modData.getActivePunishments().stream()
                .filter(p -> p.getType() == PunishmentType.BAN || p.getType() == PunishmentType.TEMP_BAN)
                .findFirst()
                .orElse(null);

        if (activeBan != null && activeBan.isActive()) {
            // The kick is deferred to a scheduler task rather than done inside the join handler,
            // and the online check covers a player who left before the task ran.
            Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), () -> {
                if (player.isOnline()) {
                    player.kick(LegacyComponentSerializer.legacySection()
                            .deserialize(formatBanMessage(activeBan)));
                }
            });
            // Returning here skips the staff notices and the mute, freeze and jail messages for a
            // player who is about to be kicked.
            return;
        }
            
        // Check for active punishments and notify staff if applicable
        if (modData.getActivePunishmentCount() > 0) {
            // Builds a comma-separated list of display names, e.g. two active punishments A and B
            // give "A, B".
            StringBuilder punishmentTypes = new StringBuilder();
            for (Punishment punishment : modData.getActivePunishments()) {
                if (punishmentTypes.length() > 0) punishmentTypes.append(", ");
                punishmentTypes.append(punishment.getType().getDisplayName());
            }
            
            String message = applyPlaceholders(
                    getMessage("moderation.staff.player_join_active_punishments",
                            "<gray><player> joined with active punishments: <punishments></gray>"),
                    java.util.Map.of(
                            "player", player.getName(),
                            "punishments", punishmentTypes.toString()));
            moderationManager.getStaffChatManager().sendSystemMessage(message);
        }
            
        // Check for warnings
        if (modData.getWarningCount() >= 3) {
            String message = applyPlaceholders(
                    getMessage("moderation.staff.player_join_warning_count",
                            "<gray><player> has <warnings> warnings.</gray>"),
                    java.util.Map.of(
                            "player", player.getName(),
                            "warnings", String.valueOf(modData.getWarningCount())));
            moderationManager.getStaffChatManager().sendSystemMessage(message);
        }
            
        // Check for mute
        if (modData.isMuted()) {
            // Uses the same name-contains matching as the ban lookup; only the first matching
            // punishment supplies the time and reason shown.
            Punishment mutePunishment = modData.getActivePunishments().stream()
                    .filter(p -> p.getType().name().contains("MUTE"))
                    .findFirst()
                    .orElse(null);
            
            if (mutePunishment != null && mutePunishment.isActive()) {
                sendError(player,
                        "moderation.mute.active_notice",
                        "<red>You are muted. Time remaining: <time></red>",
                        java.util.Map.of("time", mutePunishment.getRemainingTimeString()));
                sendInfo(player,
                        "moderation.mute.reason_notice",
                        "<gray>Reason: <white><reason></white></gray>",
                        java.util.Map.of("reason", mutePunishment.getReason() != null ? mutePunishment.getReason() : "No reason specified"));
            }
        }
            
        // Check for freeze
        if (modData.isFrozen()) {
            sendError(player,
                    "moderation.freeze.active_notice",
                    "<red>You are currently frozen by staff.</red>",
                    java.util.Map.of());
        }
            
        // Check for jail
        JailManager jailManager = JailManager.getInstance();
        // Runs only when a JailManager exists and reports the player jailed; the record supplies
        // the jail name and remaining time.
        if (jailManager != null && jailManager.isJailed(playerId)) {
            // Teleport back to jail if they somehow escaped
            JailRecord record = jailManager.getJailRecord(playerId);
            if (record != null) {
                // Delayed 5 ticks after join; the jail location is looked up inside the task, so a
                // jail that no longer resolves ends the task quietly.
                Bukkit.getScheduler().runTaskLater(RunestoneCore.getInstance(), () -> {
                    if (!player.isOnline()) return;
                    JailLocation jailLocation = jailManager.getJailLocation(record.getJailName());
                    if (jailLocation == null) return;
                    // A player already inside the jail radius is not moved, but still gets the
                    // remaining-time notice.
                    if (!jailLocation.isWithinRadius(player.getLocation())) {
                        player.teleport(jailLocation.getLocation());
                    }
                    sendInfo(player,
                            "moderation.jail.time_remaining",
                            "<gray>Time remaining: <white><time></white></gray>",
                            java.util.Map.of("time", record.getRemainingTimeString()));
                }, 5L);
            }
        }
    }
    
    /**
     * HIGHEST priority puts the cancellation after chat listeners at lower priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;

        ModerationData modData = moderationManager.getModerationData(playerId);
        if (modData.isMuted()) {
            Punishment mutePunishment = modData.getActivePunishments().stream()
                    .filter(p -> p.getType().name().contains("MUTE"))
                    .findFirst()
                    .orElse(null);
            
            if (mutePunishment != null && mutePunishment.isActive()) {
                event.setCancelled(true);
                // The message is captured as plain text now, before the task runs, so the relay
                // shows what the player typed without its formatting.
                String rawMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
                // All sends live in this task so they run on the main thread when the event
                // arrives asynchronously.
                Runnable notifyTask = () -> {
                    sendError(player,
                            "moderation.mute.chat_blocked",
                            "<red>You are muted. Time remaining: <time></red>",
                            java.util.Map.of("time", mutePunishment.getRemainingTimeString()));
                    sendInfo(player,
                            "moderation.mute.reason_notice",
                            "<gray>Reason: <white><reason></white></gray>",
                            java.util.Map.of("reason", mutePunishment.getReason() != null ? mutePunishment.getReason() : "No reason specified"));
                    
                    // Send muted message to staff
                    String staffMessage = applyPlaceholders(
                            getMessage("moderation.staff.muted_chat_relay",
                                    "<gray>[Muted Chat] <player>: <message></gray>"),
                            java.util.Map.of(
                                    "player", player.getName(),
                                    "message", MiniMessage.miniMessage().escapeTags(rawMessage)));
                    // escapeTags above keeps tags the player typed, such as <red>, as literal text
                    // in the relayed staff line.
                    moderationManager.getStaffChatManager().sendSystemMessage(staffMessage);
                    LogUtil.debug("Muted player " + player.getName() + " attempted to chat: " + rawMessage);
                };

                // When the event was fired on the main thread the task runs inline; otherwise it
                // is scheduled there.
                if (event.isAsynchronous()) {
                    Bukkit.getScheduler().runTask(RunestoneCore.getInstance(), notifyTask);
                } else {
                    notifyTask.run();
                }
            }
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Save moderation data
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;

        // Saved on every quit whether or not anything changed, unlike the join path, which saves
        // only after a cleanup.
        moderationManager.saveModerationData(playerId);
        LogUtil.debug("Saved moderation data for " + player.getName());
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;

        ModerationData modData = moderationManager.getModerationData(playerId);
        if (modData == null) return;

    }
    
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;

        ModerationData modData = moderationManager.getModerationData(playerId);
        // Frozen and jailed players share the same allow list.
        if (modData.isFrozen() || modData.isJailed()) {
            String command = event.getMessage().toLowerCase();
            // E.g. "/MSG Bob hi" lowercases to "/msg bob hi", splits to "/msg", and drops the
            // slash to give "msg"; the arguments never affect the check.
            String baseCommand = command.split(" ")[0].substring(1); // Remove the leading slash
            
            // Check if the command is in the allowed list
            boolean allowed = false;
            // Only an exact base-command match passes, so a namespaced form such as
            // "minecraft:msg" is blocked.
            String[] allowedCommands = {"msg", "tell", "reply", "r", "help", "staffchat", "sc", "mod", "petition"};
            
            for (String allowedCmd : allowedCommands) {
                if (baseCommand.equals(allowedCmd)) {
                    allowed = true;
                    break;
                }
            }
            
            if (!allowed) {
                event.setCancelled(true);
                // When both states hold, the message says frozen.
                String state = modData.isFrozen() ? "frozen" : "jailed";
                sendError(player,
                        "moderation.restricted.command_blocked",
                        "<red>You cannot use this command while <state>.</red>",
                        java.util.Map.of("state", state));
            }
        }
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;

        ModerationData modData = moderationManager.getModerationData(playerId);
        // Only frozen players are blocked here; jailed players can still interact with blocks and
        // items.
        if (modData.isFrozen()) {
            event.setCancelled(true);
            sendError(player,
                    "moderation.freeze.interact_blocked",
                    "<red>You cannot interact while frozen.</red>",
                    java.util.Map.of());
        }
    }
    
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;
        
        ModerationData modData = moderationManager.getModerationData(playerId);

        // The lead check comes before the freeze check, so a frozen player holding a lead in
        // either hand can still right-click a leashable entity.
        if (isVanillaLeadLeashInteraction(event)) {
            return;
        }

        if (modData.isFrozen()) {
            event.setCancelled(true);
            sendError(player,
                    "moderation.freeze.entity_interact_blocked",
                    "<red>You cannot interact while frozen.</red>",
                    java.util.Map.of());
        }
    }
    
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        ModerationManager moderationManager = ModerationManager.getInstance();
        if (moderationManager == null) return;
        
        ModerationData modData = moderationManager.getModerationData(playerId);
        // Drops are blocked for both frozen and jailed players, with the state named in the
        // message.
        if (modData.isFrozen() || modData.isJailed()) {
            event.setCancelled(true);
            String state = modData.isFrozen() ? "frozen" : "jailed";
            sendError(player,
                    "moderation.restricted.drop_blocked",
                    "<red>You cannot drop items while <state>.</red>",
                    java.util.Map.of("state", state));
        }
    }
    
    @EventHandler
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Pickup is cancelled silently, with no message, for frozen or jailed players.
        if (event.getEntity() instanceof Player player) {
            UUID playerId = player.getUniqueId();
            
            ModerationManager moderationManager = ModerationManager.getInstance();
            if (moderationManager == null) return;

            ModerationData modData = moderationManager.getModerationData(playerId);
            if (modData.isFrozen() || modData.isJailed()) {
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            UUID playerId = player.getUniqueId();
            
            ModerationManager moderationManager = ModerationManager.getInstance();
            if (moderationManager == null) return;

            ModerationData modData = moderationManager.getModerationData(playerId);
            // Inventory clicks are blocked only when frozen; a jailed player can still rearrange
            // items but cannot drop them.
            if (modData.isFrozen()) {
                event.setCancelled(true);
                sendError(player,
                        "moderation.freeze.inventory_blocked",
                        "<red>You cannot modify your inventory while frozen.</red>",
                        java.util.Map.of());
            }
        }
    }
    
    /**
     * Builds the ban screen for pre-login and join. The template chosen by permanence is filled
     * with reason, staff name and remaining time, an appeal line is appended, and the result is
     * formatted and serialized to a legacy section string.
     */
    private String formatBanMessage(Punishment punishment) {
        // A null staff id, or an offline player with no known or a blank name, both show as
        // Console.
        String staffName = punishment.getStaffId() != null
                ? Bukkit.getOfflinePlayer(punishment.getStaffId()).getName()
                : "Console";
        if (staffName == null || staffName.isBlank()) {
            staffName = "Console";
        }

        // The time placeholder is supplied in both cases, but only the temporary fallback template
        // uses it.
        String key = punishment.isPermanent()
                ? "moderation.punishment.login_ban_permanent"
                : "moderation.punishment.login_ban_temporary";
        String fallback = punishment.isPermanent()
                ? "<red>You have been banned.</red>\n<gray>Reason: <white><reason></white></gray>\n<gray>Staff: <white><staff></white></gray>"
                : "<red>You have been temporarily banned.</red>\n<gray>Reason: <white><reason></white></gray>\n<gray>Staff: <white><staff></white></gray>\n<gray>Time remaining: <white><time></white></gray>";
        String message = applyPlaceholders(
                getMessage(key, fallback),
                java.util.Map.of(
                        "reason", punishment.getReason() != null ? punishment.getReason() : "No reason specified",
                        "staff", staffName,
                        "time", punishment.getRemainingTimeString()));

        // The appeal line and its URL are both configurable; the URL is filled into the line
        // separately and appended after the main message, e.g. the defaults add a blank line and
        // then "Appeal at: your-server.com/appeal".
        String appealLine = getMessage("moderation.punishment.appeal_line",
                "\n\n<gray>Appeal at: <white><appeal_url></white></gray>");
        String appealUrl = getMessage("moderation.punishment.appeal_url", "your-server.com/appeal");
        String rendered = message + applyPlaceholders(appealLine, java.util.Map.of("appeal_url", appealUrl));
        // ColorUtil.format turns the MiniMessage-style text into a component, which is then
        // flattened to a legacy string.
        return LEGACY_SERIALIZER.serialize(ColorUtil.format(rendered));
    }

    /**
     * Looks up "messages." + key, e.g. moderation.mute.chat_blocked reads
     * messages.moderation.mute.chat_blocked; a missing or blank value yields the fallback.
     */
    private String getMessage(String key, String fallback) {
        if (messagesFile == null) {
            return fallback;
        }
        String value = messagesFile.getConfig().getString("messages." + key, fallback);
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * Replaces each "<name>" token literally with its value, treating a null template or value as
     * empty; tags with no matching key, such as <gray>, stay for the formatter. E.g.
     * "<gray><player> has <warnings> warnings.</gray>" with player=Alex and warnings=4 becomes
     * "<gray>Alex has 4 warnings.</gray>".
     */
    private String applyPlaceholders(String template, java.util.Map<String, String> placeholders) {
        String resolved = template != null ? template : "";
        for (java.util.Map.Entry<String, String> entry : placeholders.entrySet()) {
            String replacement = entry.getValue() != null ? entry.getValue() : "";
            resolved = resolved.replace("<" + entry.getKey() + ">", replacement);
        }
        return resolved;
    }

    /**
     * True only when the clicked entity is Leashable and a lead is held in the main or off hand;
     * the entity type alone is not enough.
     */
    private boolean isVanillaLeadLeashInteraction(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Leashable)) {
            return false;
        }

        Player player = event.getPlayer();
        Material main = player.getInventory().getItemInMainHand().getType();
        Material off = player.getInventory().getItemInOffHand().getType();
        return main == Material.LEAD || off == Material.LEAD;
    }

    /**
     * Resolves the configured or fallback text with its placeholders, then passes it to
     * Messages.sendError; sendInfo below does the same through Messages.sendInfo.
     */
    private void sendError(Player player, String key, String fallback, java.util.Map<String, String> placeholders) {
        Messages.sendError(player, applyPlaceholders(getMessage(key, fallback), placeholders));
    }

    private void sendInfo(Player player, String key, String fallback, java.util.Map<String, String> placeholders) {
        Messages.sendInfo(player, applyPlaceholders(getMessage(key, fallback), placeholders));
    }
    
}
